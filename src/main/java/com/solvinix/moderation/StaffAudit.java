package com.solvinix.moderation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.config.RanksConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Journal d'actions staff : ce qu'un membre du staff fait (remboursement d'objets...)
 * est consigné et consultable page par page.
 */
public final class StaffAudit {
    private StaffAudit() {}

    /**
     * Une ligne du journal : qui, contre qui, quoi, quand, par quel canal.
     * Persistée telle quelle dans {@code staff_audit.json} ({@link #entries}).
     */
    public record Entry(long at, UUID staff, String staffName, UUID target, String targetName,
            String action, String detail, String channel) {

        /**
         * staff and target are left out when null. fromJson reads a missing one back as null and a
         * missing string as "".
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("at", at);
            if (staff != null) o.addProperty("staff", staff.toString());
            o.addProperty("staffName", staffName);
            if (target != null) o.addProperty("target", target.toString());
            o.addProperty("targetName", targetName);
            o.addProperty("action", action);
            o.addProperty("detail", detail);
            o.addProperty("channel", channel);
            return o;
        }

        public static Entry fromJson(JsonObject o) {
            // "at" is required. A line without it throws, and init keeps only the entries loaded
            // before that line.
            return new Entry(o.get("at").getAsLong(),
                o.has("staff") ? UUID.fromString(o.get("staff").getAsString()) : null,
                str(o, "staffName"),
                o.has("target") ? UUID.fromString(o.get("target").getAsString()) : null,
                str(o, "targetName"), str(o, "action"), str(o, "detail"), str(o, "channel"));
        }

        private static String str(JsonObject o, String k) {
            return o.has(k) ? o.get(k).getAsString() : "";
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file;
    private static final Deque<Entry> entries = new ArrayDeque<>();
    private static boolean dirty = false;
    private static int flushCounter = 0;

    /** Charge le journal depuis {@code ranks/staff_audit.json} du monde. */
    public static void init(Path worldDir) {
        file = worldDir.resolve("ranks").resolve("staff_audit.json");
        // Cleared first so that a second init never merges two worlds' journals. A missing file
        // means an empty journal.
        entries.clear();
        dirty = false;
        if (!Files.exists(file)) return;
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (obj.has("entries"))
                for (JsonElement el : obj.getAsJsonArray("entries")) entries.addLast(Entry.fromJson(el.getAsJsonObject()));
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load staff audit log", e);
            // Keep the unread file aside before a later save rewrites it; if that copy fails, do not save.
            try {
                AtomicFiles.backup(file, file.resolveSibling("backups"), 10);
            } catch (IOException ex) {
                Ranks.LOGGER.error("Failed to copy staff audit log aside, saving disabled", ex);
                file = null;
            }
        }
    }

    /**
     * With file null, later save calls do nothing until the next init.
     */
    public static void shutdown() { save(); file = null; }

    public static void tick() {
        if (!dirty) return;
        // The counter only runs while dirty. A failed save keeps dirty set, so the write is
        // retried every 200 ticks.
        if (++flushCounter < 200) return; // ~10 s @ 20 TPS
        flushCounter = 0;
        save();
    }

    /** Écrit le journal sur disque s'il a changé. */
    public static void save() {
        if (file == null || !dirty) return;
        try {
            Files.createDirectories(file.getParent());
            JsonObject obj = new JsonObject();
            JsonArray arr = new JsonArray();
            for (Entry e : entries) arr.add(e.toJson());
            obj.add("entries", arr);
            Files.writeString(file, GSON.toJson(obj));
            dirty = false;
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save staff audit log", e);
        }
    }

    /**
     * Enregistre une ligne de journal pour {@code staffName} agissant sur {@code targetName}.
     * Borné par la taille configurée, les plus anciennes sont écartées en premier.
     * Persistée au prochain enregistrement périodique, pas tout de suite.
     */
    public static void record(UUID staff, String staffName, UUID target, String targetName,
            String action, String detail, String channel) {
        RanksConfig c = Ranks.getConfig();
        // Falls back to 5000 when no config is loaded. A size of 0 or less stops recording, but
        // existing entries are kept.
        int max = c != null ? c.getStaffAuditSize() : 5000;
        if (max <= 0) return; // désactivé par configuration
        entries.addLast(new Entry(System.currentTimeMillis(), staff, staffName == null ? "" : staffName,
            target, targetName == null ? "" : targetName, action == null ? "" : action,
            detail == null ? "" : detail, channel == null ? "" : channel));
        while (entries.size() > max) entries.pollFirst();
        dirty = true;
    }

    /**
     * Nombre d'actions de ce type faites par ce staff depuis {@code since}, dérivé du journal
     * existant.
     */
    public static int countSince(UUID staff, String action, long since) {
        if (staff == null) return 0;
        int n = 0;
        // Walks from the newest entry, so the cost grows with recent entries only. This relies on
        // entries being appended in time order.
        Iterator<Entry> it = entries.descendingIterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.at() < since) break; // file append-only : les suivantes sont plus anciennes
            if (staff.equals(e.staff()) && action.equals(e.action())) n++;
        }
        return n;
    }

    /**
     * Page d'entrées pour un joueur (cible d'une action ou auteur), la plus récente en
     * premier, filtrée par {@code query} (vide => tout). Total écrit dans {@code totalOut}.
     */
    public static List<Entry> pageFor(UUID target, String query, int page, int pageSize, int[] totalOut) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> filtered = new ArrayList<>();
        for (Entry e : entries) {
            // A player's page holds the actions done to them and the actions they did.
            if (!target.equals(e.target()) && !target.equals(e.staff())) continue;
            if (!q.isEmpty()) {
                String hay = (e.action() + " " + e.detail() + " " + e.staffName() + " " + e.targetName()).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            filtered.add(e);
        }
        int total = filtered.size();
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;
        List<Entry> out = new ArrayList<>(pageSize);
        // Page 0 is the newest. With total 25 and pageSize 10, page 2 starts at 4 and returns 5
        // entries. A page past the end gives a negative start and an empty list.
        int start = total - 1 - page * pageSize; // descente depuis le fond = plus récent en premier
        for (int i = start; i >= 0 && out.size() < pageSize; i--) out.add(filtered.get(i));
        return out;
    }

    /** Toutes les actions du staff (filtrage optionnel), la plus récente en premier. */
    public static List<Entry> pageAll(String query, int page, int pageSize, int[] totalOut) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> filtered = new ArrayList<>();
        for (Entry e : entries) {
            if (!q.isEmpty()) {
                String hay = (e.action() + " " + e.detail() + " " + e.staffName() + " " + e.targetName()).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            filtered.add(e);
        }
        int total = filtered.size();
        if (totalOut != null && totalOut.length > 0) totalOut[0] = total;
        List<Entry> out = new ArrayList<>(pageSize);
        // Same paging as pageFor: page 0 is the newest, and a page past the end is empty.
        int start = total - 1 - page * pageSize;
        for (int i = start; i >= 0 && out.size() < pageSize; i--) out.add(filtered.get(i));
        return out;
    }
}
