/*
 * Adds the four demon newborn species to SpeciesRegistry, one instance each, in the listed order.
 */
package com.solvinix.client.companion.species;

/** Pack bebes-demons v6 : les quatre nouveaux-nes demons. */
final class PackBebesDemons {

    private PackBebesDemons() {
    }

    static void register() {
        SpeciesRegistry.register(new BebeDiablotinV6());
        SpeciesRegistry.register(new PetitCerbereV6());
        SpeciesRegistry.register(new BraiseVivanteV6());
        SpeciesRegistry.register(new MiniSeigneurV6());
    }
}
