/*
 * Builds a fixed registry of horse appearance recipes keyed by mount kind id and answers lookups
 * against it. Palettes are created first as Mat values through the fur, hard, cloth, metal and
 * feather factories. The static block then runs one method per group, and each method calls h to
 * create and register a HorseLook before chaining builder calls on it. The map is filled once
 * during class initialisation and only read afterwards. byKind and of fall back to the plain horse
 * kind's entry, while byLookId strips the "monture:" prefix that lookId adds and has no fallback.
 */
package com.solvinix.client.mount;

import com.solvinix.client.companion.paint.Mat;
import com.solvinix.mount.MountKind;

import java.util.HashMap;
import java.util.Map;

/** Materials and per-kind look recipes for the mount horses. */
public final class HorseLooks {

    /**
     * Every member is static and the registry lives in class state, so instances are never
     * created.
     */
    private HorseLooks() {}

    /**
     * Each palette takes a name and five hex RGB colours, which here step from dark to light; BAY,
     * for instance, runs from 0x3A1C16 up to 0xAE7444. These fields must stay declared above the
     * static block. Static initialisers run top to bottom, and a recipe method reading a field
     * declared further down would see null.
     */
    static final Mat BAY = Mat.fur("bay", 0x3A1C16, 0x56291A, 0x744024, 0x8E5630, 0xAE7444);
    static final Mat BAY_DARK = Mat.fur("bayDark", 0x1A100E, 0x281812, 0x3A2418, 0x4E3220, 0x66432C);
    static final Mat CHESTNUT = Mat.fur("chestnut", 0x5A2410, 0x7E3416, 0xA2481E, 0xBE6228, 0xD88038);
    static final Mat LIVER = Mat.fur("liver", 0x2C140C, 0x3E1C10, 0x542816, 0x6C361E, 0x86482A);
    static final Mat BLACK = Mat.fur("black", 0x0C0A0E, 0x16121A, 0x221C24, 0x302830, 0x463A42);
    static final Mat GREY_IRON = Mat.fur("greyIron", 0x34363E, 0x4A4D56, 0x62656E, 0x7C7F88, 0x9A9DA6);
    static final Mat GREY_LIGHT = Mat.fur("greyLight", 0x6E707C, 0x8C8E9A, 0xAAACB6, 0xC4C6CE, 0xDCDDE2);
    static final Mat WHITE = Mat.fur("whiteHorse", 0x9C9CA8, 0xBEBEC8, 0xD8D8E0, 0xECECF0, 0xFAFAFC);
    static final Mat PALOMINO = Mat.fur("palomino", 0x7A5A22, 0xA07A30, 0xC49A44, 0xDCB860, 0xF0D284);
    static final Mat BUCKSKIN = Mat.fur("buckskin", 0x6E5228, 0x8E6C36, 0xAE8848, 0xC8A25E, 0xDEBC7C);
    static final Mat RED_BAY = Mat.fur("redBay", 0x5A1A10, 0x7E2414, 0xA0341A, 0xBC4824, 0xD4622E);
    static final Mat BROWN = Mat.fur("brown", 0x3E2214, 0x58301C, 0x744226, 0x8E5632, 0xA86C42);
    static final Mat GRULLO = Mat.fur("grullo", 0x3A3634, 0x524C48, 0x6A645E, 0x847D76, 0xA0988E);
    static final Mat FJORD = Mat.fur("fjord", 0x8A7650, 0xA89268, 0xC4AE84, 0xD8C69E, 0xEADCBA);
    static final Mat CREMELLO = Mat.fur("cremello", 0xB8A88C, 0xD0C2A6, 0xE4D8C0, 0xF2EAD6, 0xFCF6EA);
    static final Mat HAFLINGER = Mat.fur("haflinger", 0x6E3A14, 0x8E4E1C, 0xB06828, 0xC88236, 0xDE9E4C);
    static final Mat PRZEWALSKI = Mat.fur("przewalski", 0x7A5A34, 0x987446, 0xB48E5A, 0xCAA672, 0xDDBE8E);
    static final Mat DAPPLE_GREY = Mat.fur("dappleGrey", 0x464854, 0x60636F, 0x7C808C, 0x989BA6, 0xB8BAC2);
    static final Mat GOLDEN = Mat.fur("akhalGold", 0x6A4612, 0x94661A, 0xC08E2A, 0xE2B44A, 0xFFE08C);
    static final Mat NIGHT = Mat.fur("starNight", 0x10102C, 0x181840, 0x222254, 0x2E2E6A, 0x444486);
    static final Mat FIRE_RED = Mat.fur("destrierRed", 0x44180E, 0x642414, 0x84361C, 0xA04C28, 0xBE683A);
    static final Mat HAIR_BLACK = Mat.fur("hairBlack", 0x0E0A0E, 0x1A1416, 0x281E1E, 0x382A26, 0x4E3C34);
    static final Mat HAIR_FLAXEN = Mat.fur("flaxen", 0x9A8458, 0xBCA676, 0xD6C494, 0xE8DAB2, 0xF6EED2);
    static final Mat HAIR_CHESTNUT = Mat.fur("hairChestnut", 0x3E140A, 0x58200E, 0x762E14, 0x92401C, 0xAC5626);
    static final Mat HAIR_GREY = Mat.fur("hairGrey", 0x1C1E26, 0x2A2C36, 0x3A3C46, 0x4E505A, 0x686A74);
    static final Mat HAIR_SILVER = Mat.fur("hairSilver", 0x7E808C, 0x9C9EAA, 0xB8BAC4, 0xD2D4DC, 0xECEDF2);
    static final Mat HAIR_CREAM = Mat.fur("hairCream", 0xA89C86, 0xC6BAA2, 0xDED4BE, 0xEEE6D4, 0xFAF6EC);
    static final Mat HAIR_BROWN = Mat.fur("hairBrown", 0x24140C, 0x341E12, 0x48291A, 0x5C3622, 0x74462C);
    static final Mat FLAME = Mat.fur("destrierFlame", 0x9A2808, 0xD24E0C, 0xFF7A1E, 0xFFAE34, 0xFFE68A);
    static final Mat STAR_MANE = Mat.fur("starMane", 0x3A2A6C, 0x5A44A0, 0x8A70D0, 0xC6AEFF, 0xF0E6FF);
    /** Leg-feather colours, also the default sock material. */
    public static final Mat FEATHER = Mat.fur("draftFeather", 0x9C98A6, 0xC4C0C8, 0xE0DCD8, 0xF4EEE2, 0xFFFAF2);
    /** Default muzzle colours. */
    static final Mat MUZZLE = Mat.fur("draftMuzzle", 0x2A2022, 0x3A2E2E, 0x4E403E, 0x645452, 0x7E6C68);
    /**
     * Several recipes pass this to muzzle(...) to replace the MUZZLE default that h assigns.
     */
    static final Mat MUZZLE_PINK = Mat.fur("muzzlePink", 0x7A5250, 0x986664, 0xB27E7A, 0xC89894, 0xDCB4AE);
    /**
     * Hooves use the hard factory rather than fur. HOOF is the default set by h, and HOOF_PALE
     * replaces it through hoof(...).
     */
    static final Mat HOOF = Mat.hard("draftHoof", 0x1E1A1C, 0x2E2828, 0x423A36, 0x584E46, 0x766A5C);
    static final Mat HOOF_PALE = Mat.hard("draftHoofPale", 0x5A4C3E, 0x7E6C58, 0xA08C72, 0xBCA88A, 0xD6C4A6);
    /**
     * Leather palettes come from the cloth factory. They usually go in as the first argument of
     * leather(...), with a trim material second, and LEATHER_DARK also appears as a cloth(...)
     * accent.
     */
    static final Mat LEATHER_DARK = Mat.cloth("leatherDark", 0x1A0E0A, 0x2A1810, 0x3C2418, 0x523220, 0x6C442C);
    static final Mat LEATHER_BLACK = Mat.cloth("leatherBlack", 0x0C0A0C, 0x161216, 0x221C20, 0x302830, 0x463C44);
    static final Mat LEATHER_RED = Mat.cloth("leatherRed", 0x3A0E0C, 0x581612, 0x76201A, 0x942E22, 0xB0402E);
    /**
     * Besides SILVER, ALLOY and CABLE, the trim materials the recipes use, such as Mat.GOLD,
     * Mat.BRASS, Mat.IRON and Mat.COPPER, are constants on Mat itself.
     */
    static final Mat SILVER = Mat.metal("silver", 0x50546A, 0x7C8094, 0xACB0C2, 0xD6D8E4, 0xFFFFFF);
    static final Mat CLOTH_RED = Mat.cloth("clothRed", 0x4E1218, 0x781C20, 0xA22A2A, 0xC63E34, 0xE0644E);
    static final Mat CLOTH_GREEN = Mat.cloth("clothGreen", 0x142A16, 0x1E3E20, 0x2C562C, 0x3E703A, 0x588C4E);
    static final Mat CLOTH_NAVY = Mat.cloth("clothNavy", 0x0E1430, 0x16204A, 0x223066, 0x324684, 0x4A62A4);
    static final Mat CLOTH_BLUE = Mat.cloth("clothBlue", 0x14204E, 0x1E3070, 0x2C4494, 0x405CB4, 0x6080D0);
    static final Mat CLOTH_TEAL = Mat.cloth("clothTeal", 0x0E3036, 0x16464C, 0x205E64, 0x2E7A7E, 0x46989A);
    static final Mat CLOTH_WINE = Mat.cloth("clothWine", 0x2E0A16, 0x461020, 0x60182C, 0x7C2438, 0x98364A);
    static final Mat CLOTH_SAND = Mat.cloth("clothSand", 0x6A5838, 0x887248, 0xA68E5E, 0xC0A87A, 0xD8C49A);
    static final Mat CLOTH_BLACK = Mat.cloth("clothBlack", 0x0A0A0E, 0x141418, 0x202026, 0x2E2E36, 0x42424C);
    static final Mat CLOTH_PURPLE = Mat.cloth("clothPurple", 0x1E0E30, 0x2E1648, 0x422062, 0x582E7E, 0x74409C);
    static final Mat CLOTH_LILAC = Mat.cloth("clothLilac", 0x5A4A7A, 0x786498, 0x9680B4, 0xB29CCC, 0xCEBCE2);
    static final Mat CLOTH_WHITE = Mat.cloth("clothWhite", 0x8E8A96, 0xB4B0BA, 0xD4D0D6, 0xEAE6E8, 0xFAF8F6);
    static final Mat CLOTH_ORANGE = Mat.cloth("clothOrange", 0x5A2A0C, 0x864012, 0xB05A1A, 0xD07826, 0xEA9A3E);
    static final Mat FUR_WHITE = Mat.fur("furWhite", 0xA2A6B4, 0xC4C8D2, 0xDEE0E6, 0xEFF0F2, 0xFFFFFF);
    /**
     * Plume palettes use the feather factory. PLUME_RED goes only to cheval_tournoi, and
     * PLUME_BLUE goes to cheval_parade and cheval_porcelaine.
     */
    static final Mat PLUME_RED = Mat.feather("plumeRed", 0x5E0E12, 0x8E1A1A, 0xB82822, 0xDC3C2C, 0xF4705A);
    static final Mat PLUME_BLUE = Mat.feather("plumeBlue", 0x1A2A6A, 0x2A3E94, 0x3E58BC, 0x5C7ED8, 0x8AA6EE);
    static final Mat BONE = Mat.hard("bone", 0x8C8476, 0xAAA290, 0xC6BEA8, 0xDED8C2, 0xF2EEDC);
    /**
     * cheval_spectral uses SOUL twice: as the second coat argument and as the accent in its
     * cloth(...) call.
     */
    static final Mat SOUL = Mat.fur("soulFlame", 0x1E6A70, 0x2E9AA0, 0x4CC8C8, 0x86E8E4, 0xD0FFF8);
    static final Mat BASALT = Mat.hard("basalt", 0x1C1C20, 0x2A2A2F, 0x3A3A40, 0x4E4E55, 0x66666E);
    static final Mat BLACKSTONE = Mat.hard("blackstone", 0x0E0C10, 0x18151A, 0x241F26, 0x322A32, 0x443A42);
    static final Mat AMETHYST = Mat.hard("amethyst", 0x3A1E5A, 0x542C80, 0x7040A8, 0x8E5CC8, 0xB088E6);
    static final Mat AMETHYST_HAIR = Mat.hard("amethystShard", 0x6A44A0, 0x8E66C6, 0xB08CE2, 0xD2B6F4, 0xF4E8FF);
    static final Mat ALLOY = Mat.metal("andesiteAlloy", 0x4E5052, 0x6C6E70, 0x8A8C8C, 0xA8AAA6, 0xC8CAC4);
    static final Mat CABLE = Mat.metal("cable", 0x161618, 0x242428, 0x34343A, 0x48484E, 0x606068);
    /**
     * Palettes from here to PASTEL are read only by the legendary and mythic recipes.
     */
    static final Mat PRISMARINE = Mat.hard("prismarine", 0x1E4A48, 0x2C6A64, 0x3E8C80, 0x5CAE9C, 0x8CD2C0);
    /** Dark prismarine for the abyss horse's hooves, socks and muzzle. */
    public static final Mat PRISMARINE_DARK = Mat.hard("prismarineDark", 0x0E2A2A, 0x163C3A, 0x1E504C, 0x2A6660, 0x3A8078);
    static final Mat KELP = Mat.fur("kelp", 0x14280E, 0x1E3A14, 0x2C521C, 0x406E28, 0x5C8C38);
    static final Mat ENDER_COAT = Mat.fur("enderCoat", 0x08060C, 0x110C18, 0x1C1426, 0x281C36, 0x3A2A4C);
    static final Mat CHORUS = Mat.fur("chorus", 0x3A1A52, 0x5A2A7A, 0x8248A6, 0xAE78CE, 0xD8AEF0);
    static final Mat END_STONE = Mat.hard("endStone", 0x8A865A, 0xA8A470, 0xC8C48A, 0xDEDAA2, 0xF0EEC0);
    static final Mat PEARL = Mat.fur("pearl", 0xB4B0CA, 0xD2CEE2, 0xE8E4F2, 0xF6F4FC, 0xFFFFFF);
    static final Mat PASTEL = Mat.fur("pastel", 0xA08CC8, 0xC0A8E0, 0xDCC4F2, 0xF0DEFA, 0xFFF4FF);

