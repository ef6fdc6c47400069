/*
 * Adds the seven forest species to SpeciesRegistry in the listed order; the private constructor
 * blocks instantiation.
 */
package com.solvinix.client.companion.species;

final class PackForet {

    private PackForet() {
    }

    static void register() {
        SpeciesRegistry.register(new Panda());
        SpeciesRegistry.register(new Ours());
        SpeciesRegistry.register(new Loup());
        SpeciesRegistry.register(new Cerf());
        SpeciesRegistry.register(new Capybara());
        SpeciesRegistry.register(new Poney());
        SpeciesRegistry.register(new Raton());
    }
}
