/*
 * Builds, once when the class loads, a fixed table of guide entries indexed by id: the four
 * founding steps (field, pen, house, water), thirteen special buildings, trees, the mine, then one
 * workplace entry per row of WORKS. Each entry holds its needs, tips, schematic kind, satellite
 * radius and inspection target. Special entries take their key, title, icon and minimum population
 * from BuildingRules, indexed by the same 0-12 type number. Callers look entries up by id, by
 * keyword or by inspection target, get a display order from buildOrder, and map trades to
 * workplace entries and back. Every list stored in an entry comes from List.of or List.copyOf, so
 * it is unmodifiable.
 */
package com.solvinix.town;

import com.solvinix.town.sim.DevRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Le manuel de construction : une entree par construction (fondation, batiments
 *  speciaux, arbres, mine, lieux de travail), avec ses besoins et ses conseils. */
public final class BuildGuide {
    /**
     * Entry ids are laid out in fixed blocks: 0-3 are founding steps, SPECIAL0 starts thirteen
     * special slots (4-16), TREES and MINE follow at 17 and 18, and WORK0 starts the workplace
     * rows; changing the number of special buildings means shifting every id after SPECIAL0.
     */
    public static final int FIELD = 0;
    public static final int PEN = 1;
    public static final int HOUSE = 2;
    public static final int WATER = 3;
    public static final int SPECIAL0 = 4;
    public static final int TREES = 17;
    public static final int MINE = 18;
    public static final int WORK0 = 19;
    /**
     * SK_* values go into Entry.schematic; special buildings get SK_AROUND unless special()
     * switches them to SK_GARE (type 11) or SK_AERODROME (type 12).
     */
    public static final int SK_NONE = 0;
    public static final int SK_FIELD = 1;
    public static final int SK_PEN = 2;
    public static final int SK_HOUSE = 3;
    public static final int SK_ROOM = 4;
    public static final int SK_AROUND = 5;
    public static final int SK_GARE = 6;
    public static final int SK_AERODROME = 7;
    /**
     * PR_* values go into Need.probe; item() always sets PR_ITEM, while n() and the optional
     * level-2 needs pass their own probe, often PR_NONE.
     */
    public static final int PR_NONE = 0;
    public static final int PR_SOIL = 1;
    public static final int PR_WATER = 2;
    public static final int PR_CROPS = 3;
    public static final int PR_FENCE = 4;
    public static final int PR_ANIMALS = 5;
    public static final int PR_DOOR = 6;
    public static final int PR_BEDS = 7;
    public static final int PR_LIGHTS = 8;
    public static final int PR_ROOF = 9;
    public static final int PR_WALLS = 10;
    public static final int PR_CEILING = 11;
    public static final int PR_SIZE = 12;
    public static final int PR_ITEM = 13;
    public static final int PR_FOUND = 14;
    /**
     * Indexed by entry id with length COUNT; the static block fills every slot from 0 to COUNT-1,
     * so get() never returns null for a known id.
     */
    private static final Entry[] ALL;

    private BuildGuide() {}

    /** Un besoin : icone, quantite, libelle, conseil, sonde d'inspection (PR_*) et
     *  objet de la table {@link #itemIcon(int)} (0 si aucun). */
    public record Need(String icon, int count, String label, String tip,
                       int probe, int item) {
        /**
         * A count of 0 drops the number: the water entry's cauldron need gives just "ou un
         * chaudron", while a count of 2 with label "betes a 6 blocs" gives "2 betes a 6 blocs".
         */
        public String words() {
            return count > 0 ? count + " " + label : label;
        }
    }

