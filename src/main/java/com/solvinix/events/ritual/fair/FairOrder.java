package com.solvinix.events.ritual.fair;

import com.solvinix.Ranks;
import com.solvinix.town.Bourg;

import java.util.List;
import java.util.UUID;

/**
 * La commande « foire » du bourg, deleguee a une implementation externe
 * ({@link #api}) ; sans implementation, aucune commande n'est ouverte.
 */
public final class FairOrder {
    private FairOrder() {}

    /** Implementation de la commande ; null = pas de commande de foire. */
    public interface Api {
        boolean open(Bourg bourg, UUID fairId, String title,
                     List<String> positions, long closesAt);
        /** Avancement de la commande. */
        int[] progress(Bourg bourg, UUID fairId);
        /** Cloture de la commande ; renvoie son bilan. */
        int[] close(Bourg bourg, UUID fairId);
    }

    /**
     * volatile makes an Api set from another thread visible. Each method reads it into a local
     * once, so the null check and the call use the same value.
     */
    public static volatile Api api = null;

    /** Themes tournants (un par semaine, cycle) : titre puis lignes de commande. */
    private static final String[][] THEMES = {
            {"Le banquet de la Foire", "minecraft:bread*64@visiteur", "minecraft:cooked_beef*32@visiteur", "minecraft:cake*4@visiteur"},
            {"Les lampions de la Foire", "minecraft:torch*128@visiteur", "minecraft:lantern*16@visiteur", "minecraft:candle*16@visiteur"},
            {"Les etals de la Foire", "minecraft:oak_planks*128@visiteur", "minecraft:barrel*8@visiteur", "minecraft:white_wool*32@visiteur"},
            {"La fete des moissons", "minecraft:wheat*96@visiteur", "minecraft:pumpkin*16@visiteur", "minecraft:apple*32@visiteur"}};

    /** Le theme de la semaine (cycle sur les themes). */
    public static String[] theme(int week) {
        // floorMod keeps negative weeks in range. For example, week -1 gives index 3, the last
        // theme.
        return THEMES[Math.floorMod(week, THEMES.length)];
    }

    /**
     * Ouvre la commande « Foire » du bourg pour le theme de la semaine ;
     * false si indisponible ou en echec, jamais bloquant.
     */
    public static boolean open(Bourg bourg, UUID fairId, int week, long endMillis) {
        Api a = api;
        if (a == null || bourg == null) return false;
        String[] t = theme(week);
        try {
            // Element 0 is the title. The remaining lines become the positions.
            return a.open(bourg, fairId, t[0], List.of(t).subList(1, t.length), endMillis);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[foire] order open failed: {}", e.toString());
            return false;
        }
    }

    /** Avancement de la commande ; null si indisponible ou en echec. */
    public static int[] progress(Bourg bourg, UUID fairId) {
        Api a = api;
        if (a == null || bourg == null) return null;
        // A failing progress call returns null without logging, unlike open and close.
        try { return a.progress(bourg, fairId); } catch (RuntimeException ignored) { return null; }
    }

    /** Cloture la commande ; null si indisponible ou en echec. */
    public static int[] close(Bourg bourg, UUID fairId) {
        Api a = api;
        if (a == null || bourg == null) return null;
        // Only RuntimeException is caught. Errors still propagate to the caller.
        try { return a.close(bourg, fairId); } catch (RuntimeException e) {
            Ranks.LOGGER.warn("[foire] order close failed: {}", e.toString());
            return null;
        }
    }
}
