/*
 * Supplies the eight Givre variants through list(), each built by SkinVariants.v with an id
 * prefixed givre_ and ordered from COMMUN up to MYTHIQUE. The keys cristaux and gemmes are strings
 * also used in SkinVariantsD.
 */
package com.solvinix.data;

import static com.solvinix.data.SkinVariants.v;

import com.solvinix.data.ArmorSkins.Rarity;
import java.util.List;

/**
 * Variantes de skins du theme Givre, tenues hors de SkinVariants.
 */
final class SkinVariantsGivre {
    /**
     * The private constructor keeps the class from being instantiated; it serves only the static
     * list().
     */
    private SkinVariantsGivre() {}

    /**
     * Returns a new unmodifiable list on each call. Only the two COMMUN entries pass false for
     * both booleans; givre_cristal_bleu is RARE and already passes true. The id givre_flocons is
     * paired with the display name Glace veinee, so an id need not match its shown name.
     */
    static List<SkinVariants.Variant> list() { return List.of(
            // GIVRE
            v("givre_banquise","Banquise",Rarity.COMMUN,false,false,"Plaques de glace blanche sur l'eau glaciale","camo",0.30f,15660795,11852012,8369366,2770528,0x000000),
            v("givre_flocons","Glace veinee",Rarity.COMMUN,false,false,"Glace laiteuse traversee de fissures bleues","marbre",0.55f,15135482,13624562,9222360,3831984,10479871),
            v("givre_cristal_bleu","Cristal du nord",Rarity.RARE,true,true,"Facettes de glace bleue qui scintillent","givre",0.45f,2779816,14217983,6993120,16777215,10481919),
            v("givre_glacier_profond","Glacier profond",Rarity.EPIQUE,true,true,"Cristaux bleus qui poussent dans la roche gelee","cristaux",0.50f,1713206,8376575,2775706,15268607,6283519),
            v("givre_aurore_boreale","Aurore boreale",Rarity.EPIQUE,true,true,"Voiles verts et violets du ciel polaire","aurore",0.45f,265242,928320,6094768,3842303,11563263),
            v("givre_nuit_polaire","Nuit polaire",Rarity.LEGENDAIRE,true,true,"Ciel arctique seme d'etoiles et de brume glacee","galaxie",0.45f,133140,1727130,2801856,13169919,16777215),
            v("givre_blizzard","Blizzard",Rarity.LEGENDAIRE,true,true,"Rafales de neige qui tourbillonnent sans fin","vortex",0.30f,660512,3828362,11067632,16777215,8382719),
            v("givre_coeur_wyrm","Coeur du wyrm",Rarity.MYTHIQUE,true,true,"Argent givre serti des cristaux du Wyrm de glace","gemmes",0.55f,14477554,1981016,5228799,11563263,15793407)
        ); }
}
