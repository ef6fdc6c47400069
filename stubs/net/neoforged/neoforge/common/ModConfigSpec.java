// Stand-in for NeoForge's ModConfigSpec (not the real class): a tree of named config values with
// their defaults and bounds (test): get returns the value set, else the default. The host loads a
// registered spec from its file under the game folder's config/ (load), and save() writes the whole
// file back, one "[section]" line a section and one "key = value" line a value (a plain TOML).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    /** The file this spec was loaded from and saves to; null until loaded. */
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    /** Every value defined in this spec, in the order of definition. */
    public List<ConfigValue<?>> getValues() { return values; }

    /** Host hook: reads the values kept in the file (those out of bounds keep their default), then writes it whole, as NeoForge corrects a config file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Path file) {
        this.file = file;
        try {
            List<String> section = List.of();
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                line = line.strip();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = Arrays.asList(line.substring(1, line.length() - 1).split("\\."));
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                List<String> path = new ArrayList<>(section);
                path.add(line.substring(0, eq).strip());
                for (ConfigValue v : values) {
                    Object read = v.getPath().equals(path) ? parse(line.substring(eq + 1).strip(), v.getDefault()) : null;
                    if (read != null && v.test(read)) v.set(read);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        save();
    }

    /** A value as written by save, read as the kind of the default (null when it is not one). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(String text, Object def) {
        try {
            String plain = text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")
                    ? text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
            if (def instanceof Boolean) return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
            if (def instanceof Integer) return Integer.parseInt(text);
            if (def instanceof Long) return Long.parseLong(text);
            if (def instanceof Double) return Double.parseDouble(text);
            if (def instanceof Enum<?> e) return plain == null ? null : Enum.valueOf((Class) e.getDeclaringClass(), plain);
            return def instanceof String ? plain : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes every value to the file it was loaded from (nothing before the host loaded it). */
    public void save() {
        // This returns quietly before load here, where NeoForge's save throws while no config is
        // loaded.
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        List<String> section = List.of();
        for (ConfigValue<?> v : values) {
            List<String> at = v.getPath().subList(0, v.getPath().size() - 1);
            if (!at.equals(section)) out.append(out.isEmpty() ? "" : "\n").append('[').append(String.join(".", at)).append("]\n");
            section = at;
            for (String c : v.comment) out.append("# ").append(c).append('\n');
            Object o = v.get();
            String text = o instanceof String || o instanceof Enum<?>
                    ? "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(o);
            out.append(v.getPath().get(v.getPath().size() - 1)).append(" = ").append(text).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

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

        /**
         * A pending comment and translation key are dropped here, where NeoForge attaches them to
         * the section being pushed.
         */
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
            // Any non-null value passes here, where NeoForge's define also requires the value's
            // class to fit the default's.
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
        private ModConfigSpec spec;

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
            // This falls back to the default while nothing was loaded or set, where NeoForge's get
            // throws before its config is loaded.
            return value != null ? value : defaultValue;
        }

        /** Whether a value is within this entry's bounds or list. */
        public boolean test(T candidate) {
            return validator.test(candidate);
        }

        public T getDefault() { return defaultValue; }

        public void set(T value) { this.value = value; }

        /** Writes the whole file of the spec this value is in. */
        public void save() {
            if (spec != null) spec.save();
        }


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
