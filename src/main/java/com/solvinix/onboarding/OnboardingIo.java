/*
 * Reads and writes per-world JSON objects under the world's ranks folder. file resolves a name to
 * a path, read parses the file into an object or falls back to an empty one, and write saves an
 * object through an atomic replace. The getters and uuid return a default instead of throwing on
 * missing, null, mistyped or malformed input, so callers can read old or hand-edited files without
 * guarding each field.
 */
package com.solvinix.onboarding;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Lecture/ecriture partagees des fichiers d'accueil (premiers pas, didacticiel, comite d'accueil,
 * lettres, filet du naufrage, roles, fiches de personnage) : des objets JSON par monde dans
 * {@code <monde>/ranks/}, ecrits atomiquement, et des lectures tolerantes de champs.
 */
public final class OnboardingIo {

    private OnboardingIo() {}

    /**
     * Pretty printing keeps the files readable by hand. HTML escaping is off, so characters such
     * as < and & are stored as they are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Le fichier {@code name} du dossier ranks du monde. */
    public static Path file(MinecraftServer server, String name) {
        return server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve(name);
    }

    /**
     * L'objet JSON du fichier ; un objet vide s'il manque. Un fichier illisible est mis de cote
     * en {@code .bad} (pour ne pas etre ecrase a la prochaine sauvegarde) et lu comme vide.
     */
    public static JsonObject read(Path f) {
        if (f == null || !Files.exists(f)) return new JsonObject();
        try {
            JsonElement el = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            if (el.isJsonObject()) return el.getAsJsonObject();
            // Valid JSON that is not an object, such as an array, is handled like a parse error.
            throw new IllegalStateException("not a JSON object");
        } catch (Exception e) {
            Ranks.LOGGER.warn("[onboarding] {} unreadable, kept as .bad: {}", f.getFileName(), e.toString());
            try {
                // The copy replaces any older .bad file, so only the latest unreadable content is
                // kept. If the copy fails, that failure is ignored and the read still returns an
                // empty object.
                Files.copy(f, f.resolveSibling(f.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
            return new JsonObject();
        }
    }

    /** Ecrit l'objet (temporaire puis deplacement atomique). false si l'ecriture a echoue. */
    public static boolean write(Path f, JsonObject root) {
        if (f == null || root == null) return false;
        try {
            AtomicFiles.write(f, GSON.toJson(root));
            return true;
        } catch (Exception e) {
            Ranks.LOGGER.error("[onboarding] failed to write {}", f.getFileName(), e);
            return false;
        }
    }

    /** Chaine du champ ; absent, null ou non primitif = defaut. */
    public static String str(JsonObject o, String k, String def) {
        try {
            // A number primitive comes back as its text, so 42 gives "42". A nested object or
            // array gives def.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Long du champ ; absent ou illisible = defaut. */
    public static long lng(JsonObject o, String k, long def) {
        try {
            // A string primitive such as "abc" makes getAsLong throw, and the catch turns that
            // into def.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Entier du champ ; absent ou illisible = defaut. */
    public static int num(JsonObject o, String k, int def) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Booleen du champ ; absent ou illisible = false. */
    public static boolean bool(JsonObject o, String k) {
        try {
            // Gson's getAsBoolean parses a string primitive, so "true" reads as true while a
            // number such as 1 reads as false.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** UUID du texte, ou null s'il est vide ou mal forme. */
    public static UUID uuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            // The text is trimmed first, so a value with leading or trailing spaces still parses.
            return UUID.fromString(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
