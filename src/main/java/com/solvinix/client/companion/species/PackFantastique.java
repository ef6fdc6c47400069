/*
 * Adds the fantastic species to SpeciesRegistry, including three KitsuneV6 instances built with
 * the arguments 3, 5 and 9. The private constructor leaves only the static register method.
 */
package com.solvinix.client.companion.species;

final class PackFantastique {

    private PackFantastique() {
    }

    static void register() {
        SpeciesRegistry.register(new Dragon());
        SpeciesRegistry.register(new Licorne());
        SpeciesRegistry.register(new Griffon());
        SpeciesRegistry.register(new Phenix());
        SpeciesRegistry.register(new Slime());
        SpeciesRegistry.register(new KitsuneV6(3));
        SpeciesRegistry.register(new KitsuneV6(5));
        SpeciesRegistry.register(new KitsuneV6(9));
        SpeciesRegistry.register(new Meduse());
        SpeciesRegistry.register(new Champignon());
    }
}
