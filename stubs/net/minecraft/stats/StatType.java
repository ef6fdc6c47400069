// Stand-in for Minecraft's StatType (not the real class): a family of statistics keyed by a value.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class StatType<T> {
    private final ResourceLocation id;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    public boolean contains(T value) { return stats.containsKey(value); }
}
