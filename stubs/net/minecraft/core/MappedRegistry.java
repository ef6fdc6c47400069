// Stand-in for Minecraft's MappedRegistry (not the real class): a Registry backed by maps, in
// registration order. A default key (e.g. minecraft:air) makes lookups of unknown ids fall back to it.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /**
     * A non-null default key makes this registry act like Minecraft's separate
     * DefaultedMappedRegistry subclass. Unlike that class, getId here still gives -1 for an
     * unknown value rather than the default's id.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * A key already present has its reference rebound, and a value seen before keeps its first id.
     * Minecraft's MappedRegistry throws on a duplicate key or value and refuses writes once
     * frozen; this stub has no freeze step.
     */
    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> k, T value) {
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref == null) {
            ref = new Holder.Reference<>(k, value);
            byLocation.put(k.location(), ref);
        } else {
            ref.bind(value);
        }
        if (value != null && !toId.containsKey(value)) {
            byValue.put(value, ref);
            toId.put(value, byId.size());
            byId.add(value);
        }
        return ref;
    }

    public ResourceLocation getDefaultKey() { return defaultKey; }

    private T fallback() {
        if (defaultKey == null) return null;
        Holder.Reference<T> d = byLocation.get(defaultKey);
        return d != null && d.isBound() ? d.value() : null;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null && r.isBound() ? r.value() : fallback();
    }

    @Override public T get(ResourceKey<T> k) { return k == null ? fallback() : get(k.location()); }

    @Override public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null && r.isBound() ? Optional.of(r.value()) : Optional.empty();
    }

    @Override public Optional<T> getOptional(ResourceKey<T> k) {
        return k == null ? Optional.empty() : getOptional(k.location());
    }

    @Override public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }

    @Override public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? Optional.of(r.key()) : Optional.empty();
    }

    @Override public synchronized int getId(T value) {
        Integer i = toId.get(value);
        return i != null ? i : -1;
    }

    @Override public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : fallback();
    }

    @Override public synchronized boolean containsKey(ResourceLocation id) {
        Holder.Reference<T> r = byLocation.get(id);
        return r != null && r.isBound();
    }

    @Override public boolean containsKey(ResourceKey<T> k) { return containsKey(k.location()); }

    @Override public synchronized Set<ResourceLocation> keySet() {
        Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
        bound().forEach(r -> out.add(r.key().location()));
        return Collections.unmodifiableSet(out);
    }

    @Override public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        bound().forEach(r -> m.put(r.key(), r.value()));
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override public synchronized Set<ResourceKey<T>> registryKeySet() {
        return bound().map(Holder.Reference::key).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override public synchronized int size() { return byId.size(); }

    @Override public synchronized Stream<T> stream() { return new ArrayList<>(byId).stream(); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    private Stream<Holder.Reference<T>> bound() {
        return new ArrayList<>(byLocation.values()).stream().filter(Holder.Reference::isBound);
    }

    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> r = byLocation.get(id);
        return r != null && r.isBound() ? Optional.of(r) : Optional.empty();
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }

    @Override public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public synchronized Stream<Holder.Reference<T>> holders() { return bound(); }

    /** Unknown keys give an unbound reference (its value() throws), so holders compare by key. */
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<T>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }

            // Minecraft's lookup over a frozen registry throws for a key it lacks. Here an unbound
            // entry is added instead, left out of size(), stream() and keySet() until
            // registerEntry binds it.
            @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
                synchronized (self) {
                    return self.byLocation.computeIfAbsent(k.location(), l -> new Holder.Reference<>(k, null));
                }
            }

            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
