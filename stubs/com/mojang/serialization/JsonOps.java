// Stand-in for Mojang DataFixerUpper's JsonOps (not the real class): DynamicOps over gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override public JsonElement createList(Stream<JsonElement> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    @Override public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.add(k.getAsString(), v));
        return o;
    }

    @Override public DataResult<String> getStringValue(JsonElement input) {
        // Any primitive passes here, with numbers and booleans given as their text;
        // DataFixerUpper's JsonOps gives an error unless the element is a JSON string.
        return input != null && input.isJsonPrimitive() ? DataResult.success(input.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Number> getNumberValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive p = input.getAsJsonPrimitive();
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (out instanceof JsonOps) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input == null || input.isJsonNull()) return out.empty();
        if (input.isJsonArray()) {
            return out.createList(input.getAsJsonArray().asList().stream().map(e -> convertTo(out, e)));
        }
        if (input.isJsonObject()) {
            Map<U, U> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : input.getAsJsonObject().entrySet()) {
                m.put(out.createString(e.getKey()), convertTo(out, e.getValue()));
            }
            return out.createMap(m);
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        if (p.isNumber()) return out.createNumeric(p.getAsNumber());
        return out.createString(p.getAsString());
    }

    @Override public String toString() { return "JSON"; }
}
