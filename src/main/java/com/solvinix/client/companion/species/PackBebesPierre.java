package com.solvinix.client.companion.species;

/** Pack bebes-pierre v6 : les quatre nouveaux-nes de pierre. */
final class PackBebesPierre {

    private PackBebesPierre() {
    }

    /**
     * Builds one instance of each stone species and hands it to SpeciesRegistry.
     */
    static void register() {
        SpeciesRegistry.register(new BebeCaillouV6());
        SpeciesRegistry.register(new BebeGolemV6());
        SpeciesRegistry.register(new BebeGeodeV6());
        SpeciesRegistry.register(new PetitTitanV6());
    }
}