    /**
     * Each entry's id equals its index in ALL, and its key is the word that byKey matches after
     * trimming and lower-casing the input.
     */
    public record Entry(int id, String key, String title, String icon,
                        List<Need> needs, List<String> tips,
                        /** SK_* : 0 rien, 1 champ, 2 enclos, 3 maison, 5 autour du
                         *  bloc principal, 6 gare, 7 aerodrome. */
                        int schematic,
                        /** Distance des satellites au bloc principal (0 = sans objet). */
                        int radius,
                        /** Cible d'inspection : 0-12 batiment special, 100-103 fondation,
                         *  -2 sans inspection. */
                        int target) {

        /** Une ligne de chat : le titre puis chaque besoin. */
        public String chatLine() {
            // Traced for the water entry: "Point d'eau : " then "1 bloc d'eau", then ", ou un
            // chaudron", giving "Point d'eau : 1 bloc d'eau, ou un chaudron"; no separator comes
            // before the first need.
            StringBuilder sb = new StringBuilder(title).append(" : ");
            for (int i = 0; i < needs.size(); i++)
                sb.append(i == 0 ? "" : ", ").append(needs.get(i).words());
            return sb.toString();
        }
    }

    /** { metier, type de lieu, bloc a poser, nom }. */
    private static final Object[][] WORKS = {
            {(byte) 3, (byte) 3, "minecraft:anvil", "Enclume"},
            {(byte) 4, (byte) 4, "minecraft:barrel", "Tonneau"},
            {(byte) 20, (byte) 23, "minecraft:furnace", "Four"},
            {(byte) 2, (byte) 8, "minecraft:chest", "Coffre (etal)"},
            {(byte) 30, (byte) 34, "minecraft:crafting_table", "Etabli"},
            {(byte) 16, (byte) 18, "minecraft:loom", "Metier a tisser"},
            {(byte) 5, (byte) 5, "minecraft:lectern", "Pupitre"},
            {(byte) 19, (byte) 22, "minecraft:smoker", "Fumoir"},
            {(byte) 21, (byte) 24, "minecraft:stonecutter", "Tailleur de pierre"},
            {(byte) 22, (byte) 25, "minecraft:grindstone", "Meule"},
            {(byte) 12, (byte) 14, "minecraft:brewing_stand", "Alambic"},
            {(byte) 24, (byte) 27, "minecraft:beehive", "Ruche"},
            {(byte) 23, (byte) 26, "minecraft:smithing_table", "Table de forgeron"},
            {(byte) 17, (byte) 19, "minecraft:cartography_table", "Table de cartographie"},
            {(byte) 18, (byte) 20, "minecraft:fletching_table", "Table d'archerie"},
            {(byte) 31, (byte) 35, "minecraft:decorated_pot", "Poterie decoree"},
            {(byte) 29, (byte) 33, "minecraft:note_block", "Bloc musical"},
    };

    /**
     * 19 + 17 rows = 36 entries; WORKS must already be initialized when this runs, which holds
     * because it is declared above.
     */
    public static final int COUNT = BuildGuide.WORK0 + WORKS.length;

    public static final int FOLD_SHEEP = 2;

    /** Arbres vivants pour un bucheron, puis pour deux. */
    public static final int TREES_ONE = 2;
    public static final int TREES_TWO = 8;
    public static final int MATURE_MIN = 20;
    private static final int FIND_TIP = 8;

    static {
        // Static initializers run in text order, so this block must stay below WORKS and COUNT;
        // placed above them, COUNT would still be 0 and WORKS null when the array is sized and
        // filled.
        ALL = new Entry[COUNT];
        ALL[FIELD] = field();
        ALL[PEN] = pen();
        ALL[HOUSE] = house();
        ALL[WATER] = water();
        // The bound of 13 has to match the number of cases in special() and the length of the
        // BuildingRules arrays it reads, and it fills ids 4 to 16 exactly up to TREES.
        for (int t = 0; t < 13; t++) ALL[BuildGuide.SPECIAL0 + t] = special(t);
        ALL[TREES] = trees();
        ALL[MINE] = mine();
        // Row i of WORKS becomes entry WORK0 + i, so the first row, the anvil, is entry 19.
        for (int i = 0; i < WORKS.length; i++) ALL[BuildGuide.WORK0 + i] = work(i);
    }

    /**
     * Needs built here carry item 0, because their icon string is given directly rather than
     * looked up in itemIcon.
     */
    private static Need n(String icon, int count, String label, String tip, int probe) {
        return new Need(icon, count, label, tip, probe, 0);
    }

