/*
 * Builds the visual style of a crate: a shape, a rarity category, a content kind and four resolved
 * colour ramps plus two glow colours. Styles come from four constructors: the SHAPES grid through
 * of(), the three toon families through toon(), Create vote models through createVote() and
 * createMalle(), and tiered trunks through malleTier(). forCrate() maps a crate id to a kind and
 * rarity and always builds a tier-0 trunk. It caches one instance per id. The toon field tells the
 * families apart: -1 for grid shapes, 0 to 2 for toons, and otherwise a Create model index that
 * isCreate() detects by the shape name prefix.
 */
package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Look;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Style d'un coffre : une forme nommee, une categorie (rarete), un type de contenu
 * (embleme, accents, halo) et les palettes de matiere resolues.
 * Deterministe : meme cle -> meme coffre.
 */
final class GrandStyle {

    /** Categorie de rarete ; scale = echelle d'affichage. */
    enum Category {
        /**
         * level() is the ordinal, so the order of these constants drives level(), elite(), rich()
         * and the row picked in SHAPES; reordering or inserting a constant shifts all of them.
         */
        BOIS("Bois", 0.82f), FER("Fer", 1.00f), OR("Or", 1.14f), DIAMANT("Diamant", 1.28f), PRESTIGE("Prestige", 1.45f);
        final String label; final float scale;
        Category(String l, float s){ label = l; scale = s; }
        int level(){ return ordinal(); }
    }

    /** Type de contenu -> emblème, accents, couleurs de halo propres. */
    enum Kind {
        /**
         * Each accent ramp has four entries, darkest first, because saturate(), mixRamp() and
         * look() read indices 0 to 3; VOTE's null emblem is what makes vote() true for styles of
         * this kind.
         */
        VOTE("Vote", null, new int[]{0x8E7E5C,0xD6CAAA,0xE4DAC0,0xFFF6DE}, 0xFFC24A, 0xFFE8A0),
        ARMOR("Armure", ChestStyle.Emblem.SHIELD, new int[]{0x16244A,0x2A4886,0x34589C,0x5C8AD0}, 0x5CC8FF, 0xC8F0FF),
        WEAPON("Armes", ChestStyle.Emblem.SWORDS, new int[]{0x3E0A10,0x8A1C22,0xA02A2A,0xD4544A}, 0xFF5530, 0xFFC0A0),
        COMPANION("Compagnon", ChestStyle.Emblem.PAW, new int[]{0x1A3216,0x3A6A2C,0x4A7E36,0x7CB454}, 0x9CFF5A, 0xE0FFC0),
        MOUNT("Montures", ChestStyle.Emblem.SHOE, new int[]{0x24140A,0x553222,0x643C2A,0x8E5E44}, 0xFFB347, 0xFFE0A8),
        DANSES("Danses", ChestStyle.Emblem.NOTE, new int[]{0x44082E,0x921C72,0xAA2A88,0xE062BC}, 0xFF5AD8, 0xFFC8F2),
        DUOS("Duos", ChestStyle.Emblem.NOTE, new int[]{0x4C1222,0xAA3656,0xC0486A,0xF08AA2}, 0xFF7A9A, 0xFFD0DA),
        POSES("Poses", ChestStyle.Emblem.NOTE, new int[]{0x0C2C32,0x1C6670,0x267C86,0x56B2B8}, 0x7AE0FF, 0xD0F6FF),
        GROUPE("Groupe", ChestStyle.Emblem.NOTE, new int[]{0x6E2406,0xCC4812,0xE45E1A,0xFF9448}, 0xFFC24A, 0xFFEAB0),
        PRESTIGE("Prestige", ChestStyle.Emblem.DIAMOND, new int[]{0x2A0A44,0x6A1EA0,0x8A2ACC,0xD070FF}, 0xD07DFF, 0xF8E0FF);
        final String label; final ChestStyle.Emblem emblem; final int[] accent; final int glow, glow2;
        Kind(String l, ChestStyle.Emblem e, int[] ac, int g, int g2){ label = l; emblem = e; accent = ac; glow = g; glow2 = g2; }
    }

