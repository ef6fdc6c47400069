/*
 * Builds, on each call, an unmodifiable list of 28 companion entries in seven sections. Each entry
 * comes from the statically imported Companions factory c or cp. Every call passes an id, a second
 * string that several entries share, a French display name, a Rarity, a Locomotion, a French
 * description and five int literals written in hex. cp calls carry one more string after the
 * description. No state is kept, so the only order that matters is the order of entries in the
 * returned list.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.c;
import static com.solvinix.data.Companions.cp;

import com.solvinix.data.ArmorSkins.Rarity;
import com.solvinix.data.Companions.Locomotion;

import java.util.List;

/**
 * Holds one fixed batch of companion definitions. The class and list() are package-private, so
 * only code in com.solvinix.data reaches them. The class is final and never instantiated.
 */
final class CompanionsD {
    /**
     * Without this constructor the compiler would add a default one with the class's package
     * access, letting package code create instances that list() never needs because it is static.
     */
    private CompanionsD() {}

    /**
     * Each call runs all 28 factory calls again and wraps them in a new list, so repeated calls
     * repeat that work. The section headers count their entries correctly: 4+4+6+4+4+3+3 = 28. The
     * second argument does not always follow the id or the header. In the kitsune section,
     * kitsune_sakura passes kitsune_cinq and kitsune_celeste passes kitsune_neuf. The griffon
     * header also covers three entries that pass phenix.
     */
    static List<Companions.Companion> list() {
        // List.of keeps the written order and rejects add, remove or set with
        // UnsupportedOperationException. It throws NullPointerException if c or cp returns null,
        // and it accepts equal elements, so nothing here keeps ids distinct. Five entries use cp,
        // each the last of its section. Three of them are MYTHIQUE: dragon_galaxie, licorne_prisme
        // and phenix_aurore. meduse_abysses is LEGENDAIRE and slime_magma is RARE, so cp is not
        // tied to one rarity.
        return List.of(
            // ============ DRAGONS (4) ============
            c("dragon_emeraude", "dragon", "Dragonnet emeraude", Rarity.RARE, Locomotion.FLY,
              "Il crache de petits nuages de fumee quand il est content",
              0x4CB85A, 0xF4E6B0, 0xF0D890, 0xF0A020, 0x000000),
            c("dragon_braise", "dragon", "Dragonnet de braise", Rarity.EPIQUE, Locomotion.FLY,
              "Ses ailes rougeoient et son souffle crepite",
              0xD8402C, 0xFFD27A, 0xF2A040, 0xFFD040, 0xFF8020),
            c("dragon_givre", "dragon", "Dragonnet de givre", Rarity.LEGENDAIRE, Locomotion.FLY,
              "Son souffle glace dessine des flocons dans l'air",
              0x9AD8F4, 0xFFFFFF, 0xD8F4FF, 0x3A7AD8, 0x9AF0FF),
            cp("dragon_galaxie", "dragon", "Dragon des etoiles", Rarity.MYTHIQUE, Locomotion.FLY,
              "Ne d'une nebuleuse, il garde des etoiles sous ses ecailles", "galaxie",
              0x2A1A4A, 0xE8E0FF, 0xC8A0FF, 0xFFD86A, 0xC8A0FF),

            // ============ LICORNES (4) ============
            c("licorne_nuage", "licorne", "Licorne de nuage", Rarity.RARE, Locomotion.WALK,
              "Sa criniere arc-en-ciel flotte au moindre souffle",
              0xFAF8FF, 0xFFE0F0, 0xFFE0F0, 0x7A5AD8, 0xFFE6B0),
            c("licorne_bonbon", "licorne", "Licorne barbe a papa", Rarity.RARE, Locomotion.WALK,
              "Elle se cabre de joie a chaque friandise",
              0xFFD0E4, 0x8AD8FF, 0xC8A0FF, 0xD04A8A, 0xFFB0E0),
            c("licorne_minuit", "licorne", "Licorne de minuit", Rarity.EPIQUE, Locomotion.WALK,
              "Sa corne eclaire les nuits sans lune",
              0x2A2E5A, 0xC8D0FF, 0x8A6AE0, 0x60E0FF, 0x9AC8FF),
            cp("licorne_prisme", "licorne", "Licorne prismatique", Rarity.MYTHIQUE, Locomotion.WALK,
              "Toutes les couleurs du monde dansent sur sa robe", "prisme",
              0xF4F4FF, 0xFFFFFF, 0xFFFFFF, 0x8A4AE0, 0xF0E0FF),

            // ============ GRIFFONS / PHENIX (6) ============
            c("griffon_royal", "griffon", "Griffon royal", Rarity.RARE, Locomotion.FLY,
              "Mi-aigle mi-lion, entierement adorable",
              0xC89A5A, 0xFAF6EE, 0x6A4A2A, 0xF0A020, 0x000000),
            c("griffon_neige", "griffon", "Griffon des cimes", Rarity.RARE, Locomotion.FLY,
              "Il plane au-dessus des montagnes enneigees",
              0xE8E4E0, 0xFFFFFF, 0x5A6A80, 0x3AA0E0, 0xBFE8FF),
            c("griffon_or", "griffon", "Griffon d'or", Rarity.EPIQUE, Locomotion.FLY,
              "Gardien des tresors, ses plumes brillent comme l'or",
              0xE8B848, 0xFFF4D8, 0xB07A20, 0xE04030, 0xFFD060),
            c("phenix_flamme", "phenix", "Phenix ardent", Rarity.EPIQUE, Locomotion.FLY,
              "Une petite flamme qui renait toujours de ses cendres",
              0xE8402A, 0xFFB040, 0xFFE680, 0xFFD040, 0xFF9020),
            c("phenix_azur", "phenix", "Phenix azur", Rarity.LEGENDAIRE, Locomotion.FLY,
              "Ses flammes bleues ne brulent jamais ses amis",
              0x2A70E0, 0x60D0FF, 0xE0FFFF, 0xFFE060, 0x60E0FF),
            cp("phenix_aurore", "phenix", "Phenix boreal", Rarity.MYTHIQUE, Locomotion.FLY,
              "Il emporte une aurore boreale dans son sillage", "aurore",
              0x40C0A0, 0xA0F0D0, 0xF0C0FF, 0xFF70C0, 0x80FFD0),

            // ============ SLIMES (4) ============
            c("slime_vert", "slime", "Petit slime", Rarity.COMMUN, Locomotion.HOP,
              "Une boule de gelee toute molle qui rebondit partout",
              0x78D860, 0xC8F8A0, 0x3A9A3A, 0x2E7A3A, 0x000000),
            c("slime_myrtille", "slime", "Slime myrtille", Rarity.COMMUN, Locomotion.HOP,
              "Il sent bon la confiture",
              0x6A9AF0, 0xC0D8FF, 0x3A4AB0, 0x2A3A9A, 0x000000),
            c("slime_cerise", "slime", "Slime cerise", Rarity.COMMUN, Locomotion.HOP,
              "Parfois il se divise en un minuscule bebe slime",
              0xFF7AA8, 0xFFD0E0, 0xD02A60, 0x9A2050, 0x000000),
            cp("slime_magma", "slime", "Slime de magma", Rarity.RARE, Locomotion.HOP,
              "Chaud devant ! Son coeur bouillonne de lave", "magma",
              0x8A2A10, 0xFFB040, 0xFF6020, 0xFFE060, 0xFF7020),

            // ============ KITSUNES (4) ============
            c("kitsune_roux", "kitsune", "Kitsune roux", Rarity.COMMUN, Locomotion.WALK,
              "Un renard esprit a trois queues, farceur et malin",
              0xF08A3A, 0xFFF6EA, 0xC0302A, 0x8A3A1A, 0x000000),
            c("kitsune_neige", "kitsune", "Kitsune des neiges", Rarity.COMMUN, Locomotion.WALK,
              "Ses trois queues balaient la neige sans laisser de trace",
              0xF8F8FF, 0xFFFFFF, 0xE04050, 0xC03040, 0x000000),
            c("kitsune_sakura", "kitsune_cinq", "Kitsune sakura", Rarity.RARE, Locomotion.WALK,
              "Cinq queues en fleur et des feux follets roses",
              0xFFC4DC, 0xFFF4F8, 0xFF6A9A, 0xA02A6A, 0xFF9AC8),
            c("kitsune_celeste", "kitsune_neuf", "Kitsune aux neuf queues", Rarity.EPIQUE, Locomotion.WALK,
              "Neuf queues de lumiere, la sagesse de mille ans",
              0xF4F0FF, 0xFFFFFF, 0x6AA0FF, 0x3A5AE0, 0x80C0FF),

            // ============ MEDUSES (3) ============
            c("meduse_lune", "meduse", "Meduse de lune", Rarity.RARE, Locomotion.FLOAT,
              "Elle pulse doucement comme un clair de lune",
              0xC8D8FF, 0xF0F6FF, 0x8AA0F0, 0x2A2A5A, 0xA0C8FF),
            c("meduse_rose", "meduse", "Meduse bonbon", Rarity.RARE, Locomotion.FLOAT,
              "Ses tentacules dansent comme des rubans",
              0xFFB0D8, 0xFFE6F2, 0xFF70B0, 0x5A1A40, 0xFF8AD0),
            cp("meduse_abysses", "meduse", "Meduse des abysses", Rarity.LEGENDAIRE, Locomotion.FLOAT,
              "Venue des grands fonds, elle illumine l'obscurite", "abysses",
              0x1A3A6A, 0x60F0FF, 0x30C0E0, 0x80FFF0, 0x40FFE0),

            // ============ CHAMPIGNONS (3) ============
            c("champignon_amanite", "champignon", "Petit amanite", Rarity.COMMUN, Locomotion.WALK,
              "Un champignon qui se dandine sur ses petits pieds",
              0xE03A2E, 0xFFF4E4, 0xFFFFFF, 0x7A4030, 0x000000),
            c("champignon_cepe", "champignon", "Petit cepe", Rarity.COMMUN, Locomotion.WALK,
              "Il sent bon le sous-bois apres la pluie",
              0x9A6438, 0xF6E8CC, 0xE8C894, 0x5A3A20, 0x000000),
            c("champignon_lumineux", "champignon", "Champignon lumineux", Rarity.COMMUN, Locomotion.WALK,
              "Il eclaire les grottes de ses spores bleues",
              0x3A5AD0, 0xE8F0FF, 0x80FFF0, 0x3A6AE0, 0x60FFE0)
        );
    }
}