    /**
     * Target 101 is what foundingTarget returns for step 0, and ofTarget turns 101 back into
     * FIELD.
     */
    private static Entry field() {
        return new Entry(FIELD, "champ", "Champ", "minecraft:wheat",
                List.of(n("minecraft:farmland|minecraft:dirt", 1, "terre labouree",
                        "De la terre labouree dans la zone du village (houe sur de la terre) : une seule suffit, meme en decoration. Des parcelles a 4 blocs au plus l'une de l'autre forment un seul champ.", PR_SOIL)),
                List.of("Plus de terres = plus de paysans : 1 poste par 6 terres (arrondi), 12 au plus, et une recolte qui grandit avec les terres.",
                        "L'eau et les graines aident tes cultures, mais le village ne les exige pas (les paysans sement du ble).",
                        "Inspecte de n'importe ou dans le village : toute la zone est comptee."),
                SK_FIELD, 0, 101);
    }

    private static Entry pen() {
        return new Entry(PEN, "enclos", "Enclos", "minecraft:oak_fence_gate",
                List.of(n("minecraft:oak_fence_gate", 1, "portillon",
                                "Un portillon (fence gate) : le bloc principal.", PR_FENCE),
                        n("minecraft:sheep_spawn_egg|minecraft:wheat", 2, "betes a 6 blocs",
                                "2 animaux d'elevage (moutons, vaches, cochons, poules...) a 6 blocs du portillon.", PR_ANIMALS)),
                List.of("Pas besoin d'un tour ferme : un portillon et les betes pres de lui suffisent (garde-les quand meme !).",
                        "Dans la zone du village. « Faire inspecter » de n'importe ou dans la zone."),
                SK_PEN, 0, 102);
    }

    private static Entry house() {
        return new Entry(HOUSE, "maison", "Maison", "minecraft:red_bed",
                List.of(n("minecraft:oak_door", 1, "porte",
                                "Une porte, en bois, en fer ou de Create : le maitre d'oeuvre part d'elle.", PR_DOOR),
                        n("minecraft:red_bed", 1, "lit a 6 blocs",
                                "Au moins 1 lit a 6 blocs de la porte (et 2 etages au plus d'ecart). 1 lit = 1 place, 8 au plus.", PR_BEDS)),
                List.of("Pas besoin de murs, de toit ni de lumiere : une porte et des lits suffisent.",
                        "Un lit compte pour la porte la plus proche : deux maisons voisines ne partagent pas leurs lits.",
                        "Dans la zone du village. « Faire inspecter » de n'importe ou dans la zone : toutes les portes sont vues.",
                        "Les premieres maisons sont pretes tout de suite, les suivantes apres une journee de jeu (20 min)."),
                SK_HOUSE, 0, 100);
    }

    /**
     * The cauldron need has count 0 and PR_NONE, so it shows as a bare alternative in chat and
     * carries no probe of its own.
     */
    private static Entry water() {
        return new Entry(WATER, "eau", "Point d'eau", "minecraft:water_bucket",
                List.of(n("minecraft:water_bucket", 1, "bloc d'eau",
                                "Un bloc d'eau (puits, bassin, ruisseau) dans la zone du village.", PR_FOUND),
                        n("minecraft:cauldron", 0, "ou un chaudron",
                                "Un chaudron compte aussi comme point d'eau.", PR_NONE)),
                List.of("Dans la zone du village.",
                        "Plus tard, une fontaine : un bloc d'eau (ou un chaudron) et un siege a 6 blocs de lui."),
                SK_NONE, 0, 103);
    }

