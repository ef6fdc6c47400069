/*
 * Produces an unmodifiable list of 18 companion entries, three in each of six sections, through
 * the c and cp factories imported from Companions. Locomotion follows the section: whales pass
 * FLOAT, ancient dragons pass FLY and every other section passes WALK. The rarities used are RARE,
 * EPIQUE, LEGENDAIRE and MYTHIQUE, with no COMMUN entry.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.c;
import static com.solvinix.data.Companions.cp;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Package-private, final and never instantiated. It only supplies one fixed list of companion
 * definitions inside com.solvinix.data.
 */
final class CompanionsF {
    /**
     * Private and never called, so no instance exists; list() is static.
     */
    private CompanionsF() {}

    /**
     * Every call rebuilds all 18 entries and a new list around them, so repeated calls repeat that
     * work. Second arguments match the id prefixes, as titan_golem_cristal passes titan_golem and
     * tortue_ile_sakura passes tortue_ile, giving six distinct values, one per section.
     */
    static List<Companions.Companion> list() {
        // cp closes five sections. mammouth_aurore and trex_foudre are LEGENDAIRE, while
        // titan_golem_celeste, baleine_galaxie and dragon_ancien_celeste are MYTHIQUE. They pass
        // aurore, foudre, celeste, galaxie and neant, and the tortoise section uses only c. The cp
        // string need not echo the id: dragon_ancien_celeste passes neant, not celeste. List.of
        // fixes this order, forbids changes to the list and throws NullPointerException on a null
        // element.
        return List.of(
            // ============ MAMMOUTHS (3) ============
            c("mammouth_laineux", "mammouth", "Mammouth laineux", Rarity.RARE, Locomotion.WALK,
              "Un geant tout doux qui fait trembler le sol a chaque pas",
              0x7A5236, 0xC89A7A, 0xF2E6CC, 0x6A3A1A, 0x000000),
            c("mammouth_givre", "mammouth", "Mammouth des glaces", Rarity.EPIQUE, Locomotion.WALK,
              "Ses defenses de givre brillent sous les aurores",
              0xEEF4FA, 0xC8D8E8, 0xD8F4FF, 0x3A8AE0, 0x8AE8FF),
            cp("mammouth_aurore", "mammouth", "Mammouth boreal", Rarity.LEGENDAIRE, Locomotion.WALK,
              "Il porte toute une aurore boreale dans sa toison", "aurore",
              0x2A6A70, 0x9AD8C8, 0xE8FFF4, 0xFF70C0, 0x80FFD0),

            // ============ T-REX (3) ============
            c("trex_jungle", "trex", "T-rex de la jungle", Rarity.RARE, Locomotion.WALK,
              "Le roi des dinosaures... avec de tout petits bras",
              0x5AA048, 0xF0E0A8, 0x2E5A2A, 0xE0A020, 0x000000),
            c("trex_volcan", "trex", "T-rex volcanique", Rarity.RARE, Locomotion.WALK,
              "Sa peau craquelee laisse filtrer la lave",
              0x3A3438, 0x9A6A58, 0x1E1A1E, 0xFFB020, 0xFF6A1A),
            cp("trex_foudre", "trex", "T-rex de l'orage", Rarity.LEGENDAIRE, Locomotion.WALK,
              "Chacun de ses rugissements fait gronder le tonnerre", "foudre",
              0x2A3050, 0xC8D8FF, 0x6A7AB0, 0x60E0FF, 0x80E8FF),

            // ============ TITAN GOLEMS (3) ============
            c("titan_golem_mousse", "titan_golem", "Titan de mousse", Rarity.EPIQUE, Locomotion.WALK,
              "Un colosse de pierre ou poussent des fleurs",
              0x8E8C84, 0x5E9E3E, 0xFF9AD0, 0x3ADFA0, 0x60FFB8),
            c("titan_golem_cristal", "titan_golem", "Titan de cristal", Rarity.LEGENDAIRE, Locomotion.WALK,
              "Des cristaux d'amethyste chantent dans son dos",
              0x5A5470, 0x8A7AC8, 0xC888FF, 0xE8A8FF, 0xD898FF),
            cp("titan_golem_celeste", "titan_golem", "Titan celeste", Rarity.MYTHIQUE, Locomotion.WALK,
              "Gardien millenaire taille dans la pierre des etoiles", "celeste",
              0xD8C8A0, 0x4AA88A, 0x9AF0FF, 0x60D8FF, 0x58D8FF),

            // ============ BALEINES (3) ============
            c("baleine_azur", "baleine", "Baleine des nuages", Rarity.EPIQUE, Locomotion.FLOAT,
              "Elle nage dans le ciel au-dessus de ta tete",
              0x3A6AB0, 0xE8F0FA, 0x9AE8FF, 0x2A3A7A, 0x80E8FF),
            c("baleine_crepuscule", "baleine", "Baleine du crepuscule", Rarity.LEGENDAIRE, Locomotion.FLOAT,
              "Elle chante au coucher du soleil",
              0x6A4A9A, 0xFFD8C8, 0xFFC070, 0x8A3A6A, 0xFFB060),
            cp("baleine_galaxie", "baleine", "Baleine cosmique", Rarity.MYTHIQUE, Locomotion.FLOAT,
              "Elle a avale une galaxie et la promene dans le ciel", "galaxie",
              0x1A1A4A, 0xC8C0F0, 0xFFE8A0, 0xFFD86A, 0xC8A0FF),

            // ============ DRAGONS ANCIENS (3) ============
            c("dragon_ancien_emeraude", "dragon_ancien", "Dragon ancien d'emeraude", Rarity.LEGENDAIRE, Locomotion.FLY,
              "Il veille sur les forets depuis mille ans",
              0x2E8A5A, 0xE8E0A8, 0xE8C878, 0xFFB020, 0x9AFF7A),
            c("dragon_ancien_obsidienne", "dragon_ancien", "Dragon d'obsidienne", Rarity.LEGENDAIRE, Locomotion.FLY,
              "Ne au coeur d'un volcan, son souffle fait fondre la pierre",
              0x2A2430, 0x5A3A3A, 0x8A7A90, 0xFF6020, 0xFF5A10),
            cp("dragon_ancien_celeste", "dragon_ancien", "Dragon celeste", Rarity.MYTHIQUE, Locomotion.FLY,
              "Ses ailes couvrent le ciel comme une nuit etoilee", "neant",
              0x1A1030, 0xD8C8FF, 0xB088FF, 0xFFD86A, 0xB070FF),

            // ============ TORTUES-ILES (3) ============
            c("tortue_ile_verte", "tortue_ile", "Tortue-ile", Rarity.RARE, Locomotion.WALK,
              "Un petit village vit en paix sur sa carapace",
              0x5E7A4A, 0xA8B878, 0x4AA83E, 0x3A2A1A, 0xFFD070),
            c("tortue_ile_automne", "tortue_ile", "Tortue-ile d'automne", Rarity.RARE, Locomotion.WALK,
              "Son arbre se pare d'or a chaque saison",
              0x7A5A3A, 0xC8B48A, 0xF0902A, 0x4A2A1A, 0xFFB050),
            c("tortue_ile_sakura", "tortue_ile", "Tortue-ile sakura", Rarity.EPIQUE, Locomotion.WALK,
              "Des petales de cerisier tombent a chacun de ses pas",
              0x6A5A7A, 0xE0CCB0, 0xFFA8D0, 0x5A2A4A, 0xFFC8E8)
        );
    }
}
