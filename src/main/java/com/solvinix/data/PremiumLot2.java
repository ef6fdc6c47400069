/*
 * Holds the second wave of Premium entries, ten emotes and ten visual effects, and appends them to
 * a catalogue list through withLot2, which PremiumCatalog calls while it builds its base list.
 * Each row is built by one of two helpers that set the catalogue id format: "emote:<id>" for a
 * gesture and "fx:<type>:<id>" for an effect. Rarity alone sets how often an entry is drawn,
 * because PremiumCatalog weights whole rarities and then splits a rarity's share evenly among its
 * unowned entries.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lot Premium, vague 2 : 10 gestes et 10 effets visuels.
 *
 * Ajouté au catalogue par {@link #withLot2}.
 */
public final class PremiumLot2 {
    /**
     * No instances: everything here is static and read by PremiumCatalog.
     */
    private PremiumLot2() {}

    // --- Ids -----------------------------------------------------------------------------------

    public static final String G_CREEPER      = "prem_creeper";
    public static final String G_FLAMENCO     = "prem_flamenco";
    public static final String G_MACARENA     = "prem_macarena";
    public static final String G_ELECTRO      = "prem_electro";
    public static final String G_AIR_GUITARE  = "prem_air_guitare";
    public static final String G_MIROIR       = "prem_miroir";
    public static final String G_LEVITATION   = "prem_levitation";
    public static final String G_HEROS        = "prem_heros";
    public static final String G_PLUIE_OR     = "prem_pluie_or";
    public static final String G_BISOU        = "prem_bisou";

    /**
     * These are bare effect targets, not catalogue ids; Entry.unlockKey prefixes them by kind, so
     * FX_BOREAL as a TRAIL unlocks under "trail:prem_boreal", which is what
     * isPremiumCosmetic("trail", "prem_boreal") checks.
     */
    public static final String FX_BOREAL       = "prem_boreal";
    public static final String FX_PAPILLONS    = "prem_papillons";
    public static final String FX_PRISME       = "prem_prisme";
    public static final String FX_HORLOGE      = "prem_horloge";
    public static final String FX_LOTUS        = "prem_lotus";
    public static final String FX_GALAXIE      = "prem_galaxie";
    public static final String FX_ANNEAUX      = "prem_anneaux";
    public static final String FX_MANDALA      = "prem_mandala";
    public static final String FX_NUAGE        = "prem_nuage";
    public static final String FX_METAMORPHOSE = "prem_metamorphose";

    /**
     * Short aliases keep the table rows readable; the draw weights them through
     * PremiumCatalog.WEIGHTS by ordinal (epic 70, legendary 24, mythic 6).
     */
    private static final ArmorSkins.Rarity E = ArmorSkins.Rarity.EPIQUE;
    private static final ArmorSkins.Rarity L = ArmorSkins.Rarity.LEGENDAIRE;
    private static final ArmorSkins.Rarity M = ArmorSkins.Rarity.MYTHIQUE;

    /**
     * The "emote:" prefix must match the one PremiumCatalog.ofEmote adds, so that
     * ofEmote("prem_bisou") finds "emote:prem_bisou".
     */
    private static PremiumCatalog.Entry emote(String id, String name, ArmorSkins.Rarity r, String desc) {
        return new PremiumCatalog.Entry("emote:" + id, PremiumCatalog.Kind.EMOTE, id, name, r, desc);
    }

    /**
     * The type string and the kind are given separately and must agree: fx(TRAIL, "trail",
     * FX_BOREAL, ...) yields id "fx:trail:prem_boreal", while the unlock key "trail:prem_boreal"
     * comes from the kind alone, so a mismatched type gives an id that no longer follows the
     * unlock key's pattern, and nothing here checks this.
     */
    private static PremiumCatalog.Entry fx(PremiumCatalog.Kind k, String type, String id, String name,
                                           ArmorSkins.Rarity r, String desc) {
        return new PremiumCatalog.Entry(PremiumCatalog.FX_PREFIX + type + ":" + id, k, id, name, r, desc);
    }

