// Stand-in for Minecraft's SynchedEntityData (not the real class): an entity's values that the server
// keeps in step with clients: a plain typed value table; the host copies a server entity's values to
// its copy on the local client (assignValues), as the game's entity data packets do.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object holder;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> accessors;
    private boolean dirty;

    private SynchedEntityData(Object holder, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.holder = holder;
        this.values = values;
        this.accessors = accessors;
    }

    /**
     * The owner class is ignored: ids come from one counter shared by every class, so they never
     * restart per class and have no cap, unlike the game.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown data id: " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values.put(accessor.id(), accessor.serializer().copy(value));
            dirty = true;
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return dirty; }

    /** Host hook: takes the values of the same entity on the server, each changed one set as a data packet sets it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData from) {
        // Goes through set, so unlike the game's packet path this also marks the table dirty.
        for (Map.Entry<Integer, EntityDataAccessor<?>> e : accessors.entrySet()) {
            if (from.values.containsKey(e.getKey())) set((EntityDataAccessor) e.getValue(), from.values.get(e.getKey()));
        }
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

        public Builder(Object holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            accessors.put(accessor.id(), accessor);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(holder, values, accessors); }
    }
}
