// Stand-in for Minecraft's PreparableReloadListener (not the real class): something reloaded with the
// resources. Here a reload is a plain call (see ResourceManagerReloadListener).
package net.minecraft.server.packs.resources;

/**
 * Lacks the asynchronous reload method of Minecraft's interface, so nothing reloads through it
 * here.
 */
public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
