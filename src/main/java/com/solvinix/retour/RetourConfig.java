package com.solvinix.retour;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Configuration du retour des absents, lue dans
 * {@code config/ranks-retour.json} (créé avec les défauts s'il manque) ;
 * les clés manquantes gardent la valeur codée. Les nouvelles sont lues dans
 * {@code config/ranks-news.json}. Chargement paresseux et rechargeable par commande.
 */
public final class RetourConfig {

    public static final String FILE_NAME = "ranks-retour.json";
    /** Fichier des nouvelles (page « Quoi de neuf »). */
    public static final String NEWS_FILE = "ranks-news.json";
    public static final int NEWS_COUNT = 5;
    public static final int NEWS_MAX_CHARS = 120;

    private RetourConfig() {
    }

    /**
     * With HTML escaping off, characters such as ' < > & are written literally, which keeps the
     * file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Only reload() changes this, and it is set before any read. A failed read is therefore not
     * retried on each access, only by an explicit reload.
     */
    private static boolean loaded = false;

    // ─── absence (popup « Pendant ton absence ») ───
    static boolean absenceEnabled = true;
    /** Jours sans minute active avant de montrer la fenêtre d'absence. */
    static int absenceDays = 3;

    // ─── lettre aux joueurs absents (/rank lettre) ───
    static boolean lettersEnabled = true;
    /** Jours sans minute active avant qu'un joueur soit considéré absent. */
    static int letterAbsentDays = 14;
    /** Délai en jours entre deux lettres. */
    static int letterCooldownDays = 30;
    /** Plafond de lettres en attente. */
    static int letterMaxPending = 5;
    /** Nombre minimal d'actes requis pour écrire une lettre. */
    static int letterMinActs = 2;

    // ─── quête de retour ───
    static boolean questEnabled = true;
    /** Jours sans minute active avant de proposer la quête de retour. */
    static int questAbsentDays = 14;
    /** Jours entre deux quêtes. */
    static int questCooldownDays = 60;
    /** Jours avant expiration de la quête. */
    static int questExpireDays = 30;

    // ─── page « Quoi de neuf » ───
    /** Jours d'absence avant que la page nouvelles s'ajoute à la fenêtre. */
    static int newsAbsentDays = 60;

    // ─── cohortes staff ───
    static boolean cohortsEnabled = true;

    // Le contenu des puces vit dans config/ranks-news.json.
    /** Titre de la page nouvelles. */
    static String newsTitle = "Quoi de neuf";

    // ─── contenu (modifiable in-game via /staff nouvelles) ───
    // Puces par défaut, remplacées par celles de ranks-news.json au chargement.
    static final List<String> NEWS = new ArrayList<>(Arrays.asList(
        "Les villages grandissent : maisons, metiers et nouveaux habitants.",
        "Trois rendez-vous par semaine : Veillee mercredi, Soir des joueurs vendredi, Foire samedi.",
        "La Gazette du dimanche raconte la semaine du serveur.",
        "La Lanterne de repos double tes prochains actes valides.",
        "Le carnet de voyage tamponne chaque lieu que tu decouvres."));

    /** Cohortes staff activées. */
    public static boolean cohortsOn() {
        ensure();
        return cohortsEnabled;
    }

    /**
     * Lazy load on first use of any getter.
     */
    static void ensure() {
        if (!loaded) {
            reload();
        }
    }

    public static synchronized void reload() {
        // Set before the early return, so a missing config directory keeps the coded defaults
        // without retrying on every call.
        loaded = true;
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get();
        } catch (Throwable t) {
            return; // dossier de config indisponible : défauts codés
        }
        readMain(dir.resolve(FILE_NAME));
        readNews(dir.resolve(NEWS_FILE));
    }

    private static void readMain(Path f) {
        // Starts true so that a missing file gets created from the current values.
        boolean rewrite = true;
        try {
            if (Files.exists(f)) {
                // A root that is not an object throws here. The catch then keeps the defaults and
                // leaves the file untouched.
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                rewrite = false;
                absenceEnabled = bool(o, "absenceEnabled", absenceEnabled);
                // Out-of-range values are pulled back to the bounds, e.g. 0 → 1 and 500 → 365. The
                // cooldowns alone allow 0.
                absenceDays = clamp(num(o, "absenceDays", absenceDays), 1, 365);
                lettersEnabled = bool(o, "lettersEnabled", lettersEnabled);
                letterAbsentDays = clamp(num(o, "letterAbsentDays", letterAbsentDays), 1, 365);
                letterCooldownDays = clamp(num(o, "letterCooldownDays", letterCooldownDays), 0, 365);
                letterMaxPending = clamp(num(o, "letterMaxPending", letterMaxPending), 1, 20);
                letterMinActs = clamp(num(o, "letterMinActs", letterMinActs), 0, 50);
                questEnabled = bool(o, "questEnabled", questEnabled);
                questAbsentDays = clamp(num(o, "questAbsentDays", questAbsentDays), 1, 365);
                questCooldownDays = clamp(num(o, "questCooldownDays", questCooldownDays), 0, 730);
                questExpireDays = clamp(num(o, "questExpireDays", questExpireDays), 1, 365);
                newsAbsentDays = clamp(num(o, "newsAbsentDays", newsAbsentDays), 1, 730);
                cohortsEnabled = bool(o, "cohortsEnabled", cohortsEnabled);
                // Clé manquante ? réécrire pour exposer le réglage.
                for (String k : new String[]{"absenceEnabled", "absenceDays", "lettersEnabled",
                        "letterAbsentDays", "letterCooldownDays", "letterMaxPending", "letterMinActs",
                        "questEnabled", "questAbsentDays", "questCooldownDays", "questExpireDays",
                        "newsAbsentDays", "cohortsEnabled"}) {
                    // If any key is missing, the whole file is rewritten from the current values.
                    // That also writes clamped numbers in place of out-of-range ones and drops
                    // unknown keys.
                    if (!o.has(k)) {
                        rewrite = true;
                    }
                }
            }
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} unreadable, defaults kept: {}", FILE_NAME, e.toString());
            // This return also skips the rewrite below.
            return; // illisible : on n'écrase pas le fichier de l'admin
        }
        if (rewrite) {
            writeMain(f);
        }
    }

    private static void writeMain(Path f) {
        JsonObject o = new JsonObject();
        // "_doc" is only written here, never read back.
        o.addProperty("_doc", "Absence (popup 'Pendant ton absence'), lettre a un absent, quete de retour, cohortes staff. Jours = jours reels sans minute active.");
        o.addProperty("absenceEnabled", absenceEnabled);
        o.addProperty("absenceDays", absenceDays);
        o.addProperty("lettersEnabled", lettersEnabled);
        o.addProperty("letterAbsentDays", letterAbsentDays);
        o.addProperty("letterCooldownDays", letterCooldownDays);
        o.addProperty("letterMaxPending", letterMaxPending);
        o.addProperty("letterMinActs", letterMinActs);
        o.addProperty("questEnabled", questEnabled);
        o.addProperty("questAbsentDays", questAbsentDays);
        o.addProperty("questCooldownDays", questCooldownDays);
        o.addProperty("questExpireDays", questExpireDays);
        o.addProperty("newsAbsentDays", newsAbsentDays);
        o.addProperty("cohortsEnabled", cohortsEnabled);
        write(f, o);
    }

    private static void readNews(Path f) {
        boolean rewrite = true;
        try {
            if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                // Clé 'titre' ou 'puces' manquante : réécrire le fichier.
                rewrite = !o.has("titre") || !o.has("puces");
                if (o.has("titre")) {
                    // A 'titre' that Gson cannot read as a string throws here. That skips the
                    // bullets and any rewrite.
                    newsTitle = clip(o.get("titre").getAsString(), 40);
                }
                if (o.has("puces") && o.get("puces").isJsonArray()) {
                    // The defaults are replaced only when 'puces' is an array, and an empty array
                    // leaves no bullets. Entries that are not primitives are skipped.
                    NEWS.clear();
                    for (JsonElement e : o.getAsJsonArray("puces")) {
                        // Entries past NEWS_COUNT are ignored, and the next writeNews drops them
                        // from the file.
                        if (NEWS.size() >= NEWS_COUNT) {
                            break;
                        }
                        if (e.isJsonPrimitive()) {
                            NEWS.add(clip(e.getAsString(), NEWS_MAX_CHARS));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} unreadable, defaults kept: {}", NEWS_FILE, e.toString());
            return; // illisible : on n'écrase pas le travail de l'admin
        }
        if (rewrite) {
            writeNews();
        }
    }

    /**
     * Resolves the directory itself because setNews calls it outside reload(). If the directory is
     * unavailable, nothing is written.
     */
    static synchronized void writeNews() {
        Path f;
        try {
            f = FMLPaths.CONFIGDIR.get().resolve(NEWS_FILE);
        } catch (Throwable t) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("_doc", "Page 'Quoi de neuf' montree aux joueurs absents depuis newsAbsentDays jours (" + FILE_NAME + "). " + NEWS_COUNT + " puces de " + NEWS_MAX_CHARS + " caracteres max ; /staff nouvelles definir <1-" + NEWS_COUNT + "> <texte> en jeu.");
        o.addProperty("titre", newsTitle);
        JsonArray a = new JsonArray();
        for (String s : NEWS) {
            a.add(s);
        }
        o.add("puces", a);
        write(f, o);
    }

    /** Édition in-game (commande /staff nouvelles), index de créneau à partir de 0. */
    static synchronized void setNews(int index, String text) {
        ensure();
        // A null text becomes an empty string. The text is trimmed and then cut to NEWS_MAX_CHARS,
        // e.g. 130 chars → first 120.
        String t = clip(text == null ? "" : text.trim(), RetourConfig.NEWS_MAX_CHARS);
        // Pads with empty slots up to the index, never past NEWS_COUNT. For example, with 2
        // bullets and index 4, three empty slots are added and the size becomes 5.
        while (NEWS.size() <= index && NEWS.size() < NEWS_COUNT) {
            NEWS.add("");
        }
        // An index outside the list returns without changing or writing anything.
        if (index < 0 || index >= NEWS.size()) {
            return;
        }
        NEWS.set(index, t);
        writeNews();
    }

    /** Copie des créneaux, vides compris. */
    static List<String> newsSlots() {
        ensure();
        // A copy, so callers cannot change NEWS.
        return new ArrayList<>(NEWS);
    }

    /** Puces non vides, dans l'ordre des créneaux. */
    static List<String> news() {
        ensure();
        List<String> out = new ArrayList<>();
        for (String s : NEWS) {
            if (!s.isBlank()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Write failures are only logged. The in-memory values still apply until the next reload.
     */
    private static void write(Path f, JsonObject o) {
        try {
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Ranks.LOGGER.warn("cannot write {}: {}", f.getFileName(), e.toString());
        }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        try {
            // A value of the wrong type falls back to the current value.
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static int num(JsonObject o, String k, int def) {
        try {
            // A value Gson cannot read as an int falls back to the current value.
            return o.has(k) ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // The cut counts UTF-16 chars, not displayed characters.
        return s.length() > max ? s.substring(0, max) : s;
    }
}
