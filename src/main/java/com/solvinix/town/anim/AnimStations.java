package com.solvinix.town.anim;

import com.solvinix.town.sim.AnimRules;
import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.TradeRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Ce que le poste « voit » pour un metier d'anim : par type de lieu (four, coffre,
 * enclume, banc, machine Create...), quelques blocs du registre qui en relevent.
 * La correspondance repose sur les POI (BlockRules) et, pour les machines Create,
 * sur le nom du bloc ; le tooltip affiche ce qui est retenu pour chaque metier.
 */
@EventBusSubscriber(modid = "ranks")
public final class AnimStations {

    /**
     * Negative kinds are symbolic stations that names() always shows. Positive kinds are POI
     * kinds, shown only when blocks were found. 0 means unclassified.
     */
    public static final int K_TREE = -2;
    public static final int K_STREET = -3;
    private static final int K_LEAF = -4;
    public static final int K_ORE = -5;      // minerais a nu
    public static final int K_FLOWER = -6;   // fleurs
    public static final int K_FISH = -7;     // coin de peche
    public static final int DY_LO = -4;
    public static final int DY_HI = 8;
    private static final int PER_KIND = 4;

    /** Une station : son type (symbolique ou POI), son nom, ses blocs. */
    public record Station(int kind, String name, List<Item> items) {}

    /** Tout ce que le poste retient d'un metier : lieux, et remarque. */
    public record Info(List<Station> stations, String note) {
        /** Tous les blocs retenus, sans doublon. */
        public List<Item> items() {
            LinkedHashSet<Item> out = new LinkedHashSet<>();
            for (Station s : stations) out.addAll(s.items());
            return List.copyOf(out);
        }
    }

    private AnimStations() {}

    /** Types de lieu a chercher pour ce metier. */
    public static int[] kinds(byte type, byte trade) {
        // This order is the tooltip order: bench, cauldron, campfire, chest.
        if (type == AnimPresets.TYPE_FOULE) return new int[]{9, 10, 11, 8};     // bancs, chaudrons, feux de camp, etals
        // An empty array gives no stations from the loop in info. Those presets build their own
        // stations there first.
        if (type == AnimPresets.TYPE_RUE || trade == 39 || trade == 38) return new int[0]; // rue, mine, arbres : stations symboliques
        if (trade == 13) return new int[]{10};    // chaudron seul
        if (trade == 35) return new int[]{8};     // coffre (etal) seul
        if (trade == 26) return new int[]{8};     // coffre (etal) seul
        int[] k = TradeRules.kindsOf(trade);
        if (trade == 0 || trade == 1) {
            // Two slots are appended after the trade's own kinds. A kinds array of length 2
            // becomes length 4, ending with 10 then 13. Repeats are dropped later in info.
            int[] w = Arrays.copyOf(k, k.length + 2);
            w[k.length] = 10;     // + chaudron (puits)
            w[k.length + 1] = 13; // + terre labouree
            return w;
        }
        return k;
    }

    /** Stations d'un metier ({@link Info#note} explique ce que le poste n'a pas trouve). */
    public static Info of(String key) {
        // The volatile field is read once, so an onTags reset cannot null it between the check and
        // the lookup.
        Map<String, Info> t = table;
        // While tags are not ready, every call rebuilds the table from the registry.
        if (t == null) t = build();
        // The key goes through AnimRules.job first. A job key absent from the table gives an empty
        // Info with an empty note.
        Info i = t.get(AnimRules.job(key).key());
        return i != null ? i : new Info(List.of(), "");
    }

