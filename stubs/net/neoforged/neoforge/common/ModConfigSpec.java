// Stand-in for NeoForge's ModConfigSpec (not the real class): a tree of named config values with
// their defaults and bounds (test), held in memory: get returns the value set, else the default;
// save keeps nothing on disk.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    /** Every value defined in this spec, in the order of definition. */
    public List<ConfigValue<?>> getValues() { return values; }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];
        private String translation;

        public Builder() {}

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            comment = new String[0];
            translation = null;
            return this;
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            comment = new String[0];
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <C extends ConfigValue<?>> C add(C value) {
            values.add(value);
            comment = new String[0];
            translation = null;
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), defaultValue, comment, translation, v -> v != null));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, comment, translation));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max, comment, translation));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(name), defaultValue, min, max, comment, translation));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max, comment, translation));
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> acceptable) {
            List<T> allowed = new ArrayList<>(acceptable);
            return add(new ConfigValue<>(pathOf(name), defaultValue, comment, translation, allowed::contains));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(pathOf(name), defaultValue, comment, translation));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(pathOf(name), defaultValue, comment, translation,
                    v -> v != null && !v.isEmpty() && v.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(pathOf(name), defaultValue, comment, translation,
                    v -> v != null && v.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalArgumentException("Missing pop() before build(): " + path);
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    /** One named value: its default, its bounds (a validator) and the value set in memory. */
    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private final String translation;
        private final Predicate<? super T> validator;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment, String translation, Predicate<? super T> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.translation = translation;
            this.validator = validator;
        }

        public List<String> getPath() { return path; }

        /** The value set, or the default while none was set. */
        @Override
        public T get() {
            return value != null ? value : defaultValue;
        }

        /** Whether a value is within this entry's bounds or list. */
        public boolean test(T candidate) {
            return validator.test(candidate);
        }

        public T getDefault() { return defaultValue; }

        public void set(T value) { this.value = value; }

        /** Nothing is written: values live in memory for the session. */
        public void save() {}


    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String[] comment, String translation) {
            super(path, def, comment, translation, v -> v != null);
        }

    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, int min, int max, String[] comment, String translation) {
            super(path, def, comment, translation, v -> v != null && v >= min && v <= max);
        }

    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long def, long min, long max, String[] comment, String translation) {
            super(path, def, comment, translation, v -> v != null && v >= min && v <= max);
        }

    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max, String[] comment, String translation) {
            super(path, def, comment, translation, v -> v != null && v >= min && v <= max);
        }

    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T def, String[] comment, String translation) {
            super(path, def, comment, translation, v -> v != null);
        }
    }
}
