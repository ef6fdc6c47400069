// Stand-in for Minecraft's EntityDataSerializer (not the real class): the kind of a synced entity value.
package net.minecraft.network.syncher;

/**
 * Unlike the game's serializers, this has no stream codec, so nothing is encoded.
 */
public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

    /** A copy of the value (values here are immutable, so the value itself). */
    default T copy(T value) { return value; }
}
