// Stand-in for Minecraft's Pack (not the real class): a resource or data pack; only its placement here.
package net.minecraft.server.packs.repository;

public class Pack {
    public enum Position {
        TOP, BOTTOM
    }
}