    /**
     * lookId prepends this prefix and byLookId requires and strips it. The prefix is 8 characters
     * long, which is how far substring skips.
     */
    public static final String LOOK_PREFIX = "monture:";

    /**
     * Maps kind id to recipe. Only h writes it, and only the group methods run from the static
     * block reach h; byKind and byLookId read it.
     */
    private static final Map<String, HorseLook> BY_KIND = new HashMap<>();

    /**
     * Creates the recipe for kindId, seeds three defaults, registers it and returns it for
     * chaining. It is registered before any builder call, so the map holds this same instance.
     * Every caller drops the chain's result, so only changes the builder methods make on this
     * instance end up in the registry. Calling h twice with one id would replace the first entry,
     * because HashMap.put overwrites.
     */
    private static HorseLook h(String kindId) {
        HorseLook l = new HorseLook(kindId);
        // These defaults can be overridden per recipe; cheval_abysses, for example, swaps all
        // three for PRISMARINE_DARK via hoof(...), socksMat(...) and muzzle(...).
        l.socks = FEATHER;
        l.muzzle = MUZZLE;
        l.hoof = HOOF;
        BY_KIND.put(kindId, l);
        return l;
    }

    static {
        // Each group registers different ids, so their order changes nothing today. If an id were
        // repeated across groups, the later group's recipe would win. The block sits below BY_KIND
        // and the palettes because it needs both already initialised.
        commun();
        rare();
        epique();
        legendaire();
        jument();
        mythique();
        prestige();
    }

