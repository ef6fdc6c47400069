package com.solvinix.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Le mariage d'un joueur : conjoint actuel, date de l'union, date d'un eventuel divorce
 * et message laisse au conjoint.
 */
public final class Marriage {

    /** Le conjoint, memorise avec son nom. {@code null} = celibataire. */
    public UUID spouse;
    public String spouseName = "";
    /** Date de l'union (ms). */
    public long since;
    /** Date du divorce (ms). {@code 0} = aucun. */
    public long divorcedAt;
    /** Message laisse au conjoint ; vide = aucun. */
    public String notice = "";

    public boolean married() { return spouse != null; }

    /** Vrai si rien n'est renseigne (ni conjoint, ni divorce, ni message). */
    public boolean isEmpty() { return spouse == null && divorcedAt == 0L && notice.isEmpty(); }

    /**
     * A null name is stored as "", so toJson never writes null.
     */
    public void set(UUID id, String name, long at) { spouse = id; spouseName = name == null ? "" : name; since = at; }

    /**
     * Leaves divorcedAt and notice untouched.
     */
    public void clear() { spouse = null; spouseName = ""; since = 0L; }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // nom and depuis are written only together with a spouse.
        if (spouse != null) {
            o.addProperty("conjoint", spouse.toString());
            o.addProperty("nom", spouseName);
            o.addProperty("depuis", since);
        }
        // Only positive dates are written; 0 means no divorce.
        if (divorcedAt > 0L) o.addProperty("divorce", divorcedAt);
        if (!notice.isEmpty()) o.addProperty("message", notice);
        return o;
    }

    public static Marriage fromJson(JsonElement el) {
        Marriage m = new Marriage();
        if (el == null || !el.isJsonObject()) return m;
        JsonObject o = el.getAsJsonObject();
        try {
            // divorce and message are read before the spouse, so a corrupt spouse entry keeps
            // them: clear() resets only the spouse fields.
            if (o.has("divorce")) m.divorcedAt = o.get("divorce").getAsLong();
            if (o.has("message")) m.notice = o.get("message").getAsString();
            if (o.has("conjoint")) {
                m.set(UUID.fromString(o.get("conjoint").getAsString()),
                        o.has("nom") ? o.get("nom").getAsString() : "",
                        o.has("depuis") ? o.get("depuis").getAsLong() : 0L);
            }
        } catch (RuntimeException ignored) {
            m.clear(); // entree corrompue : on repart sans conjoint
        }
        return m;
    }
}
