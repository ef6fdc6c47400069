// Stand-in for Minecraft's DataComponentType (not the real class): the key of one item data
// component, with the conversion of its value to and from NBT (used to save stacks and to send them).
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    /**
     * Values convert through these two functions, whereas Minecraft's component types carry a
     * Codec and a StreamCodec instead.
     */
    private final Function<T, Tag> write;
    private final Function<Tag, T> read;

    DataComponentType(Function<T, Tag> write, Function<Tag, T> read) {
        this.write = write;
        this.read = read;
    }

    @SuppressWarnings("unchecked")
    public Tag writeTag(Object value) { return write.apply((T) value); }

    public T readTag(Tag tag) { return read.apply(tag); }

    @Override
    public String toString() {
        Object k = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return String.valueOf(k);
    }
}
