// Stand-in for Diorama's DimensionId (not the real class): a dimension id such as "minecraft:overworld".
package dev.diorama.api;

public record DimensionId(String namespace, String path) {
    public static final DimensionId OVERWORLD = new DimensionId("minecraft", "overworld");

    /** Parses "namespace:path" (namespace "minecraft" when left out); a malformed id is refused. */
    public static DimensionId of(String id) {
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        if (ns.isEmpty() || path.isEmpty() || !ns.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid dimension id: " + id);
        return new DimensionId(ns, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
