/*
 * Builds one fixed, ordered slice of the skin variant catalogue as an immutable list of
 * SkinVariants.Variant values, each made by the SkinVariants.v factory from literal data only. The
 * entries come in twelve families: matrix, hologramme, tesla, equaliseur, champ_de_force, adn,
 * ocean, chrome_liquide, caustiques, vortex, orage and poussiere_etoiles. Together they hold
 * forty-five variants. Nothing is read from files or shared state, so calling list() needs no
 * setup and has no required order.
 */
package com.solvinix.data;

import java.util.List;

/** Catalogue de variantes de skins — partie C. */
final class SkinVariantsC {
    /**
     * Private and empty, so the class cannot be instantiated. Together with the final,
     * package-private class, the only way to use it is the static list() call from inside
     * com.solvinix.data.
     */
    private SkinVariantsC() {
    }

    /**
     * Package-private, so only code in com.solvinix.data can call it. Every entry passes arguments
     * in the same order to SkinVariants.v: an id, a display name, a rarity, two booleans, a
     * description, a family key, a float, then five int literals of six hex digits each, none
     * above 0xFFFFFF. Each id starts with its family key plus an underscore, for example
     * "vortex_abime" with key "vortex". Anyone adding a variant should keep that pattern and that
     * argument order.
     */
    static List<SkinVariants.Variant> list() {
        // List.of keeps the entries in the order written here, grouped family by family, and
        // returns a list that cannot be modified. Calls to add or remove throw
        // UnsupportedOperationException. If any element were null, List.of would throw
        // NullPointerException and the whole list would fail to build. The rarities used here are
        // limited to EPIQUE, LEGENDAIRE and MYTHIQUE, and both booleans are true for all
        // forty-five entries. The float argument runs from 0.0f in vortex_cyclone up to 1.0f in
        // vortex_maelstrom and orage_colere_divine, and every other entry sits strictly between
        // those bounds. Family sizes are: matrix 4, hologramme 3, tesla 4, equaliseur 3,
        // champ_de_force 4, adn 3, ocean 4, chrome_liquide 4, caustiques 4, vortex 5, orage 4 and
        // poussiere_etoiles 3.
        return List.of(
                // ── Matrice numérique ────────────────────────────────────────────────
                SkinVariants.v("matrix_classique", "Code source", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Pluie de glyphes verts qui ruisselle", "matrix", 0.5f,
                        0x030A04, 0x0E5A1C, 0x3BE05A, 0xDFFFE4, 0x2CFF5A),
                SkinVariants.v("matrix_ambre", "Terminal ambre", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Code ambre d'un vieux moniteur", "matrix", 0.35f,
                        0x0A0602, 0x6A3A08, 0xF0A020, 0xFFF0C8, 0xFF9A1A),
                SkinVariants.v("matrix_rouge", "Code rouge", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Alerte systeme en cascade ecarlate", "matrix", 0.75f,
                        0x0A0204, 0x5A0A14, 0xF02840, 0xFFE0E4, 0xFF2040),
                SkinVariants.v("matrix_imperial", "Code imperial", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Glyphes violets couronnes d'or", "matrix", 0.9f,
                        0x08040F, 0x5A2A8A, 0xC080FF, 0xFFE9A0, 0xB060FF),

                // ── Hologramme fantôme ──────────────────────────────────────────────
                SkinVariants.v("hologramme_projection", "Projection", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Maillage holographique cyan qui gresille", "hologramme", 0.4f,
                        0x06141C, 0x2EC8E8, 0xE040C0, 0xF0FFFF, 0x40E0FF),
                SkinVariants.v("hologramme_mirage", "Mirage", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Hologramme de couchant aux franges violettes", "hologramme", 0.25f,
                        0x1A0A10, 0xFF8040, 0x8040FF, 0xFFF0E0, 0xFF6090),
                SkinVariants.v("hologramme_fantome", "Fantome numerique", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Silhouette de lumiere qui se dedouble", "hologramme", 0.6f,
                        0x0C0818, 0xB080FF, 0x30F0E0, 0xFFFFFF, 0xC090FF),

                // ── Bobine tesla ────────────────────────────────────────────────────
                SkinVariants.v("tesla_bobine", "Bobine Tesla", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Arcs bleus entre des bornes de cuivre", "tesla", 0.4f,
                        0x1A1D22, 0x9A6A3A, 0x5AA8FF, 0xEAF6FF, 0x4A90FF),
                SkinVariants.v("tesla_violet", "Arc violet", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Decharges violettes qui crepitent", "tesla", 0.5f,
                        0x16121E, 0x6A6A78, 0xB060FF, 0xF6E8FF, 0xA040FF),
                SkinVariants.v("tesla_haute_tension", "Haute tension", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Eclairs jaunes sur acier noir", "tesla", 0.7f,
                        0x141414, 0xC8A030, 0xFFE040, 0xFFFFF0, 0xFFC020),
                SkinVariants.v("tesla_surcharge", "Surcharge", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Arcs rouges d'un reacteur au bord de rompre", "tesla", 0.95f,
                        0x0E0A0A, 0x8A3A2A, 0xFF4A3A, 0xFFF0E8, 0xFF3020),

                // ── Équaliseur vivant ───────────────────────────────────────────────
                SkinVariants.v("equaliseur_studio", "Studio", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Vu-metres vert, jaune et rouge qui battent", "equaliseur", 0.25f,
                        0x0C0E10, 0x30E050, 0xF0E030, 0xFF3A2A, 0x80FF60),
                SkinVariants.v("equaliseur_club", "Club neon", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Barres cyan et magenta au rythme des basses", "equaliseur", 0.5f,
                        0x0C0614, 0x30D8FF, 0xC050FF, 0xFF4AB0, 0xA060FF),
                SkinVariants.v("equaliseur_synthwave", "Synthwave", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Spectre rose et or des annees retro", "equaliseur", 0.15f,
                        0x14081E, 0xFF40A0, 0xFF8A40, 0xFFE070, 0xFF5090),

                // ── Champ de force scintillant ──────────────────────────────────────
                SkinVariants.v("champ_de_force_bouclier", "Bouclier d'energie", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Alveoles bleues qui ondulent sous les impacts", "champ_de_force", 0.4f,
                        0x08162A, 0x1E4A80, 0x50B8FF, 0xF0FAFF, 0x40A8FF),
                SkinVariants.v("champ_de_force_emeraude", "Barriere emeraude", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Champ vert qui encaisse les coups", "champ_de_force", 0.65f,
                        0x06180E, 0x1A6040, 0x40F0A0, 0xF0FFF6, 0x30FF90),
                SkinVariants.v("champ_de_force_ardent", "Egide ardente", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Hexagones de feu et ondes de choc", "champ_de_force", 0.3f,
                        0x1E0A04, 0x7A2A0A, 0xFFA030, 0xFFF4D8, 0xFF8020),
                SkinVariants.v("champ_de_force_neant", "Rempart du neant", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Bouclier violet aux impacts aveuglants", "champ_de_force", 0.5f,
                        0x0A0614, 0x34185A, 0xC060FF, 0xFFE8FF, 0xB040FF),

                // ── Brins d'ADN ─────────────────────────────────────────────────────
                SkinVariants.v("adn_genetique", "Code genetique", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Doubles helices cyan et rose qui tournent", "adn", 0.4f,
                        0x06121A, 0x30D0FF, 0xFF50A0, 0xF0F0FF, 0x50C0FF),
                SkinVariants.v("adn_lignee", "Lignee de sang", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Helices pourpres d'une lignee ancienne", "adn", 0.25f,
                        0x14060A, 0xFF3040, 0xFFB0A0, 0xFFE8D0, 0xFF2030),
                SkinVariants.v("adn_cosmique", "ADN cosmique", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Brins d'or et d'amethyste venus des etoiles", "adn", 0.7f,
                        0x0A0820, 0xFFD060, 0xA070FF, 0xFFFFFF, 0xC090FF),

                // ── Vagues océane ───────────────────────────────────────────────────
                SkinVariants.v("ocean_atlantique", "Atlantique", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Rouleaux bleus coiffes d'ecume", "ocean", 0.5f,
                        0x0A2A4A, 0x1A5A8A, 0x3A9AC8, 0xF4FBFF, 0x203040),
                SkinVariants.v("ocean_lagon", "Lagon", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Vagues turquoise d'une mer tropicale", "ocean", 0.25f,
                        0x0A4A6A, 0x10909A, 0x40D8C8, 0xFFFFFF, 0x204A48),
                SkinVariants.v("ocean_phosphorescent", "Mer phosphorescente", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Ecume luminescente sur mer de nuit", "ocean", 0.6f,
                        0x020818, 0x08244A, 0x0E4E7A, 0xA0FFF0, 0x40FFE0),
                SkinVariants.v("ocean_dechaine", "Mer dechainee", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Houle grise et lourde de tempete", "ocean", 0.95f,
                        0x101A20, 0x2A3E48, 0x4E6A70, 0xE8EEF0, 0x283034),

                // ── Reflets chrome liquide ──────────────────────────────────────────
                SkinVariants.v("chrome_liquide_mercure", "Mercure", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Metal liquide qui ondule et miroite", "chrome_liquide", 0.4f,
                        0x1A1C20, 0x6A7078, 0xD4DAE0, 0xFFFFFF, 0xC0D8FF),
                SkinVariants.v("chrome_liquide_or", "Or liquide", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Or en fusion aux reflets mouvants", "chrome_liquide", 0.5f,
                        0x2A1A06, 0x8A6020, 0xF0C860, 0xFFF8E0, 0xFFD070),
                SkinVariants.v("chrome_liquide_noir", "Mercure noir", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Chrome sombre parcouru d'eclats froids", "chrome_liquide", 0.25f,
                        0x060608, 0x2A2C34, 0x7A8090, 0xE8F0FF, 0x8090FF),
                SkinVariants.v("chrome_liquide_irise", "Metal irise", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Chrome liquide aux reflets nacres", "chrome_liquide", 0.7f,
                        0x1A1030, 0x4A6AB0, 0xF0B0E0, 0xFFFFFF, 0xC0A0FF),

                // ── Caustiques subaquatique ─────────────────────────────────────────
                SkinVariants.v("caustiques_piscine", "Fond de piscine", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Reseau de lumiere qui danse sous l'eau", "caustiques", 0.5f,
                        0x0A5A8A, 0x1A90C0, 0x9AF0FF, 0xFFFFFF, 0x80E8FF),
                SkinVariants.v("caustiques_lagon", "Lagon turquoise", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Reflets clairs d'un haut-fond", "caustiques", 0.3f,
                        0x066A6A, 0x10A8A0, 0xB0FFE8, 0xFFFFF0, 0x80FFD8),
                SkinVariants.v("caustiques_abysses", "Lumiere des abysses", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Rais bleus qui ondulent dans les profondeurs", "caustiques", 0.7f,
                        0x020A1A, 0x08284A, 0x3A8AFF, 0xC0E8FF, 0x3070FF),
                SkinVariants.v("caustiques_dores", "Reflets dores", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Lumiere d'or sur un bassin sacre", "caustiques", 0.4f,
                        0x2A1606, 0x6A4010, 0xFFD060, 0xFFF8E0, 0xFFC040),

                // ── Tourbillon chromatique ──────────────────────────────────────────
                SkinVariants.v("vortex_cyclone", "Cyclone", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Spirales de vent qui tournent autour du corps", "vortex", 0.0f,
                        0x0E1820, 0x3A5A70, 0x9AC0D0, 0xF4FCFF, 0x80D0FF),
                SkinVariants.v("vortex_abime", "Abime", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Tourbillon violet qui aspire la lumiere", "vortex", 0.5f,
                        0x06030E, 0x2A1050, 0x7A40D0, 0xE8D0FF, 0x9050FF),
                SkinVariants.v("vortex_maelstrom", "Maelstrom", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Remous turquoise des grands courants", "vortex", 1.0f,
                        0x021018, 0x0A4A5A, 0x30C0C0, 0xE0FFFA, 0x30F0E0),
                SkinVariants.v("vortex_infernal", "Tourbillon infernal", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Spirale de braises en rotation", "vortex", 0.5f,
                        0x1A0402, 0x8A1A06, 0xFF7A20, 0xFFF0C0, 0xFF6010),
                SkinVariants.v("vortex_singularite", "Singularite", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Spirale rose autour d'un coeur noir", "vortex", 0.5f,
                        0x000000, 0x30104A, 0xFF60C0, 0xFFFFFF, 0xFF40A0),

                // ── Éclair sur la peau ──────────────────────────────────────────────
                SkinVariants.v("orage_ete", "Orage d'ete", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Nuages lourds et eclairs blancs", "orage", 0.4f,
                        0x182030, 0x465264, 0xAAB6C8, 0xF8FBFF, 0x9AB8FF),
                SkinVariants.v("orage_nuit", "Nuit d'orage", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Ciel violet dechire d'eclairs", "orage", 0.5f,
                        0x0E0A1C, 0x3A2E58, 0x8A78B8, 0xFAF0FF, 0xB080FF),
                SkinVariants.v("orage_supercellule", "Supercellule", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Ciel vert de tornade, foudre incessante", "orage", 0.85f,
                        0x0E1A16, 0x34483C, 0x8AA088, 0xF4FFF0, 0x90FFB0),
                SkinVariants.v("orage_colere_divine", "Colere divine", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Tempete noire frappee d'eclairs d'or", "orage", 1.0f,
                        0x0A0A14, 0x2E2A3C, 0x7A7290, 0xFFFDE8, 0xFFD040),

                // ── Poussière d'étoile ──────────────────────────────────────────────
                SkinVariants.v("poussiere_etoiles_nuit", "Poussiere d'etoiles", ArmorSkins.Rarity.EPIQUE, true, true,
                        "Paillettes d'argent qui flottent et scintillent", "poussiere_etoiles", 0.5f,
                        0x060818, 0x1E2250, 0xA0B0FF, 0xFFFFFF, 0x90A8FF),
                SkinVariants.v("poussiere_etoiles_doree", "Poussiere doree", ArmorSkins.Rarity.LEGENDAIRE, true, true,
                        "Poudre d'or en suspension", "poussiere_etoiles", 0.6f,
                        0x0E0A06, 0x3A2A10, 0xFFD070, 0xFFFAE8, 0xFFC040),
                SkinVariants.v("poussiere_etoiles_nebuleuse", "Nebuleuse", ArmorSkins.Rarity.MYTHIQUE, true, true,
                        "Brume cosmique semee d'etoiles naissantes", "poussiere_etoiles", 0.75f,
                        0x08061A, 0x4A1A6A, 0x70E0FF, 0xFFFFFF, 0xC070FF));
    }
}