    /**
     * Common kinds. Apart from the socks, muzzle and hoof seeded by h, any part a chain leaves out
     * keeps HorseLook's own default.
     */
    private static void commun() {
        h("cheval").coat(BAY, HAIR_BLACK).mark(2).socks(true, true, 2).feathers().hoof(HOOF_PALE)
                .eyes(0x4A2E1C).cloth(0, CLOTH_RED, Mat.TRIM);
        h("cheval_alezan").coat(CHESTNUT, HAIR_CHESTNUT).mark(1).eyes(0x5A3418)
                .cloth(0, CLOTH_GREEN, Mat.TRIM);
        h("cheval_alezan_brule").coat(LIVER, HAIR_FLAXEN).mark(3).socks(false, true, 0)
                .cloth(0, CLOTH_NAVY, Mat.TRIM);
        // Here points(...) repeats the hair palette given to coat, as most kinds that call it do.
        // cheval_fjord and cheval_przewalski instead pair it with HAIR_BROWN over a different
        // hair.
        h("cheval_bai").coat(BAY, HAIR_BLACK).points(HAIR_BLACK)
                .cloth(0, Mat.CANVAS, LEATHER_DARK);
        h("cheval_bai_brun").coat(BAY_DARK, HAIR_BLACK).points(HAIR_BLACK).pattern(9, BROWN, null)
                .cloth(0, CLOTH_GREEN, CLOTH_SAND);
        h("cheval_noir").coat(BLACK, HAIR_BLACK).eyes(0x2A1A12)
                .cloth(0, CLOTH_WINE, Mat.TRIM);
        h("cheval_noir_balzane").coat(BLACK, HAIR_BLACK).mark(2).socks(true, true, 1)
                .cloth(0, CLOTH_BLUE, CLOTH_WHITE);
        h("cheval_gris_fer").coat(GREY_IRON, HAIR_GREY).points(HAIR_GREY).eyes(0x2E2A2A)
                .cloth(0, CLOTH_WINE, CLOTH_SAND);
        h("cheval_blanc").coat(WHITE, HAIR_SILVER).muzzle(HAIR_GREY).eyes(0x2A1E18)
                .cloth(0, CLOTH_BLUE, Mat.TRIM);
        h("cheval_palomino").coat(PALOMINO, HAIR_CREAM).mark(5).muzzle(MUZZLE_PINK)
                .hoof(HOOF_PALE).cloth(0, CLOTH_TEAL, Mat.TRIM);
        h("cheval_isabelle").coat(BUCKSKIN, HAIR_BLACK).points(HAIR_BLACK)
                .cloth(0, CLOTH_RED, CLOTH_SAND);
        h("cheval_bai_cerise").coat(RED_BAY, HAIR_BLACK).points(HAIR_BLACK).mark(1)
                .socks(false, true, 1).cloth(0, CLOTH_SAND, LEATHER_DARK);

        // From here the working kinds add tack(...), usually together with leather(...) giving a
        // leather palette and a metal trim.
        h("cheval_labour").coat(BROWN, HAIR_BROWN).mark(1).socks(true, false, 1)
                .feathers().tack(4).leather(LEATHER_DARK, Mat.BRASS)
                .cloth(0, Mat.CANVAS, LEATHER_DARK);
        h("cheval_ferme").coat(CHESTNUT, HAIR_FLAXEN).mark(2).socks(true, true, 1)
                .cloth(1, CLOTH_RED, CLOTH_GREEN);
        h("cheval_randonnee").coat(BAY, HAIR_BLACK).points(HAIR_BLACK).mark(1)
                .tack(26).cloth(0, CLOTH_GREEN, Mat.CANVAS);
        h("cheval_poste").coat(GREY_LIGHT, HAIR_GREY).tack(2)
                .leather(LEATHER_RED, Mat.BRASS).cloth(0, CLOTH_RED, Mat.TRIM);
        h("cheval_steppes").coat(BUCKSKIN, HAIR_BROWN).points(HAIR_BROWN).mane(1, 0, null)
                .tack(2).cloth(2, CLOTH_BLUE, CLOTH_ORANGE);
        // feathers() does not change the socks material by itself, so the FEATHER default from h
        // stays unless socksMat(...) follows, as it does here with HAIR_FLAXEN.
        h("cheval_poney").coat(BROWN, HAIR_FLAXEN).mark(6).feathers().socksMat(HAIR_FLAXEN)
                .cloth(0, CLOTH_RED, CLOTH_WHITE);
    }

