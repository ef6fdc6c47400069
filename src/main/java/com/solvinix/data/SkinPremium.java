/*
 * Defines the hand-written premium armour skins, each with an id made of PREFIX plus a name. SKINS
 * is a fixed list, and IDS is filled from it once at class load for fast lookup. withEntries
 * returns a given catalogue list with one SKIN entry per premium skin added after it. isPremium
 * tests whether a skin id counts as premium.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Skins premium d'armure, ecrits a la main comme les {@link ArmorSkins}.
 */
public final class SkinPremium {

    /** Prefixe des ids de skins premium. */
    public static final String PREFIX = "prem_";

    private SkinPremium() {}

    /**
     * List order is the order in which withEntries appends the catalogue entries.
     */
    private static final List<ArmorSkins.Skin> SKINS = List.of(
        new ArmorSkins.Skin(PREFIX + "sculk", "Ancienne cite",
            ArmorSkins.Rarity.MYTHIQUE, true, true,
            "Dalles de deepslate, veines de sculk ou passe une onde cyan"),
        new ArmorSkins.Skin(PREFIX + "end", "Cite de l'End",
            ArmorSkins.Rarity.MYTHIQUE, true, true,
            "Purpur et pierre de l'End, barres de l'End et oeil qui veille"),
        new ArmorSkins.Skin(PREFIX + "blackstone", "Pierre noire doree",
            ArmorSkins.Rarity.LEGENDAIRE, true, true,
            "Pierre noire incrustee d'or, reflet qui balaie les liseres"),
        new ArmorSkins.Skin(PREFIX + "geode", "Geode d'amethyste",
            ArmorSkins.Rarity.LEGENDAIRE, true, true,
            "Facettes d'amethyste dans leur gangue de calcite, eclats qui scintillent"),
        new ArmorSkins.Skin(PREFIX + "monument", "Monument",
            ArmorSkins.Rarity.LEGENDAIRE, true, true,
            "Prismarine qui change de teinte, lanternes marines et clous d'or"),
        new ArmorSkins.Skin(PREFIX + "cuivre", "Cuivre vivant",
            ArmorSkins.Rarity.EPIQUE, true, true,
            "La patine gagne puis repart, ampoules de cuivre qui s'allument"),
        new ArmorSkins.Skin(PREFIX + "cerisier", "Cerisier",
            ArmorSkins.Rarity.EPIQUE, true, false,
            "Planches de cerisier, ecorce sombre et petales qui tombent"),
        new ArmorSkins.Skin(PREFIX + "epreuves", "Chambre des epreuves",
            ArmorSkins.Rarity.EPIQUE, true, true,
            "Tuf taille, grilles de cuivre et rafales de vent"));

    /** Ids en set pour un test rapide. */
    private static final Set<String> IDS = new HashSet<>();
    static {
        // Static initialisers run in source order, so SKINS is already set when this loop fills
        // IDS.
        for (ArmorSkins.Skin s : SKINS) IDS.add(s.id());
    }

    public static List<ArmorSkins.Skin> skins() { return SKINS; }

    /** Les entrees du catalogue, completees d'une entree par skin premium. */
    static List<PremiumCatalog.Entry> withEntries(List<PremiumCatalog.Entry> base) {
        // The base list is copied into a new ArrayList, so the caller's list is left as is, and
        // the result is wrapped read-only.
        List<PremiumCatalog.Entry> out = new ArrayList<>(base);
        for (ArmorSkins.Skin s : SKINS) {
            // The skin id serves both as the entry id and as the referenced skin id.
            out.add(new PremiumCatalog.Entry(s.id(), PremiumCatalog.Kind.SKIN,
                s.id(), s.name(), s.rarity(), s.description()));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Skin premium : id connu ou portant le prefixe {@link #PREFIX}.
     */
    public static boolean isPremium(String skinId) {
        // Any id starting with "prem_" counts as premium, even one absent from SKINS, e.g.
        // "prem_other".
        return skinId != null
            && (IDS.contains(skinId) || skinId.startsWith(PREFIX));
    }
}
