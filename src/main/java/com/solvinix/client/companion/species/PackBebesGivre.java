package com.solvinix.client.companion.species;

/** Pack bebes-givre v6 : les quatre nouveaux-nes (yeti, petit loup, flocon vivant, wyrm). */
final class PackBebesGivre {

    private PackBebesGivre() {
    }

    /**
     * Builds one instance of each frost species, including MiniWyrmV6 under id "mini_wyrm".
     */
    static void register() {
        SpeciesRegistry.register(new BebeYetiV6());
        SpeciesRegistry.register(new PetitLoupGivreV6());
        SpeciesRegistry.register(new FloconVivantV6());
        SpeciesRegistry.register(new MiniWyrmV6());
    }
}