    private static void rare() {
        // Materials needed by a single recipe are built inline with Mat.fur instead of becoming
        // fields, as percheronFeather and percheronNose are here.
        h("cheval_pommele").coat(DAPPLE_GREY, HAIR_GREY).pattern(1, null, null).feathers()
                .socksMat(Mat.fur("percheronFeather", 0x8E909C, 0xB0B2BC, 0xCCCED6, 0xE2E4EA, 0xF6F6FA))
                .muzzle(Mat.fur("percheronNose", 0x22202A, 0x302C36, 0x403A46, 0x524C58, 0x6A6270))
                .eyes(0x3A5A8A).cloth(0, CLOTH_WINE, SILVER);
        h("cheval_appaloosa").coat(WHITE, HAIR_GREY).pattern(4, CREMELLO, HAIR_BROWN)
                .muzzle(MUZZLE_PINK).hoof(HOOF_PALE).cloth(0, CLOTH_SAND, CLOTH_RED);
        h("cheval_appaloosa_couverture").coat(BAY_DARK, HAIR_BLACK).points(HAIR_BLACK)
                .pattern(5, WHITE, HAIR_BROWN).mark(3).cloth(0, CLOTH_TEAL, CLOTH_SAND);
        h("cheval_pie_tobiano").coat(BAY, HAIR_BLACK).pattern(2, WHITE, null)
                .socks(true, true, 2).mane(0, 8, HAIR_SILVER).mark(1)
                .cloth(0, CLOTH_NAVY, CLOTH_WHITE);
        h("cheval_pie_overo").coat(CHESTNUT, HAIR_CHESTNUT).pattern(3, WHITE, null).mark(4)
                .eyes(0x4E86C2).muzzle(MUZZLE_PINK).socks(false, true, 1)
                .cloth(0, CLOTH_GREEN, CLOTH_SAND);
        h("cheval_pie_noir").coat(BLACK, HAIR_BLACK).pattern(2, WHITE, null)
                .socks(true, true, 2).mane(0, 8, HAIR_SILVER).mark(3)
                .cloth(0, CLOTH_RED, CLOTH_WHITE);

        // Both roans share pattern 6 and differ only in the inline palette passed as its second
        // argument; the third argument is null for both.
        h("cheval_rouan_bleu").coat(BLACK, HAIR_BLACK).points(HAIR_BLACK)
                .pattern(6, Mat.fur("blueRoan", 0x2C303A, 0x444A56, 0x646A78, 0x868C9A, 0xA8AEBA), null)
                .cloth(0, CLOTH_WINE, SILVER);
        h("cheval_rouan_fraise").coat(CHESTNUT, HAIR_CHESTNUT)
                .pattern(6, Mat.fur("strawberryRoan", 0x7A4438, 0x9A5E52, 0xB87E70, 0xD4A092, 0xE8C2B4), null)
                .mark(1).cloth(0, CLOTH_TEAL, CLOTH_WHITE);
        h("cheval_souris").coat(GRULLO, HAIR_BLACK).points(HAIR_BLACK)
                .pattern(7, HAIR_BLACK, null).cloth(0, CLOTH_ORANGE, CLOTH_BLACK);
        h("cheval_fjord").coat(FJORD, HAIR_CREAM).points(HAIR_BROWN)
                .pattern(7, HAIR_BROWN, null).mane(1, 8, HAIR_BLACK)
                .cloth(0, CLOTH_RED, CLOTH_WHITE);
        h("cheval_cremello").coat(CREMELLO, HAIR_CREAM).muzzle(MUZZLE_PINK)
                .hoof(HOOF_PALE).eyes(0x6AA4D6).cloth(0, CLOTH_NAVY, Mat.TRIM);
        h("cheval_truite").coat(WHITE, HAIR_SILVER)
                .pattern(8, Mat.fur("fleck", 0x5A2A1A, 0x7A3A24, 0x985030, 0xB06A44, 0xC88660), null)
                .muzzle(HAIR_GREY).cloth(0, CLOTH_GREEN, Mat.TRIM);
        h("cheval_haflinger").coat(HAFLINGER, HAIR_FLAXEN).mark(2)
                .mane(2, 0, CLOTH_RED).cloth(0, CLOTH_RED, CLOTH_WHITE);
        h("cheval_przewalski").coat(PRZEWALSKI, HAIR_BLACK).points(HAIR_BROWN)
                .pattern(9, Mat.fur("mealy", 0xBCA884, 0xD2C09C, 0xE4D6B6, 0xF0E6CC, 0xFAF4E2), null)
                .mane(1, 0, null).cloth(2, CLOTH_RED, CLOTH_SAND);
    }