    /** Noms des stations d'un metier, joints par ", " et tronques a {@code max}
     *  (suivis de "..."). Vide quand rien n'est retenu. */
    public static String names(String key, int max) {
        Info info = of(key);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Station s : info.stations()) {
            // Un lieu sans bloc connu n'est pas affiche ; les stations symboliques le sont toujours.
            if (s.items().isEmpty() && s.kind() >= 0) continue;
            // With max 2 and three shown stations the result is "a, b...": the marker follows the
            // last name with no separator. With max 0, only "..." is returned when anything would
            // be shown.
            if (n == max) { sb.append("..."); break; }
            if (n > 0) sb.append(", ");
            sb.append(s.name());
            n++;
        }
        return sb.toString();
    }

    /** Reconstruire au prochain appel quand les tags changent (datapacks). */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent event) { table = null; }

    // --- construction ---

    private static volatile Map<String, Info> table;

    /** Les tags de blocs ne sont prets qu'une fois un monde charge : tant qu'ils
     *  manquent, la table construite n'est pas figee. */
    private static boolean tagsReady() {
        try {
            // An exception during the tag test counts as not ready rather than failing the build.
            return Blocks.ANVIL.defaultBlockState().is(BlockTags.ANVIL);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, Info> build() {
        Map<Integer, List<Item>> byKind = blocksByKind();
        Map<String, Info> out = new HashMap<>();
        for (AnimRules.Job j : AnimRules.JOBS) out.put(j.key(), info(j, byKind));
        Map<String, Info> t = Map.copyOf(out);
        // Only a table built with tags bound is cached, and onTags clears it so the next call
        // rebuilds.
        if (tagsReady()) table = t; // tags absents : on sert cette table sans la figer
        return t;
    }

    /** Blocs du registre classes par type, au plus PER_KIND par type : les vanilla
     *  d'abord, completes par ceux des mods. */
    private static Map<Integer, List<Item>> blocksByKind() {
        Map<Integer, List<Item>> vanilla = new HashMap<>();
        Map<Integer, List<Item>> modded = new HashMap<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            Item it = b.asItem();
            // Blocks with no item form cannot appear in a tooltip and are skipped.
            if (it == Items.AIR) continue;
            BlockState st = b.defaultBlockState();
            int kind;
            try {
                kind = kindOf(st, b);
            } catch (RuntimeException e) {
                continue; // un bloc qui ne se classe pas sur l'etat par defaut : on le saute
            }
            if (kind == 0) continue;
            boolean mc = "minecraft".equals(BuiltInRegistries.BLOCK.getKey(b).getNamespace());
            List<Item> l = (mc ? vanilla : modded).computeIfAbsent(kind, k -> new ArrayList<>());
            // Each namespace bucket keeps its first PER_KIND distinct items in registry order.
            // Later blocks of that kind are dropped.
            if (l.size() < PER_KIND && !l.contains(it)) l.add(it);
        }
        Map<Integer, List<Item>> merged = new HashMap<>();
        for (Map.Entry<Integer, List<Item>> e : vanilla.entrySet()) {
            // When mod seats exist, vanilla benches are cut to PER_KIND / 2 = 2. That leaves two
            // slots for mod seats in the fill below.
            List<Item> l = new ArrayList<>(e.getValue());
            // Bancs de mod presents : on ne garde que la moitie des bancs vanilla.
            if (e.getKey() == 9 && modded.containsKey(9))
                while (l.size() > PER_KIND / 2) l.remove(l.size() - 1);
            merged.put(e.getKey(), l);
        }
        for (Map.Entry<Integer, List<Item>> e : modded.entrySet()) {
            List<Item> l = merged.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            // Mod blocks only fill slots left after vanilla, up to PER_KIND per kind. A kind found
            // only in mods can get four mod blocks.
            for (Item it : e.getValue()) if (l.size() < PER_KIND && !l.contains(it)) l.add(it);
        }
        return merged;
    }

    private static int kindOf(BlockState st, Block b) {
        // Tests run in order and the first match wins. Stairs are benches before any POI, ores
        // come before Create names, flowers before street blocks, and logs before leaves.
        if (b instanceof StairBlock) return 9;
        // Sieges de mod (bancs, chaises) : comptent comme bancs.
        if (BlockRules.modSeat(st)) return 9;
        int k = BlockRules.blockPoi(st);
        if (k != 0) return k;
        if (st.is(Tags.Blocks.ORES)) return K_ORE;
        // Machines Create, reperees par le nom du bloc.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
        if ("create".equals(id.getNamespace())) {
            for (String w : BlockRules.MACHINE_WORDS) {
                // Any substring match on the path makes the block a Create machine, kind 30.
                if (id.getPath().contains(w)) return 30;
            }
        }
        if (BlockRules.pickFlower(st)) return K_FLOWER;
        if (BlockRules.street(st)) return K_STREET;
        if (st.is(BlockTags.LOGS_THAT_BURN)) return K_TREE;
        if (st.is(BlockTags.LEAVES)) return K_LEAF;
        return 0;
    }

    private static Info info(AnimRules.Job j, Map<Integer, List<Item>> byKind) {
        List<Station> st = new ArrayList<>();
        if (j.type() == AnimPresets.TYPE_RUE) {
            // The street station keeps whatever blocks were found, even none, because names()
            // always lists symbolic kinds.
            st.add(new Station(K_STREET, "sol de rue", List.copyOf(byKind.getOrDefault(K_STREET, List.of()))));
            return new Info(st, "Le sol du cercle a la hauteur du poste, meme sous un toit : chemin, "
                    + "gravier, paves, briques de pierre (les bords de rue d'abord). Sans ces blocs, tout "
                    + "sol praticable sert.");
        }
        if (j.type() == AnimPresets.TYPE_METIER && j.trade() == 39) {
            st.add(new Station(K_ORE, "minerais a nu",
                    List.copyOf(byKind.getOrDefault(K_ORE, List.of()))));
            return new Info(st, "Minerais a nu dans la zone (charbon, fer, cuivre, or, diamant... et ceux "
                    + "des mods) : ils vont les miner, au sol, en face ou en hauteur. Rien n'est casse. "
                    + "Sans minerai, ils piochent la roche au poste.");
        }
        if (j.type() == AnimPresets.TYPE_METIER && j.trade() == 38) {
            List<Item> tree = new ArrayList<>(byKind.getOrDefault(K_TREE, List.of()));
            while (tree.size() > PER_KIND - 1) tree.remove(tree.size() - 1);   // 3 essences de tronc
            List<Item> leaves = byKind.getOrDefault(K_LEAF, List.of());
            if (!leaves.isEmpty()) tree.add(leaves.get(0));                     // + 1 feuille
            st.add(new Station(K_TREE, "arbres", List.copyOf(tree)));
            return new Info(st, "Des arbres qui ont pousse (tronc de 3 buches au moins + feuilles "
                    + "naturelles, pas posees a la main) dans le cercle ; 8 au plus. Sans arbre, il "
                    + "travaille au poste.");
        }
        if (j.type() == AnimPresets.TYPE_METIER && (j.trade() == 13 || j.trade() == 35)) {
            return flowers(j, byKind);
        }
        if (j.type() == AnimPresets.TYPE_METIER && j.trade() == 26) {
            st.add(new Station(K_FISH, "coin de peche", List.of(Items.FISHING_ROD, Items.WATER_BUCKET)));
            st.add(new Station(8, "coffre (etal)", List.copyOf(byKind.getOrDefault(8, List.of()))));
            return new Info(st, "Bord de l'eau, ponton ou berge ; l'eau peut etre jusqu'a 4 blocs plus bas (pas une flaque : 2 blocs d'eau devant au moins). Assis au bord d'un ponton, debout sur une berge ; un coffre en bois sert d'etal pour la prise. Sans eau, il peche au poste.");
        }
        if (j.type() == AnimPresets.TYPE_METIER && j.trade() == 31) {
            // Copie modifiable : on y ajoute le grand pot de Garden Furniture s'il existe.
            List<Item> pots = new ArrayList<>(List.of(
                    Items.DECORATED_POT, Items.FLOWER_POT, Items.CLAY));
            // The item is looked up by id. When the mod is absent, the lookup yields air and
            // nothing is added.
            Item gf = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("gardenfurniture", "terracotta_large_pot"));
            if (gf != Items.AIR) pots.add(gf);
            // Kind 35 here uses this fixed list, not the registry blocks classified as kind 35.
            st.add(new Station(35, "pots et argile", List.copyOf(pots)));
            return new Info(st, "Pots decores, pots de fleurs vides, blocs d'argile (a l'air libre, pas un sol d'argile), pots en terre cuite et urnes de Garden Furniture : il les faconne et les decore. Sans ces blocs, il travaille au poste.");
        }
        boolean missing = false;
        boolean any = false;
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        for (int k : kinds(j.type(), j.trade())) {
            if (!seen.add(k)) continue; // un meme lieu liste deux fois ne donne qu'une station
            List<Item> items = byKind.getOrDefault(k, List.of());
            // missing and any pick the note below: no blocks for any kind, versus only some kinds
            // without blocks.
            if (items.isEmpty()) missing = true; else any = true;
            st.add(new Station(k, kindName(k), List.copyOf(items)));
        }
        String note = j.type() == AnimPresets.TYPE_FOULE
                ? "Bancs : escaliers poses a l'endroit, bancs et chaises Garden Furniture ; "
                        + "chaudrons = puits ; coffres en bois = etals ; feux de camp."
                : !any ? "Ce metier n'a pas de bloc que le poste sait detecter : "
                        + "ils travaillent autour du poste."
                : missing ? "Certains lieux de ce metier (jardin, bibliotheque, enclos...) ne se detectent pas : seuls ces blocs comptent."
                : "";
        // Trades 0 and 1 always get this note, replacing whichever one was chosen above.
        if (j.type() == AnimPresets.TYPE_METIER && (j.trade() == 0 || j.trade() == 1))
            note = "Terre labouree (une sur deux est gardee) et chaudrons (puits).";
        return new Info(st, note);
    }

    /** Stations florales : coquelicot et pissenlit, puis des fleurs de mods (bleuet de
     *  repli), le pot de fleurs ; ensuite le chaudron d'herbes ou l'etal selon le metier. */
    private static Info flowers(AnimRules.Job j, Map<Integer, List<Item>> byKind) {
        List<Item> fl = new ArrayList<>();
        fl.add(Items.POPPY);
        fl.add(Items.DANDELION);
        for (Item it : byKind.getOrDefault(K_FLOWER, List.of())) {
            // At most one mod flower joins poppy and dandelion. Vanilla flowers from the registry
            // scan are never added here.
            if (fl.size() >= PER_KIND - 1) break;
            if (!fl.contains(it)
                    && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(it).getNamespace()))
                fl.add(it);
        }
        // Without a mod flower, the cornflower takes that slot. The list therefore always holds
        // four items, e.g. poppy, dandelion, cornflower, flower pot.
        if (fl.size() < PER_KIND - 1) fl.add(Items.CORNFLOWER);
        fl.add(Items.FLOWER_POT);
        List<Station> st = new ArrayList<>();
        st.add(new Station(K_FLOWER, "fleurs", List.copyOf(fl)));
        // Herboriste : chaudron d'herbes (blocs des chaudrons) ; sinon l'etal (blocs des coffres).
        boolean herb = j.trade() == 13;
        // The herbalist station is labelled kind 15 but shows the cauldron blocks (kind 10).
        // Otherwise the chest blocks appear under kind 8.
        int k = herb ? 10 : 8;
        st.add(new Station(herb ? 15 : 8, herb ? "chaudron d'herbes" : "coffre (etal)",
                List.copyOf(byKind.getOrDefault(k, List.of()))));
        return new Info(st, herb
                ? "Fleurs, pots fleuris (Litter & Flowers et Garden Furniture compris) : il va les cueillir, rien n'est casse ; un chaudron sert de chaudron d'herbes. Sans fleur, il travaille au poste."
                : "Fleurs, pots fleuris (Litter & Flowers et Garden Furniture compris) : elle les cueille, compose ses bouquets et les vend a un coffre en bois (l'etal) ou devant le poste. Sans fleur, elle arrange ses bouquets au poste.");
    }

    public static String kindName(int k) {
        // Any kind without a case here falls back to the generic name "lieu".
        return switch (k) {
            case K_FISH -> "coin de peche";
            case K_FLOWER -> "fleurs";
            case K_ORE -> "minerai a nu";
            case K_STREET -> "sol de rue";
            case K_TREE -> "arbres";
            case 3 -> "enclume";
            case 4 -> "tonneau";
            case 5 -> "pupitre";
            case 6 -> "composteur";
            case 7 -> "cloche";
            case 8 -> "coffre (etal)";
            case 9 -> "banc (escalier, siege)";
            case 10 -> "chaudron (puits)";
            case 11 -> "feu de camp";
            case 12 -> "botte de foin";
            case 13 -> "terre labouree";
            case 14 -> "alambic";
            case 15 -> "chaudron d'herbes";
            case 16 -> "table d'enchantement";
            case 17 -> "bibliotheque";
            case 18 -> "metier a tisser";
            case 19 -> "table de cartographie";
            case 20 -> "table d'archerie";
            case 21 -> "cible";
            case 22 -> "fumoir";
            case 23 -> "four";
            case 24 -> "tailleur de pierre";
            case 25 -> "meule";
            case 26 -> "table de forgeron";
            case 27 -> "ruche";
            case 28 -> "enclos";
            case 29 -> "ponton";
            case 30 -> "machine (Create)";
            case 32 -> "jukebox";
            case 33 -> "bloc musical";
            case 34 -> "etabli";
            case 35 -> "pot decore";
            case 36 -> "mannequin";
            case 37 -> "ecurie";
            case 38 -> "echafaudage";
            case 39 -> "jardin";
            case 40 -> "haut fourneau";
            case 41 -> "tour du mage";
            case 44 -> "berge";
            default -> "lieu";
        };
    }

}
