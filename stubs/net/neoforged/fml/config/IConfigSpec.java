// Stand-in for FML's IConfigSpec (not the real class): a config specification that a mod
// container registers.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