    /**
     * Epic kinds. Across all recipes, cloth(...)'s first argument ranges from 0 to 7, and most
     * kinds use 0.
     */
    private static void epique() {
        // fx takes an integer and two hex colours. Across every recipe the integers run from 1 to
        // 13, and 1 is the only one used twice, here and by cheval_basalte.
        h("cheval_feu").coat(FIRE_RED, FLAME).mane(0, 1, null).hairGlow(1).mark(1)
                .socks(true, true, 2).feathers().eyes(0xE89A2A)
                .tack(2).leather(LEATHER_BLACK, Mat.GOLD).cloth(0, CLOTH_BLACK, Mat.EMBER)
                .fx(1, 0xFF8A2A, 0xFFC850);
        // cheval_tournoi and cheval_parade pair caparison(...) and plume(...) with cloth slot 5,
        // which cheval_porcelaine also uses with a plume but no caparison.
        h("cheval_tournoi").coat(BAY, HAIR_BLACK).points(HAIR_BLACK).socks(true, false, 1)
                .tack(480).caparison(CLOTH_RED, Mat.TRIM).armor(Mat.IRON).plume(PLUME_RED)
                .leather(LEATHER_DARK, Mat.IRON).cloth(5, CLOTH_RED, Mat.TRIM);
        h("cheval_fonderie").coat(LIVER, HAIR_FLAXEN).feathers().socks(true, true, 2).mark(2)
                .tack(6).leather(LEATHER_DARK, Mat.BRASS).studs()
                .cloth(0, Mat.fur("alloyCloth", 0x3E4042, 0x56585A, 0x6E7072, 0x888A8A, 0xA2A4A2), Mat.BRASS);
        h("cheval_cuivre").coat(BLACK, HAIR_BLACK).tack(224).barding(Mat.COPPER)
                .leather(LEATHER_DARK, Mat.COPPER).cloth(0, CLOTH_TEAL, Mat.COPPER);

        h("cheval_poney_mine").coat(BAY_DARK, HAIR_BLACK).points(HAIR_BLACK).mark(1)
                .feathers().socksMat(HAIR_FLAXEN).tack(2058).leather(LEATHER_DARK, Mat.IRON)
                .cloth(0, Mat.fur("minerCloth", 0x2A1E16, 0x3C2C20, 0x52402E, 0x6A543E, 0x846C50), Mat.IRON);
        h("cheval_parade").coat(WHITE, HAIR_SILVER).mane(2, 0, CLOTH_BLUE).muzzle(HAIR_GREY)
                .tack(290).caparison(CLOTH_BLUE, Mat.GOLD).plume(PLUME_BLUE)
                .leather(LEATHER_DARK, Mat.GOLD).cloth(5, CLOTH_BLUE, Mat.GOLD);
        h("cheval_frison").coat(BLACK, HAIR_BLACK).mane(0, 9, null).feathers()
                .socksMat(HAIR_BLACK).eyes(0x2A1A12).tack(2)
                .leather(LEATHER_BLACK, SILVER).studs().cloth(0, CLOTH_BLACK, SILVER);
        h("cheval_glaciers").coat(WHITE, HAIR_SILVER)
                .pattern(1, Mat.fur("iceDapple", 0x6A7E9A, 0x8498B4, 0x9EB2CC, 0xB8CADE, 0xD2E0EE), null)
                .mane(0, 9, null).feathers().socksMat(FUR_WHITE).eyes(0x7CCEF4)
                .tack(2).leather(LEATHER_DARK, SILVER).cloth(3, FUR_WHITE, SILVER);
        // Across the recipes, special(...) takes each value from 1 to 12 exactly once, from
        // cheval_spectral (1) to cheval_porcelaine (12); this one takes 7.
        h("cheval_akhal_teke").coat(GOLDEN, Mat.fur("akhalMane", 0x4A2E0C, 0x6A4414, 0x8E5E1E, 0xB07C2C, 0xCC9A40))
                .special(7).tack(2).leather(LEATHER_RED, Mat.GOLD).cloth(0, CLOTH_WINE, Mat.GOLD);
        h("cheval_desert").coat(GREY_LIGHT, HAIR_SILVER).pattern(1, null, null).mark(5)
                .muzzle(HAIR_GREY).tack(2).leather(LEATHER_RED, Mat.GOLD).studs()
                .cloth(4, CLOTH_RED, Mat.GOLD);
    }

