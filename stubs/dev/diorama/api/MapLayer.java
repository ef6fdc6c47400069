// Stand-in for Diorama's MapLayer (not the real class): an addon's layer of map content.
package dev.diorama.api;

public interface MapLayer {
    /** Replaces everything the layer shows. */
    void replace(LayerContent content);

    void close();
}
