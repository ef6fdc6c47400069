// Stand-in for NeoForge's PermissionDynamicContext (not the real class): an extra value a
// permission check may pass along.
package net.neoforged.neoforge.server.permission.nodes;

/**
 * NeoForge ties the value to a PermissionDynamicContextKey, not to a plain name string.
 */
public record PermissionDynamicContext<T>(String name, T value) {
}
