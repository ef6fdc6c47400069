/*
 * Adds the four undead newborn species to SpeciesRegistry, one instance each, in the listed order.
 */
package com.solvinix.client.companion.species;

/** Pack bebes-morts v6 : les quatre nouveaux-nes morts-vivants. */
final class PackBebesMorts {

    private PackBebesMorts() {
    }

    static void register() {
        SpeciesRegistry.register(new BebeSqueletteV6());
        SpeciesRegistry.register(new PetiteLanterneV6());
        SpeciesRegistry.register(new BebeChauveSourisV6());
        SpeciesRegistry.register(new MiniLicheV6());
    }
}