    /** L'icone d'un objet de besoin ; plusieurs ids separes par '|' (le premier connu gagne). */
    public static String itemIcon(int item) {
        // Item numbers from item() calls map to an icon string; where several ids are joined by
        // '|', the class comment says the first one known wins.
        return switch (item) {
            case 1 -> "minecraft:red_bed";
            case 2 -> "minecraft:lantern";
            case 3 -> "minecraft:oak_stairs";
            case 4 -> "minecraft:oak_slab";
            case 5 -> "minecraft:barrel";
            case 6 -> "minecraft:brewing_stand";
            case 7 -> "minecraft:lectern";
            case 8 -> "minecraft:bookshelf";
            case 9 -> "minecraft:glass_pane";
            case 10 -> "minecraft:bell";
            case 11 -> "minecraft:anvil";
            case 12 -> "minecraft:furnace";
            case 13 -> "minecraft:cauldron";
            case 14 -> "minecraft:chest";
            case 15 -> "minecraft:dirt_path|minecraft:gravel";
            case 16 -> "create:water_wheel|minecraft:water_bucket";
            case 17 -> "create:millstone|minecraft:grindstone";
            case 18 -> "minecraft:hay_block";
            case 19 -> "minecraft:grindstone";
            case 20 -> "minecraft:composter";
            case 21 -> "minecraft:sheep_spawn_egg|minecraft:white_wool";
            case 22 -> "minecraft:horse_spawn_egg|minecraft:saddle";
            case 23 -> "minecraft:oak_fence_gate";
            case 24 -> "minecraft:oak_log";
            case 25 -> "minecraft:crafting_table";
            case 26 -> "minecraft:water_bucket";
            case 27 -> "minecraft:grass_block";
            case 28 -> "minecraft:oak_planks";
            case 29 -> "minecraft:oak_fence";
            case 30 -> "minecraft:rail";
            case 31 -> "create:track_station|minecraft:rail";
            case 32 -> "minecraft:lantern";
            case 33 -> "create:cuckoo_clock|minecraft:bell";
            case 34 -> "minecraft:spruce_stairs|minecraft:oak_stairs";
            case 35 -> "minecraft:orange_banner|minecraft:white_wool";
            case 36 -> "minecraft:oak_fence";
            case 37 -> "minecraft:smooth_stone|minecraft:stone";
            case 38 -> "minecraft:spruce_planks|minecraft:oak_planks";
            case 39 -> "minecraft:spruce_door|minecraft:oak_door";
            case 40 -> "minecraft:stone_bricks|minecraft:cobblestone";
            case 41 -> "aeronautics:white_envelope|aeronautics:wooden_propeller|minecraft:bell";
            case 42 -> "simulated:docking_connector|minecraft:lightning_rod";
            case 43 -> "minecraft:orange_banner|minecraft:bell";
            case 44 -> "minecraft:barrel";
            case 53 -> "minecraft:chest";
            case 45 -> "minecraft:oak_stairs|minecraft:oak_slab";
            case 46 -> "minecraft:oak_door";
            case 47 -> "minecraft:chest";
            case 48, 50 -> "minecraft:bookshelf";
            case 49, 52 -> "minecraft:oak_stairs";
            case 51 -> "minecraft:hay_block";
            case 54 -> "minecraft:oak_fence|minecraft:chain";
            // Any number without a case, including the 0 that n() stores, gets the barrier icon.
            default -> "minecraft:barrier";
        };
    }

    /** Un besoin d'objet a poser, verifie par la sonde PR_ITEM. */
    private static Need item(int item, int count, String label, String tip) {
        // The item number is kept in Need.item alongside the icon derived from it, and the probe
        // is always PR_ITEM.
        return new Need(itemIcon(item), count, label, tip, PR_ITEM, item);
    }

    /** D'ou se comptent les distances d'un batiment special, ou "" s'il n'y en a pas. */
    public static String keyWord(int id) {
        // Takes an entry id, not a type number, so SPECIAL0 is subtracted first; any id outside
        // 4-16 falls to the default, for example FIELD gives 0 - 4 = -4 and so "".
        return switch (id - BuildGuide.SPECIAL0) {
            case 0 -> "du tonneau";
            case 1 -> "du premier coffre";
            case 2 -> "de l'enclume";
            case 3, 4, 10 -> "du pupitre";
            case 5 -> "de la meule";
            case 6, 9 -> "de la botte de foin";
            case 7 -> "de l'etabli";
            case 8 -> "de l'eau";
            case 11 -> "des rails";
            case 12 -> "de la manche a air";
            default -> "";
        };
    }

    /** Le bloc principal : un seul exemplaire. */
    private static Need key(int item, String label, String tip) {
        // The main block is always an item need with a count of 1.
        return item(item, 1, label, tip);
    }