    /** Forme nommee, avec sa description. */
    enum Shape {
        /**
         * Shapes whose name starts with VOTE_ are treated as Create models by isCreate(), so
         * renaming one changes isToon(), isCreate() and the key.
         */
        PLANKS("Caisse de planches", "Planches clouees, croisillons, couvercle a lattes"),
        BARREL("Coffret tonneau", "Douelles cerclees, couvercle bombe, loquet de bois"),
        WOOD_FRAME("Coffre de charpentier", "Cadre de chene sombre, panneaux clairs, couvercle plat"),
        IRON_FRAME("Coffre de forge", "La silhouette A : cadre de fer rivete, panneaux a briques"),
        SAFE("Coffre-fort", "Caisson d'acier epais, cadran qui tourne, gonds a verrous"),
        IRON_DOME("Malle blindee", "Plaques de fer rivetees, couvercle bombe, cadenas"),
        GOLD_FRAME("Coffre royal", "Cadre d'or grave, coins sculptes, laque de couleur"),
        GOLD_DOME("Tresor bombe", "Velours capitonne, sangles d'or, cadenas, poignees"),
        GOLD_TEMPLE("Ecrin a gradins", "Colonnes d'or, couvercle a gradins, medaillon"),
        CRYSTAL("Coffre de cristal", "Glace taillee, crete et grappes de diamant"),
        RELIQUARY("Reliquaire de diamant", "Colonnes de diamant, deux portes, petites ailes"),
        FORTRESS("Forteresse de diamant", "Cadre de diamant massif, pointes, cimier, losange serti"),
        CELESTE("Trone celeste", "Marbre et or, grandes ailes, aureole, socle a marches"),
        ARCANE("Relique arcane", "Obsidienne a runes, obelisques, couvercle qui levite, oeil"),
        ROYAL("Coffre imperial", "Laque violette, or massif, pointes, cimier, ailes, socle"),
        TOON_CHUNKY("Coffre pirate", "Planches, ventre rond, gros couvercle bombe, cornieres, anneaux de corde"),
        TOON_PUFFY("Coffre royal", "Dome haut et lisse, pieds griffus, filigranes, gemmes serties, serrure ecusson"),
        TOON_TROPHY("Coffre arcade", "Jeu mobile : couvercle enorme, bandes epaisses, gros boulons, butoirs, joints lumineux"),
        VOTE_URNE("Urne mecanique", "Boitier d'andesite, fente de vote en laiton, roue dentee qui tourne quand le bulletin tombe"),
        VOTE_COLIS("Colis Create", "Carton renforce, sangles de laiton, etiquette VOTE, rabats qui s'ouvrent"),
        VOTE_FRET("Caisse de fret", "Epicea cercle de laiton, coins de laiton, pochoir VOTE, couvercle qui saute"),
        VOTE_ENGRENAGES("Coffre a engrenages", "Boitier de laiton, deux roues dentees et une bielle qui leve le couvercle"),
        VOTE_PNEUMATIQUE("Boite pneumatique", "Cuivre patine, tuyau, manometre, trappe qui saute dans un jet de vapeur"),
        VOTE_MALLE("Malle d'ingenieur", "Epicea et cuivre rivete, sangles de cuir, boucles, manometre, poignee de laiton"),
        VOTE_MALLE1("Malle de voyage", "Epicea cercle de cuivre, deux sangles, manometre, plaque VOTE gravee"),
        VOTE_MALLE2("Malle bombee", "Cuir fauve, couvercle bombe, trois sangles, coins de laiton, compteur, manivelle"),
        VOTE_MALLE3("Malle haute", "Toile ciree, ceinture a grosse boucle, coins de cuivre, voyant, soupape"),
        VOTE_MALLE4("Coffret plat", "Cuir sombre, couvercle chanfreine, quatre petites boucles, deux cadrans, hublot a engrenage"),
        VOTE_MALLE5("Malle d'expedition", "Epicea et bandes de cuivre, sangles croisees sur le couvercle, thermometre, etiquette");
        final String label, pitch;
        Shape(String l, String p){ label = l; pitch = p; }
    }

