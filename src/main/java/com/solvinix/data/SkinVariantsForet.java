/*
 * Supplies the eight Foret maudite variants through list(), each made by SkinVariants.v with an id
 * prefixed foret_. Rarity rises from COMMUN through RARE, EPIQUE and LEGENDAIRE to MYTHIQUE. Keys
 * such as fumee and feu_follet are strings also used by SkinVariantsD.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Variantes de skins du theme Foret maudite, tenues hors de SkinVariants.
 */
final class SkinVariantsForet {
    /**
     * The private constructor means no instance is ever created; only the static list() is used.
     */
    private SkinVariantsForet() {}

    /**
     * Each call builds a new unmodifiable list in source order. The first three entries pass false
     * for both booleans and the rest pass true, so the flags do not follow rarity alone:
     * foret_ronces and foret_runes_mousse are both RARE yet differ. Floats are written with two
     * decimals, and 0.60f is the same value as 0.6f.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // =======================================================
            // FORET MAUDITE
            // =======================================================
            v("foret_ecorce_maudite","Ecorce maudite",Rarity.COMMUN,false,false,"Bois sombre aux reflets violets","bois",0.60f,5127212,2760471,1182728,10514624,0x000000),
            v("foret_sous_bois","Sous-bois",Rarity.COMMUN,false,false,"Mousse, feuilles mortes et ombres","camo",0.50f,3033634,5140530,5914146,1318926,0x000000),
            v("foret_ronces","Ronces",Rarity.RARE,false,false,"Ronces entrelacees piquees d'epines","python",0.50f,1978392,5140530,791562,13155476,8010424),
            v("foret_runes_mousse","Runes de mousse",Rarity.RARE,true,true,"Pierre moussue gravee de runes violettes","runes",0.60f,2240540,4083248,6957722,10766568,14721279),
            v("foret_spores_violettes","Spores violettes",Rarity.EPIQUE,true,true,"Spores maudites qui bouillonnent","toxique",0.55f,1449998,2767390,6171258,9060552,14192895),
            v("foret_feux_follets","Feux follets maudits",Rarity.EPIQUE,true,true,"Lueurs violettes qui errent entre les arbres","feu_follet",0.50f,791562,2371614,10766568,16048383,12083455),
            v("foret_brume_sylvestre","Brume sylvestre",Rarity.LEGENDAIRE,true,true,"Brume verte des bois maudits, filaments violets","fumee",0.50f,924172,3033642,5929546,13144319,10766568),
            v("foret_aurore_maudite","Aurore maudite",Rarity.MYTHIQUE,true,true,"Le ciel violet au-dessus du Coeur de la foret","aurore",0.50f,396294,1321492,3858544,10766568,14721279)
        ); }
}
