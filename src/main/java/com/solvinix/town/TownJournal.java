package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Chroniques des villages : un journal borne par bourg (maison validee, habitant installe, ...), avec les inaugurations
 * proposees, les services rendus et les cles deja offertes.
 *
 * Les compteurs "lus" sont par joueur et par village, sauvegardes dans le meme fichier sous "seen".
 */
public final class TownJournal {

    private TownJournal() {}

    public static final int MAX_LINES = 30;
    public static final int MAX_INAUGS = 4;
    static final long INAUG_TTL_MS = 7L * 24 * 3600 * 1000;

    /** Nombre maximal de cles deja offertes retenues par village. */
    static final int MAX_OFFERED = 128;

    /** Un evenement du journal : icone, texte, instant. */
    record Line(String glyph, String text, long at) {}

    /** Une inauguration proposee pour une maison validee. */
    static final class Inaug {
        long key;
        long validatedAt;
        long at;                        // non nul : pas de limite de vie
        int doorX, doorY, doorZ;
        int beds;
        String label = "";
        UUID event;
        boolean done;
    }

    static final class Rec {
        final List<Line> lines = new ArrayList<>();
        final List<Inaug> inaugs = new ArrayList<>(2);
        int helped;
        /** Cles deja offertes, de la plus ancienne a la plus recente. */
        final java.util.LinkedHashSet<Long> offered = new java.util.LinkedHashSet<>();
        /** Maisons qui etaient validees au scan precedent : le diff donne ce qui vient de l'etre. Volatil : reamorcage. */
        transient boolean watched;
        final transient it.unimi.dsi.fastutil.longs.LongOpenHashSet valid = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        /** Habitants installes au scan precedent (-1 : pas encore observe). */
        transient int settled = -1;
    }

    private static final Map<Integer, Rec> RECS = new HashMap<>();
    /** joueur -> (bourg -> instant du dernier "vu"). */
    private static final Map<UUID, Map<Integer, Long>> SEEN = new HashMap<>();
    /** Bourgs dont le journal a change : le registre n'est repousse que pour eux. */
    private static final Set<Integer> CHANGED = new HashSet<>();
    /** Reutilise a chaque scan. */
    private static final it.unimi.dsi.fastutil.longs.LongOpenHashSet SCRATCH = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    private static Path file;
    private static boolean dirty;
    private static long ticks;

    // ---- Persistance ---------------------------------------------------------------------------------------------

