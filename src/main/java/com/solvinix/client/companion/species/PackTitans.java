package com.solvinix.client.companion.species;

/** Pack titans v6 : les six titans (mammouth, t-rex, golem, baleine, dragon ancien, tortue-ile). */
final class PackTitans {

    private PackTitans() {
    }

    /**
     * Builds one instance of each of the six titans and hands each to SpeciesRegistry.
     */
    static void register() {
        SpeciesRegistry.register(new MammouthV6());
        SpeciesRegistry.register(new TrexV6());
        SpeciesRegistry.register(new TitanGolemV6());
        SpeciesRegistry.register(new BaleineV6());
        SpeciesRegistry.register(new DragonAncienV6());
        SpeciesRegistry.register(new TortueIleV6());
    }
}
