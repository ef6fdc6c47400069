/*
 * Adds the four automaton newborn species to SpeciesRegistry, one instance each, in the listed
 * order.
 */
package com.solvinix.client.companion.species;

/** Pack bebes-automates v6 : les quatre nouveaux-nes automates. */
final class PackBebesAutomates {

    private PackBebesAutomates() {
    }

    static void register() {
        SpeciesRegistry.register(new BebeRouageV6());
        SpeciesRegistry.register(new BebeDroneV6());
        SpeciesRegistry.register(new BebeIngenieurV6());
        SpeciesRegistry.register(new MiniMechaV6());
    }
}
