// Stand-in for Jade's IWailaPlugin (not the real class): a plugin Jade would load.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