    private static Entry special(int t) {
        // Each case adds at most four needs, and a few add one tip; the capacities only size the
        // lists.
        List<Need> needs = new ArrayList<>(4);
        List<String> tips = new ArrayList<>(3);
        // Most types keep SK_AROUND and set r in their case; an unmatched t would keep radius 0
        // and no needs.
        int sk = SK_AROUND;
        int r = 0;
        // Each case sets r before building its labels because the text concatenates it; in case 0,
        // r = 6 gives the label "tonneaux a 6 blocs" and the tip "... a 6 blocs du premier".
        switch (t) {
            case 0 -> {
                r = 6;
                needs.add(key(5, "tonneau",
                        "Un tonneau : le bloc principal, les distances partent de lui."));
                needs.add(item(44, 2, "tonneaux a " + r + " blocs",
                        "Un 2e tonneau a " + r + " blocs du premier (2 en tout)."));
                needs.add(item(45, 1, "table ou siege a " + r + " blocs",
                        "Une table (dalle haute) ou un siege (escalier, dalle basse) a " + r + " blocs du tonneau."));
                needs.add(item(46, 1, "porte a " + r + " blocs",
                        "Une porte (bois, fer, Create) a " + r + " blocs du tonneau."));
            }
            case 1 -> {
                r = 8;
                needs.add(key(53, "coffre ou tonneau",
                        "Un coffre ou un tonneau : le premier etal."));
                needs.add(item(47, 3, "etals a " + r + " blocs",
                        "3 coffres ou tonneaux en tout, a " + r
                                + " blocs du premier, pas colles entre eux (un coffre double = 1 etal). Pas d'auvent ni de rue obligatoires."));
            }
            case 2 -> {
                r = 5;
                needs.add(key(11, "enclume",
                        "Une enclume : le bloc principal."));
                needs.add(item(12, 1, "four a " + r + " blocs",
                        "Un four ou un haut fourneau a " + r + " blocs de l'enclume."));
            }
            case 3 -> {
                r = 8;
                needs.add(key(7, "pupitre ou autel",
                        "Un pupitre (ou un autel) : le bloc principal."));
                needs.add(item(10, 1, "cloche a " + r + " blocs",
                        "Une cloche a " + r + " blocs du pupitre (meme suspendue en hauteur)."));
            }
            case 4 -> {
                r = 6;
                needs.add(key(7, "pupitre",
                        "Un pupitre : le bloc principal."));
                needs.add(item(48, 1, "bibliotheque a " + r + " blocs",
                        "1 bibliotheque a " + r + " blocs du pupitre."));
                needs.add(item(49, 2, "sieges a " + r + " blocs",
                        "2 sieges (escaliers, dalles basses) a " + r + " blocs du pupitre."));
            }
            case 5 -> {
                r = 6;
                needs.add(key(19, "meule a aiguiser",
                        "Une meule a aiguiser (le moulin a bras) : le bloc principal."));
                needs.add(item(51, 1, "foin a " + r + " blocs",
                        "Une botte de foin a " + r + " blocs de la meule."));
                tips.add("Avec Create : une meule Create (Millstone) suffit, seule.");
            }
            case 6 -> {
                r = 8;
                needs.add(key(18, "botte de foin",
                        "Une botte de foin : le bloc principal."));
                needs.add(item(21, 2, "moutons a " + r + " blocs",
                        "2 moutons a " + r + " blocs de la botte de foin (pas besoin d'enclos)."));
            }
            case 7 -> {
                r = 6;
                needs.add(key(25, "etabli (ou scie Create)",
                        "Un etabli ou une scie mecanique Create : le bloc principal."));
                needs.add(item(24, 4, "buches a " + r + " blocs",
                        "4 buches posees a " + r + " blocs de l'etabli (pas besoin de toit)."));
            }
            case 8 -> {
                r = 6;
                needs.add(key(26, "eau ou chaudron d'eau",
                        "De l'eau : un petit bassin (40 blocs au plus), un bloc dans l'eau (escalier, dalle, muret, lanterne...) ou un chaudron d'eau, meme en hauteur."));
                needs.add(item(52, 1, "siege a " + r + " blocs",
                        "Un siege (escalier, dalle, banc, chaise, siege Create) a " + r + " blocs de n'importe quel bloc d'eau de la fontaine."));
                tips.add("Un etang ou une riviere ne comptent pas comme fontaine : il faut un petit bassin, un bloc dans l'eau ou un chaudron.");
            }
            case 9 -> {
                r = 8;
                needs.add(key(18, "botte de foin",
                        "Une botte de foin : le bloc principal."));
                needs.add(item(22, 1, "cheval a " + r + " blocs",
                        "Un cheval a " + r + " blocs de la botte de foin."));
            }
            case 10 -> {
                r = 6;
                needs.add(key(7, "pupitre",
                        "Un pupitre : le bloc principal."));
                needs.add(item(50, 8, "bibliotheques a " + r + " blocs",
                        "8 bibliotheques a " + r + " blocs du pupitre."));
            }
            case 11 -> {
                r = 8;
                // The station uses its own schematic kind instead of SK_AROUND; r = 8 is still
                // used as the radius.
                sk = SK_GARE;
                needs.add(item(30, 8, "rails (ou une gare Create)",
                        "Une gare de train Create (Train Station) seule, ou 8 rails ou voies Create a " + r + " blocs du premier."));
                needs.add(item(34, 1, "banc a 3 blocs des rails",
                        "Sans gare Create : un siege (escalier, dalle basse) a 3 blocs des rails, le quai."));
                // Count 0 and PR_NONE make this level-2 item display as its label only and carry
                // no probe, while item 33 is still stored with its icon.
                needs.add(new Need(itemIcon(33), 0, "horloge ou cloche (niveau 2)",
                        "Facultatif au niveau 1 : une horloge Create (coucou) ou une cloche a " + r
                                + " blocs, demandee pour passer au niveau 2.", PR_NONE, 33));
                tips.add("Avec Create, un vrai train qui passe a 16 blocs depose des voyageurs ; les nouveaux habitants arrivent par le quai.");
            }
            case 12 -> {
                r = 8;
                // The aerodrome gets its own schematic kind; its two "sans le mod" needs describe
                // a layout that applies without the Create Aeronautics mod.
                sk = SK_AERODROME;
                needs.add(item(42, 1, "connecteur d'amarrage",
                        "Avec Create Aeronautics : un connecteur d'amarrage (Docking Connector), seul : c'est le bloc a faire inspecter, comme la gare Create."));
                // Same pattern as the station's clock: count 0, no probe, item 43 kept for its
                // icon.
                needs.add(new Need(itemIcon(43), 0, "manche a air ou cloche (niveau 2)",
                        "Facultatif au niveau 1 : une manche a air ou une cloche a " + r
                                + " blocs du connecteur, demandee pour le niveau 2.", PR_NONE, 43));
                needs.add(item(36, 3, "sans le mod : mat de 3",
                        "Sans le mod (inspecter « aerodrome » par son nom) : une manche a air, laine ou banniere sur 3 clotures ou murets empiles."));
                needs.add(item(32, 1, "sans le mod : lanterne a " + r + " blocs",
                        "Sans le mod : une lanterne a " + r + " blocs de la manche a air."));
                tips.add("Avec le mod : quand un vrai vaisseau s'amarre au connecteur, 1 a 3 voyageurs descendent a cote de lui (au pied de sa tour, a 4 blocs).");
                tips.add("Sans le mod : un vaisseau a 24 blocs de la manche depose aussi des voyageurs.");
            }
            default -> {}
        }
        // For any t from 0 to 12 this gives a non-empty phrase, since every type has a case in
        // keyWord.
        String from = keyWord(BuildGuide.SPECIAL0 + t);
        // Types 11 and 12 skip the shared distance tip; their own need tips already say what
        // distances are counted from.
        if (!from.isEmpty() && t != 11 && t != 12)
            tips.add("Les distances se comptent " + from
                    + " (le bloc principal), n'importe ou dans la zone du village : pas de salle, de toit ni de forme.");
        // This tip comes after any type-specific tips and after the distance tip.
        tips.add("« Faire inspecter » depuis n'importe ou dans le village : toute la zone est inspectee.");
        // Inserted at index 0 after the other tips, so the population threshold from
        // BuildingRules.MIN_SETTLED[t] is always the first tip shown.
        tips.add(0, "Dans la zone du village, a partir de "
                + BuildingRules.MIN_SETTLED[t] + " habitants.");
        // The inspection target is the type number t itself, which ofTarget turns back into
        // SPECIAL0 + t.
        return new Entry(BuildGuide.SPECIAL0 + t, BuildingRules.KEYS[t],
                BuildingRules.TITLES[t], BuildingRules.ICONS[t],
                List.copyOf(needs), List.copyOf(tips),
                sk, r, t);
    }

