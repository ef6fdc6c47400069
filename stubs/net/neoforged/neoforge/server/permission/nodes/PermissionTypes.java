// Stand-in for NeoForge's PermissionTypes (not the real class): the permission value types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    private PermissionTypes() {}

    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");
    public static final PermissionType<Integer> INTEGER = new PermissionType<>(Integer.class, "integer");
    /**
     * NeoForge also defines a COMPONENT type for text values, which this stub lacks.
     */
    public static final PermissionType<String> STRING = new PermissionType<>(String.class, "string");
}
