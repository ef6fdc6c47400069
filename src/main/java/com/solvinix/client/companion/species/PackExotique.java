/*
 * Adds the seven exotic species to SpeciesRegistry through a single static call; the private
 * constructor prevents any instance.
 */
package com.solvinix.client.companion.species;

final class PackExotique {

    private PackExotique() {
    }

    static void register() {
        SpeciesRegistry.register(new Pingouin());
        SpeciesRegistry.register(new Tortue());
        SpeciesRegistry.register(new Axolotl());
        SpeciesRegistry.register(new Grenouille());
        SpeciesRegistry.register(new Lion());
        SpeciesRegistry.register(new Elephant());
        SpeciesRegistry.register(new Girafe());
    }
}
