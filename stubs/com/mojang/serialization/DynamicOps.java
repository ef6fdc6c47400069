// Stand-in for Mojang DataFixerUpper's DynamicOps (not the real class): builds and reads values of one
// serialised form (e.g. JSON).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> map);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** The same value in another form. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
