package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.town.sim.BlockRules;

import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.Tags;

/**
 * Catalogue des blocs vus par le bourg. Interroge les tags (dont {@code ranks:bourg_avoid}) et
 * {@code BlockRules} une fois par bloc, puis memoise le resultat (au plus 8192 entrees par cache).
 */
final class TownBlocks
{
    private TownBlocks() {}

    // ===== Tags du mod =====
    /** Blocs a eviter : interdits au sol et aux pieds. */
    static final TagKey<Block> AVOID = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("ranks", "bourg_avoid"));

    // ===== Octet de forme =====
    /** Le bloc ne sert pas de sol. */
    static final byte FORBID_FLOOR = 1;
    /** Le bloc est interdit aux pieds. */
    static final byte FORBID_FEET = 2;
    /** Rail ou voie. */
    static final byte RAIL = 4;
    /** Bloc a contourner. */
    static final byte AVOID_AROUND = 8;
    /** Porte franchissable. */
    static final byte PASS_DOOR = 16;
    /** Revetement de rue. */
    static final byte STREET = 32;
    /** Flore. */
    static final byte FLORA = 64;

    // ===== Octet POI (0 = pas un POI) =====
    static final byte POI_NONE = 0;
    static final byte POI_DOOR = 1;
    static final byte POI_GATE = 2;
    static final byte POI_FORGE = 3;
    static final byte POI_TAVERN = 4;
    static final byte POI_LECTERN = 5;
    static final byte POI_FIELD = 6;
    static final byte POI_BELL = 7;
    static final byte POI_STALL = 8;
    static final byte POI_BENCH = 9;
    static final byte POI_WELL = 10;
    static final byte POI_CAMPFIRE = 11;
    static final byte POI_HAY = 12;
    static final byte POI_FARMLAND = 13;
    static final byte POI_ALAMBIC = 14;
    static final byte POI_HERBES = 15;
    static final byte POI_ENCHANT = 16;
    static final byte POI_BIBLIO = 17;
    static final byte POI_TISSAGE = 18;
    static final byte POI_CARTO = 19;
    static final byte POI_ARCHERIE = 20;
    static final byte POI_CIBLE = 21;
    static final byte POI_FUMOIR = 22;
    static final byte POI_FOUR = 23;
    static final byte POI_TAILLE = 24;
    static final byte POI_MEULE = 25;
    static final byte POI_ARMURERIE = 26;
    static final byte POI_RUCHE = 27;
    static final byte POI_ENCLOS = 28;
    static final byte POI_QUAI = 29;
    static final byte POI_MACHINE = 30;
    static final byte POI_GARE = 31;
    static final byte POI_JUKEBOX = 32;
    static final byte POI_NOTE = 33;
    static final byte POI_ETABLI = 34;
    static final byte POI_POTERIE = 35;
    static final byte POI_MANNEQUIN = 36;
    static final byte POI_ECURIE_CHEVAL = 37;
    static final byte POI_CHANTIER = 38;
    static final byte POI_JARDIN = 39;
    static final byte POI_FOURNEAU = 40;
    static final byte POI_TOUR_MAGE = 41;
    static final byte POI_GRENIER = 42;
    static final byte POI_RATELIER = 43;
    static final byte POI_RIVE = 44;
    static final byte POI_AERODROME = 45;
    /** Taille des tables indexees par type de POI. */
    static final int POI_TYPES = 48;

    /** Nom par type de POI ; vide si le type n'a pas de nom. */
    static final String[] POI_NAMES = new String[POI_TYPES];
    static final String[] POI_PLURALS = new String[POI_TYPES];
    static {
        // Row i holds the singular and plural for POI code i, so rows must stay in the order of
        // the POI_* constants. The last row is code 41.
        final String[][] n = {{"", ""}, {"maison", "maisons"}, {"portillon", "portillons"}, {"forge", "forges"},
            {"taverne", "tavernes"}, {"pupitre", "pupitres"}, {"composteur", "composteurs"}, {"cloche", "cloches"},
            {"etal", "etals"}, {"banc", "bancs"}, {"puits", "puits"}, {"feu de camp", "feux de camp"},
            {"ecurie", "ecuries"}, {"champ", "champs"}, {"alambic", "alambics"}, {"chaudron d'herboriste", "chaudrons d'herboriste"},
            {"table d'enchantement", "tables d'enchantement"}, {"bibliotheque", "bibliotheques"},
            {"metier a tisser", "metiers a tisser"}, {"table de cartographie", "tables de cartographie"},
            {"table d'archerie", "tables d'archerie"}, {"cible", "cibles"},
            {"fumoir", "fumoirs"}, {"four", "fours"}, {"tailleur de pierre", "tailleurs de pierre"}, {"meule", "meules"},
            {"armurerie", "armureries"}, {"ruche", "ruches"}, {"enclos", "enclos"}, {"ponton", "pontons"},
            {"machine", "machines"}, {"gare", "gares"}, {"jukebox", "jukebox"}, {"bloc musical", "blocs musicaux"},
            {"etabli", "etablis"}, {"poterie", "poteries"}, {"mannequin", "mannequins"},
            {"ecurie a chevaux", "ecuries a chevaux"}, {"chantier", "chantiers"}, {"jardin", "jardins"},
            {"haut fourneau", "hauts fourneaux"}, {"tour du mage", "tours du mage"}};
        // Codes past the table (42 to 47) start as empty strings, so no array slot is ever left
        // null.
        for (int i = 0; i < POI_TYPES; i++) { POI_NAMES[i] = i < n.length ? n[i][0] : ""; POI_PLURALS[i] = i < n.length ? n[i][1] : ""; }
        // These names are set after the loop because the loop writes "" to every slot past the
        // table and would erase them if they came first.
        POI_NAMES[POI_AERODROME] = "aerodrome"; POI_PLURALS[POI_AERODROME] = "aerodromes";
        POI_NAMES[POI_RIVE] = "berge"; POI_PLURALS[POI_RIVE] = "berges";
        POI_NAMES[POI_GRENIER] = "grenier de garnison"; POI_PLURALS[POI_GRENIER] = "greniers de garnison";
        POI_NAMES[POI_RATELIER] = "ratelier d'armes"; POI_PLURALS[POI_RATELIER] = "rateliers d'armes";
    }

    // ===== Octet auxiliaire =====
    static final byte AUX_BOOKSHELF = 1;
    static final byte AUX_WATER = 2;
    static final byte AUX_FLORA = 4;
    static final byte AUX_PLANK_FLOOR = 8;
    static final byte AUX_DEEP_WATER = 64;
    static final byte AUX_SEAT = (byte)0x80;

    // Caches par bloc ; UNKNOWN = pas encore calcule.
    private static final Reference2ByteOpenHashMap<Block> FLAGS = new Reference2ByteOpenHashMap<>();
    private static final Reference2ByteOpenHashMap<Block> POIS = new Reference2ByteOpenHashMap<>();
    static { FLAGS.defaultReturnValue((byte) -1); POIS.defaultReturnValue((byte) -1); }
    private static final byte UNKNOWN = (byte)-1;
    /** Resultat memoise de {@code BlockRules.pickFlower} par bloc. */
    private static final Reference2ByteOpenHashMap<Block> FLOWERS = new Reference2ByteOpenHashMap<>();
    /** Resultat memoise de {@code BlockRules.potterBlock} par bloc. */
    private static final Reference2ByteOpenHashMap<Block> POTTER = new Reference2ByteOpenHashMap<>();
    static { FLOWERS.defaultReturnValue(UNKNOWN); POTTER.defaultReturnValue(UNKNOWN); }
    /** Motifs de chemin d'identifiant qui signalent une machine. */
    private static final String[] MACHINE_WORDS = com.solvinix.town.sim.BlockRules.MACHINE_WORDS;
    private static final Reference2ByteOpenHashMap<Block> AUX = new Reference2ByteOpenHashMap<>();

    /** Direction x du devant pour un yaw sur un octet (quart de tour arrondi). */
    static int frontDx(byte yaw)
    {
        // The yaw byte spans a full turn in 256 steps, so 64 steps make a quarter turn. Adding 32
        // rounds to the nearest quarter, and the 0xFF mask stops a negative byte from
        // sign-extending. Example: yaw 100 gives (100+32)>>6 = 2, so dx 0. Byte -32 is read as 224
        // and gives quarter 0.
        int q = (((yaw & 0xFF) + 32) >> 6) & 3;
        return q == 1 ? -1 : q == 3 ? 1 : 0;
    }

    /** Direction z du devant pour un yaw sur un octet (quart de tour arrondi). */
    static int frontDz(byte yaw)
    {
        // Same quarter rounding as frontDx. Quarter 0 faces +z and quarter 2 faces -z. Example:
        // yaw 224 gives (224+32)>>6 = 4, masked to 0, so dz +1.
        int q = (((yaw & 0xFF) + 32) >> 6) & 3;
        return q == 0 ? 1 : q == 2 ? -1 : 0;
    }

    /** Vrai si la hauteur d'appui (en seiziemes de bloc) correspond a une marche au-dessus de py. */
    static boolean stepUp(int stand16, int py)
    {
        // The inclusive range runs from half a block above py+1 to half a block above py+2.
        // Example: py 64 accepts stand16 from 1048 to 1064.
        return stand16 >= (py + 1) * 16 + 8 && stand16 <= (py + 2) * 16 + 8;
    }

    /** Vide tous les caches par bloc. */
    static void clearCache() { FLAGS.clear(); POIS.clear(); AUX.clear(); FLOWERS.clear(); POTTER.clear(); }

    /** Memoise {@code BlockRules.potterBlock} par bloc ; une exception vaut false. */
    static boolean potter(BlockState st)
    {
        Block b = st.getBlock();
        byte v = POTTER.getByte(b);
        // A thrown exception is stored as false just like a normal result, so it is not retried.
        // Once the cache holds 8192 entries, new blocks are recomputed on every call.
        if (v == UNKNOWN) { boolean r; try { r = BlockRules.potterBlock(st); } catch (RuntimeException e) { r = false; } v = (byte)(r ? 1 : 0); if (POTTER.size() < 8192) POTTER.put(b, v); }
        return v == 1;
    }

    /** Memoise {@code BlockRules.pickFlower} par bloc ; une exception vaut false. */
    static boolean flower(BlockState st)
    {
        Block b = st.getBlock();
        byte v = FLOWERS.getByte(b);
        if (v == UNKNOWN) { boolean r; try { r = BlockRules.pickFlower(st); } catch (RuntimeException e) { r = false; } v = (byte)(r ? 1 : 0); if (FLOWERS.size() < 8192) FLOWERS.put(b, v); }
        return v == 1;
    }

    // ===== Forme du bloc =====
    static byte flags(BlockState st)
    {
        Block b = st.getBlock();
        byte cached = FLAGS.getByte(b);
        if (cached != UNKNOWN) return cached;
        cached = computeFlags(st, b);
        // When the cache is full the value is still returned, just not stored.
        if (FLAGS.size() < 8192) FLAGS.put(b, cached);
        return cached;
    }
    private static byte computeFlags(BlockState st, Block b)
    {
        int f = 0;
        // Campfires, powder snow and the avoid tag appear in both lists, so they forbid both the
        // floor and the feet.
        if (st.is(BlockTags.LEAVES) || st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES) || st.is(Blocks.SCAFFOLDING)
            || st.is(BlockTags.BEDS) || st.is(Tags.Blocks.CHESTS) || st.is(Tags.Blocks.BARRELS) || st.is(BlockTags.FENCES)
            || st.is(BlockTags.WALLS) || st.is(BlockTags.FENCE_GATES) || com.solvinix.town.sim.BlockRules.farmland(st) || st.is(Blocks.MAGMA_BLOCK)
            || st.is(Blocks.CACTUS) || st.is(BlockTags.CAMPFIRES) || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.HONEY_BLOCK)
            || st.is(Blocks.SLIME_BLOCK) || st.is(AVOID)) f |= FORBID_FLOOR;
        if (com.solvinix.town.sim.BlockRules.noFloor(st)) f |= FORBID_FLOOR;
        if (st.is(BlockTags.FIRE) || b instanceof SweetBerryBushBlock || st.is(Blocks.COBWEB) || st.is(Blocks.WITHER_ROSE)
            || st.is(Blocks.POWDER_SNOW) || st.is(Blocks.POINTED_DRIPSTONE) || st.is(BlockTags.CAMPFIRES)
            || st.is(Blocks.NETHER_PORTAL) || st.is(Blocks.END_PORTAL) || st.is(AVOID)) f |= FORBID_FEET;
        if (st.is(BlockTags.RAILS)) f |= RAIL;
        if (com.solvinix.town.sim.BlockRules.passableDoor(st)) f |= PASS_DOOR;
        if (com.solvinix.town.sim.BlockRules.street(st)) f |= STREET;
        if (com.solvinix.town.sim.BlockRules.flora(st)) f |= FLORA;
        /* Blocs de Create : les voies comptent comme rail, les pieces mecaniques sont interdites
           au sol et aux pieds. */
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        if ("create".equals(id.getNamespace())) {
            String path = id.getPath();
            // Track is tested first and the rest is an else branch, so Create track never gets the
            // forbid bits.
            if (path.contains("track")) f |= RAIL;
            else if (path.contains("belt") || path.contains("funnel") || path.contains("shaft") || path.contains("cogwheel")
                || path.contains("gearbox") || path.contains("chute") || path.contains("deployer") || path.contains("crushing_wheel")
                || path.contains("millstone") || path.contains("encased_fan") || path.contains("mechanical_") || path.contains("flywheel")
                || path.contains("water_wheel") || path.contains("windmill") || path.contains("bearing") || path.contains("gantry")
                || path.contains("clutch") || path.contains("gearshift") || path.contains("motor") || path.contains("pulley")) f |= FORBID_FLOOR | FORBID_FEET;
            // Scies et foreuses : a contourner.
            if (path.equals("mechanical_saw") || path.equals("mechanical_drill")) f |= AVOID_AROUND;
        }
        return (byte)f;
    }

    // ===== POI =====
    static byte poi(BlockState st)
    {
        Block b = st.getBlock();
        // Doors and stairs bypass the cache because their result depends on the state's half,
        // while the cache is keyed by Block alone. Only the lower half of a wooden door counts as
        // a door POI.
        if (b instanceof DoorBlock) return (st.is(BlockTags.WOODEN_DOORS) && st.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) ? POI_DOOR : POI_NONE;
        // Un escalier en moitie basse sert de banc.
        if (b instanceof StairBlock) return st.getValue(StairBlock.HALF) == Half.BOTTOM ? POI_BENCH : POI_NONE;
        byte c = POIS.getByte(b);
        if (c != UNKNOWN) return c;
        c = computePoi(st);
        if (POIS.size() < 8192) POIS.put(b, c);
        return c;
    }
    private static byte computePoi(BlockState st)
    {
        // Un siege de mod prime sur les autres POI.
        if (com.solvinix.town.sim.BlockRules.modSeat(st)) return POI_BENCH;
        byte k = com.solvinix.town.sim.BlockRules.blockPoi(st);
        // The machine test runs only when blockPoi finds nothing, so a block that has a regular
        // POI is never counted as a machine.
        return k != POI_NONE ? k : machine(st);
    }
    /** POI de machine pour les namespaces d'ingenieur configures ("create" sans config). */
    private static byte machine(BlockState st)
    {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        RanksConfig cfg = Ranks.getConfig();
        // With no config loaded, only the "create" namespace can yield machine POIs.
        List<String> restrictedNamespaces = cfg != null ? cfg.getTownLifeEngineerNamespaces() : List.of("create");
        if (!restrictedNamespaces.contains(id.getNamespace())) return POI_NONE;
        String p = id.getPath();
        // This is checked before the machine words so a station counts as a station, not as a
        // machine.
        if (p.equals("track_station")) return POI_GARE;
        for (String w : MACHINE_WORDS) if (p.contains(w)) return POI_MACHINE;
        return POI_NONE;
    }

    // ===== Octet auxiliaire : etageres de livres et flore =====
    static byte aux(BlockState st)
    {
        Block b = st.getBlock();
        // AUX has no default return value set, so a plain getByte would return 0, which is a valid
        // result here. The explicit -1 keeps "not computed" separate from "no bits".
        byte r = AUX.getOrDefault(b, (byte)-1);
        if (r != (byte)-1) return r;
        int f = 0;
        if (st.is(Blocks.BOOKSHELF) || st.is(Blocks.CHISELED_BOOKSHELF)) f |= AUX_BOOKSHELF;
        if (com.solvinix.town.sim.BlockRules.flora(st)) f |= AUX_FLORA;
        r = (byte)f;
        if (AUX.size() < 8192) AUX.put(b, r);
        return r;
    }

    /** Sol « bois » (planches, dalles de bois). */
    static boolean woodFloor(BlockState st) { return st.is(BlockTags.PLANKS) || st.is(BlockTags.WOODEN_SLABS); }

    /** Direction (yawByte) dans laquelle un bloc d'assise fait regarder ; 0 si le bloc n'a pas de facing. */
    static byte benchFacing(BlockState st)
    {
        // A block without a horizontal facing always gives yaw 0.
        if (!st.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0;
        Direction d = st.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Les sieges de jardin regardent vers leur facing, les autres a l'oppose.
        return TownGrid.yawByte((com.solvinix.town.sim.BlockRules.gardenSeat(st.getBlock()) ? d : d.getOpposite()).toYRot());
    }
}