    /** Formes par categorie : ligne = Category.ordinal(), colonne = variante. */
    static final Shape[][] SHAPES = {
        /* BOIS  */ {Shape.PLANKS, Shape.BARREL, Shape.WOOD_FRAME},
        /* FER   */ {Shape.IRON_FRAME, Shape.SAFE, Shape.IRON_DOME},
        /* OR    */ {Shape.GOLD_FRAME, Shape.GOLD_DOME, Shape.GOLD_TEMPLE},
        /* DIAM  */ {Shape.CRYSTAL, Shape.RELIQUARY, Shape.FORTRESS},
        /* PREST */ {Shape.CELESTE, Shape.ARCANE, Shape.ROYAL},
    };
    /** Types de contenu proposes par categorie. */
    static final Kind[][] KINDS = {
        /* 0 vote  */ {Kind.VOTE},
        /* 1 fer   */ {Kind.ARMOR, Kind.WEAPON, Kind.COMPANION},
        /* 2 or    */ {Kind.MOUNT, Kind.DANSES, Kind.DUOS, Kind.POSES, Kind.GROUPE},
        /* 3 diam  */ {Kind.ARMOR, Kind.WEAPON, Kind.COMPANION},
        /* 4 prest */ {Kind.PRESTIGE},
    };

    // --- Palettes : ombre -> milieu -> lumiere ---------
    static final int[] STEEL = {0x5A5252,0x938989,0xBBB2B2,0xE4DEDE};     // acier froid
    /**
     * Several styles hold these arrays directly as their panel, metal, trim or stone, so writing
     * into a style's ramp would change every style sharing that palette.
     */
    static final int[] IRON = {0x26262E,0x4A4B55,0x6A6C78,0x9C9EAA};      // fer rivete
    static final int[] SILVER = {0x4E5868,0x8E9AAC,0xC0CAD8,0xF2F6FF};    // argent
    static final int[] BLUE_SILVER = {0x34405C,0x6E7EA2,0x9EAED0,0xDCE6FA};
    static final int[] GOLD = {0x6A3E0E,0xB0781C,0xE2A832,0xFFE07A};     // laiton royal
    static final int[] BRIGHT_GOLD = {0x7A4A10,0xC88A1E,0xF2BE3A,0xFFF0A0};
    static final int[] DIAMOND = {0x14505C,0x2E98A8,0x58C8D4,0xB8F6FA};  // diamant froid lisible
    static final int[] DIAMOND_WHITE = {0x3A8A98,0x7AD4E0,0xB4F0F4,0xFFFFFF};
    static final int[] DARK_OAK = {0x24160A,0x3E2814,0x4E3419,0x6E4C28};  // chene sombre (charpentier)
    static final int[] OAK = {0x4A3018,0x8A6236,0x9C7040,0xC09460};
    static final int[] SPRUCE = {0x2A1A0C,0x5A3C1E,0x6A4626,0x8E6438};    // sapin
    static final int[] OBSIDIAN = {0x08040E,0x1A0C2A,0x24103A,0x402868};  // obsidienne profonde (prestige)
    static final int[] MARBLE = {0xA49CB4,0xE4DEEE,0xF2EEF8,0xFFFFFF};    // marbre (celeste)

    /**
     * For grid styles this is the SHAPES column (0 to 2); for every other constructor it repeats
     * the toon or model index.
     */
    final Category category;
    final int variant;
    final Shape shape;
    final Kind kind;
    /** Couleurs de matiere resolues. */
    final int[] panel;   // corps (4 ramps)
    final int[] metal;   // cadres/liserés ornementaux (4 ramps)
    final int[] trim;    // détails de pointe (4 ramps)
    final int[] stone;   // pièces en pierre ornementale (4 ramps)
    final int glow;
    final int glow2;
    final ChestStyle.Emblem emblem;
    /** Corps en planches. */
    final boolean planks;