    /**
     * This wave counts one mythic, eight legendary and eleven epic entries; the order is kept, so
     * within a rarity these rows appear in the odds listing in this sequence.
     */
    public static final List<PremiumCatalog.Entry> ENTRIES = List.of(
            // --- Mythique -----------------------------------------------------------------------
            fx(PremiumCatalog.Kind.GROUND, "ground", FX_GALAXIE, "Galaxie spirale", M,
                    "Une galaxie tourne lentement sous tes pieds, bras d'etoiles et coeur dore"),
            // --- Legendaires ----------------------------------------------------------------------------------
            emote(G_CREEPER,     "Creeper",           L, "Tu te tasses, tu siffles, tu gonfles... BOUM ! (confettis verts, aucun degat)"),
            emote(G_MIROIR,      "Danse miroir",      L, "A deux, face a face : l'autre devient ton reflet derriere une vitre invisible"),
            emote(G_LEVITATION,  "Levitation",        L, "En tailleur, tu flottes a un bloc du sol"),
            emote(G_HEROS,       "Atterrissage de heros", L, "Un saut, un poing au sol, le regard qui se leve"),
            fx(PremiumCatalog.Kind.TRAIL, "trail", FX_BOREAL, "Rideau boreal", L,
                    "Un rideau d'aurore ondule derriere toi, vert et violet"),
            fx(PremiumCatalog.Kind.BODY, "body", FX_ANNEAUX, "Anneaux planetaires", L,
                    "Deux anneaux inclines tournent autour de toi, chacun avec sa petite lune"),
            fx(PremiumCatalog.Kind.BODY, "body", FX_MANDALA, "Mandala dorsal", L,
                    "Une rosace de lumiere tourne dans ton dos"),
            fx(PremiumCatalog.Kind.KILL, "kill", FX_METAMORPHOSE, "Metamorphose", L,
                    "Ta victime s'envole en une nuee de papillons"),
            // --- Epiques ----------------------------------------------------------------------------------
            emote(G_FLAMENCO,    "Flamenco",          E, "Zapateado, bras en couronne et palmas : ole !"),
            emote(G_MACARENA,    "Macarena",          E, "Le classique, geste par geste, jusqu'au hey !"),
            emote(G_ELECTRO,     "Electro",           E, "Bras en diagonales qui claquent et moulinets"),
            emote(G_AIR_GUITARE, "Air guitare",       E, "Une guitare imaginaire, des accords et un solo"),
            emote(G_PLUIE_OR,    "Pluie d'or",        E, "Tu jettes des pieces d'or a la volee (marche possible)"),
            emote(G_BISOU,       "Bisou envole",      E, "Un bisou qui s'envole en coeur (marche possible)"),
            fx(PremiumCatalog.Kind.TRAIL, "trail", FX_PAPILLONS, "Envol de papillons", E,
                    "Des papillons s'envolent de tes pas"),
            fx(PremiumCatalog.Kind.TRAIL, "trail", FX_PRISME, "Eclats de prisme", E,
                    "Des eclats de verre qui decomposent la lumiere en arc-en-ciel"),
            fx(PremiumCatalog.Kind.GROUND, "ground", FX_HORLOGE, "Horloge celeste", E,
                    "Un cadran d'or sous tes pieds, les aiguilles tournent"),
            fx(PremiumCatalog.Kind.GROUND, "ground", FX_LOTUS, "Etang de lotus", E,
                    "Des ronds dans l'eau et trois fleurs de lotus qui derivent"),
            fx(PremiumCatalog.Kind.BODY, "body", FX_NUAGE, "Petit nuage", E,
                    "Un petit nuage te suit et te pleut sur la tete")
    );

    /** Les entrées {@code lot1} suivies de celles de ce lot, en liste non modifiable. */
    static List<PremiumCatalog.Entry> withLot2(List<PremiumCatalog.Entry> lot1) {
        // Copying first leaves the caller's list untouched and keeps lot1 entries ahead of this
        // wave; if an id repeats across lots, both stay in the list, but PremiumCatalog's id map
        // keeps the later one.
        List<PremiumCatalog.Entry> out = new ArrayList<>(lot1);
        out.addAll(ENTRIES);
        // The view wraps a fresh list that no other code holds, so the result cannot change after
        // return.
        return Collections.unmodifiableList(out);
    }
}
