// Stand-in for Minecraft's Stat (not the real class): one statistic (a type and a value).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }

    /** The stat's save name, e.g. "minecraft:custom/minecraft:play_time". */
    public String getName() { return type.getId() + "/" + value; }

    @Override public String toString() { return "Stat{name=" + getName() + "}"; }
}
