package com.solvinix.moderation.aide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Une demande d'aide, en attente puis en intervention.
 *
 * <p>Un champ {@link #staff} non nul signifie "en cours de traitement" ; les
 * champs de l'intervention ne sont serialises que dans ce cas.
 */
public final class AideRequest {

    /**
     * Key in AideQueue's map, unique within one queue.
     */
    public long id;

    public UUID player;
    public String playerName = "";
    public String reason = "";
    public long createdAt;
    /** Position au moment de la demande. */
    public String dim = "minecraft:overworld";
    /**
     * The player's coordinates when the request was made.
     */
    public double x, y, z;

    /** Staff ayant refuse CETTE demande : elle ne leur est plus proposee. */
    public final Set<UUID> refused = new LinkedHashSet<>();

    // --- pris en charge ---------------------------------------------------
    /** {@code null} = encore en attente. */
    public UUID staff;
    /**
     * staffName and takenAt only mean something while staff is non-null.
     */
    public String staffName = "";
    public long takenAt;

    /** Ou le staff etait avant de partir porter secours. */
    public String backDim = "";
    public double bx, by, bz;
    public float byaw, bpitch;

    /** Etat du joueur A L'ARRIVEE du staff. */
    public AideGear.Snapshot arrival;
    /** Chaque mort de la session, en ordre. */
    public final List<AideGear.Snapshot> deaths = new ArrayList<>();
    /** Le staff a ramene le joueur a son point de depart. */
    public boolean returned;
    /** Etat au moment de la resolution. */
    public AideGear.Snapshot fin;

    /** Donnees de suivi de l'intervention. */
    public JsonObject track;

    /**
     * The only test for taken: staff is non-null, whatever the other intervention fields hold.
     */
    public boolean taken() {
        return staff != null;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // player must be non-null, otherwise this throws.
        o.addProperty("player", player.toString());
        o.addProperty("playerName", playerName);
        o.addProperty("reason", reason);
        o.addProperty("createdAt", createdAt);
        o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        JsonArray ref = new JsonArray();
        for (UUID u : refused) ref.add(u.toString());
        o.add("refused", ref);
        // Intervention fields are written only for taken requests. fromJson reads them back only
        // when "staff" is present.
        if (staff != null) {
            o.addProperty("staff", staff.toString());
            o.addProperty("staffName", staffName);
            o.addProperty("takenAt", takenAt);
            o.addProperty("backDim", backDim);
            o.addProperty("bx", bx);
            o.addProperty("by", by);
            o.addProperty("bz", bz);
            o.addProperty("byaw", byaw);
            o.addProperty("bpitch", bpitch);
            if (arrival != null) o.add("arrival", arrival.toJson());
            JsonArray d = new JsonArray();
            for (AideGear.Snapshot s : deaths) d.add(s.toJson());
            o.add("deaths", d);
            o.addProperty("returned", returned);
            if (fin != null) o.add("fin", fin.toJson());
            if (track != null) o.add("track", track);
        }
        return o;
    }

    /**
     * Lecture tolerante : seuls {@code id} et {@code player} sont obligatoires,
     * sinon {@code null}. Un autre champ manquant ou deforme ne perd pas la demande.
     */
    public static AideRequest fromJson(JsonObject o) {
        try {
            AideRequest r = new AideRequest();
            // A missing or malformed id or player throws. The catch below turns that into null,
            // and the queue skips the whole entry.
            r.id = o.get("id").getAsLong();
            r.player = UUID.fromString(o.get("player").getAsString());
            r.playerName = str(o, "playerName");
            r.reason = str(o, "reason");
            r.createdAt = lng(o, "createdAt");
            // Keeps the overworld default when "dim" is absent.
            r.dim = o.has("dim") ? o.get("dim").getAsString() : r.dim;
            r.x = dbl(o, "x");
            r.y = dbl(o, "y");
            r.z = dbl(o, "z");
            if (o.has("refused")) {
                for (JsonElement e : o.getAsJsonArray("refused")) {
                    // A bad UUID in the list is skipped without dropping the other entries.
                    try { r.refused.add(UUID.fromString(e.getAsString())); }
                    catch (RuntimeException ignored) {}
                }
            }
            if (o.has("staff")) readTaken(r, o);
            return r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void readTaken(AideRequest r, JsonObject o) {
        r.staff = UUID.fromString(o.get("staff").getAsString());
        r.staffName = str(o, "staffName");
        r.takenAt = lng(o, "takenAt");
        r.backDim = str(o, "backDim");
        r.bx = dbl(o, "bx");
        r.by = dbl(o, "by");
        r.bz = dbl(o, "bz");
        // Angles are stored as JSON numbers and narrowed back to float.
        r.byaw = (float) dbl(o, "byaw");
        r.bpitch = (float) dbl(o, "bpitch");
        if (o.has("arrival") && o.get("arrival").isJsonObject()) {
            r.arrival = AideGear.Snapshot.fromJson(o.getAsJsonObject("arrival"));
        }
        if (o.has("deaths")) {
            for (JsonElement e : o.getAsJsonArray("deaths")) {
                if (e.isJsonObject()) r.deaths.add(AideGear.Snapshot.fromJson(e.getAsJsonObject()));
            }
        }
        // An absent "returned" reads as false.
        r.returned = o.has("returned") && o.get("returned").getAsBoolean();
        if (o.has("fin") && o.get("fin").isJsonObject()) {
            r.fin = AideGear.Snapshot.fromJson(o.getAsJsonObject("fin"));
        }
        if (o.has("track") && o.get("track").isJsonObject()) {
            r.track = o.getAsJsonObject("track");
        }
    }

    /**
     * These helpers fall back to "", 0 or 0.0 when a key is missing or has the wrong type, so one
     * bad field keeps the rest.
     */
    private static String str(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsString() : ""; }
        catch (RuntimeException e) { return ""; }
    }

    private static long lng(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0L; }
        catch (RuntimeException e) { return 0L; }
    }

    private static double dbl(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsDouble() : 0.0; }
        catch (RuntimeException e) { return 0.0; }
    }
}
