/*
 * Provides the stone companions. All ten walk, and all are built with c, with no cp entries. Their
 * second strings place them in four families, bebe_caillou, bebe_golem, bebe_geode and
 * petit_titan, each kept as a block in the list that list() returns.
 */
package com.solvinix.data;

import static com.solvinix.data.Companions.Locomotion.WALK;
import static com.solvinix.data.Companions.c;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Stone-themed companion entries, visible only inside com.solvinix.data.
 */
final class CompanionsPierre {
    /**
     * Private, so the class is never instantiated.
     */
    private CompanionsPierre() {}

    /**
     * Static and package-private; each call evaluates the ten c calls below and wraps the results
     * in one list.
     */
    static List<Companions.Companion> list() {
        // No entry here has bebe_golem as its first string. bebe_golem_granit, bebe_golem_basalte
        // and bebe_golem_lave all name it only through their second argument, so within this list
        // a family's second string does not have to match any entry's first string. Some entries
        // end with 0x000000 as their last int and others do not; bebe_caillou_braise, for example,
        // ends with 0xFF6A12.
        return List.of(
                c("bebe_caillou", "bebe_caillou", "Bebe caillou", Rarity.COMMUN, WALK,
                        "Un petit galet grognon qui roule de joie",
                        0x8E8A84, 0x5E8E3A, 0xFFA640, 0xE8A030, 0x000000),
                c("bebe_caillou_moussu", "bebe_caillou", "Bebe caillou moussu", Rarity.COMMUN, WALK,
                        "Un galet de riviere couvert de mousse tendre",
                        0x7E8A7A, 0x6AAA3E, 0x9AE070, 0x58B0E0, 0x000000),
                c("bebe_caillou_braise", "bebe_caillou", "Bebe caillou de braise", Rarity.RARE, WALK,
                        "Un galet encore chaud, fendille de braises",
                        0x4A4446, 0x8A5A3A, 0xFFB050, 0xFFB22E, 0xFF6A12),
                c("bebe_golem_granit", "bebe_golem", "Bebe golem de granit", Rarity.COMMUN, WALK,
                        "Un mini golem mouchete, poings trop grands pour lui",
                        0x9A918A, 0x5B8A36, 0xFFA640, 0xE89A30, 0x000000),
                c("bebe_golem_basalte", "bebe_golem", "Bebe golem de basalte", Rarity.RARE, WALK,
                        "Taille dans les orgues de basalte, coeur de braise",
                        0x45444C, 0x4E7A3A, 0xFFC060, 0xFF9A30, 0xFF7A20),
                c("bebe_golem_lave", "bebe_golem", "Bebe golem de lave", Rarity.EPIQUE, WALK,
                        "Obsidienne fendue de lave, il rechauffe ses amis",
                        0x2E2A2E, 0xC85A1A, 0xFFD45A, 0xFFC040, 0xFF6A12),
                c("bebe_geode", "bebe_geode", "Bebe geode", Rarity.RARE, WALK,
                        "Une geode qui fredonne, couronnee d'amethystes",
                        0x857A6E, 0xB0A090, 0xB070F0, 0x9A60E0, 0xA060FF),
                c("bebe_geode_ambre", "bebe_geode", "Bebe geode d'ambre", Rarity.EPIQUE, WALK,
                        "Une geode chanteuse aux cristaux de miel lumineux",
                        0x7A6E62, 0xD09A50, 0xFFA640, 0xFFB22E, 0xFF9E3A),
                c("petit_titan", "petit_titan", "Petit titan", Rarity.EPIQUE, WALK,
                        "Une montagne miniature qui marche, sapin compris",
                        0x8C877F, 0x5B8A36, 0xF2F6FA, 0xE8A030, 0x000000),
                c("petit_titan_volcan", "petit_titan", "Petit titan volcan", Rarity.LEGENDAIRE, WALK,
                        "Son sommet fume et sa lave luit dans la nuit",
                        0x3A3436, 0x4E6A3A, 0x5A4A46, 0xFFB22E, 0xFF6A12));
    }
}
