package com.solvinix.moderation.aide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public final class AideGear {
    private AideGear() {}

    /** Area prefix of the slots only captured in deep mode. */
    public static final String DEEP_AREA = "deep";
    /** Marker slot area written into a snapshot captured in deep mode. */
    public static final String DEEP_MARK = "meta:deep";

    /** Serialisable slot: area (equipment/container/settings), index, raw stack NBT. */
    public record Slot(String area, int index, CompoundTag stack) {}

    /**
     * State snapshot used on arrival (reference), on each death, and at resolution.
     */
    public record Snapshot(long at, List<Slot> slots) {
        /**
         * The stack is stored as its SNBT text so fromJson can rebuild it with TagParser.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("at", at);
            JsonArray arr = new JsonArray();
            for (Slot s : slots) {
                JsonObject e = new JsonObject();
                e.addProperty("a", s.area());
                e.addProperty("i", s.index());
                e.addProperty("nbt", s.stack().toString());
                arr.add(e);
            }
            o.add("slots", arr);
            return o;
        }

        /**
         * A missing "at" reads as 0; a slot whose fields or NBT fail to parse is dropped rather
         * than failing the whole snapshot.
         */
        public static Snapshot fromJson(JsonObject o) {
            long at = o.has("at") ? o.get("at").getAsLong() : 0L;
            List<Slot> slots = new ArrayList<>();
            if (o.has("slots") && o.get("slots").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("slots")) {
                    try {
                        JsonObject e = el.getAsJsonObject();
                        slots.add(new Slot(e.get("a").getAsString(), e.get("i").getAsInt(),
                                TagParser.parseTag(e.get("nbt").getAsString())));
                    } catch (Exception ignored) {
                    }
                }
            }
            return new Snapshot(at, slots);
        }
    }

    /** One balance line: summed delta per key + representative stack + modified flag. */
    public record Line(String itemId, String key, CompoundTag sample, int delta, boolean modified) {}

    /**
     * Chest movement. Data-only, never in the balance (chest items stay in the chest); serves as
     * score signal and as forensics. "usage" entries are not a signal.
     */
    public record Move(String kind, String from, String to, String via, String itemId,
                       CompoundTag sample, int count, String where, String near, long at) {
        /** Signal counted in the score (usage moves never are). */
        public boolean signal() { return !"usage".equals(kind); }
    }

    /** Reconciliation report. {@code changes} = net difference vs reference; {@code deathLosses}
     * = items lost at death (negative deltas after a death). */
    public record Report(List<Line> changes, List<Line> deathLosses, int deaths, List<Move> moves) {
        public Report(List<Line> changes, List<Line> deathLosses, int deaths) {
            this(changes, deathLosses, deaths, List.of());
        }

        /** No net change AND no signal movement (usage entries ignored). */
        public boolean clean() {
            // Death losses alone never make a report unclean; only net changes and signal moves
            // do.
            if (!changes.isEmpty()) return false;
            for (Move m : moves) if (m.signal()) return false;
            return true;
        }

        public boolean died() { return deaths > 0; }

        /**
         * A null list becomes empty; otherwise a copy is stored, so later edits to the caller's
         * list do not reach the report.
         */
        public Report withMoves(List<Move> m) {
            return new Report(changes, deathLosses, deaths, m == null ? List.of() : List.copyOf(m));
        }
    }

    public static String itemId(CompoundTag stack) {
        return stack != null && stack.contains("id") ? stack.getString("id") : "";
    }

    /**
     * Reads the "count" int or else the "Count" byte; negatives clamp to 0, and a stack with
     * neither counts as 1.
     */
    public static int count(CompoundTag stack) {
        if (stack == null) return 0;
        if (stack.contains("count")) return Math.max(0, stack.getInt("count"));
        if (stack.contains("Count")) return Math.max(0, stack.getByte("Count"));
        return 1;
    }

    /**
     * Normalisation key: id + the full components, minus quantity-neutral entries
     * (current damage + repair cost). Two stacks differing by enchantments are two
     * distinct keys in the comparison.
     */
    static final String[] IGNORED = {"minecraft:damage", "minecraft:repair_cost"};

    /** Contents of container/item components, ignored in deep mode. */
    static final String[] CONTENT_COMPONENTS = {
            "minecraft:container", "minecraft:bundle_contents", "minecraft:charged_projectiles",
            "create:toolbox_inventory", "create:package_contents",
            "sophisticatedcore:cooking_inventory", "sophisticatedcore:lenient_container",
            "sophisticatedcore:input_item", "sophisticatedcore:result_item",
    };

    public static String key(CompoundTag stack) {
        return key(stack, false);
    }

    static String key(CompoundTag stack, boolean deep) {
        StringBuilder b = new StringBuilder(itemId(stack));
        // Tag type 10 is a compound in NBT; a stack without a components compound keys by its id
        // alone.
        if (stack != null && stack.contains("components", 10)) {
            // Works on a copy, so removing entries never alters the snapshot's own stack.
            CompoundTag comps = stack.getCompound("components").copy();
            for (String k : IGNORED) comps.remove(k);
            if (deep) {
                // In deep mode a container keeps the same key when only its contents change.
                for (String k : CONTENT_COMPONENTS) comps.remove(k);
                // Storage backpacks: all components dropped, only the item id counts.
                if (comps.contains("sophisticatedcore:storage_uuid")
                        || itemId(stack).startsWith("sophisticatedbackpacks:")) {
                    comps = new CompoundTag();
                }
            }
            // Example: an iron sword with damage 5 and one with no damage both key as
            // "minecraft:iron_sword" when no other component remains.
            if (!comps.isEmpty()) b.append(canonical(comps));
        }
        return b.toString();
    }

    /** A "deep" snapshot is one that carries the deep marker slot. */
    public static boolean deep(Snapshot s) {
        if (s == null) return false;
        for (Slot slot : s.slots()) if (DEEP_MARK.equals(slot.area())) return true;
        return false;
    }

    /** Order-independent serialization (compound nesting preserved, keys sorted). */
    static String canonical(Tag t) {
        if (t instanceof CompoundTag c) {
            StringBuilder b = new StringBuilder("{");
            boolean first = true;
            // Sorted keys make compounds with the same entries give the same text whatever their
            // insertion order; list elements keep their order.
            for (String k : new TreeSet<>(c.getAllKeys())) {
                if (!first) b.append(',');
                b.append(k).append(':').append(canonical(c.get(k)));
                first = false;
            }
            return b.append('}').toString();
        }
        if (t instanceof ListTag l) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) b.append(',');
                b.append(canonical(l.get(i)));
            }
            return b.append(']').toString();
        }
        return t == null ? "" : t.toString();
    }

    /** Quantities by key. In shallow mode, deep slots are excluded. */
    static Map<String, Integer> counts(Snapshot s, Map<String, CompoundTag> samples) {
        return counts(s, samples, false);
    }

    static Map<String, Integer> counts(Snapshot s, Map<String, CompoundTag> samples, boolean deep) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (s == null) return out;
        for (Slot slot : s.slots()) {
            if (DEEP_MARK.equals(slot.area())) continue; // marker slot, not gear
            if (!deep && slot.area().startsWith(DEEP_AREA)) continue; // shallow mode: deep slots never enter the balance
            int n = count(slot.stack());
            // Air, id-less stacks and non-positive counts never enter the balance.
            if (n <= 0 || itemId(slot.stack()).isEmpty() || "minecraft:air".equals(itemId(slot.stack()))) continue;
            String k = key(slot.stack(), deep);
            out.merge(k, n, Integer::sum);
            // Samples are shared across all points, so each key keeps the first stack seen, from
            // the earliest point.
            samples.putIfAbsent(k, slot.stack());
        }
        return out;
    }

    /**
     * Sequential balance: reference points = arrival, each death, resolution.
     * Drop/pickup loops cancel (net zero = no Line; chest movements are not part of this balance).
     * Decreases not following a death remain in {@code changes}; decreases after a death are
     * {@code deathLosses}. Increases after a death stay in {@code changes}.
     */
    public static Report compare(Snapshot arrival, List<Snapshot> deaths, Snapshot fin) {
        Map<String, CompoundTag> samples = new LinkedHashMap<>();
        List<Snapshot> points = new ArrayList<>();
        points.add(arrival);
        if (deaths != null) points.addAll(deaths);
        points.add(fin);
        // Deep slots are only counted when every point was captured deep; otherwise they are
        // excluded from every point, so their first appearance does not read as a pure gain.
        boolean deep = true;
        // A null point is never deep, which forces shallow mode for every point.
        for (Snapshot p : points) deep &= deep(p);
        Map<String, Integer> changes = new LinkedHashMap<>();
        Map<String, Integer> lostAtDeath = new LinkedHashMap<>();
        Map<String, Integer> prev = counts(points.get(0), samples, deep);
        // Example with one death: arrival 10 arrows, death 7, final 0 gives changes -3 (before the
        // death) and deathLosses -7.
        for (int i = 1; i < points.size(); i++) {
            Map<String, Integer> next = counts(points.get(i), samples, deep);
            // From index 2 onward the previous point is a death: decreases there are death losses.
            boolean afterDeath = i >= 2;
            // The key union lets items that appear or vanish be compared against 0.
            TreeSet<String> keys = new TreeSet<>(prev.keySet());
            keys.addAll(next.keySet());
            for (String k : keys) {
                int d = next.getOrDefault(k, 0) - prev.getOrDefault(k, 0);
                if (d == 0) continue;
                if (afterDeath && d < 0) lostAtDeath.merge(k, d, Integer::sum);
                else changes.merge(k, d, Integer::sum);
            }
            prev = next;
        }
        // The death count is the number of death snapshots, 0 when the list is null.
        return new Report(lines(changes, samples, true), lines(lostAtDeath, samples, false), deaths == null ? 0 : deaths.size());
    }

    private static List<Line> lines(Map<String, Integer> deltas, Map<String, CompoundTag> samples, boolean markModified) {
        List<Line> out = new ArrayList<>();
        for (var e : deltas.entrySet()) {
            if (e.getValue() == 0) continue;
            CompoundTag sample = samples.get(e.getKey());
            // Every line starts unmarked; only the changes list gets the modified pass.
            out.add(new Line(itemId(sample), e.getKey(), sample, e.getValue(), false));
        }
        if (markModified) {
            // A same-item +/- pair with a different key = same item, altered.
            for (int i = 0; i < out.size(); i++) {
                Line a = out.get(i);
                for (Line b : out) {
                    if (a != b && a.itemId().equals(b.itemId()) && Integer.signum(a.delta()) != Integer.signum(b.delta())) {
                        out.set(i, new Line(a.itemId(), a.key(), a.sample(), a.delta(), true));
                        break;
                    }
                }
            }
        }
        // Losses come before gains, then item id, then key, so the order is deterministic.
        out.sort((x, y) -> {
            if (Integer.signum(x.delta()) != Integer.signum(y.delta())) return Integer.compare(x.delta() < 0 ? 0 : 1, y.delta() < 0 ? 0 : 1);
            int c = x.itemId().compareTo(y.itemId());
            return c != 0 ? c : x.key().compareTo(y.key());
        });
        return out;
    }

    /** Plain line — display, never the internal key. */
    public static String plain(Line l, String name) {
        // Example: delta -3 with no name gives "-3 minecraft:arrow".
        return (l.delta() > 0 ? "+" : "-") + Math.abs(l.delta()) + " " + (name == null || name.isEmpty() ? l.itemId() : name)
                + (l.modified() ? " (modifie)" : "");
    }
}
