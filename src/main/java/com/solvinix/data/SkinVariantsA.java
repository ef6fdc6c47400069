/*
 * Supplies a fixed list of skin variants, each built by the static helper SkinVariants.v from
 * literal arguments only. Every entry passes its arguments in one order: an id, a display name, an
 * ArmorSkins.Rarity, two booleans, a French description, a family string, a float and five int
 * values written as 24-bit hex. Entries are grouped by family under marker comments. Taken top to
 * bottom, their rarity never goes down: COMMUN, then RARE, EPIQUE, LEGENDAIRE and MYTHIQUE. No
 * state is kept, so each call to list() builds the entries again from these literals.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import java.util.List;

/**
 * Package-private and final, so only classes in com.solvinix.data can reach list() and no subclass
 * can change it. Each id here starts with its family string and an underscore, for example
 * camo_jungle in family camo or neant_azur in family neant. The family is written twice, once in
 * the id and once as its own argument, so renaming a family means editing both. Within a family,
 * zeros sit in the same int slots: camo, digital, carbone, ruche and damas end in 0, tigre ends in
 * two zeros, and neon has 0 as its third int.
 */
final class SkinVariantsA {
    /**
     * The private constructor means no instance is ever made; the list is only reached through the
     * static list().
     */
    private SkinVariantsA() {}

