package com.solvinix.client.crate;

import com.solvinix.client.companion.crate.ChestStyle;
import com.solvinix.crate.PhysicalCrateType;

import java.util.HashMap;
import java.util.Map;

/**
 * Habillage VISUEL d'une caisse physique : couleur d'accent et nom court. L'accent vient de {@link ChestStyle}
 * (or pour les caisses de vote) ; les resultats sont mis en cache par id de caisse.
 */
public record CrateLooks(int accent, String shortName)
{
    public static final CrateLooks UNKNOWN = new CrateLooks(0x8A8A8A, "Caisse");

    private static final int VOTE_GOLD = 0xFFC24A;

    /** Nom court par id de caisse ; a defaut, le nom complet de la caisse est utilise. */
    private static final Map<String, String> SHORT = new HashMap<>();
    static
    {
        SHORT.put("caisse_cosmetiques", "Cosmetiques");
        SHORT.put("standard", "Armures");
        SHORT.put("elite", "Armure d'elite");
        SHORT.put("arme", "Armes");
        SHORT.put("arme_elite", "Armes d'elite");
        SHORT.put("compagnon", "Compagnon");
        SHORT.put("compagnon_elite", "Compagnon d'elite");
        SHORT.put("caisse_montures", "Montures");
        SHORT.put("caisse_emotes", "Emotes");
        SHORT.put("caisse_emotes_danses", "Danses");
        SHORT.put("caisse_emotes_duos", "Duos");
        SHORT.put("caisse_emotes_poses", "Poses");
        SHORT.put("caisse_emotes_groupe", "Groupe");
        SHORT.put("vote", "Vote");
    }

    private static final Map<String, CrateLooks> CACHE = new HashMap<>();

    public static CrateLooks of(PhysicalCrateType t)
    {
        // A null type gets the shared fallback and is never cached.
        if (t == null) return UNKNOWN;
        // The cache key is the id alone, so the first type seen for an id fixes its accent and
        // name for every later lookup.
        CrateLooks l = CACHE.get(t.id());
        if (l == null)
        {
            // Vote crates always take gold, whatever ChestStyle would give for their id.
            int accent = t.vote() ? VOTE_GOLD : ChestStyle.of(t.id()).glow();
            // Ids without a short name show the type's full name.
            String name = SHORT.getOrDefault(t.id(), t.name());
            CACHE.put(t.id(), l = new CrateLooks(accent, name));
        }
        return l;
    }
}
