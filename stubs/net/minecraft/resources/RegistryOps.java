// Stand-in for Minecraft's RegistryOps (not the real class): DynamicOps that also carry the registries,
// handing every operation on to the wrapped ops.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/**
 * Keeps the provider itself and offers no owner or getter lookups, unlike the game's RegistryOps.
 */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider provider) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, provider);
    }

    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    public DynamicOps<T> delegate() { return delegate; }

    @Override public T empty() { return delegate.empty(); }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }

    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override public T createList(Stream<T> values) { return delegate.createList(values); }

    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps instanceof RegistryOps<U> r ? r.delegate : outOps, input);
    }
}