    /**
     * Each call builds a new unmodifiable list by calling v once per entry in source order, so an
     * edit to any line shows up on the next call. List.of throws NullPointerException if v returns
     * null and keeps duplicates, so nothing here rejects a repeated id. The booleans track rarity:
     * COMMUN and RARE pass false, false, and EPIQUE and above pass true, true. The filigrane
     * family is the exception and passes true, false. The float runs from 0.0f (digital_marine,
     * neon_couchant, prisme_nacre) to 1.0f (digital_urbain, neon_acide).
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // --- camo ---
            v("camo_jungle", "Camo jungle", ArmorSkins.Rarity.COMMUN, false, false, "Verts tropicaux et feuillage jaune", "camo", 0.55f, 0x6E9A3C, 0x2E6B2E, 0xA8A04A, 0x1C2E18, 0),
            v("camo_automne", "Camo automne", ArmorSkins.Rarity.COMMUN, false, false, "Feuilles rousses et ocre dore", "camo", 0.35f, 0xC08A3E, 0x8A3E1E, 0xDDB45A, 0x3A2214, 0),
            v("camo_nuit", "Camo nuit", ArmorSkins.Rarity.COMMUN, false, false, "Bleu nuit et noir d'encre", "camo", 0.5f, 0x34405A, 0x1E2638, 0x5A6890, 0x0C0F16, 0),
            v("camo_ocean", "Camo ocean", ArmorSkins.Rarity.COMMUN, false, false, "Bleus marins et ecume", "camo", 0.25f, 0x2E7FA6, 0x1C4E78, 0x7CC4D8, 0x0E2236, 0),
            v("camo_bonbon", "Camo rose bonbon", ArmorSkins.Rarity.COMMUN, false, false, "Rose bonbon et framboise", "camo", 0.6f, 0xF4A6C8, 0xE0609A, 0xFFDCEA, 0x9A2E62, 0),
            v("camo_arctique", "Camo arctique", ArmorSkins.Rarity.COMMUN, false, false, "Blanc banquise et bleu glacier", "camo", 0.2f, 0xE8F4FA, 0x9CC8E0, 0x5E8EB0, 0x2E4A62, 0),
            v("camo_savane", "Camo savane", ArmorSkins.Rarity.COMMUN, false, false, "Herbes seches et acacias", "camo", 0.45f, 0xE2BE5A, 0xB07A30, 0x5E7A34, 0x2E2414, 0),
            v("camo_volcan", "Camo volcan", ArmorSkins.Rarity.COMMUN, false, false, "Basalte, cendre et coulees orange", "camo", 0.65f, 0x3A3434, 0x7A2214, 0x5E5656, 0xE8641E, 0),
            v("camo_toxique", "Camo toxique", ArmorSkins.Rarity.COMMUN, false, false, "Vert acide et boue chimique", "camo", 0.8f, 0x9ACD32, 0x4A6A12, 0xDCEC5A, 0x22280C, 0),
            v("camo_sable_rouge", "Camo sable rouge", ArmorSkins.Rarity.COMMUN, false, false, "Dunes rouges de canyon", "camo", 0.3f, 0xD88A5A, 0xA84E2E, 0xEEC096, 0x5A2618, 0),
            // --- digital ---
            v("digital_marine", "Digital marine", ArmorSkins.Rarity.COMMUN, false, false, "Pixels bleu marine", "digital", 0.0f, 0x8FA6B8, 0x4A6A8A, 0x2E3E5A, 0x16202E, 0),
            v("digital_desert", "Digital desert", ArmorSkins.Rarity.COMMUN, false, false, "Pixels sable et terre cuite", "digital", 0.5f, 0xDCC490, 0xB08A5A, 0x8A6A44, 0x5A4430, 0),
            v("digital_urbain", "Digital urbain", ArmorSkins.Rarity.COMMUN, false, false, "Pixels gris beton", "digital", 1.0f, 0xC4C4C4, 0x8A8A8E, 0x5A5A60, 0x2A2A2E, 0),
            v("digital_pourpre", "Digital pourpre", ArmorSkins.Rarity.COMMUN, false, false, "Pixels violets et lilas", "digital", 0.5f, 0x8A6AC8, 0x5A3A9A, 0xC890E8, 0x261A40, 0),
            v("digital_ecarlate", "Digital ecarlate", ArmorSkins.Rarity.COMMUN, false, false, "Pixels rouge sang et noir", "digital", 0.0f, 0xC84A3A, 0x8A2A22, 0xE88A6A, 0x1A0A0A, 0),
            // --- tigre ---
            v("tigre_blanc", "Tigre blanc", ArmorSkins.Rarity.COMMUN, false, false, "Pelage blanc a rayures noires", "tigre", 0.5f, 0xD8D6D0, 0xFFFFFF, 0x1E1E24, 0, 0),
            v("tigre_noir", "Tigre noir", ArmorSkins.Rarity.COMMUN, false, false, "Pelage noir a rayures dorees", "tigre", 0.35f, 0x1E1E22, 0x38383E, 0xD8A63A, 0, 0),
            v("tigre_glace", "Tigre des glaces", ArmorSkins.Rarity.COMMUN, false, false, "Bleu glacier zebre de nuit", "tigre", 0.65f, 0x7EBCE8, 0xC8E8FF, 0x14305E, 0, 0),
            v("tigre_rose", "Tigre rose", ArmorSkins.Rarity.COMMUN, false, false, "Rose vif a rayures prune", "tigre", 0.5f, 0xE87AAE, 0xFFC0DA, 0x4A1030, 0, 0),
            v("tigre_emeraude", "Tigre emeraude", ArmorSkins.Rarity.COMMUN, false, false, "Vert jade a rayures sombres", "tigre", 0.85f, 0x24985A, 0x6AD890, 0x0A2616, 0, 0),
            // --- carbone ---
            v("carbone_rouge", "Carbone rouge", ArmorSkins.Rarity.RARE, false, false, "Tissage carbone teinte rubis", "carbone", 0.5f, 0x8A2A2A, 0x561616, 0xFF8A8A, 0xA05050, 0),
            v("carbone_kevlar", "Kevlar", ArmorSkins.Rarity.RARE, false, false, "Fibre aramide jaune doree", "carbone", 0.8f, 0xB8902A, 0x8A6A1E, 0xFFE08A, 0xC8A050, 0),
            v("carbone_bleu", "Carbone bleu", ArmorSkins.Rarity.RARE, false, false, "Tissage carbone bleu cobalt", "carbone", 0.2f, 0x2A4A8A, 0x1A2C58, 0x8AB0FF, 0x5070A0, 0),
            // --- ruche ---
            v("ruche_miel", "Ruche de miel", ArmorSkins.Rarity.RARE, false, false, "Alveoles de cire et de miel", "ruche", 0.5f, 0xE0A030, 0x4A2A08, 0x8A5A12, 0xFFE6A0, 0),
            v("ruche_obsidienne", "Ruche d'obsidienne", ArmorSkins.Rarity.RARE, false, false, "Plaques noires biseautees de violet", "ruche", 0.75f, 0x2E283C, 0x060408, 0x16121E, 0x9A7AE0, 0),
            // --- marbre ---
            v("marbre_noir", "Marbre noir", ArmorSkins.Rarity.RARE, false, false, "Marbre noir veine d'or", "marbre", 0.5f, 0x1C1C20, 0x303036, 0x74747E, 0xB8862A, 0xF2D27A),
            v("marbre_vert", "Marbre vert", ArmorSkins.Rarity.RARE, false, false, "Serpentine verte veinee de blanc", "marbre", 0.7f, 0x2E6A4E, 0x1E4A36, 0x8ACCAE, 0xB8C8B8, 0xFAFFF4),
            v("marbre_rose", "Marbre rose", ArmorSkins.Rarity.RARE, false, false, "Marbre rose veine de gris perle", "marbre", 0.6f, 0xF0CCD0, 0xDCA8B0, 0x9A5664, 0x4A4A5A, 0xC8C8D8),
            v("marbre_lapis", "Lapis-lazuli", ArmorSkins.Rarity.RARE, false, false, "Bleu outremer seme d'or", "marbre", 0.6f, 0x1E3A8A, 0x2C4EB0, 0x7A9AE0, 0xB8862A, 0xF2D27A),
            // --- damas ---
            v("damas_bleui", "Damas bleui", ArmorSkins.Rarity.RARE, false, false, "Acier damasse bleui au feu", "damas", 0.5f, 0x1E2A4A, 0x2A3A60, 0x6A8AC0, 0x9AB8E0, 0),
            v("damas_or", "Damas d'or", ArmorSkins.Rarity.RARE, false, false, "Vagues d'or et de bronze", "damas", 0.8f, 0x5A4012, 0x6E5018, 0xD8B050, 0xF0D890, 0),
            v("damas_sang", "Damas de sang", ArmorSkins.Rarity.RARE, false, false, "Acier pourpre aux vagues rouges", "damas", 0.25f, 0x30080C, 0x420E12, 0xA8303A, 0xD86068, 0),
            // --- ecailles ---
            v("ecailles_rubis", "Ecailles de rubis", ArmorSkins.Rarity.RARE, false, false, "Ecailles rouge rubis imbriquees", "ecailles", 0.5f, 0x2A0408, 0x8A1020, 0xF0506A, 0xFFC0C8, 0x1A0206),
            v("ecailles_saphir", "Ecailles de saphir", ArmorSkins.Rarity.RARE, false, false, "Ecailles bleu saphir imbriquees", "ecailles", 0.3f, 0x040E2A, 0x1440A0, 0x5AA0F0, 0xC0E0FF, 0x020818),
            v("ecailles_onyx", "Ecailles d'onyx", ArmorSkins.Rarity.RARE, false, false, "Ecailles noires au reflet d'argent", "ecailles", 0.7f, 0x050507, 0x1E1E26, 0x5A5A6A, 0xB0B0C8, 0x020203),
            v("ecailles_or", "Ecailles d'or", ArmorSkins.Rarity.RARE, false, false, "Ecailles d'or massif", "ecailles", 0.5f, 0x3A2404, 0xA0700E, 0xF8D060, 0xFFF4C0, 0x201402),
            v("ecailles_amethyste", "Ecailles d'amethyste", ArmorSkins.Rarity.RARE, false, false, "Ecailles violettes cristallines", "ecailles", 0.9f, 0x1A0628, 0x5A1E8A, 0xC080F0, 0xF0D0FF, 0x0E0418),
            // --- rouille ---
            v("rouille_verdigris", "Vert-de-gris", ArmorSkins.Rarity.RARE, false, false, "Bronze ronge de vert-de-gris", "rouille", 0.6f, 0x2A5E50, 0x5AA890, 0xC08A4A, 0x3A2A1A, 0x9AE0C8),
            v("rouille_noire", "Fer noirci", ArmorSkins.Rarity.RARE, false, false, "Fer brule taches de rouille vive", "rouille", 0.3f, 0x221C1A, 0x443832, 0x7A7E86, 0xC85A1E, 0x7A6050),
            v("rouille_ocre", "Rouille ocre", ArmorSkins.Rarity.RARE, false, false, "Oxyde jaune et coulures brunes", "rouille", 0.5f, 0x8A6012, 0xD8A832, 0xA0A6AE, 0x6A2A10, 0xF0D070),
            // --- circuits ---
            v("circuits_rouge", "Circuits rouges", ArmorSkins.Rarity.EPIQUE, true, true, "Carte noire et impulsions ecarlates", "circuits", 0.5f, 0x2A0A0E, 0x1C0A1A, 0xB83A3A, 0xC0C8D0, 0xFF3A2A),
            v("circuits_or", "Circuits d'or", ArmorSkins.Rarity.EPIQUE, true, true, "Pistes dorees sur carte noire", "circuits", 0.25f, 0x0E0E12, 0x1C1C24, 0x9A7A30, 0xF0CC6A, 0xFFC840),
            v("circuits_violet", "Circuits violets", ArmorSkins.Rarity.EPIQUE, true, true, "Carte indigo et impulsions magenta", "circuits", 0.8f, 0x1C0C3A, 0x0E0A2A, 0x8A4AD0, 0xF0CC6A, 0xE040FF),
            // --- runes ---
            v("runes_feu", "Runes de feu", ArmorSkins.Rarity.EPIQUE, true, true, "Pierre brulee et glyphes de braise", "runes", 0.5f, 0x2A1E1A, 0x4A3A30, 0xE04A0A, 0xFF6A1A, 0xFFC040),
            v("runes_givre", "Runes de givre", ArmorSkins.Rarity.EPIQUE, true, true, "Pierre pale et glyphes glaces", "runes", 0.2f, 0x8A9AAE, 0xC4D0DE, 0x2A7ADA, 0x40C8FF, 0x9AE8FF),
            v("runes_sylvestre", "Runes sylvestres", ArmorSkins.Rarity.EPIQUE, true, true, "Pierre moussue et glyphes de seve", "runes", 0.8f, 0x26341F, 0x4A5A38, 0x2AA050, 0x5AFF7A, 0xC8FF5A),
            // --- givre ---
            v("givre_rose", "Givre rose", ArmorSkins.Rarity.EPIQUE, true, true, "Cristaux de glace rose poudre", "givre", 0.5f, 0xC8709E, 0xFFE8F4, 0xD890B8, 0xFFFFFF, 0xFFB8E0),
            v("givre_noir", "Glace noire", ArmorSkins.Rarity.EPIQUE, true, true, "Glace sombre aux aretes bleues", "givre", 0.8f, 0x0E1626, 0x50607E, 0x1A2A40, 0xA0C8FF, 0x80C0FF),
            v("givre_menthe", "Givre menthe", ArmorSkins.Rarity.EPIQUE, true, true, "Glace verte des cavernes", "givre", 0.2f, 0x1A6A5A, 0xD8FFF0, 0x3A9A80, 0xFFFFFF, 0xA0FFE0),
            // --- filigrane ---
            v("filigrane_argent", "Filigrane d'argent", ArmorSkins.Rarity.EPIQUE, true, false, "Arabesques d'argent sur laque bleue", "filigrane", 0.5f, 0x0E1428, 0x1C2440, 0xF0F4FF, 0x7A8296, 0xE8F0FF),
            v("filigrane_ivoire", "Filigrane d'ivoire", ArmorSkins.Rarity.EPIQUE, true, false, "Or rose sur laque ivoire", "filigrane", 0.3f, 0xE8E0D0, 0xD4C8B2, 0xE8A08A, 0x8A4A3A, 0xFFE0D0),
            v("filigrane_jade", "Filigrane de jade", ArmorSkins.Rarity.EPIQUE, true, false, "Arabesques d'or sur laque de jade", "filigrane", 0.8f, 0x0C3628, 0x1A5A40, 0xF6D47A, 0x9C6E24, 0xFFF2C8),
            // --- toxique ---
            v("toxique_violet", "Toxique violet", ArmorSkins.Rarity.EPIQUE, true, true, "Bulles pourpres de poison", "toxique", 0.5f, 0x1E1228, 0x3A2450, 0x8A3AC8, 0xA040E0, 0xE080FF),
            v("toxique_cyan", "Refrigerant", ArmorSkins.Rarity.EPIQUE, true, true, "Liquide cyan bouillonnant", "toxique", 0.75f, 0x0E1E2A, 0x1A3448, 0x2A8AA8, 0x20B8E0, 0x80F0FF),
            // --- magma ---
            v("magma_glace", "Magma de glace", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Roche gelee, lave bleue", "magma", 0.5f, 0x2A3440, 0x1A3A6A, 0x1A6AF0, 0xA8F0FF, 0x1A4AC0),
            v("magma_emeraude", "Magma emeraude", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Roche noire, lave verte", "magma", 0.3f, 0x262A26, 0x0E4A1E, 0x1AC040, 0xC8FF6A, 0x0E8A2A),
            v("magma_violet", "Magma du vide", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Roche cendree, lave violette", "magma", 0.75f, 0x2A2230, 0x4A1060, 0xA020F0, 0xF0A0FF, 0x6A10A0),
            // --- neon ---
            v("neon_couchant", "Neon couchant", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Orange et rose de soleil couchant", "neon", 0.0f, 0x1E0E1A, 0x3A1A30, 0, 0xFF7A1A, 0xFF2A80),
            v("neon_cyberpunk", "Neon cyberpunk", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Jaune electrique et cyan", "neon", 0.5f, 0x0E0E1E, 0x24243A, 0, 0xFFE81A, 0x00F0FF),
            v("neon_acide", "Neon acide", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Vert acide et violet electrique", "neon", 1.0f, 0x0E140E, 0x1E2E1E, 0, 0xA8FF1A, 0x8A3AFF),
            // --- aurore ---
            v("aurore_pourpre", "Aurore pourpre", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Voiles bleus, roses et orange", "aurore", 0.5f, 0x140A20, 0x2A1440, 0x3A5AFF, 0xFF3AC8, 0xFF8A4A),
            v("aurore_flamboyante", "Aurore flamboyante", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Voiles de feu dans la nuit", "aurore", 0.25f, 0x0E0608, 0x2A0E14, 0xC0185A, 0xFF6A1A, 0xFFE04A),
            // --- neant, galaxie, phenix, prisme ---
            v("neant_cramoisi", "Neant cramoisi", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Vide rouge sang et eclairs carmin", "neant", 0.5f, 0x0A0406, 0x400E14, 0xE0303A, 0xFFD0C8, 0xFF2030),
            v("galaxie_emeraude", "Galaxie emeraude", ArmorSkins.Rarity.LEGENDAIRE, true, true, "Nebuleuse verte et turquoise", "galaxie", 0.4f, 0x041410, 0x1AA060, 0x1A6AA0, 0xC8FF6A, 0xE0FFF0),
            v("galaxie_sang", "Galaxie de sang", ArmorSkins.Rarity.MYTHIQUE, true, true, "Nebuleuse rouge sang et pourpre", "galaxie", 0.6f, 0x14040A, 0xC0182A, 0x6A0A6A, 0xFF8A3A, 0xFFE0D0),
            v("phenix_glace", "Phenix de glace", ArmorSkins.Rarity.MYTHIQUE, true, true, "Plumes de givre et flammes bleues", "phenix", 0.5f, 0x061230, 0x1A4AA0, 0x8AD0FF, 0x2A8AFF, 0xC8F4FF),
            v("phenix_ombre", "Phenix d'ombre", ArmorSkins.Rarity.MYTHIQUE, true, true, "Plumes noires et flammes violettes", "phenix", 0.65f, 0x0A0A0E, 0x2A1A3A, 0x8A6AC0, 0x7A20F0, 0xE0B0FF),
            v("prisme_nacre", "Prisme de nacre", ArmorSkins.Rarity.MYTHIQUE, true, true, "Nacre pastel aux reflets changeants", "prisme", 0.0f, 0xF0B8DC, 0xA8DCF0, 0xF0E4A8, 0xC0B0F8, 0xFFFFFF),
            v("prisme_petrole", "Prisme petrole", ArmorSkins.Rarity.MYTHIQUE, true, true, "Irisations sombres de nappe d'huile", "prisme", 0.3f, 0x3A0E6A, 0x0A5A6A, 0x6A7A0A, 0x8A1A4A, 0xC0A0FF),
            // --- neant azur ---
            v("neant_azur", "Neant azur", ArmorSkins.Rarity.MYTHIQUE, true, true, "Vide abyssal et arcs cyan", "neant", 0.5f, 0x02060E, 0x0A2A4A, 0x3AA8F0, 0xE0F8FF, 0x2AC8FF)
    );
    }
}