    static void init(MinecraftServer server) {
        // Static state outlives a world, so every map is reset before loading the next world's
        // file.
        RECS.clear();
        SEEN.clear();
        CHANGED.clear();
        dirty = false;
        file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("village_journal.json");
        if (!Files.exists(file)) return;
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("villages") && o.get("villages").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("villages").entrySet()) {
                    // Any error inside one village skips that whole village. readRec stores the
                    // record only after every field has parsed.
                    try { readRec(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject()); }
                    catch (RuntimeException ignored) {}
                }
            }
            if (o.has("seen") && o.get("seen").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("seen").entrySet()) {
                    try {
                        Map<Integer, Long> m = new HashMap<>();
                        for (Map.Entry<String, JsonElement> v : e.getValue().getAsJsonObject().entrySet())
                            m.put(Integer.parseInt(v.getKey()), v.getValue().getAsLong());
                        SEEN.put(UUID.fromString(e.getKey()), m);
                    } catch (RuntimeException ignored) {}
                }
            }
        } catch (Exception ex) {
            // The unreadable file is kept as .bad. Setting file to null disables save(), so the
            // original is not overwritten by an empty journal during this session.
            try { Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING); }
            catch (Exception ignored) {}
            Ranks.LOGGER.error("[bourg] unreadable {} (copied to .bad): village journals start empty", file, ex);
            file = null;
        }
    }

    private static void readRec(int id, JsonObject o) {
        Rec r = new Rec();
        // Negative counts are clamped to 0.
        r.helped = o.has("helped") ? Math.max(0, o.get("helped").getAsInt()) : 0;
        if (o.has("lines") && o.get("lines").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("lines")) {
                // The limits are applied at load as well, so a hand-edited file cannot exceed
                // MAX_LINES, MAX_INAUGS or MAX_OFFERED.
                if (r.lines.size() >= MAX_LINES) break;
                JsonObject l = el.getAsJsonObject();
                r.lines.add(new Line(l.get("g").getAsString(), l.get("t").getAsString(), l.get("at").getAsLong()));
            }
        }
        if (o.has("inaugs") && o.get("inaugs").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("inaugs")) {
                if (r.inaugs.size() >= MAX_INAUGS) break;
                JsonObject l = el.getAsJsonObject();
                Inaug i = new Inaug();
                i.key = l.get("key").getAsLong();
                i.validatedAt = l.get("v").getAsLong();
                i.at = l.has("at") ? l.get("at").getAsLong() : 0; // absent : limite a une semaine
                i.doorX = l.get("x").getAsInt();
                i.doorY = l.get("y").getAsInt();
                i.doorZ = l.get("z").getAsInt();
                i.beds = l.has("beds") ? l.get("beds").getAsInt() : 0;
                // An inauguration without a label gets "Maison".
                i.label = l.has("label") ? l.get("label").getAsString() : "Maison";
                if (l.has("event")) i.event = UUID.fromString(l.get("event").getAsString());
                i.done = l.has("done") && l.get("done").getAsBoolean();
                r.inaugs.add(i);
            }
        }
        if (o.has("offered") && o.get("offered").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("offered"))
                if (r.offered.size() < MAX_OFFERED) r.offered.add(el.getAsLong());
        RECS.put(id, r);
    }

    /** Retient une cle offerte ; au-dela de la borne, les plus anciennes sont oubliees. */
    static void remember(Rec r, long id) {
        // Removing first moves an existing key to the end, so the head of the set is always the
        // oldest. With 128 keys, adding a new key evicts the head.
        r.offered.remove(id);      // repli en queue de l'ordre d'insertion : c'est le plus recent
        r.offered.add(id);
        while (r.offered.size() > MAX_OFFERED) r.offered.remove(r.offered.iterator().next());
        dirty = true;
    }

    /**
     * Saving must happen before the maps are cleared. Otherwise the final state would be lost.
     */
    static void stop() { save(); RECS.clear(); SEEN.clear(); CHANGED.clear(); }
    static void markDirty() { dirty = true; }

    private static void save() {
        Path f = file; if (f == null || !dirty) return; dirty = false;
        JsonObject root = new JsonObject();
        JsonObject villages = new JsonObject();
        JsonObject seen = new JsonObject();
        root.addProperty("version", 1);
        for (Map.Entry<Integer, Rec> e : RECS.entrySet()) {
            Rec r = e.getValue();
            // Records that hold nothing are not written. watch() creates a record for every bourg,
            // so this keeps those empty entries out of the file.
            if (r.lines.isEmpty() && r.inaugs.isEmpty() && r.helped == 0 && r.offered.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("helped", r.helped);
            JsonArray ls = new JsonArray();
            for (Line l : r.lines) {
                JsonObject j = new JsonObject();
                j.addProperty("g", l.glyph());
                j.addProperty("t", l.text());
                j.addProperty("at", l.at());
                ls.add(j);
            }
            o.add("lines", ls);
            JsonArray is = new JsonArray();
            for (Inaug i : r.inaugs) {
                JsonObject j = new JsonObject();
                j.addProperty("key", i.key);
                j.addProperty("v", i.validatedAt);
                j.addProperty("at", i.at);
                j.addProperty("x", i.doorX);
                j.addProperty("y", i.doorY);
                j.addProperty("z", i.doorZ);
                j.addProperty("beds", i.beds);
                j.addProperty("label", i.label);
                if (i.event != null) j.addProperty("event", i.event.toString());
                if (i.done) j.addProperty("done", true);
                is.add(j);
            }
            o.add("inaugs", is);
            JsonArray off = new JsonArray();
            for (long l : r.offered) off.add(l);
            o.add("offered", off);
            villages.add(String.valueOf(e.getKey()), o);
        }
        for (Map.Entry<UUID, Map<Integer, Long>> e : SEEN.entrySet()) {
            JsonObject m = new JsonObject();
            for (Map.Entry<Integer, Long> v : e.getValue().entrySet()) m.addProperty(String.valueOf(v.getKey()), v.getValue());
            seen.add(e.getKey().toString(), m);
        }
        root.add("villages", villages);
        root.add("seen", seen);
        try {
            Files.createDirectories(f.getParent());
            // Writing to a temporary file and then moving it means a crash mid-write leaves the
            // previous file intact. The fallback move is not atomic.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, root.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            Ranks.LOGGER.error("[bourg] cannot save {}", f, e);
        }
    }

    // ---- API grades ---------------------------------------------------------------------------------------------

    static Rec rec(int bourgId) { return RECS.computeIfAbsent(bourgId, k -> new Rec()); }
    static Rec peek(int bourgId) { return RECS.get(bourgId); }

    /** Depose une ligne dans le journal. Ne cree pas l'entree du village tant qu'il n'y a rien a dire. */
    public static void add(Bourg b, String glyph, String text) {
        // Returns before rec(), so empty text never creates a village entry.
        if (b == null || text == null || text.isEmpty()) return;
        Rec r = rec(b.id);
        r.lines.add(new Line(glyph == null ? "•" : glyph,
                text.length() > 96 ? text.substring(0, 95) + "." : text, System.currentTimeMillis()));
        while (r.lines.size() > MAX_LINES) r.lines.remove(0);
        dirty = true;
        // Only these bourgs get their notices pushed on the next call to second().
        CHANGED.add(b.id); // pousse a la prochaine seconde
    }

    /** Lignes non lues depuis le dernier "vu" : 0 si le journal est vide. */
    static int unread(UUID player, int bourgId) {
        Rec r = RECS.get(bourgId); if (r == null || r.lines.isEmpty()) return 0;
        Map<Integer, Long> m = SEEN.get(player);
        // Without a "seen" record, every line counts as unread.
        long seen = m == null ? 0 : m.getOrDefault(bourgId, 0L);
        int n = 0;
        // This walks back from the newest line while lines are newer than the last "seen". It
        // relies on lines being appended in time order. The result is capped by MAX_LINES (30).
        for (int i = r.lines.size() - 1; i >= 0 && r.lines.get(i).at() > seen; i--) n++;
        return n;
    }

    /** Marque le journal comme lu (borne : on ne retient pas indefiniment ceux qui ne reviennent jamais). */
    static void seen(UUID player, int bourgId) {
        // Once 4,096 players are tracked, new players are no longer recorded. Players already
        // tracked still update their entries.
        if (SEEN.size() > 4_096 && !SEEN.containsKey(player)) return;
        SEEN.computeIfAbsent(player, k -> new HashMap<>()).put(bourgId, System.currentTimeMillis());
        dirty = true;
    }

    /** Titres selon le nombre de services rendus. */
    private static final String[] TITLES = {"", "Village serviable", "Village genereux", "Village prospere"};
    private static final int[] TITLE_AT = {0, 10, 40, 120};

    static int helped(int bourgId) { Rec r = RECS.get(bourgId); return r == null ? 0 : r.helped; }

    static String title(int bourgId) {
        int h = helped(bourgId); int t = 0;
        // Picks the highest tier reached. For example, 45 services gives tier 2, "Village
        // genereux".
        for (int i = 1; i < TITLE_AT.length; i++) if (h >= TITLE_AT[i]) t = i;
        return TITLES[t];
    }

    /** Comptabilise un service ; renvoie le nouveau titre si un palier vient d'etre atteint (sinon ""). */
    static String addHelped(Bourg b) {
        Rec r = rec(b.id); r.helped++; dirty = true;
        // The count only moves by one, so equality fires each tier exactly once. For example,
        // going from 9 to 10 returns "Village serviable", and 11 returns "".
        for (int i = 1; i < TITLE_AT.length; i++) if (r.helped == TITLE_AT[i]) return TITLES[i];
        return "";
    }

    /** Bourg supprime : ses cartes en attente ne trouvent plus personne pour les remettre. */
    static void onBourgRemoved(int bourgId) {
        Rec r = RECS.remove(bourgId);
        if (r != null) {
            // Pending cards are cancelled before the record is discarded. Nothing else refers to
            // them afterwards.
            for (Inaug i : r.inaugs) TownInauguration.cancelCard(i);
            dirty = true;
        }
        // This stops a notice push for a bourg that no longer exists.
        CHANGED.remove(bourgId);
    }

    // ---- Tick ---------------------------------------------------------------------------------------------------

    static void second(MinecraftServer server) {
        ticks++;
        // watch() runs on every fifth call to second().
        if (ticks % 5 == 0) watch(server);
        // Notices poussees seulement pour les bourgs dont le journal a change.
        if (!CHANGED.isEmpty()) {
            TownRegister.pushNotices(server, CHANGED);
            // The set is cleared only after the push, so a bourg changed between scans is pushed
            // exactly once.
            CHANGED.clear();
        }
        // ticks counts calls to second(), so a save happens on every tenth call at most, and only
        // when something changed. The flag is cleared before writing, so a write that fails is not
        // retried until the next change.
        if (dirty && ticks % 10 == 0) save();  // au plus une sauvegarde toutes les dix secondes
    }

    /**
     * Observe la croissance : une maison de plus validee = une ligne au journal et une inauguration proposee ;
     * un habitant de plus = une ligne.
     */
    private static void watch(MinecraftServer server) {
        BourgRegistry reg = BourgRegistry.get(); if (reg == null) return;
        long nowMs = System.currentTimeMillis();
        for (Bourg b : reg.all()) {
            Rec r = rec(b.id);
            SCRATCH.clear();
            for (Bourg.DevHouse h : b.devHouses) if (h.valid) SCRATCH.add(h.key);
            // The first scan of a record only primes valid and settled. These fields are
            // transient, so after a restart every house already valid is taken as known, and
            // nothing is reported for it.
            if (r.watched) {
                for (Bourg.DevHouse h : b.devHouses) {
                    // A house is new when it is valid now but was not valid at the previous scan.
                    // A house that loses validity and later regains it is reported again.
                    if (!h.valid || r.valid.contains(h.key)) continue;
                    add(b, "⌂", "Maison validee : +" + h.cap + (h.cap > 1 ? " places" : " place"));
                    TownInauguration.offer(b, r, h, nowMs);
                }
                // settled starts at -1, so the first observation never reports arrivals. A drop in
                // residents is not reported.
                if (b.settled > r.settled && r.settled >= 0) {
                    int n = b.settled - r.settled;
                    add(b, "☺", (n > 1 ? n + " nouveaux habitants se sont installes"
                            : "Un nouvel habitant s'est installe") + " (" + b.settled + " habitants)");
                }
            }
            // The previous valid set is replaced by this scan's set. SCRATCH is shared and is
            // refilled for each bourg before use.
            r.valid.clear();
            r.valid.addAll(SCRATCH);
            r.settled = b.settled;
            r.watched = true;
            // Une inauguration qu'on n'a pas pris le temps de faire vieillit : elle ne reste pas a jamais.
            if (!r.inaugs.isEmpty() && r.inaugs.removeIf(i -> i.done
                    || (i.at == 0 && nowMs - i.validatedAt > INAUG_TTL_MS))) dirty = true;
        }
    }

    /** Joueurs en ligne qui peuvent gerer ce bourg. */
    static List<ServerPlayer> managers(MinecraftServer server, Bourg b) {
        List<ServerPlayer> out = new ArrayList<>(2);
        // A null server yields an empty list rather than null.
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (TownService.canManage(p, b)) out.add(p);
        return out;
    }
}
