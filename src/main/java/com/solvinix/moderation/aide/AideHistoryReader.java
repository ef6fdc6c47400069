/*
 * Reads the JSON-lines aide history for the staff dossier and answers with one filtered page.
 * request gathers its inputs on the calling thread, then parses and pages on the IO pool. It then
 * hops back to the server thread to send the page if the staff member is still online with the
 * client. entries keeps the parsed list in a volatile cache keyed by path, size and modification
 * time, so an unchanged file is not parsed again. parse and its helpers turn bad lines or fields
 * into null or defaults rather than throwing.
 */
package com.solvinix.moderation.aide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.network.AidePackets;
import com.solvinix.network.AidePackets.Entry;
import com.solvinix.network.AidePackets.History;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Dossier (online staff): paginated, filterable reading of aide_history.jsonl. */
public final class AideHistoryReader {
    private AideHistoryReader() {}

    public static final int PAGE_SIZE = 8;

    private record Cache(Path file, long size, long modified, List<Entry> entries) {}

    /**
     * The record is swapped whole, so any thread sees path, size, mtime and list together, and
     * volatile publishes writes made on IO pool threads.
     */
    private static volatile Cache cache;

    /** Async off-thread reading (Util.ioPool) then reply to the requesting staff. */
    public static void request(ServerPlayer staff, int page, String filter) {
        Path f = AideStore.historyFile();
        MinecraftServer server = staff.server;
        // Only the UUID is kept, so the reply looks up whoever is online at send time instead of
        // holding a possibly disconnected player object.
        UUID who = staff.getUUID();
        String flt = filter == null ? "" : AideQueue.clean(filter);
        CompletableFuture.supplyAsync(() -> page(entries(f), page, flt), Util.ioPool())
                .exceptionally(t -> {
                    // Any failure yields an empty page: page 0 of 1, with a total of zero.
                    Ranks.LOGGER.warn("aide_history.jsonl not read: {}", t.toString());
                    return new AidePackets.History(flt, 0, 1, 0, List.of());
                })
                .thenAcceptAsync(h -> {
                    // This stage runs on the server thread because the server is passed as the
                    // executor; nothing is sent if the player has left or lacks the client.
                    ServerPlayer p = server.getPlayerList().getPlayer(who);
                    if (p != null && AideSync.hasClient(p)) PacketDistributor.sendToPlayer(p, h);
                }, server);
    }

    /** Page + filter (player name or staff), most recent sessions first. */
    static History page(List<Entry> all, int page, String filter) {
        // Locale.ROOT keeps case folding independent of the host locale, while the reply echoes
        // the filter as given.
        String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<Entry> hit = new ArrayList<>();
        for (Entry e : all) {
            if (!f.isEmpty() && !e.player().toLowerCase(Locale.ROOT).contains(f)
                    && !e.staff().toLowerCase(Locale.ROOT).contains(f)) continue;
            hit.add(e);
        }
        // Ceiling division with at least one page: 17 hits give (17+7)/8 = 3 pages, and 0 hits
        // give 1.
        int pages = Math.max(1, (hit.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Out-of-range requests are clamped, so page 5 of 3 returns index 2 and a negative page
        // returns index 0.
        int pg = Math.max(0, Math.min(pages - 1, page));
        int from = pg * PAGE_SIZE;
        // With 17 hits on page 2, from is 16 and the slice is one entry; the slice is copied
        // rather than kept as a view of the cached list.
        return new History(filter == null ? "" : filter, pg, pages, hit.size(),
                new ArrayList<>(hit.subList(from, Math.min(hit.size(), from + PAGE_SIZE))));
    }

    /** Raw file reading (cached by size/mtime), most recent entries first. */
    static List<Entry> entries(Path f) {
        try {
            if (f == null || !Files.exists(f)) return List.of();
            long size = Files.size(f);
            long mod = Files.getLastModifiedTime(f).toMillis();
            Cache c = cache;
            // A hit needs the same path, size and modification time; otherwise the whole file is
            // parsed again.
            if (c != null && c.file.equals(f) && c.size == size && c.modified == mod) return c.entries;
            List<Entry> out = new ArrayList<>();
            try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    Entry e = parse(line);
                    if (e != null) out.add(e);
                }
            }
            // Chronological file = oldest first: reverse, then normalize to createdAt desc.
            Collections.reverse(out);
            // The sort is stable, so entries that share a createdAt keep the reversed order, with
            // the latest written first.
            out.sort(Comparator.comparingLong(Entry::createdAt).reversed());
            List<Entry> list = Collections.unmodifiableList(out);
            cache = new Cache(f, size, mod, list);
            return list;
        } catch (Exception e) {
            Ranks.LOGGER.warn("aide_history.jsonl not read: {}", e.toString());
            return List.of();
        }
    }

    /** Tolerant JSONL line parsing (never throws). */
    static Entry parse(String line) {
        if (line == null || line.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(line);
            if (!el.isJsonObject()) return null;
            JsonObject o = el.getAsJsonObject();
            String player = str(o, "playerName");
            if (player.isEmpty()) return null;
            // Absent numbers default to createdAt 0, waitSeconds and durationSeconds -1, and
            // deaths 0.
            return new Entry(player, str(o, "staffName"), str(o, "reason"), str(o, "resolution"),
                    str(o, "outcome"), str(o, "where"), lng(o, "createdAt", 0L),
                    lng(o, "waitSeconds", -1L), lng(o, "durationSeconds", -1L),
                    (int) lng(o, "deaths", 0L),
                    lines(o, "changes", false), lines(o, "deathLosses", true));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final int MAX_ENTRY_LINES = 24;

    private static List<String> lines(JsonObject o, String key, boolean loss) {
        List<String> out = new ArrayList<>();
        if (!o.has(key) || !o.get(key).isJsonArray()) return out;
        JsonArray a = o.getAsJsonArray(key);
        // Cap the lines per entry; the remainder is summarized in one line.
        int cap = MAX_ENTRY_LINES - 1;
        for (int i = 0; i < a.size(); i++) {
            // Only arrays longer than 24 are cut. With 30 object elements, 23 lines are written
            // followed by "... et 7 autre(s)"; exactly 24 elements are all listed. The remainder
            // counts elements, skipped non-objects included.
            if (out.size() >= cap && a.size() > MAX_ENTRY_LINES) {
                out.add("... et " + (a.size() - cap) + " autre(s)");
                break;
            }
            if (!a.get(i).isJsonObject()) continue;
            JsonObject e = a.get(i).getAsJsonObject();
            long d = lng(e, "delta", 0L);
            String name = str(e, "name");
            if (name.isEmpty()) name = str(e, "item");
            boolean mod = e.has("modified") && e.get("modified").isJsonPrimitive() && e.get("modified").getAsBoolean();
            // Loss lines always get a minus whatever the stored sign; other lines get a plus only
            // for positive deltas, so a delta of 0 shows as -0.
            out.add((loss ? "-" : d > 0 ? "+" : "-") + Math.abs(d) + " x " + name + (mod ? " [modifie]" : ""));
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : ""; }
        catch (RuntimeException e) { return ""; }
    }

    private static long lng(JsonObject o, String k, long def) {
        // Non-primitive or unconvertible values fall back to def, since Gson's conversion errors
        // are RuntimeExceptions caught here.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : def; }
        catch (RuntimeException e) { return def; }
    }

}