    /**
     * Target -2 means no inspection, and all three needs use PR_NONE; the counts 2 and 8 match
     * TREES_ONE and TREES_TWO.
     */
    private static Entry trees() {
        return new Entry(TREES, "bucheron", "Arbres (bucheron)", "minecraft:oak_sapling",
                List.of(n("minecraft:oak_sapling", 2, "arbres vivants",
                                "2 vrais arbres dans la zone : un bucheron ; 8 : deux.", PR_NONE),
                        n("minecraft:oak_log", 3, "buches de tronc",
                                "3 buches de la meme espece l'une sur l'autre, sur de la terre.", PR_NONE),
                        n("minecraft:oak_leaves", 6, "feuilles naturelles",
                                "6 feuilles qui ont pousse autour du sommet.", PR_NONE)),
                List.of("Plante des pousses et laisse-les grandir : les feuilles posees a la main ne comptent pas.",
                        "Les arbres sont recomptes tout seuls quand le village est eveille."),
                SK_NONE, 0, -2);
    }

    /**
     * Like trees, the mine has target -2 and only PR_NONE needs; the tips point to a command
     * instead.
     */
    private static Entry mine() {
        return new Entry(MINE, "mine", "Mine (mineur)", "minecraft:stone_pickaxe",
                List.of(n("minecraft:stone", 6, "cases sous la roche",
                                "6 cases de galerie au moins sous un toit de roche.", PR_NONE),
                        n("minecraft:cobblestone", 60, "% de pierre",
                                "Murs, sol et plafond en pierre a 60 % au moins.", PR_NONE),
                        n("minecraft:torch", 1, "lumiere",
                                "1 torche ou lanterne au moins dans la galerie.", PR_NONE),
                        n("minecraft:oak_fence|minecraft:chain", 1, "etai",
                                "1 etai au moins : barriere, muret, chaine ou buche.", PR_NONE)),
                List.of("Une entree de 2 blocs de haut, puis /village inspecter mine en la regardant (6 blocs).",
                        "Au plus 160 cases : plus grand, c'est une grotte. Une mine se creuse a la pioche.",
                        "Minerais a nu dans la galerie, pres de l'entree (charbon, fer, cuivre, or, diamant... et ceux des mods) : le mineur va les miner, au sol, en face ou en hauteur. Rien n'est casse."),
                SK_NONE, 0, -2);
    }

