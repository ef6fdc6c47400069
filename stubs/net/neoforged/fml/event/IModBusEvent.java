// Stand-in for FML's IModBusEvent (not the real class): marker of the events posted on a mod's
// own bus (ModContainer's bus is built with it as marker type, so only such events go there).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
