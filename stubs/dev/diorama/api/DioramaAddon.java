// Stand-in for Diorama's DioramaAddon (not the real class): an addon told when the map API is ready.
package dev.diorama.api;

public interface DioramaAddon {
    void onReady(DioramaApi api);
}