    /**
     * Row i gives key "lieu" + i and a title from column 3; for i = 0 the key is "lieu0", the
     * title "Enclume" and the need label "enclume".
     */
    private static Entry work(int i) {
        Object[] w = WORKS[i];
        String label = (String) w[3];
        // The block id in column 2 serves as both the entry icon and the single need's icon.
        return new Entry(BuildGuide.WORK0 + i, "lieu" + i, label, (String) w[2],
                List.of(n((String) w[2], 1, label.toLowerCase(Locale.ROOT),
                                label + " pose dans la zone du village, a cote d'une case ou l'on marche.", PR_NONE)),
                List.of("Un nouvel habitant attend ce lieu de travail au bord du village.",
                        "Rien a faire inspecter : il le trouve tout seul."),
                SK_NONE, 0, -2);
    }

    /**
     * True exactly for 0 to COUNT - 1, the range that ALL covers.
     */
    public static boolean known(int id) {
        return id >= 0 && id < COUNT;
    }

    /**
     * Returns null rather than throwing for an out-of-range id.
     */
    public static Entry get(int id) {
        return known(id) ? ALL[id] : null;
    }

    /** L'entree d'un mot-cle (casse et espaces ignores), ou null. */
    public static Entry byKey(String key) {
        if (key == null) return null;
        // " Champ " becomes "champ", which matches the FIELD entry.
        String k = key.trim().toLowerCase(Locale.ROOT);
        // A linear scan in id order; if two entries shared a key, the one with the lower id would
        // be returned.
        for (Entry e : ALL) if (e.key().equals(k)) return e;
        return null;
    }

