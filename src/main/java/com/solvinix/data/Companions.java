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
            return palette.length > 4 && palette[4] != 0;
        }
    }

    /** Compagnon sans robe. */
    static Companion c(String id, String species, String name, Rarity rarity, Locomotion move,
                       String description, int main, int secondary, int tertiary, int accent, int glow) {
        return new Companion(id, species, name, rarity, move, description, "",
                new int[]{main, secondary, tertiary, accent, glow});
    }

    /** Compagnon avec robe ({@code pattern} : id d'un skin d'armure ou d'une variante). */
    static Companion cp(String id, String species, String name, Rarity rarity, Locomotion move,
                        String description, String pattern,
                        int main, int secondary, int tertiary, int accent, int glow) {
        return new Companion(id, species, name, rarity, move, description, pattern == null ? "" : pattern,
                new int[]{main, secondary, tertiary, accent, glow});
    }

    /** Every holder's list, in catalogue order; on a duplicate id the first definition wins. */
    private static final List<Companion> ALL;
    private static final Map<String, Companion> BY_ID;
    private static final Map<Rarity, List<Companion>> BY_RARITY;

    static {
        List<List<Companion>> lots = List.of(
                CompanionsB.list(), CompanionsC.list(), CompanionsChiot.list(), CompanionsD.list(),
                CompanionsE.list(), CompanionsF.list(), CompanionsDemons.list(),
                CompanionsAutomates.list(), CompanionsForet.list(), CompanionsGivre.list(),
                CompanionsMorts.list(), CompanionsPierre.list(), CompanionsRuche.list(),
                CompanionsPremium.list());
        Map<String, Companion> byId = new LinkedHashMap<>();
        for (List<Companion> lot : lots) for (Companion c : lot) byId.putIfAbsent(c.id(), c);
        ALL = List.copyOf(byId.values());
        BY_ID = Collections.unmodifiableMap(byId);
        Map<Rarity, List<Companion>> byRarity = new EnumMap<>(Rarity.class);
        for (Rarity r : Rarity.values()) {
            List<Companion> l = new ArrayList<>();
            for (Companion c : ALL) if (c.rarity() == r) l.add(c);
            byRarity.put(r, Collections.unmodifiableList(l));
        }
        BY_RARITY = byRarity;
    }

    /** Tout le catalogue (liste non modifiable). */
    public static List<Companion> all() { return ALL; }

    /** Le compagnon d'id {@code id}, ou {@code null}. */
    public static Companion byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** Tous les compagnons d'une rarete, premium et exclusifs compris. */
    public static List<Companion> ofRarity(Rarity r) {
        return r == null ? List.of() : BY_RARITY.getOrDefault(r, List.of());
    }

    /** Recompense exclusive d'evenement : ni caisse ni forge ; donnee par deblocage cosmetique. */
    public static boolean isExclusive(String id) {
        if (id == null) return false;
        for (Cosmetics.Exclusive e : Cosmetics.exclusives()) {
            if ("companion".equals(e.type()) && id.equals(e.id())) return true;
        }
        return false;
    }

    /** Ce qui peut sortir d'une caisse a cette rarete : ni exclusifs ni premium. */
    public static List<Companion> drawable(Rarity r) {
        List<Companion> out = new ArrayList<>();
        for (Companion c : ofRarity(r)) {
            if (isExclusive(c.id()) || PremiumCatalog.isPremiumCompanion(c.id())) continue;
            out.add(c);
        }
        return out;
    }
}
