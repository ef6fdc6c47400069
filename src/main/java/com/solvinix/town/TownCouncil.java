/*
 * Keeps each village's council of up to two members in a static map keyed by village id, loaded
 * from a JSON file by init and written back by save. Mutations only change the map and set the
 * dirty flag; second and stop then write the file. Until init has set the file path, save does
 * nothing. If the file cannot be parsed, the path is cleared, and changes for the rest of the
 * session live only in memory.
 */
package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Echevins: up to two players per village appointed next to its owner.
 *
 * <p>The council is kept in its own file, {@code ranks/village_echevins.json} in the world folder.
 */
public final class TownCouncil {

    /** Seats per village. */
    public static final int MAX = 2;

    private TownCouncil() {}

    public record Member(UUID id, String name) {}

    /**
     * Each list holds one to MAX members: init skips empty lists, and dismiss removes a list once
     * its last member goes.
     */
    private static final Map<Integer, List<Member>> COUNCIL = new HashMap<>();
    private static Path file;
    /**
     * Set by appoint, dismiss and onBourgRemoved, and cleared by save before it writes.
     */
    private static boolean dirty;

    // -- lifecycle ------------------------------------------------------

    static void init(MinecraftServer server) {
        COUNCIL.clear();
        dirty = false;
        file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("village_echevins.json");
        if (!Files.exists(file)) {
            return;
        }
        try {
            // A parse error or a root that is not an object falls through to the catch below,
            // which leaves the council empty.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!o.has("villages") || !o.get("villages").isJsonObject()) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("villages").entrySet()) {
                int id;
                try {
                    // Keys that are not integers, such as "abc", are skipped along with their
                    // members.
                    id = Integer.parseInt(e.getKey());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (!e.getValue().isJsonArray()) {
                    continue;
                }
                List<Member> list = new ArrayList<>(MAX);
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    // This is break, not continue: in [a, 5, b] only a is kept, because reading
                    // stops at the first non-object entry. Reading also stops once MAX members are
                    // read.
                    if (list.size() >= MAX || !el.isJsonObject()) {
                        break;
                    }
                    JsonObject m = el.getAsJsonObject();
                    try {
                        // A missing "id" makes m.get return null, and the resulting exception is
                        // caught below. A missing name becomes "?".
                        list.add(new Member(UUID.fromString(m.get("id").getAsString()),
                                m.has("name") ? m.get("name").getAsString() : "?"));
                    } catch (RuntimeException bad) {
                        // an unreadable entry is skipped, the others are kept.
                    }
                }
                if (!list.isEmpty()) {
                    COUNCIL.put(id, list);
                }
            }
        } catch (Exception ex) {
            // keep a copy of the bad file and start with an empty council.
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
            Ranks.LOGGER.error("[bourg] unreadable {} (copied to .bad): no echevins until it is repaired", file, ex);
            // With a null path, save returns at once, so the .bad copy and the original both stay
            // as they were.
            file = null; // and never overwrite the unreadable file.
        }
    }

    /**
     * Writes any pending change before the map is emptied; the order matters, or the last changes
     * would be lost.
     */
    static void stop() {
        save();
        COUNCIL.clear();
    }

    /** Called every server second: saves only after a change. */
    static void second() {
        if (dirty) {
            save();
        }
    }

    private static void save() {
        Path f = file;
        // Nothing is written when the file could not be read or nothing changed since the last
        // write.
        if (f == null || !dirty) {
            return;
        }
        dirty = false;
        JsonObject root = new JsonObject();
        JsonObject villages = new JsonObject();
        root.addProperty("version", 1);
        for (Map.Entry<Integer, List<Member>> e : COUNCIL.entrySet()) {
            JsonArray a = new JsonArray();
            for (Member m : e.getValue()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id().toString());
                o.addProperty("name", m.name());
                a.add(o);
            }
            villages.add(String.valueOf(e.getKey()), a);
        }
        root.add("villages", villages);
        try {
            Files.createDirectories(f.getParent());
            // Writing to a .tmp sibling and then moving it over the file leaves the old file whole
            // if the write fails midway. Where an atomic move is unsupported, it falls back to a
            // plain replace.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("[bourg] cannot save {}", f, e);
        }
    }

    // -- queries --------------------------------------------------------

    public static List<Member> of(int bourgId) {
        List<Member> l = COUNCIL.get(bourgId);
        // Returns a read-only view of the live list, not a copy, so it shows later appointments
        // and dismissals.
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    /** Whether this player is an echevin of this village. */
    public static boolean isEchevin(Bourg b, UUID player) {
        if (b == null || player == null) {
            return false;
        }
        List<Member> l = COUNCIL.get(b.id);
        if (l == null) {
            return false;
        }
        for (Member m : l) {
            if (m.id().equals(player)) {
                return true;
            }
        }
        return false;
    }

    /** Villages where this player sits on the council. */
    static List<Integer> villagesOf(UUID player) {
        // A player appears at most once per village, because the inner loop breaks on the first
        // match.
        List<Integer> out = new ArrayList<>(MAX);
        for (Map.Entry<Integer, List<Member>> e : COUNCIL.entrySet()) {
            for (Member m : e.getValue()) {
                if (m.id().equals(player)) {
                    out.add(e.getKey());
                    break;
                }
            }
        }
        return out;
    }

    // -- mutation -------------------------------------------------------

    /** @return null when done, otherwise the reason it was refused. */
    static String appoint(Bourg b, UUID id, String name) {
        if (id == null) {
            return "Joueur inconnu.";
        }
        // The founder is refused before the list is created, so this refusal never leaves an empty
        // list in the map.
        if (id.equals(b.founder)) {
            return "Le proprietaire n'a pas besoin d'etre echevin.";
        }
        // On a newly created empty list, the duplicate and full checks below cannot fail, so the
        // add always runs and the map never keeps an empty list.
        List<Member> l = COUNCIL.computeIfAbsent(b.id, k -> new ArrayList<>(MAX));
        for (Member m : l) {
            if (m.id().equals(id)) {
                return name + " est deja echevin.";
            }
        }
        // Checked after the duplicate test, so re-appointing a sitting member reports "deja
        // echevin" even when the council is full.
        if (l.size() >= MAX) {
            return "Deux echevins au plus : retire d'abord l'un d'eux.";
        }
        l.add(new Member(id, name == null ? "?" : name));
        dirty = true;
        return null;
    }

    /** @return the removed member, or null when there was none. */
    static Member dismiss(Bourg b, UUID id) {
        List<Member> l = COUNCIL.get(b.id);
        int index = -1;
        if (l != null) {
            // Without a break, the loop keeps the index of the last match, should a loaded file
            // list the same id twice.
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).id().equals(id)) {
                    index = i;
                }
            }
        }
        if (index < 0) {
            return null;
        }
        Member m = l.remove(index);
        // Removes the emptied list so the map keeps only non-empty councils.
        if (l.isEmpty()) {
            COUNCIL.remove(b.id);
        }
        dirty = true;
        return m;
    }

    // -- ids ------------------------------------------------------------

    /** Parses a UUID written with or without dashes; null unless it is 32 hex digits. */
    public static UUID parseId(String s) {
        if (s == null) {
            return null;
        }
        // "123e4567-e89b-12d3-a456-426614174000" becomes 32 hex digits, which are split into two
        // 16-digit halves. Unsigned parsing lets halves above Long.MAX_VALUE, such as sixteen f
        // digits, parse without overflow.
        String h = s.trim().replace("-", "");
        if (h.length() != 32 || !h.matches("[0-9a-fA-F]{32}")) {
            return null;
        }
        try {
            return new UUID(Long.parseUnsignedLong(h.substring(0, 16), 16),
                    Long.parseUnsignedLong(h.substring(16), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The id without dashes. */
    public static String hex(UUID id) {
        // This is the inverse of parseId: the 36-character form loses its four dashes and becomes
        // 32 digits.
        return id.toString().replace("-", "");
    }

    /** A village was removed: its council goes with it. */
    static void onBourgRemoved(int bourgId) {
        // Only a village that had a council marks the file for saving.
        if (COUNCIL.remove(bourgId) != null) {
            dirty = true;
        }
    }
}
