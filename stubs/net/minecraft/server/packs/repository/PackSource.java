// Stand-in for Minecraft's PackSource (not the real class): where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "default";
    PackSource BUILT_IN = () -> "built-in";
    PackSource FEATURE = () -> "feature";
    PackSource WORLD = () -> "world";
    PackSource SERVER = () -> "server";

    String name();
}
