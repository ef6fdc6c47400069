// Stand-in for Diorama's WorldId (not the real class): identifies a world (server or save).
package dev.diorama.api;

public record WorldId(String id) {
}
