/*
 * Holds one animation post: an AnimSheet with its settings and detected workstations, trees and
 * spots, plus dimension, label, author and version. save writes it as a JSON object. load rebuilds
 * it, falling back to defaults and dropping malformed entries, then calls clamp on the sheet.
 * entry converts the same data into the network AnimPostEntry, packing positions as block longs
 * and turning yaw steps into degrees. The transient detection and opener fields are never written
 * by save.
 */
package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.town.sim.AnimRules;
import com.solvinix.town.sim.AnimSheet;
import com.solvinix.town.sim.PoiKind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An animation post: its packed settings and detected layout plus the registry
 *  metadata (dimension, author, version, label). */
public final class AnimPost {
    /** Longest label an operator can give a post (name-plate). */
    public static final int LABEL_MAX = 24;
    /** The packed settings/workstations (see {@link AnimSheet}). */
    public final AnimSheet sheet = new AnimSheet();
    /** Dimension the post stands in. */
    public String dim = "minecraft:overworld";
    /** Optional staff label; empty → the title is the job name. */
    public String label = "";
    /** Author of the post. */
    public UUID authorId;
    public String authorName = "";
    /** Settings revision. */
    public int version;
    /** Transient detection bookkeeping. */
    public transient boolean detectQueued;
    public transient long detectAskedSeq;
    /** Transient: who has the settings screen open, with its token and deadline. */
    public transient UUID openerId;
    public transient int openerToken;
    public transient long openerUntil;

    /**
     * The key is the post's packed block position, the same value load unpacks into x, y and z.
     */
    public long key() {
        return sheet.key;
    }

