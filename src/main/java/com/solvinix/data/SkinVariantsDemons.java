/*
 * Supplies the eight skin variants of the Demons theme, each built by SkinVariants.v and returned
 * by list(). Every id begins with demons_, while the pattern keys vary, and some of them, such as
 * fumee and eclipse, are strings also used in SkinVariantsD. Entries run in rising rarity from
 * RARE to MYTHIQUE.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Variantes de skins du theme Demons, tenues hors de SkinVariants.
 */
final class SkinVariantsDemons {
    /**
     * The private constructor keeps the class from being instantiated; it holds only the static
     * list().
     */
    private SkinVariantsDemons() {}

    /**
     * Returns a fresh unmodifiable List.of on each call. The two RARE entries pass false for both
     * booleans, and every later entry passes true for both. Int literals mix hex, as in
     * demons_damas_infernal, with decimal; both forms yield plain ints, so either can be used for
     * any value.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // DEMONS
            v("demons_ecailles_diable","Ecailles du diable",Rarity.RARE,false,false,"Ecailles rouge sang d'un demon cornu","ecailles",0.45f,1704966,6950418,13119530,16751232,0x0A0204),
            v("demons_damas_infernal","Acier infernal",Rarity.RARE,false,false,"Acier noir forge dans les flammes, aux vagues rougies","damas",0.4f,0x1A1214,0x2A1A1C,0x8A2A22,0xC85A3A,0),
            v("demons_flammes_sang","Flammes de sang",Rarity.EPIQUE,true,true,"Flammes rouge sang qui lechent l'obsidienne","flammes",0.6f,1312262,9046538,14692378,16756800,16726554),
            v("demons_runes_enfer","Sigils de l'enfer",Rarity.EPIQUE,true,true,"Pierre noircie gravee de sigils ardents","runes",0.5f,1971222,3811884,13115418,16730650,16752704),
            v("demons_fumee_soufre","Fumee de soufre",Rarity.LEGENDAIRE,true,true,"Volutes jaunes et braises des fosses de soufre","fumee",0.5f,1708040,5917226,10127936,16764992,16756768),
            v("demons_magma_abysse","Magma des abimes",Rarity.LEGENDAIRE,true,true,"Obsidienne fendue de magma rouge vif","magma",0.55f,1972764,5900810,14688282,16760928,12591114),
            v("demons_lune_sang","Eclipse infernale",Rarity.LEGENDAIRE,true,true,"Un soleil noir couronne de feu","eclipse",0.7f,655876,10491920,1704964,16744512,16726554),
            v("demons_couronne_seigneur","Couronne du Seigneur",Rarity.MYTHIQUE,true,true,"Les ailes de feu du Seigneur des Flammes","phenix",0.6f,1705478,7999504,14172186,16742938,16773296)
        ); }
}
