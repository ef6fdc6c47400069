/*
 * Supplies the eight Morts variants through list(), each built by SkinVariants.v with an id
 * prefixed morts_ and ordered from COMMUN to MYTHIQUE. Keys such as fumee, eclipse, feu_follet and
 * reacteur also appear in SkinVariantsD.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Variantes de skins du theme Morts, tenues hors de SkinVariants.
 */
final class SkinVariantsMorts {
    /**
     * The private constructor keeps the class from being instantiated; only the static list() is
     * meant to be called.
     */
    private SkinVariantsMorts() {}

    /**
     * Returns a new unmodifiable list on each call. The COMMUN and RARE entries pass false for
     * both booleans and the rest pass true. The ids morts_lune_sang and demons_lune_sang differ
     * only by their prefix, which is what keeps them distinct. The id morts_suaire is shown as
     * Armure du chevalier mort.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // MORTS
            v("morts_ossuaire","Ossuaire",Rarity.COMMUN,false,false,"Ivoire d'os veine de cendre","marbre",0.55f,14998726,13616814,9076848,6182213,10918526),
            v("morts_pierre_tombale","Pierre tombale",Rarity.COMMUN,false,false,"Granit de cimetiere tache de mousse","granite",0.60f,8618364,3815478,13157564,5140022,0x000000),
            v("morts_suaire","Armure du chevalier mort",Rarity.RARE,false,false,"Plaques rouillees d'un chevalier dechu","rouille",0.50f,3811874,8012838,8552572,5147250,6994074),
            v("morts_runes_necro","Runes necromantiques",Rarity.EPIQUE,true,true,"Pierre de crypte gravee de runes vertes","runes",0.50f,2367018,4076614,1481308,5046158,12648408),
            v("morts_feu_follet","Feux des tombes",Rarity.EPIQUE,true,true,"Flammes d'ames vertes qui errent sur les tombes","feu_follet",0.35f,660494,2242602,5046158,15400944,5046158),
            v("morts_brume_crypte","Brume de crypte",Rarity.LEGENDAIRE,true,true,"Brume froide qui sort des caveaux","fumee",0.60f,922646,3033668,6986380,13172712,6088858),
            v("morts_lune_sang","Lune des morts",Rarity.LEGENDAIRE,true,true,"La lune verte qui reveille les morts","eclipse",0.55f,395784,2001490,132099,15400944,5046158),
            v("morts_phylactere","Phylactere du Roi-Liche",Rarity.MYTHIQUE,true,true,"Le coeur d'ame du Roi-Liche, serti d'or","reacteur",0.45f,2365996,13148224,5046158,15400944,5046158)
        ); }
}
