package com.solvinix.persona;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.onboarding.OnboardingIo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fiche de personnage d'un joueur : nom de personnage, titre, metier de coeur,
 * devise, village d'attache et niveau de RP, plus les ranks de role debloques.
 * Le nom et la devise se verrouillent apres deux effacements staff.
 */
public final class Persona {

    // ---- champs (index de champ) ----
    public static final int F_NAME = 0, F_TITLE = 1, F_METIER = 2, F_MOTTO = 3, F_VILLAGE = 4, F_RP = 5, F_ALL = 6;
    /**
     * FIELDS leaves out F_ALL (index 6), so clears and lockUntil have no slot for it. FIELD_IDS
     * and FIELD_NAMES do have a seventh entry, for F_ALL.
     */
    public static final int FIELDS = 6;
    /** Ids des champs effacables, par index. */
    public static final String[] FIELD_IDS = {"nom", "titre", "metier", "devise", "village", "rp", "tout"};
    /**
     * Indexed up to F_ALL, because a whole-sheet clear looks up its label here too.
     */
    public static final String[] FIELD_NAMES = {"nom de personnage", "titre", "metier de coeur", "devise",
            "village d'attache", "niveau de RP", "fiche entiere"};

    public String name = "";
    public String metier = "";
    public String motto = "";
    public int village = -1;
    public String villageName = "";
    public int rp = 0;
    /** A deja enregistre une premiere fiche. */
    public boolean saved;
    /** Date (epoch ms) de derniere modification. */
    public long updatedAt;

    /** Effacements staff deja faits, par champ (nom + devise seulement). */
    public final int[] clears = new int[FIELDS];
    /** Fin de verrouillage de l'edition, par champ (epoch ms ; 0 = libre). */
    public final long[] lockUntil = new long[FIELDS];
    /** Ranks de role debloques ; id role -> palier (0..3), dans l'ordre d'insertion. */
    public final Map<String, Integer> roles = new LinkedHashMap<>();

    public Persona() {}

    /**
     * An index outside 0..FIELDS-1, including F_ALL, counts as unlocked instead of throwing.
     */
    public boolean locked(int field, long now) {
        return field >= 0 && field < FIELDS && lockUntil[field] > now;
    }

    /** Fiche vide : jamais enregistree, sans role ni texte. */
    public boolean isEmpty() {
        // Village, RP level and title are not checked, so a sheet holding only those still counts
        // as empty.
        return !saved && roles.isEmpty() && name.isEmpty() && motto.isEmpty() && metier.isEmpty();
    }

    // ---- persistance JSON ----

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("metier", metier);
        o.addProperty("motto", motto);
        o.addProperty("village", village);
        o.addProperty("villageName", villageName);
        o.addProperty("rp", rp);
        o.addProperty("saved", saved);
        o.addProperty("updatedAt", updatedAt);
        JsonArray c = new JsonArray();
        JsonArray l = new JsonArray();
        // Both arrays are always written with exactly FIELDS entries. fromJson reads at most
        // FIELDS and leaves any missing trailing slots at 0.
        for (int i = 0; i < FIELDS; i++) {
            c.add(clears[i]);
            l.add(lockUntil[i]);
        }
        o.add("clears", c);
        o.add("lockUntil", l);
        // The roles key is omitted when there are no roles, and fromJson treats a missing key as
        // empty.
        if (!roles.isEmpty()) {
            JsonObject r = new JsonObject();
            roles.forEach(r::addProperty);
            o.add("roles", r);
        }
        return o;
    }

    static Persona fromJson(JsonObject o) {
        Persona p = new Persona();
        // Caps are applied again on load, so stored text longer than the limits is cut. The metier
        // id and village name are capped at 32.
        p.name = clip(OnboardingIo.str(o, "name", ""), PersonaCatalog.NAME_CAP);
        p.metier = clip(OnboardingIo.str(o, "metier", ""), 32);
        p.motto = clip(OnboardingIo.str(o, "motto", ""), PersonaCatalog.MOTTO_CAP);
        p.village = OnboardingIo.num(o, "village", -1);
        p.villageName = clip(OnboardingIo.str(o, "villageName", ""), 32);
        // An out-of-range stored level falls back to RP_PASSAGE.
        p.rp = PersonaCatalog.clampRp(OnboardingIo.num(o, "rp", 0));
        p.saved = OnboardingIo.bool(o, "saved");
        p.updatedAt = OnboardingIo.lng(o, "updatedAt", 0L);
        // A bad element stops reading at that point. Entries already read and the scalar fields
        // above are kept.
        try {
            if (o.has("clears") && o.get("clears").isJsonArray()) {
                JsonArray c = o.getAsJsonArray("clears");
                for (int i = 0; i < Math.min(FIELDS, c.size()); i++) p.clears[i] = Math.max(0, c.get(i).getAsInt());
            }
            if (o.has("lockUntil") && o.get("lockUntil").isJsonArray()) {
                JsonArray l = o.getAsJsonArray("lockUntil");
                for (int i = 0; i < Math.min(FIELDS, l.size()); i++) p.lockUntil[i] = Math.max(0L, l.get(i).getAsLong());
            }
            if (o.has("roles") && o.get("roles").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("roles").entrySet()) {
                    // Only the first 16 roles are kept. Keys are cut to 32 chars, so two keys with
                    // the same prefix collapse into one, and the later value wins.
                    if (p.roles.size() >= 16) break; // borne defensive
                    p.roles.put(clip(e.getKey(), 32), Math.max(0, Math.min(3, e.getValue().getAsInt())));
                }
            }
        } catch (RuntimeException ignored) {
            // Tolerance a une sous-structure corrompue : la fiche reste utilisable.
        }
        return p;
    }

    /**
     * A null becomes "". The length is counted in Java chars.
     */
    private static String clip(String s, int cap) {
        return s == null ? "" : (s.length() > cap ? s.substring(0, cap) : s);
    }
}
