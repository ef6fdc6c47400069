// Stand-in for Minecraft's GameRules (not the real class): a level's rules with their values.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);

    private final Map<Key<?>, Object> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(((Key<?>) k).def));
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T> {
        private final String id;
        private final boolean def;

        Key(String id, boolean def) {
            this.id = id;
            this.def = def;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() { return value; }

        /**
         * The server argument is ignored; Minecraft's BooleanValue.set also runs the rule's change
         * callback with it.
         */
        public void set(boolean v, net.minecraft.server.MinecraftServer server) { value = v; }

        @Override
        public String toString() { return Boolean.toString(value); }
    }
}
