/*
 * Builds the companion catalogue once, at class initialisation, by going through the lists
 * returned by base() and the other Companions* holders and keeping the first definition seen for
 * each id. From that merged list it derives an id index and a per-rarity index, all unmodifiable,
 * which the lookups read without further work. drawable combines the per-rarity list with the
 * exclusive list from Cosmetics and the premium check from PremiumCatalog to get what a crate may
 * roll. Definitions are made through c and cp, which always give a five-entry palette.
 */
package com.solvinix.data;

import com.solvinix.data.ArmorSkins.Rarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Le catalogue des compagnons : chaque {@code Companions*} du paquet fournit un lot de
 * definitions (construites par {@link #c} et {@link #cp}), reunies ici une fois pour toutes,
 * avec les recherches par id et par rarete.
 * <p>
 * Un compagnon « exclusif » (recompense d'evenement, cf. {@link Cosmetics#exclusives()}) ne sort
 * jamais d'une caisse ni de la forge ; un compagnon premium (CompanionsPremium) appartient a la
 * Caisse Prestige.
 */
public final class Companions {

    private Companions() {}

    /** Comment le compagnon se deplace (et s'anime) a cote de son maitre. */
    public enum Locomotion {
        /** Marche au sol. */
        WALK,
        /** Vole (battements d'ailes, altitude). */
        FLY,
        /** Flotte dans l'air sans ailes. */
        FLOAT,
        /** Avance par bonds. */
        HOP
    }

    /**
     * Une definition. {@code species} est la famille (le modele dessine et le prefixe commun des
     * variantes) ; {@code pattern} la robe (skin d'armure ou variante) peinte par-dessus, vide si
     * aucune ; {@code palette} cinq couleurs 0xRRGGBB : principale, secondaire, tertiaire, accent,
     * lueur (0 = pas de lueur).
     */
    public record Companion(String id, String species, String name, Rarity rarity, Locomotion move,
                            String description, String pattern, int[] palette) {
        /** Lueur : une cinquieme couleur non nulle. */
        public boolean glow() {
            // c and cp always build five colours, so the length check only matters for a Companion
            // made directly with a shorter array. A fifth colour of exactly 0 means no glow, so
            // pure black can't serve as a glow colour.
            return palette.length > 4 && palette[4] != 0;
        }
    }

    /** Compagnon sans robe. */
    static Companion c(String id, String species, String name, Rarity rarity, Locomotion move,
                       String description, int main, int secondary, int tertiary, int accent, int glow) {
        // A companion without a pattern stores the empty string rather than null, so pattern() can
        // be tested with isEmpty() and needs no null check.
        return new Companion(id, species, name, rarity, move, description, "",
                new int[]{main, secondary, tertiary, accent, glow});
    }

    /** Compagnon avec robe ({@code pattern} : id d'un skin d'armure ou d'une variante). */
    static Companion cp(String id, String species, String name, Rarity rarity, Locomotion move,
                        String description, String pattern,
                        int main, int secondary, int tertiary, int accent, int glow) {
        // A null pattern is turned into "" as well, giving the same empty-means-none rule as c.
        return new Companion(id, species, name, rarity, move, description, pattern == null ? "" : pattern,
                new int[]{main, secondary, tertiary, accent, glow});
    }

    /** Every holder's list, in catalogue order; on a duplicate id the first definition wins. */
    private static final List<Companion> ALL;
    /**
     * Keyed by id in catalogue order; it wraps the same LinkedHashMap that produced ALL.
     */
    private static final Map<String, Companion> BY_ID;
    /**
     * Has an entry for every Rarity constant, holding an empty list when no companion has that
     * rarity.
     */
    private static final Map<Rarity, List<Companion>> BY_RARITY;

    static {
        // The order of this list is the catalogue order. It also decides which definition wins
        // when two holders reuse an id: base() comes first and CompanionsPremium last.
        List<List<Companion>> lots = List.of(
                base(), CompanionsB.list(), CompanionsC.list(), CompanionsChiot.list(), CompanionsD.list(),
                CompanionsE.list(), CompanionsF.list(), CompanionsDemons.list(),
                CompanionsAutomates.list(), CompanionsForet.list(), CompanionsGivre.list(),
                CompanionsMorts.list(), CompanionsPierre.list(), CompanionsRuche.list(),
                CompanionsPremium.list());
        Map<String, Companion> byId = new LinkedHashMap<>();
        // putIfAbsent keeps the first occurrence, so a later duplicate id is dropped silently
        // instead of replacing the earlier definition.
        for (List<Companion> lot : lots) for (Companion c : lot) byId.putIfAbsent(c.id(), c);
        // Built from the deduplicated map values, so each id appears once, at the place of its
        // first definition.
        ALL = List.copyOf(byId.values());
        BY_ID = Collections.unmodifiableMap(byId);
        Map<Rarity, List<Companion>> byRarity = new EnumMap<>(Rarity.class);
        // Looping over every Rarity value, even those with no companion, guarantees a key for each
        // rarity. Each list keeps catalogue order because it filters ALL in order.
        for (Rarity r : Rarity.values()) {
            List<Companion> l = new ArrayList<>();
            for (Companion c : ALL) if (c.rarity() == r) l.add(c);
            byRarity.put(r, Collections.unmodifiableList(l));
        }
        BY_RARITY = byRarity;
    }

    /**
     * Le lot de base : le renard roux de depart et les especes des premieres phases (chat, lapin,
     * hibou, golem, fantome), avec les robes que leurs especes dessinent.
     */
    private static List<Companion> base() {
        // Uses c only, so none of these starting companions carries a pattern; glow() is true only
        // for entries whose last argument is non-zero.
        return List.of(
            c("renard_roux", "renard", "Renard roux", Rarity.COMMUN, Locomotion.WALK,
                "Ton premier compagnon, curieux de tout", 0xC2541E, 0x9A3B1A, 0xF8F6F0, 0x2A2226, 0),
            c("renard_polaire", "renard", "Renard polaire", Rarity.RARE, Locomotion.WALK,
                "Blanc comme la banquise", 0xDCDAE2, 0xC4C6D2, 0xFFFFFF, 0x8C8A9A, 0),
            c("renard_argente", "renard", "Renard argente", Rarity.EPIQUE, Locomotion.WALK,
                "Un pelage noir givre d'argent", 0x363438, 0x282628, 0xFFFFFF, 0xD8A838, 0),
            c("renard_aurore", "renard", "Renard d'aurore", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Sa queue garde les couleurs du ciel polaire", 0x323E74, 0x262C5E, 0xDCD8EC, 0x7CE9CA, 0xFFE17A),
            c("renard_galaxie", "renard", "Renard galaxie", Rarity.LEGENDAIRE, Locomotion.WALK,
                "Des etoiles plein la fourrure", 0x2E2056, 0x1C1438, 0xD2C8EA, 0xFFD86A, 0xFFEE20),
            c("chat_tigre", "chat", "Chat tigre", Rarity.COMMUN, Locomotion.WALK,
                "Il ronronne a tes pieds", 0xA88050, 0x553A22, 0xE6DED4, 0x8FBF45, 0),
            c("chat_roux", "chat", "Chat roux", Rarity.COMMUN, Locomotion.WALK,
                "Un matou orange et gourmand", 0xCC6E2E, 0x92401A, 0xE8D8C4, 0x8FBF45, 0),
            c("chat_noir", "chat", "Chat noir", Rarity.RARE, Locomotion.WALK,
                "Il porte bonheur, promis", 0x1E1B26, 0x26222E, 0x523038, 0xFFE47A, 0),
            c("lapin_brun", "lapin", "Lapin brun", Rarity.COMMUN, Locomotion.HOP,
                "Il bondit dans l'herbe haute", 0x8E6440, 0x6A4630, 0xDECCB6, 0x7A4626, 0),
            c("lapin_blanc", "lapin", "Lapin blanc", Rarity.COMMUN, Locomotion.HOP,
                "Tout doux, tout blanc", 0xD3D7DE, 0xCACED6, 0xE098A4, 0xB0283A, 0),
            c("lapin_lune", "lapin", "Lapin de lune", Rarity.EPIQUE, Locomotion.HOP,
                "Descendu de la lune par une nuit claire", 0xA094C8, 0xAEACD2, 0xE0DCF2, 0x5A3EB8, 0xF0ECFF),
            c("hibou_brun", "hibou", "Hibou brun", Rarity.COMMUN, Locomotion.FLY,
                "Il veille sur toi la nuit", 0x6E4E36, 0x463224, 0xDCCCB2, 0xE8A21C, 0),
            c("hibou_neige", "hibou", "Harfang des neiges", Rarity.RARE, Locomotion.FLY,
                "Un plumage de neige fraiche", 0xE6E2E8, 0x52463A, 0xE4E1E6, 0xF2C820, 0),
            c("hibou_astral", "hibou", "Hibou astral", Rarity.LEGENDAIRE, Locomotion.FLY,
                "Ses plumes sont une nuit etoilee", 0x222E6A, 0x141A3C, 0x9AB0F0, 0x60E0FF, 0x80D0FF),
            c("golem_fer", "golem", "Petit golem de fer", Rarity.COMMUN, Locomotion.WALK,
                "Solide et fidele", 0xA8ACB4, 0x6A6E76, 0x4A4F57, 0xFF9A2E, 0),
            c("golem_cuivre", "golem", "Golem de cuivre", Rarity.RARE, Locomotion.WALK,
                "La patine verdit ses epaules", 0xC06A3A, 0x542814, 0x3E846E, 0xFF9A2E, 0),
            c("golem_or", "golem", "Golem d'or", Rarity.EPIQUE, Locomotion.WALK,
                "Il brille de mille feux", 0xD09A26, 0x7C4A18, 0x4A4F57, 0xFF9A2E, 0xFFD060),
            c("fantome_blanc", "fantome", "Petit fantome", Rarity.COMMUN, Locomotion.FLOAT,
                "Bouh ! Il ne fait peur a personne", 0xD6DAEC, 0xB4B8D4, 0xEEF0F8, 0x22243A, 0),
            c("fantome_rose", "fantome", "Fantome bonbon", Rarity.RARE, Locomotion.FLOAT,
                "Un drap rose qui sent la guimauve", 0xEAB4D0, 0xCC92B2, 0xFAD2E6, 0x5A2246, 0),
            c("fantome_follet", "fantome", "Feu follet", Rarity.EPIQUE, Locomotion.FLOAT,
                "Une lueur qui danse au-dessus des marais", 0x52C6C0, 0x2E9CA0, 0x8AF0E8, 0x0A3A40, 0x40FFE0));
    }

    /** Tout le catalogue (liste non modifiable). */
    public static List<Companion> all() { return ALL; }

    /** Le compagnon d'id {@code id}, ou {@code null}. */
    public static Companion byId(String id) {
        // A null id returns null without touching the map; an unknown id also gives null.
        return id == null ? null : BY_ID.get(id);
    }

    /** Tous les compagnons d'une rarete, premium et exclusifs compris. */
    public static List<Companion> ofRarity(Rarity r) {
        // A null rarity yields an empty list. The getOrDefault fallback is never reached for a
        // real constant, because the static block filled every key.
        return r == null ? List.of() : BY_RARITY.getOrDefault(r, List.of());
    }

    /** Recompense exclusive d'evenement : ni caisse ni forge ; donnee par deblocage cosmetique. */
    public static boolean isExclusive(String id) {
        if (id == null) return false;
        // Rescans the whole exclusive list on every call. It matches only entries whose type is
        // "companion" and whose id equals this one exactly, so the comparison is case-sensitive.
        for (Cosmetics.Exclusive e : Cosmetics.exclusives()) {
            if ("companion".equals(e.type()) && id.equals(e.id())) return true;
        }
        return false;
    }

    /** Ce qui peut sortir d'une caisse a cette rarete : ni exclusifs ni premium. */
    public static List<Companion> drawable(Rarity r) {
        // Returns a new mutable list on each call, unlike ofRarity, so a caller may change it
        // without touching the catalogue.
        List<Companion> out = new ArrayList<>();
        for (Companion c : ofRarity(r)) {
            // A companion is left out when it is either an event exclusive or premium, so each
            // kept companion has passed both checks.
            if (isExclusive(c.id()) || PremiumCatalog.isPremiumCompanion(c.id())) continue;
            out.add(c);
        }
        return out;
    }
}