    /** Drops control and formatting characters, caps the length at LABEL_MAX and trims. */
    public static String cleanLabel(String raw) {
        // A null input yields an empty label.
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The loop stops once LABEL_MAX characters are kept, and trim runs afterwards, so the
        // result can be shorter than 24 characters but never longer.
        for (int i = 0; i < raw.length() && sb.length() < LABEL_MAX; i++) {
            char c = raw.charAt(i);
            // Characters below 32 and 127 are control characters, and '§' is the game's formatting
            // prefix. For example, "§cNord" followed by a newline keeps "cNord".
            if (c >= 32 && c != '§' && c != 127) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Only the key stores the position; x, y and z are not written, and load recovers them from
     * the key.
     */
    JsonObject save() {
        AnimSheet s = this.sheet;
        JsonObject o = new JsonObject();
        o.addProperty("key", s.key);
        o.addProperty("dim", this.dim);
        o.addProperty("type", s.type);
        o.addProperty("trade", s.trade);
        o.addProperty("count", s.count);
        o.addProperty("radius", s.radius);
        o.addProperty("schedule", s.schedule);
        o.addProperty("rhythm", s.rhythm);
        o.addProperty("variant", s.variant);
        o.addProperty("flags", s.flags);
        o.addProperty("up", s.up);
        o.addProperty("down", s.down);
        o.addProperty("label", this.label);
        if (this.authorId != null) {
            o.addProperty("author", this.authorId.toString());
        }
        o.addProperty("authorName", this.authorName);
        o.addProperty("createdAt", s.createdAt);
        o.addProperty("version", this.version);
        o.addProperty("detectedAt", s.detectedAt);
        JsonArray w = new JsonArray();
        // The yaw is masked to 0 to 255, so a negative byte is written as its unsigned step value.
        for (int i = 0; i < s.nWork; i++) {
            // "kind,x,y,z,yawSteps" — absolute workstation position (see AnimSheet).
            w.add(s.workKind[i] + "," + s.workX[i] + "," + s.workY[i] + "," + s.workZ[i] + "," + (s.workYaw[i] & 0xFF));
        }
        o.add("work", w);
        JsonArray t = new JsonArray();
        for (int i = 0; i < s.nTrees; i++) {
            t.add(s.treeX[i] + "," + s.treeY[i] + "," + s.treeZ[i]);
        }
        o.add("trees", t);
        JsonArray sp = new JsonArray();
        // The way byte is written signed, so a spot without a way keeps -1 when it is reloaded.
        for (int i = 0; i < s.nSpots; i++) {
            sp.add(s.spotX[i] + "," + s.spotY[i] + "," + s.spotZ[i] + "," + s.spotWay[i]);
        }
        o.add("spots", sp);
        return o;
    }

    /** Rebuild from the saved JSON, clamping every field; null without a usable key. */
    static AnimPost load(JsonObject o) {
        // Without a key there is no position, so the whole entry is rejected.
        if (o == null || !o.has("key")) {
            return null;
        }
        AnimPost p = new AnimPost();
        AnimSheet s = p.sheet;
        try {
            s.key = o.get("key").getAsLong();
        } catch (RuntimeException e) {
            return null;
        }
        // The block coordinates come from unpacking the key.
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.of(s.key);
        s.x = at.getX();
        s.y = at.getY();
        s.z = at.getZ();
        p.dim = str(o, "dim", p.dim);
        // Each field falls back to its default when it is missing or cannot be converted, and
        // clamp runs on the sheet at the end.
        s.type = (byte) num(o, "type", 1);
        s.trade = (byte) num(o, "trade", 0);
        s.count = num(o, "count", AnimSheet.countDef(s.type));
        s.radius = num(o, "radius", 8);
        s.schedule = (byte) num(o, "schedule", 0);
        s.rhythm = (byte) num(o, "rhythm", 1);
        s.variant = num(o, "variant", 0);
        s.flags = num(o, "flags", 0);
        // The defaults of 24 and 16 equal the top of the monte and descend ranges used by hauteur.
        s.up = num(o, "up", 24);
        s.down = num(o, "down", 16);
        p.label = cleanLabel(str(o, "label", ""));
        try {
            if (o.has("author")) {
                p.authorId = java.util.UUID.fromString(o.get("author").getAsString());
            }
        } catch (RuntimeException ignored) {
        }
        p.authorName = str(o, "authorName", "");
        s.createdAt = lng(o, "createdAt", 0L);
        p.version = num(o, "version", 0);
        s.detectedAt = lng(o, "detectedAt", 0L);
        // Work entries whose PoiKind is unknown are skipped instead of failing the load.
        for (int[] v : ints(o, "work", 5)) {
            if (PoiKind.known(v[0])) {
                s.addWork(v[0], v[1], v[2], v[3], v[4]);
            }
        }
        for (int[] v : ints(o, "trees", 3)) {
            s.addTree(v[0], v[1], v[2]);
        }
        for (int[] v : ints(o, "spots", 3)) {
            // A spot saved without its way gets -1.
            s.addSpot(v[0], v[1], v[2], v.length > 3 ? v[3] : -1);
        }
        // Type 0 needs a trade that maps to a job; otherwise fall back to type 1.
        if (s.type == 0 && AnimRules.jobOfTrade(s.trade) == null) {
            s.type = 1;
        }
        s.clamp();
        return p;
    }

    private static String str(JsonObject o, String k, String def) {
        try {
            return o.has(k) ? o.get(k).getAsString() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Like str and lng, returns def when the key is missing or Gson cannot convert the value, so
     * one bad field never aborts the load.
     */
    private static int num(JsonObject o, String k, int def) {
        try {
            return o.has(k) ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static long lng(JsonObject o, String k, long def) {
        try {
            return o.has(k) ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Parses an array of comma-separated strings into ints. Each string needs at least n parts,
     * and at most n + 1 are kept, so an optional trailing value survives. With n = 3, "4,70,-9,2"
     * gives [4,70,-9,2] and "4,70,-9" gives [4,70,-9]. Entries like "4,70" or any non-number are
     * skipped.
     */
    private static List<int[]> ints(JsonObject o, String k, int n) {
        List<int[]> out = new ArrayList<>();
        // A missing key or a non-array value yields an empty list.
        if (!o.has(k) || !o.get(k).isJsonArray()) {
            return out;
        }
        for (JsonElement el : o.getAsJsonArray(k)) {
            try {
                String[] parts = el.getAsString().split(",");
                if (parts.length < n) {
                    continue;
                }
                int[] v = new int[Math.min(parts.length, n + 1)];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Integer.parseInt(parts[i].trim());
                }
                out.add(v);
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    // ---- transfer --------------------------------------------------------------

    /** The wire form, without the label. */
    public AnimPostEntry entry() {
        return entry(false);
    }

    /** Wire form, optionally carrying the label. */
    public AnimPostEntry entry(boolean withLabel) {
        AnimSheet s = this.sheet;
        List<AnimPostEntry.Work> works = new ArrayList<>(s.nWork);
        for (int i = 0; i < s.nWork; i++) {
            // The kind is sent unsigned, and yaw steps become degrees as steps * 360 / 256, so 64
            // steps give 90 and 255 give 358.
            works.add(new AnimPostEntry.Work(s.workKind[i] & 0xFF,
                    net.minecraft.core.BlockPos.asLong(s.workX[i], s.workY[i], s.workZ[i]),
                    (s.workYaw[i] & 0xFF) * 360 / 256));
        }
        long[] trees = new long[s.nTrees];
        for (int i = 0; i < s.nTrees; i++) {
            trees[i] = net.minecraft.core.BlockPos.asLong(s.treeX[i], s.treeY[i], s.treeZ[i]);
        }
        long[] spots = new long[s.nSpots];
        for (int i = 0; i < s.nSpots; i++) {
            spots[i] = net.minecraft.core.BlockPos.asLong(s.spotX[i], s.spotY[i], s.spotZ[i]);
        }
        // Copies only the used part of spotWay so that ways lines up index for index with spots.
        byte[] ways = java.util.Arrays.copyOf(s.spotWay, s.nSpots);
        // The trade is masked to unsigned. The label is sent only when withLabel is true and is an
        // empty string otherwise.
        return new AnimPostEntry(s.key, s.type, s.trade & 0xFF, s.count, s.radius, s.schedule,
                s.rhythm, s.variant, s.flags, s.up, s.down, withLabel ? this.label : "",
                s.createdAt, this.version,
                s.detectedAt, works, trees, spots, ways);
    }
}
