package com.solvinix.events.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Un lieu créé à la main : un nom ("arene"), un point central + rayon de zone,
 * les réglages propres à l'évènement (équipement autorisé ou non, style de jeu,
 * PvP, participants max, kits), des spawns facultatifs par équipe, une photo et
 * une présentation.
 */
public final class EventWarp {

    /**
     * Équipement du lieu : {@code AUTORISE} = les participants PEUVENT apporter le
     * leur ; {@code COTE} = il est mis de côté. Par défaut "laissé de côté".
     */
    public enum Stuff { AUTORISE, COTE }
    public enum Mode { INCHANGE, AVENTURE, SURVIE }

    /** Position enregistrée : dimension + coordonnées (yaw/pitch pour l'orientation). */
    public record Pos(String dim, double x, double y, double z, float yaw, float pitch) {
        /**
         * Field names here must match those read back in of().
         */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("dim", dim); o.addProperty("x", x); o.addProperty("y", y);
            o.addProperty("z", z); o.addProperty("yaw", yaw); o.addProperty("pitch", pitch);
            return o;
        }
        static Pos of(JsonObject o) {
            // A missing dimension falls back to the overworld and missing coordinates or angles to
            // 0, so a partial entry still yields a usable position.
            return new Pos(str(o, "dim", "minecraft:overworld"), dbl(o, "x"), dbl(o, "y"),
                    dbl(o, "z"), (float) dbl(o, "yaw"), (float) dbl(o, "pitch"));
        }
    }

    // ---- Identité ----
    public UUID id = UUID.randomUUID();
    /** Identifiant stable en minuscules ("arene") — c'est avec lui que tout s'appelle. */
    public String name = "";
    /** Nom affiché ("Arène des Ruines"). Vide → le nom technique est utilisé. */
    public String label = "";
    public String icon = "minecraft:compass";

    // ---- Position ----
    public Pos pos = new Pos("minecraft:overworld", 0, 64, 0, 0, 0);
    /** Rayon (blocs) du périmètre de l'évènement. */
    public int radius = 48;

    // ---- Réglages de l'évènement ----
    public Stuff stuff = Stuff.COTE;
    public Mode mode = Mode.AVENTURE;
    public boolean pvp = false;
    /** Participants max. */
    public int max = 40;
    /** Au décès, pas de perte d'inventaire. */
    public boolean deathNoLoss = true;
    /** Autoriser le vol. */
    public boolean fly = false;
    public boolean freeExit = false;
    /** Accepter les cosmétiques des participants. Par défaut ON. */
    public boolean cosmetics = true;
    /** Lieu à part, réservé à des usages spéciaux. */
    public boolean reserved = false;

    /** Kits à l'entrée : nom du kit → équipes qui le reçoivent. */
    public final Map<String, List<String>> kits = new LinkedHashMap<>();

    /** Spawn précis par équipe (facultatif). */
    public final Map<String, Pos> teamSpawns = new LinkedHashMap<>();

    /** Photo (PNG) — stockée à part, hors du JSON. */
    public boolean hasPhoto = false;

    // ---- Suivi ----
    public UUID createdBy;
    public String createdByName = "";
    public long createdAt;
    /** Nombre de fois où l'évènement a eu lieu ici. */
    public int uses;
    public long lastUsed;

    /** Nom affiché. */
    public String display() {
        // A null or empty label falls back to the technical name.
        return label != null && !label.isEmpty() ? label : name;
    }

    /** Vrai si on met les objets du joueur de côté dans ce lieu. */
    public boolean stuffAside() {
        return stuff == Stuff.COTE;
    }

    /** Vrai si un point est dans le périmètre de l'évènement. */
    public boolean inZone(String dim, double x, double y, double z, int margin) {
        if (!pos.dim().equals(dim)) return false;
        double dx = x - pos.x();
        double dz = z - pos.z();
        double r = radius + margin;
        return dx * dx + dz * dz <= r * r
                // hauteur limitée à 64 blocs (+ marge) autour du centre
                && Math.abs(y - pos.y()) <= 64 + margin;
    }

    // ---- Sérialisation ----

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("name", name);
        o.addProperty("label", label);
        o.addProperty("icon", icon);
        o.add("pos", pos.json());
        o.addProperty("radius", radius);
        o.addProperty("stuff", stuff.name());
        o.addProperty("mode", mode.name());
        o.addProperty("pvp", pvp);
        o.addProperty("max", max);
        o.addProperty("deathNoLoss", deathNoLoss);
        o.addProperty("fly", fly);
        o.addProperty("freeExit", freeExit);
        o.addProperty("cosmetics", cosmetics);
        o.addProperty("reserved", reserved);
        JsonObject k = new JsonObject();
        for (Map.Entry<String, List<String>> e : kits.entrySet()) {
            JsonArray a = new JsonArray();
            for (String s : e.getValue()) a.add(s);
            k.add(e.getKey(), a);
        }
        o.add("kits", k);
        JsonObject t = new JsonObject();
        for (Map.Entry<String, Pos> e : teamSpawns.entrySet()) t.add(e.getKey(), e.getValue().json());
        o.add("teamSpawns", t);
        o.addProperty("hasPhoto", hasPhoto);
        // With no creator, the key is left out entirely and fromJson leaves createdBy null.
        if (createdBy != null) o.addProperty("createdBy", createdBy.toString());
        o.addProperty("createdByName", createdByName);
        o.addProperty("createdAt", createdAt);
        o.addProperty("uses", uses);
        o.addProperty("lastUsed", lastUsed);
        return o;
    }

    public static EventWarp fromJson(JsonObject o) {
        EventWarp w = new EventWarp();
        // A missing or malformed id keeps the random UUID assigned by the field initialiser.
        try { w.id = UUID.fromString(str(o, "id", "")); } catch (IllegalArgumentException ignored) {}
        w.name = str(o, "name", "");
        w.label = str(o, "label", "");
        w.icon = str(o, "icon", "minecraft:compass");
        if (o.has("pos") && o.get("pos").isJsonObject()) w.pos = Pos.of(o.getAsJsonObject("pos"));
        // Stored as a number and truncated towards zero, so 48.9 becomes 48.
        w.radius = (int) dbl(o, "radius", 48);
        // Any value other than "AUTORISE", including unknown text, reads as COTE.
        w.stuff = "AUTORISE".equals(str(o, "stuff", "COTE")) ? Stuff.AUTORISE : Stuff.COTE;
        // An unknown mode name falls back to AVENTURE instead of failing the whole load.
        try { w.mode = Mode.valueOf(str(o, "mode", "AVENTURE")); } catch (IllegalArgumentException e) { w.mode = Mode.AVENTURE; }
        w.pvp = bool(o, "pvp", false);
        w.max = (int) dbl(o, "max", 40);
        w.deathNoLoss = bool(o, "deathNoLoss", true);
        w.fly = bool(o, "fly", false);
        w.freeExit = bool(o, "freeExit", false);
        // Par défaut cosmétiques ON pour les lieux sauvegardés sans ce réglage.
        w.cosmetics = bool(o, "cosmetics", true);
        w.reserved = bool(o, "reserved", false);
        if (o.has("kits") && o.get("kits").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("kits").entrySet()) {
                List<String> l = new ArrayList<>();
                // A kit whose value is not an array is kept with an empty team list.
                if (e.getValue().isJsonArray()) for (JsonElement el : e.getValue().getAsJsonArray()) l.add(el.getAsString());
                w.kits.put(e.getKey(), l);
            }
        }
        if (o.has("teamSpawns") && o.get("teamSpawns").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("teamSpawns").entrySet()) {
                // Team spawns that are not objects are dropped without error.
                if (e.getValue().isJsonObject()) w.teamSpawns.put(e.getKey(), Pos.of(e.getValue().getAsJsonObject()));
            }
        }
        w.hasPhoto = bool(o, "hasPhoto", false);
        try { if (o.has("createdBy")) w.createdBy = UUID.fromString(o.get("createdBy").getAsString()); } catch (Exception ignored) {}
        w.createdByName = str(o, "createdByName", "");
        w.createdAt = (long) dbl(o, "createdAt", 0);
        w.uses = (int) dbl(o, "uses", 0);
        w.lastUsed = (long) dbl(o, "lastUsed", 0);
        return w;
    }

    /**
     * A key that is absent or holds an object, array or null gives the default.
     */
    static String str(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    static double dbl(JsonObject o, String k) {
        return dbl(o, k, 0);
    }

    static double dbl(JsonObject o, String k, double def) {
        // A non-numeric string would make Gson throw, so it gives the default instead.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
        catch (NumberFormatException e) { return def; }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        // For a string primitive, anything other than "true" reads as false.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
    }
}
