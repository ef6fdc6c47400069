/*
 * Adds the seven giant species to SpeciesRegistry in the listed order; the private constructor
 * prevents any instance.
 */
package com.solvinix.client.companion.species;

final class PackGeants {

    private PackGeants() {
    }

    static void register() {
        SpeciesRegistry.register(new Cheval());
        SpeciesRegistry.register(new Rhino());
        SpeciesRegistry.register(new Gorille());
        SpeciesRegistry.register(new Crocodile());
        SpeciesRegistry.register(new Grizzly());
        SpeciesRegistry.register(new Elan());
        SpeciesRegistry.register(new Hippo());
    }
}
