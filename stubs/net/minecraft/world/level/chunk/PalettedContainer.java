// Stand-in for Minecraft's PalettedContainer (not the real class): 16x16x16 values of one section,
// kept in a plain array (index y<<8 | z<<4 | x).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class PalettedContainer<T> {
    private final Object[] data = new Object[4096];

    public PalettedContainer(T fill) {
        Arrays.fill(data, fill);
    }

    private PalettedContainer(Object[] from) {
        System.arraycopy(from, 0, data, 0, data.length);
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) data[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) data[i];
        data[i] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) { data[index(x, y, z)] = value; }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        // Checks every stored value, so the answer is exact, where Minecraft checks its palette
        // and can answer true for a value no longer stored.
        for (Object o : data) if (test.test((T) o)) return true;
        return false;
    }

    /** Gives each distinct value once. */
    @SuppressWarnings("unchecked")
    public void getAll(Consumer<T> out) {
        java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object o : data) if (seen.add(o)) out.accept((T) o);
    }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(data); }
}