    /**
     * Legendary kinds. All six set special, eyeGlow, a hoof override, socksMat and fx, and none of
     * them calls socks(...).
     */
    private static void legendaire() {
        // hairGlow receives a hex colour here, but elsewhere the plain value 1; the argument is
        // passed on exactly as written.
        h("cheval_spectral").coat(BONE, SOUL).special(1).mane(0, 3, null).hairGlow(0x6FE8E0)
                .eyeGlow(0x7FF0F0).hoof(BLACKSTONE).socksMat(BONE).leather(LEATHER_BLACK, Mat.IRON_DARK)
                .cloth(0, CLOTH_BLACK, SOUL).fx(2, 0x6FE8E0, 0xC8FFF6);
        h("cheval_ender").coat(ENDER_COAT, CHORUS).special(6).mane(0, 9, null).hairGlow(0xB070F0)
                .eyeGlow(0xE070FF).hoof(END_STONE).socksMat(ENDER_COAT).muzzle(ENDER_COAT)
                .leather(LEATHER_BLACK, END_STONE).cloth(0, CLOTH_PURPLE, END_STONE)
                .fx(3, 0xB060FF, 0xE8C8FF);
        h("cheval_basalte").coat(BASALT, FLAME).special(2).mane(0, 1, null).hairGlow(1)
                .eyeGlow(0xFF8A2A).hoof(BLACKSTONE).socksMat(BLACKSTONE).muzzle(BLACKSTONE)
                .leather(LEATHER_BLACK, Mat.GOLD).cloth(0, BLACKSTONE, Mat.GOLD)
                .fx(1, 0xFF7A20, 0xFFC040);
        h("cheval_amethyste").coat(AMETHYST, AMETHYST_HAIR).special(3).mane(0, 4, null)
                .hairGlow(0xE0C4FF).eyeGlow(0xF4E4FF)
                .hoof(Mat.hard("amethystHoof", 0x24123A, 0x341C52, 0x4A286E, 0x60368A, 0x7A4AA6))
                .socksMat(AMETHYST).muzzle(AMETHYST).leather(LEATHER_BLACK, SILVER)
                .cloth(0, CLOTH_PURPLE, SILVER).fx(4, 0xD8A8FF, 0xFFFFFF);
        h("cheval_mecanique").coat(ALLOY, CABLE).special(4).mane(1, 6, Mat.COPPER)
                .eyeGlow(0xFFB040).hoof(Mat.IRON_DARK).socksMat(ALLOY)
                .muzzle(Mat.IRON_DARK).tack(1026).leather(LEATHER_DARK, Mat.BRASS).studs()
                .cloth(0, Mat.COPPER, Mat.BRASS).fx(5, 0xE8E8EC, 0xC8CCD2);
        h("cheval_abysses").coat(PRISMARINE, KELP).special(5).mane(0, 5, null)
                .eyeGlow(0xD8FFF6).hoof(PRISMARINE_DARK).socksMat(PRISMARINE_DARK)
                .muzzle(PRISMARINE_DARK).leather(LEATHER_DARK, Mat.GOLD)
                .cloth(0, CLOTH_TEAL, Mat.GOLD).fx(6, 0x8CFFE8, 0xE0FFF8);
    }

