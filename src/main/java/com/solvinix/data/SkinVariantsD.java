/*
 * Supplies a fixed catalogue of 45 skin variants, each built by the static factory v imported from
 * SkinVariants and returned together by list(). Entries are grouped under comments by pattern key.
 * Each id starts with that group's key followed by an underscore, for example damier_neon under
 * key "damier". Within each group the rarity never decreases from one entry to the next, running
 * from EPIQUE through LEGENDAIRE to MYTHIQUE. No state is kept: the class cannot be instantiated,
 * and list() is its only accessible member, reachable only from the com.solvinix.data package.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Liste de variantes de skins, tenue hors de SkinVariants.
 */
final class SkinVariantsD {
    /**
     * The private constructor, together with the final modifier, means the class is only a holder
     * for the static list() method and no instance of it is ever created.
     */
    private SkinVariantsD() {}

    /**
     * Builds a new unmodifiable List on every call, so all 45 calls to v are repeated each time,
     * and the list keeps the source order and therefore the grouping. List.of throws
     * NullPointerException on a null element, so a null from v would make list() throw. It does
     * not reject duplicates, so id uniqueness rests on the literals alone. Each call passes an id,
     * a display name, a Rarity, two booleans (true and true for every entry here), a description,
     * a pattern key, a float between 0.0f and 1.0f, and five ints. The decimal 16777215 is the
     * same int as 0xFFFFFF.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // ARC-EN-CIEL
            v("arc_en_ciel_pastel","Arc-en-ciel pastel", Rarity.EPIQUE,true,true,"Bandes de couleurs tendres qui ruissellent","arc_en_ciel",1.0f,16051958,15755882,16777215,16777215,16771316),
            v("arc_en_ciel_couchant","Couchant", Rarity.EPIQUE,true,true,"Rubans de feu du soleil couchant","arc_en_ciel",0.15f,3806512,15212602,16769184,16748608,16756832),
            v("arc_en_ciel_boreal","Ruban boreal", Rarity.LEGENDAIRE,true,true,"Vert, turquoise et violet en cascade","arc_en_ciel",0.5f,530480,3207296,14745588,2113696,6356944),
            v("arc_en_ciel_prismatique","Prismatique", Rarity.MYTHIQUE,true,true,"Le spectre entier coule sans fin","arc_en_ciel",1.0f,1052696,16719936,16777215,2105392,16777215),
            // DAMIER
            v("damier_echecs","Echiquier", Rarity.EPIQUE,true,true,"Cases noires et blanches qui se retournent","damier",0.5f,1447450,15526110,2760208,16771496,16762960),
            v("damier_bonbon","Damier bonbon", Rarity.EPIQUE,true,true,"Rose et menthe en vagues sucrees","damier",0.3f,16026808,10283728,5909064,16777215,16765164),
            v("damier_neon","Damier neon", Rarity.LEGENDAIRE,true,true,"Cases cyan et magenta sur fond electrique","damier",0.15f,921648,2152688,328970,16731360,16724176),
            v("damier_dimension","Dimension", Rarity.MYTHIQUE,true,true,"Cases d'or et de neant qui basculent","damier",0.8f,656916,14198840,0,16773312,9457919),
            // SPIRALE
            v("spirale_hypnose","Hypnose", Rarity.EPIQUE,true,true,"Spirale noire et blanche qui happe le regard","spirale",0.5f,1052688,15658734,6316128,16719920,16777215),
            v("spirale_sucre_orge","Sucre d'orge", Rarity.EPIQUE,true,true,"Rouge et blanc enroules comme un bonbon","spirale",0.9f,16052458,14164012,16758968,16777215,16736368),
            v("spirale_vortex","Vortex", Rarity.LEGENDAIRE,true,true,"Tourbillon violet et turquoise","spirale",0.4f,2755152,1624256,8405216,15269887,4259824),
            v("spirale_abime","Abime", Rarity.MYTHIQUE,true,true,"Spirale sans fond qui aspire la lumiere","spirale",0.0f,328200,5904528,12607743,16769279,11550975),
            // COEURS
            v("coeurs_saint_valentin","Saint-Valentin", Rarity.EPIQUE,true,true,"Coeurs rouges qui battent sur fond rose","coeurs",0.4f,16304344,14686252,9441308,16771308,16724048),
            v("coeurs_guimauve","Guimauve", Rarity.EPIQUE,true,true,"Petits coeurs pastel et moelleux","coeurs",0.1f,13166832,16294088,10512528,16777215,16761056),
            v("coeurs_ardents","Coeurs ardents", Rarity.LEGENDAIRE,true,true,"Coeurs de braise qui palpitent dans le noir","coeurs",0.7f,1312264,16728096,6295560,16769136,16736288),
            v("coeurs_glaces","Coeurs de glace", Rarity.LEGENDAIRE,true,true,"Coeurs de givre au battement bleute","coeurs",0.5f,924208,8444159,2906256,16777215,6342911),
            // PLUIE
            v("pluie_averse","Averse", Rarity.EPIQUE,true,true,"Pluie battante sur metal gris","pluie",0.6f,6976640,4081232,12112104,15792383,6852800),
            v("pluie_tropicale","Pluie tropicale", Rarity.EPIQUE,true,true,"Ondee chaude sur feuillage emeraude","pluie",0.4f,3041864,1457192,10547408,15794168,5292176),
            v("pluie_neon","Pluie neon", Rarity.LEGENDAIRE,true,true,"Averse de nuit sous les enseignes","pluie",0.8f,1709104,657432,16732376,6353151,16728288),
            v("pluie_acide","Pluie acide", Rarity.LEGENDAIRE,true,true,"Gouttes toxiques qui rongent l'acier","pluie",0.7f,3422762,1843220,11599664,15794096,9502496),
            // FUMEE
            v("fumee_encens","Encens", Rarity.EPIQUE,true,true,"Volutes parfumees qui s'elevent","fumee",0.4f,3812412,8022656,12101824,15787252,13148384),
            v("fumee_spectrale","Brume spectrale", Rarity.LEGENDAIRE,true,true,"Fumee fantome aux filaments luisants","fumee",0.7f,529432,1853520,3968144,10551280,4259808),
            v("fumee_infernale","Fumee infernale", Rarity.MYTHIQUE,true,true,"Fumee noire veinee de braises","fumee",0.2f,2099206,2760220,788488,16740384,16728080),
            // FEU_FOLLET
            v("feu_follet_marais","Feu du marais", Rarity.EPIQUE,true,true,"Lueurs vertes qui errent dans la brume","feu_follet",0.4f,793104,2902064,6356864,15794144,5308272),
            v("feu_follet_lanterne","Lanternes", Rarity.EPIQUE,true,true,"Petites flammes ambrees qui s'envolent","feu_follet",0.7f,1708040,4206620,16752688,16774336,16748576),
            v("feu_follet_spectral","Feu spectral", Rarity.LEGENDAIRE,true,true,"Ames bleues qui tournoient","feu_follet",0.2f,396316,1715280,4239615,15268607,3186943),
            v("feu_follet_ames","Danse des ames", Rarity.MYTHIQUE,true,true,"Esprits violets laissant des traines d'etoiles","feu_follet",0.0f,787480,2757184,12607743,16777215,13660415),
            // CRISTAUX
            v("cristaux_amethyste","Geode d'amethyste", Rarity.EPIQUE,true,true,"Cristaux violets qui croissent et scintillent","cristaux",0.5f,2761768,10113240,4856440,15784191,11563263),
            v("cristaux_quartz_rose","Quartz rose", Rarity.EPIQUE,true,true,"Eclats roses aux reflets changeants","cristaux",0.3f,4864572,15769784,10506352,16773364,16748720),
            v("cristaux_emeraude","Filon d'emeraude", Rarity.LEGENDAIRE,true,true,"Emeraudes vivantes dans la roche noire","cristaux",0.8f,1448472,2146400,675880,12648408,3211136),
            v("cristaux_givre_eternel","Givre eternel", Rarity.MYTHIQUE,true,true,"Cristaux de glace qui respirent la lumiere","cristaux",0.6f,1845312,10543359,3698864,16777215,8448255),
            // ECLIPSE
            v("eclipse_solaire","Eclipse solaire", Rarity.EPIQUE,true,true,"Couronne d'or autour d'un disque noir","eclipse",0.4f,789012,12611616,328708,16777200,16765024),
            v("eclipse_lunaire","Lune de sang", Rarity.LEGENDAIRE,true,true,"Couronne pourpre et lune ecarlate","eclipse",0.6f,918536,8392736,2753542,16761008,16724016),
            v("eclipse_totale","Eclipse totale", Rarity.MYTHIQUE,true,true,"Couronne blanche et violette qui tournoie","eclipse",0.9f,394266,5255360,0,16777215,14209279),
            // REACTEUR
            v("reacteur_fusion","Reacteur a fusion", Rarity.EPIQUE,true,true,"Coeur bleu qui pulse dans ses anneaux","reacteur",0.5f,2238510,5924464,3195135,15793407,4247807),
            v("reacteur_ambre","Generateur ambre", Rarity.EPIQUE,true,true,"Noyau orange et anneaux de laiton","reacteur",0.3f,2761760,10123840,16748576,16773312,16752688),
            v("reacteur_surcharge","Surcharge", Rarity.LEGENDAIRE,true,true,"Reacteur rouge au bord de la fusion","reacteur",0.8f,1971220,6963264,16723992,16773280,16728096),
            v("reacteur_singularite","Singularite", Rarity.MYTHIQUE,true,true,"Noyau violet qui devore la lumiere","reacteur",0.6f,1051674,3945056,11555071,16777215,12607743),
            // GEMMES
            v("gemmes_royales","Joyaux royaux", Rarity.EPIQUE,true,true,"Or serti de rubis et de saphirs","gemmes",0.5f,13146680,8016920,13635628,1589456,16774352),
            v("gemmes_emeraudes","Parure d'emeraudes", Rarity.LEGENDAIRE,true,true,"Argent cisele et emeraudes etincelantes","gemmes",0.3f,9212572,4211788,1089616,15268095,16777215),
            v("gemmes_tresor","Tresor du dragon", Rarity.MYTHIQUE,true,true,"Or noirci couvert de pierres scintillantes","gemmes",0.8f,4863000,1971210,10494176,16756768,16771232),
            // KALEIDOSCOPE
            v("kaleidoscope_mandala","Mandala", Rarity.EPIQUE,true,true,"Rosaces chaudes en symetrie tournante","kaleidoscope",0.5f,8001584,14708768,15777856,2756672,16767120),
            v("kaleidoscope_rosace","Rosace", Rarity.LEGENDAIRE,true,true,"Verre bleu et rubis qui tourne en miroir","kaleidoscope",0.0f,1058936,2121936,11540528,15253576,16773312),
            v("kaleidoscope_psychedelique","Psychedelique", Rarity.LEGENDAIRE,true,true,"Couleurs folles en miroirs infinis","kaleidoscope",0.9f,16720016,2154688,16769056,6299872,16777215),
            v("kaleidoscope_astral","Kaleidoscope astral", Rarity.MYTHIQUE,true,true,"Eclats d'etoiles en symetrie celeste","kaleidoscope",0.6f,657962,3154042,2785488,12642559,16771327)
        ); }
}
