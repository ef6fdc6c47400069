/*
 * Maps species identifiers to Species instances. The map is filled once, in a static initializer,
 * from single species and from the pack register calls. Lookups by an unknown or null identifier
 * fall back to the "renard" entry.
 */
package com.solvinix.client.companion.species;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registre des espèces : un identifiant résout vers l'implémentation
 * {@link Species}. Un identifiant inconnu retombe sur {@code "renard"}.
 */
public final class SpeciesRegistry {

    /**
     * LinkedHashMap keeps insertion order, which is the order all() exposes.
     */
    private static final Map<String, Species> BY_ID = new LinkedHashMap<>();

    static {
        register(new Renard());
        register(new Chat());
        register(new Golem());
        register(new Lapin());
        register(new Hibou());
        register(new FantomeV6());
        register(new Trophee());
        PackForet.register();
        PackExotique.register();
        PackFantastique.register();
        PackGeants.register();
        PackTitans.register();
        PackBebesPierre.register();
        PackBebesAutomates.register();
        PackBebesRuche.register();
        PackBebesMorts.register();
        PackBebesDemons.register();
        PackBebesGivre.register();
        PackBebesForet.register();
        PackBebesAbysses.register();
        PackPremium.register();
        register(new ChiotNuageV6());
    }

    private SpeciesRegistry() {
    }

    public static void register(Species s) {
        // A duplicate id replaces the earlier species but keeps that key's first position in
        // iteration order.
        BY_ID.put(s.id(), s);
    }

    /** Espèce pour un identifiant ; {@code renard} si inconnu/null. */
    public static Species get(String kind) {
        Species s = kind == null ? null : BY_ID.get(kind);
        // A null kind skips the map lookup, so null and unknown identifiers both resolve to the
        // "renard" entry.
        return s != null ? s : BY_ID.get("renard");
    }

    public static boolean exists(String kind) {
        return kind != null && BY_ID.containsKey(kind);
    }

    /** Toutes les espèces déclarées, dans l'ordre d'enregistrement. */
    public static Map<String, Species> all() {
        // A read-only view backed by the live map, so later register calls still show through it.
        return Collections.unmodifiableMap(BY_ID);
    }
}