    /**
     * A single recipe, and the only one calling sockHeights. Its leather is an inline
     * cloth-factory palette rather than one of the LEATHER fields.
     */
    private static void jument() {
        h("jument_legendaire").coat(Mat.fur("copperChestnut", 0x5E220C, 0x843212, 0xAA4A1C, 0xC8662A, 0xE2883E), HAIR_CREAM)
                .mark(2).socks(true, true, 1).sockHeights(1, 2).muzzle(MUZZLE_PINK).hoof(HOOF_PALE)
                .eyes(0x4A2A16).leather(Mat.cloth("saddleBrown", 0x2E180C, 0x442614, 0x5E361E, 0x7A4A2A, 0x96603A), Mat.IRON)
                .cloth(7, CLOTH_RED, Mat.CANVAS).fx(9, 0x6E9A3A, 0xF2E6A0);
    }

    /**
     * Mythic kinds. cheval_etoiles calls socks(true, true, 2) and then socksMat with its own
     * starFeather palette instead of keeping FEATHER.
     */
    private static void mythique() {
        h("cheval_licorne").coat(PEARL, PASTEL).special(8).mane(0, 7, null).hairGlow(0xFFE8FA)
                .hoof(Mat.GOLD).socksMat(PEARL).muzzle(MUZZLE_PINK).eyes(0x8A5AD0)
                .tack(514).leather(Mat.fur("lilacLeather", 0x4A3A6A, 0x64507E, 0x7E6896, 0x9A84B0, 0xB8A4CA), Mat.GOLD)
                .cloth(6, CLOTH_LILAC, Mat.GOLD).fx(7, 0xFFE8A0, 0xF0C8FF);
        h("cheval_etoiles").coat(NIGHT, STAR_MANE).mane(0, 2, null).hairGlow(1).mark(1)
                .socks(true, true, 2).feathers()
                .socksMat(Mat.fur("starFeather", 0x8A84AE, 0xACA6CE, 0xCAC4E6, 0xE2DCF6, 0xF6F2FF))
                .muzzle(Mat.fur("starNose", 0x0C0A1E, 0x16142C, 0x22203C, 0x302C4E, 0x423E64))
                .hoof(SILVER).eyes(0xFFD86A)
                .leather(LEATHER_BLACK, SILVER).cloth(6, CLOTH_NAVY, SILVER)
                .fx(8, 0xC8B0FF, 0xFFF4FF);
    }

