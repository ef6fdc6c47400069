/*
 * Adds the four premium species to SpeciesRegistry in the listed order.
 */
package com.solvinix.client.companion.species;

final class PackPremium {

    private PackPremium() {
    }

    static void register() {
        SpeciesRegistry.register(new PandaRoux());
        SpeciesRegistry.register(new HermineRoyale());
        SpeciesRegistry.register(new LynxAurore());
        SpeciesRegistry.register(new PaonCeleste());
    }
}
