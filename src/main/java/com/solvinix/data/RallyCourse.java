/*
 * Holds one rally course as a mutable object and converts it to and from a Gson JsonObject for
 * storage. toJson writes every field, with each waypoint as a three-number array, and fromJson
 * reads them back, keeping the field defaults for any key that is absent.
 */
package com.solvinix.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parcours de rallye : une suite ordonnee de points (depart, etapes, arrivee) dans une dimension,
 * chacun valide dans un rayon. Edite par le staff (EditRallyCoursePacket), lance par
 * StartRallyPacket, suivi par RallyEngine.
 */
public class RallyCourse {

    /**
     * The only field fixed at construction; the registry also stores the course under it.
     */
    public final UUID id;
    public String name = "";
    /** Dimension du parcours, fixee a la creation (ex "minecraft:overworld"). */
    public String dim = "minecraft:overworld";
    /** Rayon de validation d'un point, en blocs. */
    public double radius = 20.0;
    /** Points {x, y, z}, dans l'ordre du parcours. */
    public final List<double[]> waypoints = new ArrayList<>();
    public UUID createdBy;
    public long createdAt;

    public RallyCourse(UUID id) {
        this.id = id;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        // A null name or dim is written as "", so the stored object always has both keys.
        o.addProperty("name", name == null ? "" : name);
        o.addProperty("dim", dim == null ? "" : dim);
        o.addProperty("radius", radius);
        JsonArray wps = new JsonArray();
        for (double[] wp : waypoints) {
            JsonArray a = new JsonArray();
            // Only the first three entries of each array are written, so a waypoint holding fewer
            // than three values makes this throw.
            a.add(wp[0]); a.add(wp[1]); a.add(wp[2]);
            wps.add(a);
        }
        o.add("waypoints", wps);
        // createdBy is omitted when unset, and fromJson then leaves it null.
        if (createdBy != null) o.addProperty("createdBy", createdBy.toString());
        o.addProperty("createdAt", createdAt);
        return o;
    }

    /** A missing or malformed id throws; a malformed waypoint is skipped. */
    public static RallyCourse fromJson(JsonObject o) {
        // The exception from a bad id leaves the caller to decide; the registry's load skips that
        // course and keeps the others.
        RallyCourse c = new RallyCourse(UUID.fromString(o.get("id").getAsString()));
        if (o.has("name")) c.name = o.get("name").getAsString();
        if (o.has("dim")) c.dim = o.get("dim").getAsString();
        if (o.has("radius")) c.radius = o.get("radius").getAsDouble();
        if (o.has("waypoints") && o.get("waypoints").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("waypoints")) {
                try {
                    JsonArray a = el.getAsJsonArray();
                    // A non-array element, fewer than three entries or a non-numeric value throws
                    // inside the try, so only that waypoint is dropped and the rest keep their
                    // order.
                    c.waypoints.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()});
                } catch (RuntimeException ignored) { }
            }
        }
        if (o.has("createdBy")) {
            try { c.createdBy = UUID.fromString(o.get("createdBy").getAsString()); }
            catch (RuntimeException ignored) { }
        }
        // Unlike createdBy, a malformed createdAt is not caught and makes the whole course fail to
        // parse.
        if (o.has("createdAt")) c.createdAt = o.get("createdAt").getAsLong();
        return c;
    }
}
