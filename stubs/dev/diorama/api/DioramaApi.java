// Stand-in for Diorama's DioramaApi (not the real class): the map API an addon is given.
package dev.diorama.api;

import java.util.Optional;

public interface DioramaApi {
    String apiVersion();

    /** The world the map shows, if any. */
    Optional<World> world();

    /** Opens (or reopens) the addon's map layer with that id. */
    MapLayer openLayer(String id);
}
