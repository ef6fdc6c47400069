/*
 * Adds the four abyss newborn species to SpeciesRegistry, one instance each, in the listed order.
 */
package com.solvinix.client.companion.species;

/** Pack bebes-abysses v6 : les quatre nouveaux-nes des abysses. */
final class PackBebesAbysses {

    private PackBebesAbysses() {
    }

    static void register() {
        SpeciesRegistry.register(new BebeOeilV6());
        SpeciesRegistry.register(new PetitKrakenV6());
        SpeciesRegistry.register(new RampantMignonV6());
        SpeciesRegistry.register(new MiniVeilleurV6());
    }
}
