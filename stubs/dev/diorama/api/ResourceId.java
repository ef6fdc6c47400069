// Stand-in for Diorama's ResourceId (not the real class): a namespaced id (icons).
package dev.diorama.api;

public record ResourceId(String namespace, String path) {
    public static ResourceId of(String namespace, String path) {
        return new ResourceId(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