    /**
     * Prestige kinds use local palettes created once while the class initialises, each serving
     * only the recipe right after it.
     */
    private static void prestige() {
        // lead covers cheval_vitrail's coat, socks and muzzle, just as obsidian later covers
        // cheval_obsidienne's.
        Mat lead = Mat.hard("leadCame", 0x14121A, 0x1E1A24, 0x2A2632, 0x3A3444, 0x524A5E);
        Mat goldMane = Mat.fur("goldMane", 0x7A5414, 0xA8781E, 0xD0A030, 0xEEC650, 0xFFE89A);
        h("cheval_vitrail").coat(lead, goldMane).special(9).mane(0, 9, null)
                .hairGlow(0xFFE08A).eyeGlow(0xFFF0C0).hoof(Mat.GOLD)
                .socksMat(lead).muzzle(lead).tack(130).armor(Mat.GOLD)
                .leather(LEATHER_BLACK, Mat.GOLD).studs().cloth(7, CLOTH_PURPLE, Mat.GOLD)
                .fx(10, 0xFF7A88, 0x8EB0FF);
        Mat polar = Mat.fur("polarNight", 0x060A1E, 0x0A1030, 0x101844, 0x18225A, 0x263474);
        Mat auroraMane = Mat.fur("auroraMane", 0x1A6A5A, 0x2AA488, 0x5CE0B4, 0xA6C8FF, 0xE2CCFF);
        h("cheval_aurore").coat(polar, auroraMane).special(10).mane(0, 2, null).hairGlow(1)
                .feathers().socksMat(Mat.fur("auroraFeather", 0x6A7CA8, 0x8C9CC6, 0xB0BEE0, 0xD2DCF2, 0xF0F4FF))
                .muzzle(Mat.fur("polarNose", 0x04060E, 0x080C18, 0x0E1424, 0x161E32, 0x222C44))
                .hoof(SILVER).eyes(0x9AF0FF).leather(LEATHER_BLACK, SILVER)
                .cloth(6, CLOTH_NAVY, SILVER).fx(11, 0x5CFFB4, 0xB47AFF);
        Mat obsidian = Mat.hard("obsidianGlass", 0x06040A, 0x0E0A16, 0x181222, 0x261C34, 0x3C2C52);
        h("cheval_obsidienne").coat(obsidian, AMETHYST_HAIR).special(11).mane(0, 4, null)
                .hairGlow(0xD8A8FF).eyeGlow(0xC890FF).hoof(BLACKSTONE)
                .socksMat(obsidian).muzzle(obsidian).tack(2)
                .leather(LEATHER_BLACK, SILVER).studs().cloth(0, CLOTH_PURPLE, SILVER)
                .fx(12, 0xB060FF, 0xF0D8FF);
        Mat glaze = Mat.fur("porcelainGlaze", 0xB4B8CA, 0xD2D6E2, 0xE8ECF4, 0xF6F8FC, 0xFFFFFF);
        h("cheval_porcelaine").coat(glaze, HAIR_SILVER).special(12).mane(2, 0, CLOTH_BLUE)
                .muzzle(Mat.fur("porcelainNose", 0x8A90A8, 0xA4AAC0, 0xBEC4D6, 0xD6DAE8, 0xECEEF6))
                .hoof(SILVER).socksMat(glaze).eyes(0x2A4CC0).tack(258)
                .plume(PLUME_BLUE).leather(CLOTH_NAVY, SILVER).cloth(5, CLOTH_NAVY, SILVER)
                .fx(13, 0x3A60D6, 0xFFFFFF);
    }

    /** The recipe for a kind, or the plain horse kind's recipe for anything unlisted. */
    public static HorseLook byKind(String kindId) {
        // A null id is treated exactly like an id that has no entry.
        HorseLook l = kindId == null ? null : BY_KIND.get(kindId);
        // An unknown id such as "cheval_inconnu" falls back to the MountKind.HORSE recipe. The
        // fallback is itself a plain map lookup, so it returns null only when HORSE's id has no
        // entry.
        return l != null ? l : BY_KIND.get(MountKind.HORSE.id);
    }

    /**
     * A null kind becomes byKind(null) and so also gets the fallback recipe.
     */
    public static HorseLook of(MountKind k) { return byKind(k == null ? null : k.id); }

    /** The recipe behind a look id starting with {@link #LOOK_PREFIX}, or null otherwise. */
    public static HorseLook byLookId(String lookId) {
        // For example, "monture:cheval_feu" becomes "cheval_feu" after substring(8) and returns
        // that kind's recipe. Unlike byKind there is no fallback: an unregistered id after the
        // prefix, such as "monture:inconnu", returns null.
        if (lookId != null && lookId.startsWith(LOOK_PREFIX)) {
            return BY_KIND.get(lookId.substring(LOOK_PREFIX.length()));
        }
        // A null look id, or one without the prefix, ends here.
        return null;
    }

    /** The look id that selects this kind's recipe. */
    public static String lookId(String kindId) { return LOOK_PREFIX + kindId; }
}
