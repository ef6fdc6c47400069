package com.solvinix.client.companion.species;

/** Pack bebes-ruche v6 : les quatre nouveaux-nes de la ruche. */
final class PackBebesRuche {

    private PackBebesRuche() {
    }

    /**
     * Builds one instance of each hive species and hands it to SpeciesRegistry.
     */
    static void register() {
        SpeciesRegistry.register(new BebeLarveV6());
        SpeciesRegistry.register(new BebeFourmiV6());
        SpeciesRegistry.register(new BebeGuepeV6());
        SpeciesRegistry.register(new PetiteReineV6());
    }
}
