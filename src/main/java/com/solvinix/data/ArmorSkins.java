/*
 * Holds the skin catalogue and the crate definitions used when skins are rolled or forged. Rarity
 * sets each tier's display name, colour, duplicate fragments and forge cost, and Crate ties an id
 * to a family and either its own rarity weights or the shared ones from CrateWeights. Static
 * blocks run in textual order: BASE is built first, then ALL appends the SkinVariants and
 * SkinPremium entries, and then BY_ID indexes ALL. Every lookup reads these static collections,
 * which only the static blocks write.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArmorSkins {

    private ArmorSkins() {}

    /**
     * Declaration order matters because Crate weight arrays are indexed by ordinal, so COMMUN is
     * slot 0 and MYTHIQUE is slot 4. Inserting or reordering a constant shifts every per-crate
     * weight.
     */
    public enum Rarity {
        COMMUN("Commun", 0xB4B4B4, 5, 30),
        RARE("Rare", 0x4A8CFF, 15, 90),
        EPIQUE("Epique", 0xB25CFF, 40, 240),
        LEGENDAIRE("Legendaire", 0xFFB020, 100, 600),
        MYTHIQUE("Mythique", 0xFF3E5E, 250, 1500);

        private final String displayName;
        private final int color;
        private final int duplicateFragments;
        // Prix pour forger un skin de cette rarete
        private final int forgeCost;


        Rarity(String displayName, int color, int duplicateFragments, int forgeCost) {
            this.displayName = displayName;
            this.color = color;
            this.duplicateFragments = duplicateFragments;
            this.forgeCost = forgeCost;
        }

        public String displayName() { return displayName; }
        public int color() { return color; }
        public int duplicateFragments() { return duplicateFragments; }
        public int forgeCost() { return forgeCost; }
    }

    /**
     * Un skin : id, nom, rarete, animation, lueur et description.
     */
    public record Skin(String id, String name, Rarity rarity, boolean animated, boolean glow,
                       String description) {}

    public enum Family { ARMOR, WEAPON, COMPANION, MOUNT, EMOTE, PREMIUM, COSMETIC }

    public enum Crate {
        COSMETIC("caisse_cosmetiques", "Caisse de cosmetiques", Family.COSMETIC, false, null),
        STANDARD("standard", "Caisse d'armures", Family.ARMOR, false, null),
        WEAPON("arme", "Caisse d'armes", Family.WEAPON, false, null),
        /**
         * With ordinal indexing, prestige crates give COMMUN and RARE zero weight, while EPIQUE,
         * LEGENDAIRE and MYTHIQUE get 70, 24 and 6 out of a total of 100.
         */
        PRESTIGE("caisse_prestige", "Caisse Prestige", Family.PREMIUM, true, new double[]{0, 0, 70, 24, 6});

        private final String id;
        private final String displayName;
        private final Family family;
        private final boolean elite;
        private final double[] weights;

        /**
         * When weights is null, weight() falls back to CrateWeights. A non-null array needs one
         * entry per Rarity constant, or weight() throws for the missing ordinals.
         */
        Crate(String id, String displayName, Family family, boolean elite, double[] weights) {
            this.id = id;
            this.displayName = displayName;
            this.family = family;
            this.elite = elite;
            this.weights = weights;
        }

        public String id() { return id; }
        public String displayName() { return displayName; }
        public Family family() { return family; }
        public boolean weapon() { return family == Family.WEAPON; }
        public boolean cosmetic() { return family == Family.COSMETIC; }
        public boolean collection() { return this != PRESTIGE; }
        public boolean premium() { return family == Family.PREMIUM; }
        public boolean elite() { return elite; }

        /** poids de la rarete : poids propres a la caisse, sinon ceux de CrateWeights. */
        public double weight(Rarity r) { return weights != null ? weights[r.ordinal()] : CrateWeights.weight(r); }

        /** caisse par id exact ou alias (CrateAliases) — null si rien. */
        public static Crate byId(String id) {
            if (id == null) return null;
            // An exact id is matched before any alias is looked at, so an alias can never hide a
            // real crate id.
            for (Crate c : values()) if (c.id.equals(id)) return c;
            String to = CrateAliases.resolve(id);
            // A null result or one equal to the input means there is no alias, and returning here
            // skips a loop that would fail again. Only one alias hop is followed: if the resolved
            // id is not itself a crate id, the next loop finds nothing and null is returned.
            if (to == null || to.equals(id)) return null;
            for (Crate c : values()) if (c.id.equals(to)) return c;
            return null;
        }

        /** caisse par id exact uniquement, sans suivre les aliases — null si rien. */
        public static Crate exact(String id) {
            if (id == null) return null;
            for (Crate c : values()) if (c.id.equals(id)) return c;
            return null;
        }

        /** Caisses de collection = tout sauf le prestige. */
        public static final List<Crate> COLLECTION =
                List.of(COSMETIC, STANDARD, WEAPON);
    }

    // Skins de base
    private static final List<Skin> BASE = List.of(
            new Skin("foret", "Camo foret", Rarity.COMMUN, false, false, "Taches vert sapin, brun et kaki"),
            new Skin("desert", "Camo desert", Rarity.COMMUN, false, false, "Sable, ocre et beige brule"),
            new Skin("urbain", "Camo urbain", Rarity.COMMUN, false, false, "Gris beton et anthracite"),
            new Skin("neige", "Camo neige", Rarity.COMMUN, false, false, "Blanc casse et gris glacier"),
            new Skin("digital", "Camo digital", Rarity.COMMUN, false, false, "Pixels militaires en escalier"),
            new Skin("tigre", "Rayures tigre", Rarity.COMMUN, false, false, "Bandes sombres sur fond orange"),

            new Skin("carbone", "Fibre de carbone", Rarity.RARE, false, false, "Tissage carbone vernis"),
            new Skin("ruche", "Nid d'abeille", Rarity.RARE, false, false, "Alveoles hexagonales blindees"),
            new Skin("marbre", "Marbre", Rarity.RARE, false, false, "Marbre blanc veine d'or"),
            new Skin("damas", "Acier damasse", Rarity.RARE, false, false, "Vagues d'acier forge"),
            new Skin("ecailles", "Ecailles de dragon", Rarity.RARE, false, false, "Ecailles emeraude imbriquees"),
            new Skin("rouille", "Rouille ancienne", Rarity.RARE, false, false, "Metal oxyde et patine"),

            new Skin("circuits", "Circuits", Rarity.EPIQUE, true, true, "Pistes electroniques parcourues d'impulsions"),
            new Skin("runes", "Runes", Rarity.EPIQUE, true, true, "Glyphes anciens qui respirent"),
            new Skin("givre", "Givre", Rarity.EPIQUE, true, true, "Cristaux de glace scintillants"),
            new Skin("filigrane", "Filigrane d'or", Rarity.EPIQUE, true, false, "Arabesques d'or et reflet balayant"),

            new Skin("magma", "Magma", Rarity.LEGENDAIRE, true, true, "Roche fissuree, lave qui coule"),
            new Skin("neon", "Neon", Rarity.LEGENDAIRE, true, true, "Bandes neon qui defilent"),
            new Skin("aurore", "Aurore boreale", Rarity.LEGENDAIRE, true, true, "Voiles de lumiere ondulants"),
            new Skin("toxique", "Toxique", Rarity.LEGENDAIRE, true, true, "Bulles radioactives qui remontent"),

            new Skin("galaxie", "Galaxie", Rarity.MYTHIQUE, true, true, "Nebuleuse tournante et etoiles scintillantes"),
            new Skin("prisme", "Prisme holographique", Rarity.MYTHIQUE, true, true, "Irisations qui suivent le mouvement"),
            new Skin("neant", "Neant", Rarity.MYTHIQUE, true, true, "Vide absolu borde d'eclairs violets"),
            new Skin("phenix", "Phenix", Rarity.MYTHIQUE, true, true, "Flammes qui montent le long du corps")
    );

    /** Tous les skins : de base + variantes (SkinVariants) + premium (SkinPremium). */
    private static final List<Skin> ALL;
    static {
        // BASE is copied into a mutable list so that variants and premium skins can be appended,
        // which gives ALL the order base, then variants, then premium.
        List<Skin> all = new ArrayList<>(BASE);
        for (SkinVariants.Variant v : SkinVariants.all()) all.add(v.skin());
        all.addAll(SkinPremium.skins());
        ALL = Collections.unmodifiableList(all);
    }
    private static final Map<String, Skin> BY_ID = new HashMap<>();
    static {
        // If two sources share an id, the later entry in ALL replaces the earlier one in this map,
        // while both stay in ALL.
        for (Skin s : ALL) BY_ID.put(s.id(), s);
    }

    public static List<Skin> all() { return ALL; }

    public static Skin byId(String id) {
        // An empty id returns null just as null does, without touching the map.
        if (id == null || id.isEmpty()) return null;
        return BY_ID.get(id);
    }

    public static List<Skin> ofRarity(Rarity r) {
        List<Skin> out = new ArrayList<>();
        // The list is rebuilt on every call by scanning ALL, so it keeps ALL's order. For EPIQUE,
        // the four base skins (circuits, runes, givre, filigrane) come first, followed by any
        // variant or premium skins of that rarity.
        for (Skin s : ALL) if (s.rarity() == r) out.add(s);
        return Collections.unmodifiableList(out);
    }

}
