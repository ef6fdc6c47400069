/*
 * Tallies visits to a shared place: a total count, a count per travel mode, the five most recent
 * distinct travelers (newest first) and the first three distinct travelers. record is the only
 * mutator, and each call updates all four together. toJson writes every field, and readJson
 * reapplies the caps and the name clipping when it reads them back, skipping malformed entries.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Compteurs publics d'un lieu partagé. */
public final class PlaceStats {
    public static final int RECENT_CAP = 5;
    public static final int PIONEER_CAP = 3;
    private static final int NAME_CAP = 32;

    public record Traveler(UUID uuid, String name, int mode, long at) {}

    private int discoveries = 0;
    /**
     * Indexed by the mode value that TravelLog.clampMode returns.
     */
    private final int[] modes = new int[5];
    private final List<Traveler> recent = new ArrayList<>(RECENT_CAP);
    private final List<Traveler> pioneers = new ArrayList<>(PIONEER_CAP);

    public int discoveries() { return discoveries; }
    /**
     * An out-of-range mode reads as 0 instead of throwing.
     */
    public int modeCount(int mode) { return mode >= 0 && mode < modes.length ? modes[mode] : 0; }
    public List<Traveler> recent() { return Collections.unmodifiableList(recent); }
    public List<Traveler> pioneers() { return Collections.unmodifiableList(pioneers); }

    public int recentSince(long sinceMs) {
        int n = 0;
        // Counts only the recent list, so the result never exceeds RECENT_CAP.
        for (Traveler t : recent) if (t.at() >= sinceMs) n++;
        return n;
    }

    /** Enregistre un passage ; renvoie vrai tant que la liste des pionniers n'est pas pleine
     *  (le voyageur y est alors inscrit s'il n'y figurait pas). */
    public boolean record(UUID uuid, String name, int mode, long at) {
        // Every call counts, repeat visits included, while the lists below hold each traveler
        // once.
        discoveries++;
        int m = TravelLog.clampMode(mode);
        modes[m]++;
        Traveler t = new Traveler(uuid, clip(name), m, at);
        // An earlier entry for the same traveler is dropped, so a returning traveler moves to
        // index 0 instead of appearing twice.
        recent.removeIf(r -> r.uuid().equals(uuid));
        recent.add(0, t);
        while (recent.size() > RECENT_CAP) recent.remove(recent.size() - 1);
        // Returns true for as long as the pioneer list has room, even when the traveler is already
        // listed. Example: the call that adds the third pioneer returns true, and every later call
        // returns false.
        if (pioneers.size() < PIONEER_CAP) {
            for (Traveler p : pioneers) if (p.uuid().equals(uuid)) return true;
            pioneers.add(t);
            return true;
        }
        return false;
    }

    private static String clip(String s) {
        if (s == null) return "?";
        // Names longer than 32 characters are cut to their first 32, and null becomes "?".
        return s.length() > NAME_CAP ? s.substring(0, NAME_CAP) : s;
    }

    public boolean isEmpty() { return discoveries <= 0 && recent.isEmpty() && pioneers.isEmpty(); }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("n", discoveries);
        JsonArray m = new JsonArray();
        for (int v : modes) m.add(v);
        o.add("modes", m);
        o.add("recent", travelers(recent));
        o.add("pioneers", travelers(pioneers));
        return o;
    }

    private static JsonArray travelers(List<Traveler> list) {
        JsonArray arr = new JsonArray();
        for (Traveler t : list) {
            JsonObject e = new JsonObject();
            e.addProperty("u", t.uuid().toString());
            e.addProperty("name", t.name());
            e.addProperty("m", t.mode());
            e.addProperty("t", t.at());
            arr.add(e);
        }
        return arr;
    }

    public void readJson(JsonElement el) {
        if (el == null || !el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        // A missing "n" throws here and is caught, so discoveries keeps its current value. Mode
        // slots without a matching array element are not reset either.
        try { discoveries = Math.max(0, o.get("n").getAsInt()); } catch (Exception ignored) {}
        if (o.has("modes") && o.get("modes").isJsonArray()) {
            JsonArray m = o.getAsJsonArray("modes");
            for (int i = 0; i < Math.min(m.size(), modes.length); i++) {
                try { modes[i] = Math.max(0, m.get(i).getAsInt()); } catch (Exception ignored) {}
            }
        }
        readTravelers(o.get("recent"), recent, RECENT_CAP);
        readTravelers(o.get("pioneers"), pioneers, PIONEER_CAP);
    }

    private static void readTravelers(JsonElement el, List<Traveler> out, int cap) {
        // The list is cleared first, then filled up to cap. A malformed entry is skipped and does
        // not use up a slot.
        out.clear();
        if (el == null || !el.isJsonArray()) return;
        for (var e : el.getAsJsonArray()) {
            if (out.size() >= cap) break;
            try {
                JsonObject t = e.getAsJsonObject();
                out.add(new Traveler(UUID.fromString(t.get("u").getAsString()),
                    clip(t.has("name") ? t.get("name").getAsString() : "?"),
                    TravelLog.clampMode(t.has("m") ? t.get("m").getAsInt() : 0),
                    t.has("t") ? t.get("t").getAsLong() : 0));
            } catch (Exception ignored) {}
        }
    }
}
