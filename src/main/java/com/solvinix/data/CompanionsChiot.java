/*
 * Supplies the chiot_nuage group as an unmodifiable list of three EPIQUE, WALK entries built with
 * Companions.c.
 */
package com.solvinix.data;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

final class CompanionsChiot {
    private CompanionsChiot() {}

    /**
     * Apart from id, name, description and the first int literal, all three entries pass identical
     * arguments, including 0 as the last int, and the first entry reuses the group key as its id.
     */
    static List<Companions.Companion> list() {
        return List.of(
            Companions.c("chiot_nuage", "chiot_nuage", "Chiot nuage", Rarity.EPIQUE, Locomotion.WALK,
                "Un petit chien tout doux, blanc comme un nuage, aux grandes oreilles qui volent",
                0xE8F2F4, 0xDCA1B9, 0x73C1E6, 0x73C1E6, 0),
            Companions.c("chiot_nuage_creme", "chiot_nuage", "Chiot nuage creme", Rarity.EPIQUE, Locomotion.WALK,
                "Le meme petit nuage, couleur creme vanille",
                0xF2E6D2, 0xDCA1B9, 0x73C1E6, 0x73C1E6, 0),
            Companions.c("chiot_nuage_gris", "chiot_nuage", "Chiot nuage gris", Rarity.EPIQUE, Locomotion.WALK,
                "Un petit nuage gris de pluie, toujours de bonne humeur",
                0xBEC8D4, 0xDCA1B9, 0x73C1E6, 0x73C1E6, 0)
        );
    }
}
