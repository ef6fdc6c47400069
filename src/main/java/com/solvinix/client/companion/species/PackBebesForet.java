package com.solvinix.client.companion.species;

/** Pack bebes-foret v6 : les quatre nouveaux-nes de la foret. */
final class PackBebesForet {

    private PackBebesForet() {
    }

    /**
     * Builds one instance of each forest baby species and hands it to SpeciesRegistry.
     */
    static void register() {
        SpeciesRegistry.register(new BebeEntV6());
        SpeciesRegistry.register(new BebeSporeV6());
        SpeciesRegistry.register(new LouveteauGarouV6());
        SpeciesRegistry.register(new MiniCoeurForetV6());
    }
}
