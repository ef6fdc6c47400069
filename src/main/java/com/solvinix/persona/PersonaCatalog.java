package com.solvinix.persona;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Referentiels statiques de la fiche de personnage : metiers de coeur,
 * niveaux de RP et ranks de role.
 */
public final class PersonaCatalog {

    /** Plafond du nom de personnage. */
    public static final int NAME_CAP = 24;
    /** Plafond de la devise. */
    public static final int MOTTO_CAP = 40;

    private PersonaCatalog() {}

    // ---- metiers de coeur ----

    /** Un metier de coeur : id, libelle, glyphe, accent, lieu suggere. */
    public record Metier(String id, String name, String glyph, int color, String suggest) {}

    /**
     * The order sets metierIndex. Ids are what Persona.metier stores.
     */
    public static final List<Metier> METIERS = List.of(
            new Metier("aubergiste", "Aubergiste", "\u2615", 0xE3A857, "taverne"),
            new Metier("marchand", "Marchand", "\u2696", 0xE3C77A, "marche"),
            new Metier("garde", "Garde", "\u2694", 0xC9D1DB, "caserne"),
            new Metier("arpenteur", "Arpenteur", "\u2316", 0x7FC8E0, "belvedere"),
            new Metier("menestrel", "Menestrel", "\u266b", 0xD88FE0, "estrade"),
            new Metier("facteur", "Facteur", "\u2709", 0xE0D2A0, "poste"),
            new Metier("batisseur", "Batisseur", "\u2692", 0xC08F5A, "chantier"),
            new Metier("ingenieur", "Ingenieur", "\u2699", 0xA8B4C0, "atelier"),
            new Metier("fermier", "Fermier", "\u2740", 0x9CD86F, "ferme"),
            new Metier("pecheur", "Pecheur", "\u2693", 0x6FA8E0, "port"),
            new Metier("erudit", "Erudit", "\u270e", 0xC8B4E8, "bibliotheque"),
            new Metier("voyageur", "Voyageur", "\u2708", 0x8FD0C8, "lieu"));

    @Nullable
    public static Metier metier(String id) {
        // An empty id means no metier, so it is treated like an unknown id.
        if (id == null || id.isEmpty()) return null;
        for (Metier m : METIERS) if (m.id.equals(id)) return m;
        return null;
    }

    /** Index du metier dans le catalogue (-1 si inconnu). */
    public static int metierIndex(String id) {
        // A null or unknown id gives -1.
        for (int i = 0; i < METIERS.size(); i++) if (METIERS.get(i).id.equals(id)) return i;
        return -1;
    }

    // ---- niveaux de RP ----

    public static final int RP_PASSAGE = 0, RP_LEGER = 1, RP_COMPLET = 2;

    /**
     * Indexed by RP level, in the order RP_PASSAGE, RP_LEGER, RP_COMPLET. RP_COLORS follows the
     * same order.
     */
    public static final String[] RP_NAMES = {"Juste de passage", "RP leger", "RP complet"};
    public static final int[] RP_COLORS = {0x9AA3B2, 0x8FD39A, 0xE8C25A};

    public static int clampRp(int rp) {
        // Out-of-range values reset to RP_PASSAGE instead of the nearest bound. For example, 5 and
        // -1 both give 0.
        return rp >= 0 && rp <= 2 ? rp : RP_PASSAGE;
    }

    // ---- ranks de role ----

    /** Un role : id, glyphe, accent, libelles des 3 paliers. */
    public record Role(String id, String glyph, int color, String[] tiers) {

        /** Libelle du palier (1..3), ou null hors plage. */
        @Nullable
        public String tierName(int tier) {
            // Tiers are 1-based, so tier 0 (no rank) gives null. Persona caps stored tiers at 3,
            // which matches the three labels here.
            return tier >= 1 && tier <= tiers.length ? tiers[tier - 1] : null;
        }
    }

    /** Seuils des paliers de role. */
    public static final int[] ROLE_TIER_STEPS = {10, 40, 120};

    /** Ranks de role. */
    public static final List<Role> ROLES = List.of(
            new Role("aubergiste", "\u2615", 0xE3A857, new String[]{"Aubergiste", "Hote renomme", "Maitre aubergiste"}),
            new Role("marchand", "\u2696", 0xE3C77A, new String[]{"Marchand", "Negociant renomme", "Maitre marchand"}),
            new Role("garde", "\u2694", 0xC9D1DB, new String[]{"Garde", "Escorte renommee", "Maitre de la garde"}),
            new Role("arpenteur", "\u2316", 0x7FC8E0, new String[]{"Arpenteur", "Guide renomme", "Maitre arpenteur"}),
            new Role("menestrel", "\u266b", 0xD88FE0, new String[]{"Menestrel", "Barde renomme", "Maitre menestrel"}),
            new Role("facteur", "\u2709", 0xE0D2A0, new String[]{"Facteur", "Messager renomme", "Maitre facteur"}),
            new Role("parrain", "\u2756", 0xC9A227, new String[]{"Accueillant", "Parrain renomme", "Protecteur des naufrages"}),
            new Role("juge", "\u2691", 0x9FB6E0, new String[]{"Juge de paix", "Juge renomme", "Grand juge de paix"}));

    @Nullable
    public static Role role(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Role r : ROLES) if (r.id.equals(id)) return r;
        return null;
    }
}
