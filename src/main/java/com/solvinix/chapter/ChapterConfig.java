/*
 * Reads chapter definitions from a JSON file in the config directory and publishes them as an
 * immutable list that readers access without locking. If the file is missing, the built-in
 * defaults are written first. load parses each chapter with defaults and clamps, skips entries
 * with no id or a duplicate id, and returns collected warnings; an unreadable file leaves the
 * previous list in place. savePoints rereads the file and writes back only the in-game coordinates
 * of the goal, the stamps and the inauguration. The lookups scan the current list, and load and
 * savePoints are synchronized against each other.
 */
package com.solvinix.chapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.events.ritual.Rituals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * La configuration des chapitres ({@code config/ranks-chapitres.json}) : chaque chapitre, ses 4
 * actes, son chantier (lignes d'objets), sa piste de tampons, ses cosmetiques de caisse et son
 * inauguration. Ecrite avec {@link ChapterDefaults} si absente ; relue par
 * {@code /staff chapitre recharger}. Les points poses en jeu (chantier, lieux, inauguration) y
 * sont reecrits par {@link #savePoints}.
 */
public final class ChapterConfig {

    private ChapterConfig() {}

    static final String FILE_NAME = "ranks-chapitres.json";
    /**
     * HTML escaping is off so characters such as = and < in item entries stay literal in the
     * written file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Un chapitre a toujours exactement 4 actes. */
    static final int ACTS = 4;
    /** Le chantier compte au plus 8 lignes (taille des compteurs de l'etat). */
    static final int MAX_LINES = 8;
    /**
     * Only used for the date-and-time form of parseDate; seconds are not accepted.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Un acte : titre, texte, nouvelle des crieurs, gros titre de Gazette, date explicite. */
    public static final class Act {
        public String title = "";
        public String description = "";
        public String crier = "";
        public String gazette = "";
        /** Debut explicite ("" = actDays jours par acte depuis le debut du chapitre). */
        public String start = "";
        /** Multiplicateur de renommee des lettres remises pendant l'acte. */
        public int renownMultiplier = 1;
    }

    /** Une ligne du chantier : objets acceptes (avec valeur "=n", tags "#"), cible. */
    public static final class Line {
        public String id = "";
        public String label = "";
        public String icon = "";
        /**
         * parse clamps this to at least 1, and entries in items and fallback are trimmed.
         */
        public int target = 1;
        public List<String> items = new ArrayList<>();
        /** Objets utilises si aucun objet de {@link #items} n'existe (mod absent). */
        public List<String> fallback = new ArrayList<>();
    }

    /** Le chantier collectif du chapitre et son point (pose en jeu). */
    public static final class Goal {
        public String id = "";
        public String name = "Chantier";
        public String announce = "";
        public String unlockFlag = "";
        /** Part max par compte, en % de la cible d'une ligne. */
        public double capPct = 2.0;
        /** Seuil du tampon Batisseur, en % de la cible d'une ligne. */
        public double rewardPct = 0.5;
        public int plaqueDays = 70;
        public List<Line> lines = new ArrayList<>();
        /**
         * Becomes true only when the JSON object has x, y and z; the dimension defaults to the
         * overworld.
         */
        public boolean pointSet;
        public String dim = "minecraft:overworld";
        public int x, y, z;
    }

    /** Un tampon de la piste du chapitre. */
    public static final class Stamp {
        public String id = "";
        public String name = "";
        public String how = "";
        public String type = "";
        /** 0 = tout le chapitre, 1-4 = seulement pendant cet acte. */
        public int act;
        /**
         * Kept at 1 or more by parse, as is radius.
         */
        public int count = 1;
        /** Rayon des tampons visit, en blocs. */
        public int radius = 48;
        public String shape = "rond";
        public String icon = "village";
        public String color = "bleu";
        public boolean pointSet;
        public String dim = "minecraft:overworld";
        public int x, y, z;
        /** Id du tampon dans le carnet de voyage, stable pour (chapitre, tampon). */
        public UUID uuid;
    }

    /** Un cosmetique existant ajoute a la Caisse de vote pendant le chapitre. */
    public static final class Cosmetic {
        /** armor, weapon ou mount_coat. */
        public String type = "";
        public String id = "";
        /** Pour mount_coat : la monture. */
        public String kind = "";
        /**
         * Read as given from the JSON, with 1.0 when absent.
         */
        public double weight = 1.0;
    }

    /** Le rendez-vous final. */
    public static final class Inauguration {
        public String title = "Inauguration";
        public String description = "";
        /** "" = dernier samedi 21h15 du chapitre. */
        public String date = "";
        public boolean pointSet;
        public String dim = "minecraft:overworld";
        public int x, y, z;
    }

    public static final class Chapter {
        public String id = "";
        public int number = 1;
        public String title = "";
        /**
         * Disabled unless the JSON says otherwise.
         */
        public boolean enabled;
        public String start = "";
        public String end = "";
        /**
         * parse keeps this and badgeAt at 1 or more.
         */
        public int actDays = 14;
        public boolean boards = true;
        public int badgeAt = ChapterBadges.DEFAULT_AT;
        /** Toujours {@value ACTS} actes. */
        public final List<Act> acts = new ArrayList<>();
        public Goal goal = new Goal();
        public final List<Stamp> track = new ArrayList<>();
        public final List<Cosmetic> cosmetics = new ArrayList<>();
        public Inauguration inauguration = new Inauguration();

        /** "Chapitre IV". */
        public String label() {
            return "Chapitre " + roman(number);
        }

        /** Le tampon de la piste d'id {@code id}, ou null. */
        public Stamp stamp(String stampId) {
            // Linear scan that returns the first match; parse already drops duplicate stamp ids.
            if (stampId == null) return null;
            for (Stamp s : track) if (s.id.equals(stampId)) return s;
            return null;
        }
    }

    /** Chapitres charges, dans l'ordre du fichier. Remplace en bloc a chaque chargement reussi. */
    private static volatile List<Chapter> chapters = List.of();

    /**
     * Resolved against the loader's config directory, not the world directory, so it is shared by
     * every world.
     */
    static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * (Re)lit le fichier, en ecrivant les valeurs par defaut s'il n'existe pas. Renvoie "" si tout
     * va bien, sinon le message d'erreur ; en cas d'erreur les chapitres deja charges sont gardes.
     */
    public static synchronized String load() {
        // When the file is missing, the defaults are used even if writing them fails; the failure
        // is only logged and the chapters still load.
        Path f = file();
        try {
            JsonObject root;
            if (!Files.exists(f)) {
                root = ChapterDefaults.json();
                try {
                    AtomicFiles.write(f, GSON.toJson(root));
                } catch (Exception e) {
                    Ranks.LOGGER.warn("[chapitres] {} not written: {}", FILE_NAME, e.toString());
                }
            } else {
                // A root that is not a JSON object throws here, which lands in the outer catch and
                // keeps the previous chapters.
                root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            List<Chapter> out = new ArrayList<>();
            StringBuilder warn = new StringBuilder();
            // With no chapters array, the result is an empty list that replaces the current one,
            // with no warning.
            if (root.has("chapters") && root.get("chapters").isJsonArray()) {
                // i is the 1-based position in the file; it is the default chapter number and the
                // index used in warnings.
                int i = 0;
                for (JsonElement el : root.getAsJsonArray("chapters")) {
                    i++;
                    try {
                        Chapter c = parse(el.getAsJsonObject(), i);
                        // For example, if the second and third entries both have id "a", the third
                        // is skipped and " id en double a ignore;" is appended.
                        if (c.id.isEmpty()) { warn.append(" chapitre ").append(i).append(" sans id ignore;"); continue; }
                        if (byId(out, c.id) != null) { warn.append(" id en double ").append(c.id).append(" ignore;"); continue; }
                        out.add(c);
                    } catch (RuntimeException e) {
                        warn.append(" chapitre ").append(i).append(" illisible (").append(e.getMessage()).append(");");
                    }
                }
            }
            // Replaces the whole list in one write, even when warnings were collected.
            chapters = List.copyOf(out);
            Ranks.LOGGER.info("[chapitres] {} chapter(s) loaded from {}", out.size(), FILE_NAME);
            // An empty string means a clean load; otherwise the warnings are prefixed with the
            // config path.
            return warn.length() == 0 ? "" : "config/" + FILE_NAME + " :" + warn;
        } catch (Exception e) {
            return "config/" + FILE_NAME + " illisible (" + e.getMessage() + ") : chapitres precedents gardes.";
        }
    }

    private static Chapter parse(JsonObject o, int index) {
        Chapter c = new Chapter();
        c.id = str(o, "id", "");
        c.number = num(o, "number", index);
        c.title = str(o, "title", c.id);
        c.enabled = bool(o, "enabled", false);
        c.start = str(o, "start", "");
        c.end = str(o, "end", "");
        // Out-of-range numbers are clamped rather than rejected, so a chapter with actDays 0 still
        // loads, with 1.
        c.actDays = Math.max(1, num(o, "actDays", 14));
        c.boards = bool(o, "boards", true);
        c.badgeAt = Math.max(1, num(o, "badgeAt", ChapterBadges.DEFAULT_AT));
        if (o.has("acts") && o.get("acts").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("acts")) {
                // Acts after the fourth are ignored.
                if (c.acts.size() >= ACTS) break;
                JsonObject a = el.getAsJsonObject();
                Act act = new Act();
                act.title = str(a, "title", "");
                act.description = str(a, "description", "");
                act.crier = str(a, "crier", "");
                act.gazette = str(a, "gazette", "");
                act.start = str(a, "start", "");
                act.renownMultiplier = Math.max(1, num(a, "renownMultiplier", 1));
                c.acts.add(act);
            }
        }
        // Always four acts, so act(...) - 1 and actStart(i) stay in range.
        while (c.acts.size() < ACTS) c.acts.add(new Act());
        if (o.has("goal") && o.get("goal").isJsonObject()) c.goal = goal(o.getAsJsonObject("goal"));
        if (o.has("track") && o.get("track").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("track")) {
                JsonObject j = el.getAsJsonObject();
                Stamp s = new Stamp();
                s.id = str(j, "id", "");
                // Stamps with an empty id or an id already seen in this chapter are dropped
                // without a warning.
                if (s.id.isEmpty() || c.stamp(s.id) != null) continue;
                s.name = str(j, "name", s.id);
                s.how = str(j, "how", "");
                s.type = str(j, "type", "");
                s.act = Math.max(0, Math.min(ACTS, num(j, "act", 0)));
                s.count = Math.max(1, num(j, "count", 1));
                s.radius = Math.max(1, num(j, "radius", 48));
                s.shape = str(j, "shape", "rond");
                s.icon = str(j, "icon", "village");
                s.color = str(j, "color", "bleu");
                readPoint(j, p -> { s.pointSet = true; s.dim = p.dim; s.x = p.x; s.y = p.y; s.z = p.z; });
                // Because this depends on c.id, a chapter id change gives every one of its stamps
                // a new carnet id.
                s.uuid = UUID.nameUUIDFromBytes(("ranks:chapitre:" + c.id + ":" + s.id)
                        .getBytes(StandardCharsets.UTF_8));
                c.track.add(s);
            }
        }
        if (o.has("cosmetics") && o.get("cosmetics").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("cosmetics")) {
                JsonObject j = el.getAsJsonObject();
                Cosmetic k = new Cosmetic();
                k.type = str(j, "type", "");
                k.id = str(j, "id", "");
                k.kind = str(j, "kind", "");
                // A non-numeric weight throws here, and that discards the whole chapter in load.
                k.weight = j.has("weight") ? j.get("weight").getAsDouble() : 1.0;
                c.cosmetics.add(k);
            }
        }
        if (o.has("inauguration") && o.get("inauguration").isJsonObject()) {
            JsonObject j = o.getAsJsonObject("inauguration");
            Inauguration in = new Inauguration();
            in.title = str(j, "title", in.title);
            in.description = str(j, "description", "");
            in.date = str(j, "date", "");
            readPoint(j, p -> { in.pointSet = true; in.dim = p.dim; in.x = p.x; in.y = p.y; in.z = p.z; });
            c.inauguration = in;
        }
        return c;
    }

    private static Goal goal(JsonObject j) {
        Goal g = new Goal();
        g.id = str(j, "id", "");
        g.name = str(j, "name", g.name);
        g.announce = str(j, "announce", "");
        g.unlockFlag = str(j, "unlockFlag", "");
        // capPct has no upper clamp; the minimum keeps it above zero.
        g.capPct = j.has("capPct") ? Math.max(0.01, j.get("capPct").getAsDouble()) : 2.0;
        g.rewardPct = j.has("rewardPct") ? Math.max(0.0, j.get("rewardPct").getAsDouble()) : 0.5;
        g.plaqueDays = Math.max(0, num(j, "plaqueDays", 70));
        if (j.has("lines") && j.get("lines").isJsonArray()) {
            for (JsonElement el : j.getAsJsonArray("lines")) {
                // Lines after the eighth are ignored, matching the size of the state counters.
                if (g.lines.size() >= MAX_LINES) break;
                JsonObject lo = el.getAsJsonObject();
                Line l = new Line();
                l.id = str(lo, "id", "");
                l.label = str(lo, "label", l.id);
                l.icon = str(lo, "icon", "");
                l.target = Math.max(1, num(lo, "target", 1));
                l.items = strings(lo, "items");
                l.fallback = strings(lo, "fallback");
                g.lines.add(l);
            }
        }
        readPoint(j, p -> { g.pointSet = true; g.dim = p.dim; g.x = p.x; g.y = p.y; g.z = p.z; });
        return g;
    }

    private record Point(String dim, int x, int y, int z) {}

    /** A point is stored as "dim", "x", "y", "z"; it counts as set only when x, y and z are there. */
    private static void readPoint(JsonObject j, java.util.function.Consumer<Point> set) {
        if (!j.has("x") || !j.has("y") || !j.has("z")) return;
        set.accept(new Point(str(j, "dim", "minecraft:overworld"),
                j.get("x").getAsInt(), j.get("y").getAsInt(), j.get("z").getAsInt()));
    }

    /**
     * An unset point writes nothing, so any coordinates already in the file for that object are
     * kept as they are.
     */
    private static void writePoint(JsonObject j, boolean set, String dim, int x, int y, int z) {
        if (!set) return;
        j.addProperty("dim", dim);
        j.addProperty("x", x);
        j.addProperty("y", y);
        j.addProperty("z", z);
    }

    private static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        // Non-primitive entries such as nested arrays or objects are skipped rather than failing
        // the chapter.
        if (o.has(k) && o.get(k).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(k)) if (e.isJsonPrimitive()) out.add(e.getAsString().trim());
        return out;
    }

    /**
     * Reecrit dans le fichier les points poses en jeu pour ce chapitre (chantier, lieux des
     * tampons visit, inauguration), sans toucher au reste. false si le fichier n'a pas pu etre
     * lu ou ecrit (la config en memoire garde les points).
     */
    public static synchronized boolean savePoints(Chapter c) {
        // Returns false if the chapter's id is not found in the file. When the file is missing,
        // the defaults are used as the base, so only a default chapter id can be saved then.
        if (c == null) return false;
        Path f = file();
        try {
            JsonObject root = Files.exists(f)
                    ? JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject()
                    : ChapterDefaults.json();
            if (!root.has("chapters") || !root.get("chapters").isJsonArray()) return false;
            JsonObject co = null;
            for (JsonElement el : root.getAsJsonArray("chapters")) {
                if (el.isJsonObject() && c.id.equals(str(el.getAsJsonObject(), "id", ""))) {
                    co = el.getAsJsonObject();
                    break;
                }
            }
            if (co == null) return false;
            // An absent or non-object goal is replaced by a new object that carries only the
            // point; an existing goal object keeps its other keys.
            JsonObject go = co.has("goal") && co.get("goal").isJsonObject() ? co.getAsJsonObject("goal") : new JsonObject();
            writePoint(go, c.goal.pointSet, c.goal.dim, c.goal.x, c.goal.y, c.goal.z);
            co.add("goal", go);
            if (co.has("track") && co.get("track").isJsonArray()) {
                for (JsonElement el : co.getAsJsonArray("track")) {
                    if (!el.isJsonObject()) continue;
                    // Stamps are matched by id, so stamps present in the file but not in memory
                    // keep their stored points.
                    Stamp s = c.stamp(str(el.getAsJsonObject(), "id", ""));
                    if (s != null) writePoint(el.getAsJsonObject(), s.pointSet, s.dim, s.x, s.y, s.z);
                }
            }
            JsonObject io = co.has("inauguration") && co.get("inauguration").isJsonObject()
                    ? co.getAsJsonObject("inauguration") : new JsonObject();
            writePoint(io, c.inauguration.pointSet, c.inauguration.dim,
                    c.inauguration.x, c.inauguration.y, c.inauguration.z);
            co.add("inauguration", io);
            // The whole tree is written back atomically, including chapters that were not edited.
            // Any hand edits made since the last load are kept because the file is reread here.
            AtomicFiles.write(f, GSON.toJson(root));
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.warn("[chapitres] points not saved to {}: {}", FILE_NAME, e.toString());
            return false;
        }
    }

    // ---------- Recherche ----------

    public static List<Chapter> all() { return chapters; }

    /**
     * A null id returns null rather than scanning.
     */
    public static Chapter byId(String id) {
        return id == null ? null : byId(chapters, id);
    }

    /**
     * First match in list order.
     */
    private static Chapter byId(List<Chapter> list, String id) {
        for (Chapter c : list) if (c.id.equals(id)) return c;
        return null;
    }

    /** Le premier chapitre de ce numero, ou null. */
    public static Chapter byNumber(int number) {
        for (Chapter c : chapters) if (c.number == number) return c;
        return null;
    }

    /** Le tampon de piste dont l'id de carnet est {@code uuid}, tous chapitres confondus. */
    public static Stamp stampOf(UUID uuid) {
        // Scans every stamp of every chapter; the UUIDs come from chapter and stamp ids, so they
        // are unique across chapters unless two chapters share an id.
        if (uuid == null) return null;
        for (Chapter c : chapters) for (Stamp s : c.track) if (uuid.equals(s.uuid)) return s;
        return null;
    }

    /** Le chapitre qui porte ce tampon de piste, ou null. */
    public static Chapter chapterOfStamp(UUID uuid) {
        if (uuid == null) return null;
        for (Chapter c : chapters) for (Stamp s : c.track) if (uuid.equals(s.uuid)) return c;
        return null;
    }

    // ---------- Aides ----------

    /**
     * "2027-01-04" (minuit) ou "2027-01-04 21:15", heure de Paris, en ms. 0 pour une date vide
     * ou illisible.
     */
    public static long parseDate(String s) {
        // A blank or null string and any parse failure all give 0, so callers cannot tell an empty
        // date from a bad one.
        if (s == null || s.isBlank()) return 0L;
        String t = s.trim();
        try {
            // Ten characters or fewer is read as yyyy-MM-dd at midnight. Longer text must match
            // yyyy-MM-dd HH:mm, and a 'T' separator is also accepted because it is replaced by a
            // space. A value with seconds fails and gives 0.
            LocalDateTime dt = t.length() <= 10
                    ? LocalDate.parse(t).atStartOfDay()
                    : LocalDateTime.parse(t.replace('T', ' '), DATE_TIME);
            // The local time is read in the zone given by Rituals.PARIS, so the result follows
            // that zone's offset changes.
            return dt.atZone(Rituals.PARIS).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** I..IX, sinon le nombre en chiffres. */
    public static String roman(int n) {
        return ChapterBadges.roman(n);
    }

    /** Une chaine ; JSON null ou absent = defaut. */
    public static String str(JsonObject o, String k, String def) {
        // A JSON null counts as absent. A value that is an object or an array throws, which makes
        // load skip that chapter.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    public static int num(JsonObject o, String k, int def) {
        // A quoted number such as "5" also parses, through Gson's string-to-int fallback.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : def;
    }
}
