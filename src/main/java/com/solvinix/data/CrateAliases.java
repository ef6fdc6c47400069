package com.solvinix.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Alias de caisses : les anciens ids sont redirigés vers la caisse qui les
 * remplace ({@link #FORMER}), et des noms courts désignent les caisses actuelles.
 */
public final class CrateAliases {
    private CrateAliases() {}

    /** La caisse cosmétiques (reçoit les anciennes caisses de compagnons, montures, emotes…). */
    public static final String COSMETIC_ID = "caisse_cosmetiques";
    /** La caisse d'armures (reçoit l'ancienne « elite »). */
    public static final String ARMOR_ID = "standard";
    /** La caisse d'armes (reçoit l'ancienne « arme_elite »). */
    public static final String WEAPON_ID = "arme";
    public static final String CHOICE_ID = "caisse_choix";

    /** Ancien id de caisse → caisse qui le remplace. */
    public static final Map<String, String> FORMER;

    /** Noms courts (insensibles à la casse) → id de caisse. */
    private static final Map<String, String> NAMES;

    static {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("elite", ARMOR_ID);
        f.put("arme_elite", WEAPON_ID);
        for (String id : List.of("compagnon", "compagnon_elite", "caisse_montures",
                "caisse_emotes", "caisse_emotes_danses", "caisse_emotes_duos",
                "caisse_emotes_poses", "caisse_emotes_groupe")) {
            // This literal must stay equal to COSMETIC_ID, because CrateMigration compares
            // resolved targets against that constant.
            f.put(id, "caisse_cosmetiques");
        }
        // Les caisses de familles retirées rejoignent aussi la caisse cosmétiques.
        for (String id : RemovedCrates.FAMILY_CRATE_IDS) f.put(id, "caisse_cosmetiques");
        // Read-only view. FORMER is public, so callers cannot change the redirections.
        FORMER = Collections.unmodifiableMap(f);

        Map<String, String> n = new LinkedHashMap<>();
        n.put("cosmetiques", "caisse_cosmetiques");
        n.put("cosmetique", "caisse_cosmetiques");
        n.put("armures", "standard");
        n.put("armure", "standard");
        n.put("armes", "arme");
        n.put("choix", "caisse_choix");
        NAMES = Collections.unmodifiableMap(n);
    }

    /**
     * Returns false for null. The match is case-sensitive, unlike the short names.
     */
    public static boolean isFormer(String id) { return id != null && FORMER.containsKey(id); }

    /** Caisse à utiliser pour un id : l'ancien id est remplacé, sinon le nom court
     * est résolu, sinon l'id est rendu tel quel. */
    public static String resolve(String id) {
        // Former ids are matched exactly and take priority over short names, which are matched
        // after lowercasing with Locale.ROOT so the result does not depend on the default locale.
        // No FORMER target is itself a former id, so one step is enough.
        if (id == null) return null;
        String f = FORMER.get(id);
        if (f != null) return f;
        String n = NAMES.get(id.toLowerCase(Locale.ROOT));
        return n != null ? n : id;
    }

    /** Les anciennes caisses élite. */
    public static boolean isFormerElite(String id) {
        // "compagnon_elite" counts as elite here, but FORMER sends it to the cosmetics crate, not
        // to the armour crate.
        return "elite".equals(id) || "arme_elite".equals(id) || "compagnon_elite".equals(id);
    }
}