    /** Index de modele : famille toon (0 pirate, 1 royal, 2 arcade), modele Create, ou -1 pour les formes de SHAPES. */
    final int toon;
    /**
     * Indexed by the toon constructor's first argument, so toon() accepts only 0, 1 or 2 and
     * throws ArrayIndexOutOfBoundsException otherwise.
     */
    static final Shape[] TOONS = {Shape.TOON_CHUNKY, Shape.TOON_PUFFY, Shape.TOON_TROPHY};

    // --- Palettes toon : ombre -> milieu -> lumiere ----------
    static final int[] T_WOOD = {0x4A220C,0x9A4E1C,0xC46A26,0xF0A048};
    static final int[] T_IRON = {0x1E1E2A,0x3E4258,0x60667E,0x9AA2C0};
    static final int[] T_BRASS = {0x5A3208,0xB0741A,0xE0A030,0xFFE080};
    static final int[] T_STEEL = {0x2A2E3E,0x5A6282,0x8E98BA,0xE0E8FF};
    static final int[] T_GOLD = {0x7A3E06,0xD08A10,0xFFC21E,0xFFF27A};
    static final int[] T_DIAMOND = {0x0A5A78,0x18A8D0,0x48E0FF,0xD8FFFF};
    static final int[] T_WHITE = {0x6A8AA0,0xB8E0F0,0xE8FCFF,0xFFFFFF};

