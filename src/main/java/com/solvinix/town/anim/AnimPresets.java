package com.solvinix.town.anim;

import com.solvinix.town.sim.AnimRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Catalogue des presets d'un poste d'animation : « population » (entree par defaut),
 * « rue », puis un preset par {@link AnimRules.Job}.
 */
public final class AnimPresets {

    /** Type de preset. */
    public static final int TYPE_METIER  = 0; // un metier precis
    public static final int TYPE_FOULE   = 1; // habitants autour des assises
    public static final int TYPE_RUE     = 2; // passants de rue

    public static final String POPULATION = "population";
    public static final String RUE = "rue";

    /** Tous les presets (ordre stable) : population, la rue, puis les metiers. */
    public static final List<String> ALL;

    static {
        List<String> all = new ArrayList<>(AnimRules.JOBS.size());
        all.add(POPULATION);
        all.add(RUE);
        for (AnimRules.Job j : AnimRules.JOBS)
            if (!all.contains(j.key())) all.add(j.key());
        ALL = List.copyOf(all);
    }

    private AnimPresets() {}

    /** Preset valide (sinon la population : un poste n'est jamais sans effet). */
    public static String normalize(String raw) {
        // Length is tested before trimming, so a 25-character raw id gives population even if it
        // would trim shorter.
        if (raw == null || raw.isEmpty() || raw.length() > 24) return POPULATION;
        // An exact match returns as is. Otherwise " Rue " trims and lowercases to "rue", and
        // anything still unknown gives population.
        if (ALL.contains(raw)) return raw;
        String id = raw.trim().toLowerCase(Locale.ROOT);
        return ALL.contains(id) ? id : POPULATION;
    }

    /** Type du preset (0 metier, 1 foule, 2 rue). */
    public static int typeOf(String id) {
        return AnimRules.job(normalize(id)).type();
    }

    /** Cle de traduction d'un preset. */
    public static String langKey(String id) {
        return "ranks.anim.preset." + normalize(id);
    }

    /** Longueur max d'un id de preset ; au-dela, normalize rend POPULATION. */
    public static final int ID_MAX = 24;
}
