package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One wandering figure of a town, as sent on the wire.
 *
 * <p>A figure's walk is sent as a schedule rather than as a stream of positions: a start
 * tick, a speed and a short list of waypoint offsets (at most {@link #MAX_POINTS}).
 * What it does once it stops is an {@code activity} id with its facing and end tick.
 */
public record TownFigure(
        byte id,                    // figure slot; ids from GUEST_ID_MIN up are guests
        int outfitSeed,             // seed for the figure's clothes
        byte metier,                // trade id, see the metier constants
        byte state,                 // INSIDE / WALKING / ACTIVITY
        byte flags,                 // FLAG_* bits
        long startTick,             // tick the walk begins
        byte speed,
        List<Point> points,         // waypoints as offsets
        byte activity,              // what the figure is doing, see the activity constants
        byte facing,
        long activityEndTick,       // tick the activity ends
        byte partner                // id of the figure this one interacts with
) {

    /**
     * The point count goes out as one byte, and read rejects anything above this before
     * allocating.
     */
    public static final int MAX_POINTS = 64;

    /** Ids below this are residents. */
    public static final int RESIDENT_MAX = 100;
    /** First guest id. */
    public static final int GUEST_ID_MIN = 100;
    /** Highest figure id; ids are read masked to seven bits. */
    public static final int MAX_ID = 127;

    /**
     * The mask reads the byte as unsigned, so a negative byte such as -1 (255) counts as a guest.
     */
    public static boolean isGuest(int figId) {
        return (figId & 0xFF) >= GUEST_ID_MIN;
    }

    /**
     * Offsets use the whole signed byte range, -128 to 127. of() saturates instead of wrapping, so
     * of(200, -300, 5) gives (127, -128, 5).
     */
    public record Point(byte dx, byte dy, byte dz) {
        public static Point of(int dx, int dy, int dz) {
            return new Point(clampByte(dx), clampByte(dy), clampByte(dz));
        }
    }

    // Metier ids.
    public static final byte PAYSAN       = 0;   // peasant
    public static final byte PAYSANNE     = 1;   // peasant woman
    public static final byte MARCHAND     = 2;   // merchant
    public static final byte FORGERON     = 3;   // smith
    public static final byte TAVERNIER    = 4;   // innkeeper
    public static final byte MOINE        = 5;   // monk
    public static final byte GARDE        = 6;   // guard
    public static final byte CRIEUR       = 7;   // town crier
    public static final byte ENFANT       = 8;   // child
    public static final byte NOBLE        = 9;   // noblewoman
    public static final byte CHASSEUR     = 10;  // hunter
    public static final byte MEUNIER      = 11;  // miller
    public static final byte ALCHIMISTE   = 12;  // alchemist
    public static final byte HERBORISTE   = 13;  // herbalist
    public static final byte ERUDIT       = 14;  // scholar
    public static final byte MAGE         = 15;  // mage
    public static final byte TISSERANDE   = 16;  // weaver
    public static final byte CARTOGRAPHE  = 17;  // cartographer
    public static final byte ARCHER       = 18;  // archer
    public static final byte BOUCHER      = 19;  // butcher
    public static final byte BOULANGER    = 20;  // baker
    public static final byte MACON        = 21;  // mason
    public static final byte REMOULEUR    = 22;  // knife grinder
    public static final byte ARMURIER     = 23;  // armourer
    public static final byte APICULTEUR   = 24;  // beekeeper
    public static final byte BERGER       = 25;  // shepherd
    public static final byte PECHEUR      = 26;  // fisher
    public static final byte INGENIEUR    = 27;  // engineer
    public static final byte VOYAGEUR     = 28;  // traveller
    public static final byte MENESTREL    = 29;  // minstrel
    public static final byte MENUISIER    = 30;  // joiner
    public static final byte POTIER       = 31;  // potter
    public static final byte MAITRE_ARMES = 32;  // master-at-arms
    public static final byte PALEFRENIER  = 33;  // groom
    public static final byte BATISSEUR    = 34;  // builder
    public static final byte FLEURISTE    = 35;  // florist
    public static final byte INTENDANT    = 36;  // steward
    public static final byte BUCHERON     = 38;  // woodcutter
    public static final byte MINEUR       = 39;  // miner
    public static final byte CANTONNIER   = 40;  // road-worker
    public static final byte CHEF_DE_GARE = 41;  // stationmaster
    public static final byte AVIATEUR     = 42;  // aviator
    public static final byte MULETIER     = 48;  // muleteer
    public static final byte MESSAGER     = 49;  // messenger
    public static final byte EMISSAIRE    = 50;  // emissary
    public static final byte PORTE_ETENDARD = 51; // standard-bearer
    public static final byte VALET        = 52;  // valet

    /** Metier ids this build knows; any other id decodes to PAYSAN. */
    public static final boolean[] KNOWN_METIER = new boolean[256];
    public static final String[] METIER_NAMES = new String[256];
    /** Grammatical gender of each metier name, for the article. */
    private static final boolean[] METIER_FEMININE = new boolean[256];
    static {
        // Every slot starts as "paysan", so the name table holds no null even for unregistered
        // ids. The gender table defaults to masculine.
        Arrays.fill(METIER_NAMES, "paysan");
        // The array index is the metier id, so this order must match PAYSAN through MEUNIER (0 to
        // 11). Ids 1 and 9 are the feminine ones.
        String[] base = { "paysan", "paysanne", "marchand", "forgeron", "tavernier",
                "moine", "garde", "crieur", "enfant", "dame noble", "chasseur", "meunier" };
        for (int i = 0; i < base.length; i++) {
            known(i, base[i], i == 1 || i == 9);
        }
        // These start at id 12, so entry i is id 12 + i. The order must match ALCHIMISTE (12)
        // through FLEURISTE (35); inserting a name shifts every later id.
        String[] be7 = { "alchimiste", "herboriste", "erudit", "mage", "tisserande",
                "cartographe", "archer", "boucher", "boulanger", "macon", "remouleur",
                "armurier", "apiculteur", "berger", "pecheur", "ingenieur", "voyageur",
                "menestrel", "menuisier", "potier", "maitre d'armes", "palefrenier",
                "batisseur", "fleuriste" };
        for (int i = 0; i < be7.length; i++) {
            int id = 12 + i;
            known(id, be7[i], id == HERBORISTE || id == TISSERANDE || id == FLEURISTE);
        }
        // These are ids 48 to 52, MULETIER through VALET.
        String[] net = { "muletier", "messager", "emissaire", "porte-etendard", "valet" };
        for (int i = 0; i < net.length; i++) {
            known(48 + i, net[i], false);
        }
        // Ids 36 and 38 to 42 are registered one by one. Ids 37 and 43 to 47 stay unknown and
        // decode to PAYSAN.
        known(INTENDANT, "intendant", false);
        known(BUCHERON, "bucheron", false);
        known(MINEUR, "mineur", false);
        known(CANTONNIER, "cantonnier", false);
        known(CHEF_DE_GARE, "chef de gare", false);
        known(AVIATEUR, "aviateur", false);
    }

    /** Registers a metier id with its French name and grammatical gender. */
    private static void known(int id, String name, boolean feminine) {
        KNOWN_METIER[id] = true;
        METIER_NAMES[id] = name;
        METIER_FEMININE[id] = feminine;
    }

    /** A metier byte normalized to a known id; unknown ids fall back to PAYSAN. */
    public static byte metierOrDefault(int m) {
        // Masking lets a negative byte index slots 128 to 255 instead of throwing. For example, -1
        // looks up slot 255.
        int b = m & 0xFF;
        return KNOWN_METIER[b] ? (byte) b : PAYSAN;
    }

    /** An activity byte normalized to a known id; unknown ids fall back to LOOK. */
    public static byte activityOrDefault(int a) {
        int b = a & 0xFF;
        return KNOWN_ACTIVITY[b] ? (byte) b : LOOK;
    }

    /** Whether this build knows the metier id. */
    public static boolean isKnownMetier(int m) {
        return KNOWN_METIER[m & 0xFF];
    }

    /** The French name of a metier; unknown ids read as "paysan". */
    public static String metierName(int m) {
        return METIER_NAMES[metierOrDefault(m) & 0xFF];
    }

    /** The metier name with its French article, e.g. "le remouleur", "la tisserande". */
    public static String metierWithArticle(int m) {
        // Both tables are indexed with the normalized id, so the name and its gender always belong
        // to the same metier.
        int id = metierOrDefault(m) & 0xFF;
        return withArticle(METIER_NAMES[id], METIER_FEMININE[id]);
    }

    /** "l'" before a vowel or an h, else "le"/"la" by gender; empty for a null or empty noun. */
    public static String withArticle(String noun, boolean feminine) {
        if (noun == null || noun.isEmpty()) {
            return "";
        }
        // Only the first character decides. Upper case is folded, and every initial h takes "l'",
        // as in "l'herboriste".
        char c = Character.toLowerCase(noun.charAt(0));
        if ("aeiouyhàâéèêîôû".indexOf(c) >= 0) {
            return "l'" + noun;
        }
        return (feminine ? "la " : "le ") + noun;
    }

    /** A state byte normalized to a known state; unknown ones fall back to INSIDE. */
    public static byte stateOrDefault(int s) {
        int b = s & 0xFF;
        // Only 0 to 2 are states. For example, 3 or a negative byte decodes to INSIDE.
        return b <= ACTIVITY ? (byte) b : INSIDE;
    }

    /**
     * A plain cast would wrap, so (byte) 200 would be -56. This saturates to 127 instead.
     */
    static byte clampByte(int v) {
        return (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, v));
    }

    /**
     * The field order here must mirror read() exactly. Nothing on the wire marks where one field
     * ends.
     */
    static void write(FriendlyByteBuf buf, TownFigure f) {
        buf.writeByte(f.id());
        buf.writeInt(f.outfitSeed());
        buf.writeByte(f.metier());
        buf.writeByte(f.state());
        buf.writeByte(f.flags());
        buf.writeVarLong(f.startTick());
        buf.writeByte(f.speed());
        // A null list is sent as an empty trip.
        List<Point> pts = f.points() == null ? List.of() : f.points();
        // By the time this throws, the fields above are already in buf.
        if (pts.size() > MAX_POINTS) {
            throw new IllegalArgumentException("Trip of " + pts.size() + " points (max " + MAX_POINTS + ")");
        }
        // This fits one byte because the check above caps it at 64.
        buf.writeByte(pts.size());
        for (Point p : pts) {
            buf.writeByte(p.dx());
            buf.writeByte(p.dy());
            buf.writeByte(p.dz());
        }
        buf.writeByte(f.activity());
        buf.writeByte(f.facing());
        buf.writeVarLong(f.activityEndTick());
        buf.writeByte(f.partner());
    }

    /** Reads one figure. Unknown metier, state and activity ids decode to their defaults
     *  instead of throwing. */
    static TownFigure read(FriendlyByteBuf buf) {
        // Only seven bits survive. A figure written with id -1 (0xFF) reads back as 127.
        byte id = (byte) (buf.readUnsignedByte() & 0x7F);
        int seed = buf.readInt();
        byte metier = metierOrDefault(buf.readUnsignedByte());
        byte state = stateOrDefault(buf.readUnsignedByte());
        byte flags = buf.readByte();
        long start = buf.readVarLong();
        byte speed = buf.readByte();
        // The count is unsigned, 0 to 255, and is checked before anything is allocated.
        int n = buf.readUnsignedByte();
        if (n > MAX_POINTS) {
            throw new IllegalArgumentException("Too many trip points: " + n);
        }
        List<Point> pts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so dx, dy and dz are read in wire order.
            pts.add(new Point(buf.readByte(), buf.readByte(), buf.readByte()));
        }
        byte activity = activityOrDefault(buf.readUnsignedByte());
        byte facing = buf.readByte();
        long end = buf.readVarLong();
        byte partner = buf.readByte();
        // The points list handed out is unmodifiable.
        return new TownFigure(id, seed, metier, state, flags, start, speed, List.copyOf(pts),
                activity, facing, end, partner);
    }

    /**
     * The cap is checked before any byte is written. A null list writes a count of 0. The count is
     * sent as one byte, so a cap above 255 would let a larger count wrap.
     */
    static void writeList(FriendlyByteBuf buf, List<TownFigure> list, int cap) {
        int n = list == null ? 0 : list.size();
        if (n > cap) {
            throw new IllegalArgumentException("Figure list of " + n + " (max " + cap + "): split the send");
        }
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            write(buf, list.get(i));
        }
    }

    static List<TownFigure> readList(FriendlyByteBuf buf, int cap) {
        // The count is unsigned, 0 to 255, and is checked against the cap before any figure is
        // read.
        int n = buf.readUnsignedByte();
        if (n > cap) {
            throw new IllegalArgumentException("Too many figures: " + n);
        }
        List<TownFigure> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(read(buf));
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /** Truncates to at most {@code max} characters; null reads as empty. */
    static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    // States.
    public static final byte INSIDE   = 0;
    public static final byte WALKING  = 1;
    public static final byte ACTIVITY = 2;

    // Activity ids.
    public static final byte NONE = 0;
    public static final byte LOOK = 1;
    public static final byte HAMMER = 2;
    public static final byte SERVE = 3;
    public static final byte SELL = 4;
    public static final byte READ = 5;
    public static final byte FARM = 6;
    public static final byte BELL = 7;
    public static final byte SIT = 8;
    public static final byte DRAW_WATER = 9;
    public static final byte TALK = 10;
    public static final byte SWEEP = 11;
    public static final byte PATROL = 12;
    public static final byte LAMPLIGHT = 13;
    public static final byte WAIT = 14;
    public static final byte ENTER = 15;
    public static final byte SCENE = 16;
    public static final byte BREW = 17;
    public static final byte GATHER_HERBS = 18;
    public static final byte STIR_CAULDRON = 19;
    public static final byte STUDY = 20;
    public static final byte ENCHANT = 21;
    public static final byte WEAVE = 22;
    public static final byte MAP = 23;
    public static final byte SHOOT = 24;
    public static final byte FLETCH = 25;
    public static final byte CHOP = 26;
    public static final byte BAKE = 27;
    public static final byte CARVE_STONE = 28;
    public static final byte GRIND = 29;
    public static final byte FIT_ARMOR = 30;
    public static final byte TEND_HIVE = 31;
    public static final byte HERD = 32;
    public static final byte FISH = 33;
    public static final byte INSPECT_MACHINE = 34;
    public static final byte WAIT_TRAIN = 35;
    public static final byte PLAY_LUTE = 36;
    public static final byte PLAY_DRUM = 37;
    public static final byte SAW = 38;
    public static final byte SHAPE_POT = 39;
    public static final byte DRILL = 40;
    public static final byte GROOM = 41;
    public static final byte HAUL = 42;
    public static final byte SNORE = 43;
    public static final byte CHEER = 44;
    public static final byte FISH_BANK = 45;
    public static final byte MEND_NETS = 46;
    public static final byte DRY_FISH = 47;
    public static final byte SELL_FISH = 48;
    public static final byte FIGHT_FISH = 49;
    public static final byte SHOW_CATCH = 50;
    public static final byte HOP_CHEER = 51;
    public static final byte FELL = 52;
    public static final byte CARRY_LOGS = 53;
    public static final byte SHEAR = 54;
    public static final byte COLLECT_EGGS = 55;
    public static final byte PICK_STONE = 56;
    public static final byte STACK_GOODS = 57;
    public static final byte PAVE_TAMP = 58;
    public static final byte STREET_SWEEP = 59;
    public static final byte PAVE_RESET = 60;
    public static final byte BARROW = 61;
    public static final byte SIGNAL_TRAIN = 62;
    public static final byte CHECK_WATCH = 63;
    /**
     * Ids 124 to 127 sit out of numeric order. Their only neighbours are the 64 to 108 block
     * below.
     */
    public static final byte CHECK_WINDSOCK = 124;
    public static final byte SKY_WATCH = 125;
    public static final byte MARSHAL = 126;
    public static final byte WIPE_GOGGLES = 127;
    public static final byte DEPART = 64;
    public static final byte ARRIVE = 65;
    public static final byte UNLOAD = 66;
    public static final byte HAGGLE = 67;
    public static final byte HAND_LETTER = 68;
    public static final byte READ_NOTICE = 69;
    public static final byte PIN_NOTICE = 70;
    public static final byte BOW = 71;
    public static final byte TOAST = 72;
    public static final byte BANNER_HOLD = 73;
    public static final byte SALUTE = 74;
    public static final byte PRESENT = 75;
    public static final byte WAVE = 76;
    public static final byte AWAIT = 77;
    public static final byte REST = 78;
    public static final byte GIVE_ITEM = 79;
    public static final byte CHEER_SIDE = 80;
    public static final byte BOO = 81;
    public static final byte DAZED = 82;
    public static final byte GET_UP = 83;
    public static final byte RING_GUARD = 84;
    public static final byte FAN_FALLEN = 85;
    public static final byte THROW_READY = 86;
    public static final byte DRUM_MARCH = 87;
    public static final byte BANNER_WAVE = 88;
    public static final byte JUDGE = 89;
    public static final byte GAUNTLET = 90;
    public static final byte SULK = 91;
    public static final byte CARRY_BASKET = 92;
    public static final byte BOW_RIVAL = 93;
    public static final byte TROPHY_HOLD = 94;
    public static final byte EAT_RATION = 96;
    public static final byte QUEUE_RATION = 97;
    public static final byte SERVE_RATION = 98;
    public static final byte ROLL_CALL = 99;
    public static final byte INSPECT = 100;
    public static final byte SPAR = 101;
    public static final byte VOLLEY = 102;
    public static final byte SENTRY = 103;
    public static final byte MARCH = 104;
    public static final byte POLISH_GEAR = 105;
    public static final byte HUNGRY_WAIT = 106;
    public static final byte LEAVE_BUNDLE = 107;
    public static final byte HAUL_SACK = 108;

    /** Activity ids this build knows; any other id decodes to LOOK. */
    public static final boolean[] KNOWN_ACTIVITY = new boolean[256];
    static {
        // Known ranges are 0 to 94, 96 to 108 and 124 to 127. Ids 95, 109 to 123 and 128 to 255
        // decode to LOOK. NONE (0) is known.
        for (int a = 0; a <= 44; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 45; a <= 51; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 52; a <= 57; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 58; a <= 61; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 62; a <= 63; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 124; a <= 127; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 64; a <= 78; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        KNOWN_ACTIVITY[79] = true;
        for (int a = 80; a <= 94; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
        for (int a = 96; a <= 108; a++) {
            KNOWN_ACTIVITY[a] = true;
        }
    }

    public static final byte FLAG_FROM_DOOR = 1;
    public static final byte FLAG_HOOD = 1 << 1;    // hood up
    public static final byte FLAG_LANTERN = 1 << 2; // lantern in hand
    public static final byte FLAG_TORCH = 1 << 3;   // torch in hand
    public static final byte FLAG_TIPSY = 1 << 4;   // tipsy
    public static final byte FLAG_SCENE = 1 << 5;
    /**
     * This is the last bit that fits a byte constant. 1 << 7 is 128, outside the byte range, which
     * is why FLAG_RESERVED is an int.
     */
    public static final byte FLAG_PORTAL = 1 << 6;
    /** Bit 7: reserved. */
    public static final int FLAG_RESERVED = 1 << 7;
}