    private GrandStyle(int toonV, Category cat, Kind kind){
        // variant and toon get the same value, so key() appends the category for every toon style.
        toon = toonV; category = cat; variant = toonV;
        shape = TOONS[toonV]; this.kind = kind;
        emblem = kind.emblem;
        planks = cat == Category.BOIS;
        // The glow values are copied into locals so that a category case can override them before
        // the final fields are set once, at the end of the constructor.
        int g = kind.glow, g2 = kind.glow2;
        // Palette propre a la categorie.
        switch (cat) {
            // Within wood, family 1 gets its own red panel ramp and family 2 swaps iron for brass
            // on the metal ramp.
            case BOIS -> { panel = toonV == 1 ? new int[]{0x5A1A10,0xA83A22,0xCC5030,0xF08A5A} : T_WOOD; metal = toonV == 2 ? T_BRASS : T_IRON; trim = T_BRASS; stone = T_WOOD; }
            case FER -> { panel = mixRamp(T_STEEL, saturate(kind.accent), 0.38f); metal = T_IRON; trim = toonV == 1 ? T_WHITE : T_STEEL; stone = T_STEEL; }
            case OR -> { panel = kind == Kind.MOUNT ? new int[]{0x5A1408,0xB02A10,0xD84018,0xFF8A50} : saturate(kind.accent); metal = T_GOLD; trim = T_GOLD; stone = T_GOLD; }
            // Diamond replaces the kind's glow pair whatever the kind, unlike the grid
            // constructor, where only armour is overridden.
            case DIAMANT -> { panel = mixRamp(T_DIAMOND, saturate(kind.accent), 0.40f); metal = T_DIAMOND; trim = T_WHITE; stone = T_WHITE; g = 0x7CE8FF; g2 = 0xE8FFFF; }
            // The default case covers PRESTIGE, the only category left.
            default -> { panel = new int[]{0x3A0A6A,0x7A1ACC,0x9A30F0,0xD890FF}; metal = T_GOLD; trim = T_GOLD; stone = new int[]{0x6A0A5A,0xC020A8,0xFF5AE0,0xFFD0F8}; g = 0xFF6AF0; g2 = 0xFFE0FF; }
        }
        glow = g; glow2 = g2;
    }
    /** Version plus saturee et plus claire d'une rampe. */
    static int[] saturate(int[] a){
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            // The mask pulls the three 0 to 255 channels out of a 0xRRGGBB value; any alpha byte
            // in the input is ignored.
            float[] hsb = Color.RGBtoHSB((a[i] >> 16) & 255, (a[i] >> 8) & 255, a[i] & 255, null);
            // Saturation becomes s*1.35+0.1 and brightness b*1.12+0.04, each capped at 1; for
            // example, s=0.5 and b=0.5 give 0.775 and 0.6. The mask drops the opaque alpha byte
            // that HSBtoRGB adds.
            o[i] = Color.HSBtoRGB(hsb[0], Math.min(1f, hsb[1] * 1.35f + 0.1f), Math.min(1f, hsb[2] * 1.12f + 0.04f)) & 0xFFFFFF;
        }
        return o;
    }
    /** Coffre dans une famille toon, palette selon la categorie et le type. */
    static GrandStyle toon(int v, Category cat, Kind kind){ return new GrandStyle(v, cat, kind); }
    /**
     * Only styles made by toon() pass; Create models also have toon >= 0 but are excluded by their
     * VOTE_ shape.
     */
    boolean isToon(){ return toon >= 0 && !isCreate(); }

    /**
     * createVote() takes indices 0 to 5 here; MALLES holds five trunks that createMalle() maps to
     * models 10 to 14.
     */
    static final Shape[] CREATE_VOTES = {Shape.VOTE_URNE, Shape.VOTE_COLIS, Shape.VOTE_FRET, Shape.VOTE_ENGRENAGES, Shape.VOTE_PNEUMATIQUE, Shape.VOTE_MALLE};
    static final Shape[] MALLES = {Shape.VOTE_MALLE1, Shape.VOTE_MALLE2, Shape.VOTE_MALLE3, Shape.VOTE_MALLE4, Shape.VOTE_MALLE5};
    /** Malle de la serie MALLES (index 0 a 4), modele 10 + index. */
    static GrandStyle createMalle(int category){ return new GrandStyle(10 + category, MALLES[category]); }

    /** Cache du style par identifiant de coffre. */
    private static final Map<String, GrandStyle> BY_CRATE = new HashMap<>();

    /**
     * Synchronized because the backing HashMap is not thread-safe. A null id is stored under the
     * empty string, which mapCrate() sends to the default case. Repeated calls with the same id
     * return the same instance.
     */
    static synchronized GrandStyle forCrate(String crateId){
        return BY_CRATE.computeIfAbsent(crateId == null ? "" : crateId, GrandStyle::mapCrate);
    }

    private static GrandStyle mapCrate(String crateId){
        Category rarity; Kind kind;
        // Ids that are not listed, including the empty string, fall to iron armour. Three ids
        // share the DANSES kind.
        switch (crateId) {
            case "vote"              -> { rarity = Category.BOIS;     kind = Kind.VOTE; }
            case "arme"              -> { rarity = Category.FER;      kind = Kind.WEAPON; }
            case "compagnon"         -> { rarity = Category.FER;      kind = Kind.COMPANION; }
            case "elite"             -> { rarity = Category.DIAMANT;  kind = Kind.ARMOR; }
            case "arme_elite"        -> { rarity = Category.DIAMANT;  kind = Kind.WEAPON; }
            case "compagnon_elite"   -> { rarity = Category.DIAMANT;  kind = Kind.COMPANION; }
            case "caisse_montures"   -> { rarity = Category.OR;       kind = Kind.MOUNT; }
            case "caisse_cosmetiques",
                 "caisse_emotes",
                 "caisse_emotes_danses" -> { rarity = Category.OR;    kind = Kind.DANSES; }
            case "caisse_emotes_duos"   -> { rarity = Category.OR;    kind = Kind.DUOS; }
            case "caisse_emotes_poses"  -> { rarity = Category.OR;    kind = Kind.POSES; }
            case "caisse_emotes_groupe" -> { rarity = Category.OR;    kind = Kind.GROUPE; }
            case "caisse_prestige"   -> { rarity = Category.PRESTIGE; kind = Kind.PRESTIGE; }
            default                  -> { rarity = Category.FER;      kind = Kind.ARMOR; }
        }
        // Every id ends up as the tier-0 trunk (VOTE_MALLE1, model 10), so the id only changes the
        // kind, glow and key. For example, "arme" gives iron/WEAPON, glow 0xCFE0FF and the key
        // "grand/vote_malle1_weapon_fer".
        return malleTier(0, rarity, kind);
    }

    /** Malle de gamme : ligne 0 -> malle de voyage (modele 10), sinon malle d'expedition (modele 14). */
    static GrandStyle malleTier(int tier, Category rarity, Kind kind){
        // Any tier other than 0 picks model 14, which matches MALLES index 4 under createMalle()'s
        // 10 + index numbering, just as tier 0 matches index 0.
        return new GrandStyle(tier == 0 ? 10 : 14, tier == 0 ? Shape.VOTE_MALLE1 : Shape.VOTE_MALLE5, rarity, kind);
    }

    /** Malle Create en bois ; seul le halo depend de la categorie. */
    private GrandStyle(int variantIdx, Shape forme, Category rarity, Kind kind){
        // Body ramps are fixed wood, iron and brass whatever the rarity, and planks is always
        // true; kind still supplies the emblem.
        toon = variantIdx; category = rarity; variant = variantIdx; shape = forme; this.kind = kind;
        emblem = kind.emblem; planks = true;
        panel = T_WOOD; metal = T_IRON; trim = T_BRASS; stone = T_WOOD;
        // Halo selon la categorie.
        int g = switch (rarity) { case BOIS -> 0xFFC24A; case FER -> 0xCFE0FF; case OR -> 0xFFD040; case DIAMANT -> 0x7CE8FF; case PRESTIGE -> 0xD070FF; };
        int g2 = switch (rarity) { case BOIS -> 0xFFF0B0; case FER -> 0xF4F8FF; case OR -> 0xFFF4C0; case DIAMANT -> 0xE8FFFF; case PRESTIGE -> 0xF8E0FF; };
        glow = g; glow2 = g2;
    }
    /** Coffre de vote Create, modele 0 a 5 de CREATE_VOTES. */
    static GrandStyle createVote(int model){ return new GrandStyle(model, CREATE_VOTES[model]); }
    /** Coffre Create de vote : bois, sans embleme, halo du vote. */
    private GrandStyle(int model, Shape forme){
        // Category is forced to BOIS and emblem to null, so vote() is true and level() is 0 for
        // every Create vote model, including trunks from createMalle().
        toon = model; category = Category.BOIS; variant = model; shape = forme; kind = Kind.VOTE;
        emblem = null; planks = true;
        panel = T_WOOD; metal = T_IRON; trim = T_BRASS; stone = T_WOOD;
        glow = 0xFFC24A; glow2 = 0xFFF0B0;
    }
    /**
     * This test is computed from the shape's name on each call, not stored.
     */
    boolean isCreate(){ return shape.name().startsWith("VOTE_"); }

    private GrandStyle(Category category, int variant, Kind kind){
        // -1 marks grid styles: isToon() is false and key() leaves out the category.
        toon = -1;
        this.category = category; this.variant = variant;
        this.shape = SHAPES[category.ordinal()][variant]; this.kind = kind;
        emblem = kind.emblem;
        int[] acc = kind.accent;
        int g = kind.glow, g2 = kind.glow2;
        switch (category) {
            case BOIS -> {
                // coffres de bois en planches : le corps prend le bois de sa forme.
                panel = switch (shape) { case PLANKS -> OAK; case BARREL -> SPRUCE; default -> Kind.VOTE.accent; };
                // Only the barrel gets iron framing; both other wood shapes resolve to dark oak.
                metal = shape == Shape.WOOD_FRAME ? DARK_OAK : (shape == Shape.BARREL ? IRON : DARK_OAK);
                trim = IRON; stone = DARK_OAK; planks = true;
            }
            // The armoured dome blends its accent with IRON at weight 0.45 through Col.mix. The
            // safe swaps the roles of the two metals: iron frame with steel trim, against steel
            // frame with iron trim on the others.
            case FER -> { panel = shape == Shape.IRON_DOME ? mixRamp(acc, IRON, 0.45f) : acc;
                          metal = shape == Shape.SAFE ? IRON : STEEL; trim = shape == Shape.SAFE ? STEEL : IRON; stone = IRON; planks = false; }
            case OR -> { panel = acc; metal = GOLD; trim = BRIGHT_GOLD; stone = GOLD; planks = false; }
            case DIAMANT -> { panel = shape == Shape.CRYSTAL ? mixRamp(acc, DIAMOND_WHITE, 0.35f) : acc;
                              metal = DIAMOND; trim = shape == Shape.FORTRESS ? BRIGHT_GOLD : DIAMOND_WHITE; stone = DIAMOND_WHITE; planks = false; }
            // Prestige palettes depend on the shape. Celeste and arcane replace the kind's glow
            // pair, while the third shape, ROYAL, keeps it.
            default -> { switch (shape) {
                case CELESTE -> { panel = MARBLE; metal = BRIGHT_GOLD; trim = BRIGHT_GOLD; stone = MARBLE; g = 0xFFE070; g2 = 0xFFFBE0; }
                case ARCANE -> { panel = OBSIDIAN; metal = new int[]{0x0E0E12,0x22222A,0x30303A,0x4C4C5A}; trim = BRIGHT_GOLD; stone = OBSIDIAN; g = 0xFF5AE0; g2 = 0xFFE0F8; }
                default -> { panel = acc; metal = BLUE_SILVER; trim = BRIGHT_GOLD; stone = new int[]{0x1A1030,0x34285A,0x463A74,0x6A5CA0}; } }
                planks = false; }
        }
        // Only the first glow is replaced, so diamond armour keeps ARMOR's second glow colour.
        if (category == Category.DIAMANT && kind == Kind.ARMOR) g = 0x7CE8FF; // halo diamant pour l'armure diamant
        glow = g; glow2 = g2;
    }
    /**
     * v must be 0, 1 or 2, the column count of every SHAPES row, or the array lookup throws.
     */
    static GrandStyle of(Category c, int v, Kind k){ return new GrandStyle(c, v, k); }
    /**
     * Both ramps need at least four entries. The result is a new array, so neither input palette
     * is changed.
     */
    static int[] mixRamp(int[] a, int[] b, float t){
        int[] o = new int[4];
        for (int i=0;i<4;i++) o[i] = Col.mix(a[i], b[i], t);
        return o;
    }
    /**
     * Example: a grid IRON_FRAME armour style gives "grand/iron_frame_armor", and a toon wood
     * pirate vote gives "grand/toon_chunky_vote_bois".
     */
    String key(){ return "grand/" + shape.name().toLowerCase() + "_" + kind.name().toLowerCase() + (toon >= 0 ? "_" + category.name().toLowerCase() : ""); }
    /**
     * True for Kind.VOTE styles and for all Create models built by createVote() or createMalle().
     */
    boolean vote(){ return emblem == null; }
    /** Coffre d'emotes en duo. */
    boolean duo(){ return kind == Kind.DUOS; }
    int level(){ return category.level(); }
    /**
     * Only DIAMANT and PRESTIGE reach level 3; rich() also includes OR.
     */
    boolean elite(){ return level() >= 3; }
    boolean rich(){ return level() >= 2; }
    boolean prestige(){ return category == Category.PRESTIGE; }
    float scale(){ return category.scale; }
    /**
     * The last argument is the key's hash code, so styles with equal keys produce equal Look
     * inputs, including styles built separately.
     */
    Look look(){ return new Look(new int[]{panel[1], metal[2], panel[0], glow2, glow}, null, 0f, true, key().hashCode()); }
}
