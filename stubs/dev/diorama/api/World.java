// Stand-in for Diorama's World (not the real class): the world the map shows.
package dev.diorama.api;

public interface World {
    WorldId worldId();
}