    /** L'ordre du manuel : la fondation, les batiments speciaux dans l'ordre de
     *  {@link BuildingRules#ORDER}, puis les arbres et la mine. */
    public static int[] buildOrder() {
        // Room for MINE + 1 = 19 ids: 4 founding, one per type in BuildingRules.ORDER, then trees
        // and mine. ORDER must hold exactly 13 types to fill the array without overrunning it.
        // Workplace entries are never included.
        int[] out = new int[MINE + 1];
        int n = 0;
        out[n++] = FIELD;
        out[n++] = PEN;
        out[n++] = HOUSE;
        out[n++] = WATER;
        // Converts each special type to its entry id, so the display order of special buildings
        // follows ORDER rather than their ids.
        for (int t : BuildingRules.ORDER) out[n++] = BuildGuide.SPECIAL0 + t;
        out[n++] = TREES;
        out[n++] = MINE;
        return out;
    }

    /** L'etape de fondation dont le titre figure dans le texte, ou -1. */
    public static int founding(String text) {
        // The result is an index into DevRules.REQ_TITLES.
        if (text == null) return -1;
        // This is a substring test that stops at the first hit, so when one title contains
        // another, the earlier index wins.
        for (int i = 0; i < DevRules.REQ_TITLES.length; i++)
            if (text.contains(DevRules.REQ_TITLES[i])) return i;
        return -1;
    }

    /** L'entree du lieu de travail d'un metier, ou -1. */
    public static int workplace(int trade) {
        // Column 0 is a boxed Byte, unboxed and widened before being compared with the int trade;
        // trade 20 matches row 2 and gives entry 21.
        for (int i = 0; i < WORKS.length; i++)
            if (((Byte) WORKS[i][0]) == trade) return BuildGuide.WORK0 + i;
        return -1;
    }

    public static int workKind(int id) {
        // Range-checked against the workplace block; id 21 reads row 2 and gives kind 23, while
        // any founding, special, tree or mine id gives -1.
        return id >= BuildGuide.WORK0 && id < COUNT ? ((Byte) WORKS[id - BuildGuide.WORK0][1]) : -1;
    }

    /**
     * Reads column 0 of the same row, so workTrade(workplace(t)) returns t for every trade listed
     * in WORKS.
     */
    public static int workTrade(int id) {
        return id >= BuildGuide.WORK0 && id < COUNT ? ((Byte) WORKS[id - BuildGuide.WORK0][0]) : -1;
    }

    /** La cible d'une etape de fondation (champ, enclos, maison, eau), ou -1. */
    public static int foundingTarget(int step) {
        // Steps 0-3 follow entry ids 0-3 (field, pen, house, water), and ofTarget maps these
        // targets back to the same ids.
        return switch (step) {
            case 0 -> 101;
            case 1 -> 102;
            case 2 -> 100;
            case 3 -> 103;
            default -> -1;
        };
    }

    /** L'entree d'une cible : batiment special ou etape de fondation (100-103), sinon -1. */
    public static int ofTarget(int target) {
        // Special types are checked first through BuildingRules.known; only when that check fails
        // are the founding targets 100-103 tried.
        if (BuildingRules.known(target)) return BuildGuide.SPECIAL0 + target;
        return switch (target) {
            case 100 -> HOUSE;
            case 101 -> FIELD;
            case 102 -> PEN;
            case 103 -> WATER;
            default -> -1;
        };
    }
}
