package com.solvinix.data;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Les caisses de famille retirees du jeu et les skins qu'elles livraient.
 *
 * <p>Les caisses retirees d'un profil sont converties en caisses de
 * remplacement par {@link #migrate}.</p>
 */
public final class RemovedCrates {

    private RemovedCrates() {}

    /** Caisses retirees. */
    public static final List<String> FAMILY_CRATE_IDS = List.of(
        "caisse_pierre", "caisse_automates", "caisse_ruche", "caisse_morts",
        "caisse_demons", "caisse_givre", "caisse_foret", "caisse_abysses");

    /** Caisse qui remplace les caisses retirees. */
    public static final String REPLACEMENT = "caisse_cosmetiques";

    /** Les skins livrables par les familles retirees. */
    private static final Set<String> FAMILY_SKINS;

    static {
        // The eight lists match the eight retired families. Duplicate skin ids collapse, and
        // Set.copyOf makes the result immutable.
        Set<String> s = new HashSet<>();
        for (List<SkinVariants.Variant> l : List.of(
                SkinVariantsPierre.list(), SkinVariantsAutomates.list(),
                SkinVariantsRuche.list(), SkinVariantsMorts.list(),
                SkinVariantsDemons.list(), SkinVariantsGivre.list(),
                SkinVariantsForet.list(), SkinVariantsAbysses.list())) {
            for (SkinVariants.Variant v : l) s.add(v.skin().id());
        }
        FAMILY_SKINS = Set.copyOf(s);
    }

    public static boolean isRemoved(String crateId) {
        // null is never a removed crate.
        return crateId != null && FAMILY_CRATE_IDS.contains(crateId);
    }

    /** L'id inchange s'il n'est pas retire (appel sans test). */
    public static String replacement(String crateId) {
        return isRemoved(crateId) ? REPLACEMENT : crateId;
    }

    public static boolean isFamilySkin(String skinId) {
        return skinId != null && FAMILY_SKINS.contains(skinId);
    }

    /**
     * Migre des tables brutes de profil. Les cles remplacees sont SUPPRIMEES
     * (caisses et pity), sinon une nouvelle migration referait croitre la
     * caisse de remplacement. Renvoie le nombre de caisses deplacees.
     */
    public static int migrate(Map<String, Integer> crates, Map<String, Integer> pity) {
        int moved = 0;
        for (String id : FAMILY_CRATE_IDS) {
            // The key is removed whatever its count. Zero or negative counts are dropped without
            // being added to the replacement.
            Integer n = crates.remove(id);
            if (n != null && n > 0) moved += n;
            // Pity for a retired crate is discarded, not carried over to the replacement.
            if (pity != null) pity.remove(id);
        }
        if (moved > 0) {
            // Adds to any existing count, e.g. 2 + 3 retired crates with 1 replacement already
            // held gives 6.
            crates.merge(REPLACEMENT, moved, Integer::sum);
        }
        return moved;
    }
}
