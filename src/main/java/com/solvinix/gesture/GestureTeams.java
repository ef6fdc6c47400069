package com.solvinix.gesture;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import java.util.UUID;

import net.neoforged.fml.ModList;

/** Pont optionnel vers FTB Teams : la classe qui touche à l'API n'est atteinte
 *  que si le mod est chargé. */
final class GestureTeams {
    private GestureTeams() {}

    /**
     * null means not checked yet. The check runs once and its result is kept for the life of the
     * process.
     */
    private static Boolean loaded;

    static boolean sameTeam(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) {
            return false;
        }
        if (loaded == null) {
            loaded = ModList.get() != null
                    && ModList.get().isLoaded("ftbteams");
        }
        if (!loaded) {
            return false;
        }
        try {
            return Ftb.same(a, b);
        } catch (Throwable t) {
            return false; // pas juste Exception : NoClassDefFoundError aussi
        }
    }

    /** Classe séparée : son chargement (et donc celui de FTBTeamsAPI) n'a
     *  lieu qu'ici, derrière la vérification de présence de FTB Teams. */
    private static final class Ftb {
        static boolean same(UUID a, UUID b) {
            FTBTeamsAPI.API api =
                    FTBTeamsAPI.api();
            // Returns false until the team manager is loaded, instead of failing.
            return api != null && api.isManagerLoaded()
                    && api.getManager().arePlayersInSameTeam(a, b);
        }
    }
}
