/*
 * Returns an unmodifiable list of 25 companion entries across seven sections. Each entry is built
 * by the c or cp factory statically imported from Companions, using one argument layout: id, a
 * shared second string, French name, Rarity, Locomotion, French description, then five hex int
 * literals. cp adds one string after the description. No state is kept and nothing depends on call
 * order; every entry in this list passes Locomotion.WALK.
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
final class CompanionsE {
    /**
     * Keeps the class uninstantiable; without it, package code could create instances that serve
     * no purpose since list() is static.
     */
    private CompanionsE() {}

    /**
     * Each invocation performs the 25 factory calls anew and returns a fresh list. The section
     * headers hold: 4+4+3+4+4+3+3 = 25. In this file every id begins with its second argument
     * followed by an underscore, as rhino_gris does with rhino and hippo_faience with hippo. That
     * gives seven distinct second arguments, one per section.
     */
    static List<Companions.Companion> list() {
        // cp appears four times, each as the last entry of its section. cheval_etoiles is
        // LEGENDAIRE with galaxie, rhino_magma is EPIQUE with magma, grizzly_runique is EPIQUE
        // with runes and elan_boreal is LEGENDAIRE with aurore. The gorilla, crocodile and hippo
        // sections use only c. galaxie and aurore also appear in CompanionsD and CompanionsF, and
        // magma in CompanionsD, so one extra string can be shared by entries of different groups.
        // List.of keeps this order, refuses modification and throws NullPointerException if a
        // factory returns null.
        return List.of(
            // ============ CHEVAUX (4) ============
            c("cheval_trait", "cheval", "Cheval de trait", Rarity.COMMUN, Locomotion.WALK,
              "Un colosse au coeur tendre qui fait trembler le sol",
              0x8A5530, 0xF4EAD8, 0x2A1E1A, 0x5A3A20, 0x000000),
            c("cheval_pommele", "cheval", "Percheron pommele", Rarity.COMMUN, Locomotion.WALK,
              "Sa robe grise est semee de petites lunes",
              0x9C9EA6, 0xF2F2F6, 0x4A4C56, 0x3A6AB0, 0x000000),
            c("cheval_feu", "cheval", "Destrier de feu", Rarity.RARE, Locomotion.WALK,
              "Sa criniere flambe quand il part au galop",
              0xA8502A, 0xFFE2B0, 0xFF7A20, 0xFFB030, 0xFF8A20),
            cp("cheval_etoiles", "cheval", "Destrier des etoiles", Rarity.LEGENDAIRE, Locomotion.WALK,
              "Il galope sur la voie lactee, sabots d'argent", "galaxie",
              0x2A2A5C, 0xE8E4FF, 0xC8B0FF, 0xFFD86A, 0xB8A0FF),

            // ============ RHINOCEROS (4) ============
            c("rhino_gris", "rhino", "Rhinoceros", Rarity.COMMUN, Locomotion.WALK,
              "Une armure de cuir, une corne fiere et un coeur de guimauve",
              0x8E8C8A, 0x7C7A78, 0xD8CCB4, 0x4A3A2A, 0x000000),
            c("rhino_laineux", "rhino", "Rhinoceros laineux", Rarity.COMMUN, Locomotion.WALK,
              "Venu de l'age de glace, il charge dans la neige",
              0x8A5A36, 0x6E4628, 0xE8DCC4, 0x2A1A10, 0x000000),
            c("rhino_cuirasse", "rhino", "Rhino cuirasse", Rarity.RARE, Locomotion.WALK,
              "Couvert de plaques d'acier rivetees, rien ne l'arrete",
              0x9A8E86, 0xBCC4D0, 0xE8B848, 0x3A7AD0, 0x000000),
            cp("rhino_magma", "rhino", "Rhino de magma", Rarity.EPIQUE, Locomotion.WALK,
              "Sa charge laisse des traces de lave sur son passage", "magma",
              0x3A2A28, 0x2A2020, 0xFFB040, 0xFFD040, 0xFF6A20),

            // ============ GORILLES (3) ============
            c("gorille_argent", "gorille", "Gorille dos argente", Rarity.RARE, Locomotion.WALK,
              "Il tambourine sur son torse, puis partage sa banane",
              0x2E2C32, 0x6A5E6A, 0xB8BCC6, 0x8A5A2A, 0x000000),
            c("gorille_neige", "gorille", "Gorille des neiges", Rarity.RARE, Locomotion.WALK,
              "Un gardien des cimes au regard de glace",
              0xEEF2F8, 0x8A9CB8, 0xCCE4FF, 0x3AA0E0, 0xA0E8FF),
            c("gorille_roi", "gorille", "Roi de la jungle", Rarity.EPIQUE, Locomotion.WALK,
              "Son pelage d'or brille au coeur de la foret",
              0xC89030, 0x6A4A30, 0xFFE494, 0x30B060, 0xFFD050),

            // ============ CROCODILES (4) ============
            c("crocodile_nil", "crocodile", "Crocodile du Nil", Rarity.COMMUN, Locomotion.WALK,
              "Un sourire plein de dents, mais que des bisous",
              0x5E8A3A, 0xE8DDA0, 0x3A5A24, 0xE0B030, 0x000000),
            c("crocodile_albinos", "crocodile", "Crocodile albinos", Rarity.COMMUN, Locomotion.WALK,
              "Blanc comme la lune, il adore les bains de soleil",
              0xF2E8DC, 0xFFF8F0, 0xE0C4B4, 0xE04A60, 0x000000),
            c("crocodile_marais", "crocodile", "Caiman des marais", Rarity.COMMUN, Locomotion.WALK,
              "Il glisse sans bruit entre les nenuphars",
              0x5E5C3A, 0xD8C890, 0x2C2A1A, 0x40C0A0, 0x000000),
            c("crocodile_jade", "crocodile", "Crocodile de jade", Rarity.RARE, Locomotion.WALK,
              "Gardien d'un temple englouti, ses ecailles luisent",
              0x2EA87A, 0xD8F4E0, 0x1A6048, 0xF0C040, 0x60FFC0),

            // ============ GRIZZLYS (4) ============
            c("grizzly_brun", "grizzly", "Grizzly", Rarity.COMMUN, Locomotion.WALK,
              "Il se dresse, rugit... puis reclame un calin",
              0x7A5234, 0xD8B888, 0x3A2618, 0xA0642A, 0x000000),
            c("grizzly_polaire", "grizzly", "Ours polaire", Rarity.COMMUN, Locomotion.WALK,
              "Le roi de la banquise, champion de peche",
              0xF4F2EC, 0xFFFFFF, 0x3A3A44, 0x2A3A5A, 0x000000),
            c("grizzly_caverne", "grizzly", "Ours des cavernes", Rarity.RARE, Locomotion.WALK,
              "Ses griffes rougeoient au fond des grottes",
              0x4A3A34, 0xA89078, 0x1E1612, 0xE04A2A, 0xFF7A30),
            cp("grizzly_runique", "grizzly", "Ours runique", Rarity.EPIQUE, Locomotion.WALK,
              "Des runes anciennes brillent dans sa fourrure", "runes",
              0x3A3A5A, 0xC8C8E8, 0x22223A, 0x60D0FF, 0x70E0FF),

            // ============ ELANS (3) ============
            c("elan_nord", "elan", "Elan du Nord", Rarity.RARE, Locomotion.WALK,
              "Ses bois immenses touchent presque les nuages",
              0x5A3E2A, 0xCDB89E, 0xE8D8B8, 0x7A4A22, 0x000000),
            c("elan_brumes", "elan", "Elan des brumes", Rarity.RARE, Locomotion.WALK,
              "Il surgit du brouillard, les bois scintillants de givre",
              0x8A96A8, 0xDDE4EE, 0xF0F6FF, 0x4A7AC0, 0xC8E8FF),
            cp("elan_boreal", "elan", "Elan boreal", Rarity.LEGENDAIRE, Locomotion.WALK,
              "Les aurores dansent entre ses bois", "aurore",
              0x1A2A4A, 0xE0F4FF, 0x90FFE0, 0x70F0FF, 0x70FFD8),

            // ============ HIPPOPOTAMES (3) ============
            c("hippo_gris", "hippo", "Hippopotame", Rarity.COMMUN, Locomotion.WALK,
              "Un baillement geant, un coeur encore plus grand",
              0x8A7E8E, 0xF4B0BC, 0x5A4E5E, 0x7A5AA8, 0x000000),
            c("hippo_rose", "hippo", "Hippo barbe a papa", Rarity.RARE, Locomotion.WALK,
              "Ses taches de rousseur scintillent quand il rit",
              0xF0A8C0, 0xFFD8E4, 0xC86890, 0x6A4AC0, 0xFFB0E0),
            c("hippo_faience", "hippo", "Hippo de faience", Rarity.EPIQUE, Locomotion.WALK,
              "Le bleu des pharaons et des lotus dores",
              0x2E58B8, 0xE8C070, 0xF0C850, 0x40E0D0, 0xFFD060)
        );
    }
}
