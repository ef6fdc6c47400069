package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.network.town.BourgDescription;
import com.solvinix.network.town.TownFigure;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * A bourg (village) and its persistent state.
 *
 * <p>Serialization ({@link #toJson}/{@link #fromJson}) is tolerant: missing fields fall back to
 * defaults, and keys this version does not know are kept and written back unchanged.
 */
public final class Bourg {

    /** Cap on the bourg's name. */
    public static final int NAME_MAX = 32;
    /** Allowed radii when no config is loaded. */
    public static final int[] RADII = { 16, 24, 32, 40, 48, 64 };
    /** Largest radius. */
    public static final int MAX_RADIUS = 64;
    /** Radius used for new bourgs and as fallback for invalid values. */
    public static final int DEFAULT_RADIUS = 32;
    /** Number of figurine slots in the roster. */
    public static final int MAX_FIGURES = 100;
    public static final int SEED_STEP = 128;

    // ── Ambiance ───────────────────────────────────────────────────────────────────────
    public static final int AMBIANCE_PAISIBLE = 0;
    public static final int AMBIANCE_MARCHE = 1;
    public static final int AMBIANCE_FETE = 2;

    // ── Identity (immutable) ─────────────────────────────────────────────────────────────
    public final int id;
    public final String dim;
    public final int x, y, z;
    public final UUID team;
    public final boolean staff;
    public final UUID founder;
    public final String founderName;
    public final long createdAt;

    // ── Configurable state ───────────────────────────────────────────────────────────────
    public String name;
    public String description = "";
    public int descTags = 0;          // tag bitmask (see {@link BourgDescription})
    public int radius = DEFAULT_RADIUS;

    public int population = 6;        // 0..100
    public int ambiance = AMBIANCE_PAISIBLE;
    public int colorBg;               // dye index 0..15
    public int colorFg;               // dye index 0..15
    /** True if the colors were set explicitly. */
    public boolean colorsManual = false;
    /** Timestamp until which the bourg is in "chantier" mode; 0 = none. */
    public long chantierUntil = 0;
    /** Last counted cells and houses. */
    public int lastCells = 0;
    public int lastHouses = 0;
    /** Seed base of the bourg, -1 if not set. */
    public int seedBase = -1;
    /**
     * Metier id for each figurine slot, or -1 if the slot is empty.
     */
    public final byte[] roster = newRoster();

    /** Last time each place was seen occupied; 0 = never. */
    public final long[] placeSeen = new long[48];
    /**
     * Simulation mode of the bourg: {@code "server"}, {@code "client"}, or {@code null} to inherit
     * {@link RanksConfig#isTownLifeSimClientDefault()}.
     */
    public String simMode = null;
    /** Open borders; on by default. */
    public boolean netOpen = true;

    /** The known simulation modes. */
    public static final String SIM_SERVER = "server";
    public static final String SIM_CLIENT = "client";

    /**
     * Banner: {@code bannerBase} is the base dye index (0..15) or -1 for none,
     * {@code bannerPatterns} the pattern layers.
     */
    public int bannerBase = -1;
    public final List<BannerLayer> bannerPatterns = new ArrayList<>();

    /** Maximum number of banner layers. */
    public static final int BANNER_LAYERS = 16;

    // ── Anchor ─────────────────────────────────────────────────────────────────────────
    /** Anchor type of the bourg, or {@code null} if it has none. */
    public String anchor = null;
    public static final String ANCHOR_MAST = "mast";

    /** Variant of the mast anchor. */
    public String mastVariant = null;

    /** Time at which the anchor was lost; 0 while it is present or there is none. */
    public long anchorLostAt = 0;

    // ── Development mode per bourg ───────────────────────────────────────────────────────
    /** Per-bourg dev mode; {@code null} falls back to {@link RanksConfig#isTownDevEnabled()}. */
    public Boolean devMode = null;
    /** Settled level, or -1 if the bourg is not settled. */
    public int settled = -1;

    public boolean devLegacy = false;
    public boolean devLegacyShown = false;
    public int devArrivals = 0;
    /** Epoch day of the last daily count. */
    public long devDayKey = 0;
    public int devDayN = 0;
    public int devGapAcc = 0;
    public long devAwayMs = 0;
    public int devParade = 0;
    public int devTuto = -1;
    public int devTutoEarly;
    public final long[] devEarlyAt = new long[4];
    /** Evaluated houses in dev mode. */
    public final List<DevHouse> devHouses = new ArrayList<>();
    public static final int DEV_HOUSES_MAX = 64;

    /**
     * A house evaluated in dev mode, identified by its door.
     */
    public static final class DevHouse {
        public long key;
        public int doorX, doorY, doorZ;
        public long firstOk;
        public boolean valid;
        public int cap;
        public int minX, minZ, maxX, maxZ, minY, maxY; // bounding box
        public transient long checkedAt;
        public transient long dueAt;
        public transient long touchedAt;
        public transient int strikes;

        /**
         * Removes from {@code list} every house other than {@code keep} that has the same key or
         * whose door is in {@code doors}.
         *
         * @return the removed houses.
         */
        public static List<DevHouse> dropMerged(List<DevHouse> list, DevHouse keep, long key, List<Long> doors) {
            List<DevHouse> gone = new ArrayList<>(0);
            // Walking backwards lets remove(i) run without skipping the next element. The returned
            // list is therefore in reverse list order.
            for (int i = list.size() - 1; i >= 0; i--) {
                DevHouse o = list.get(i);
                // keep is compared by identity, so an equal but distinct house with the same key
                // is still removed.
                if (o != keep && (o.key == key || doors.contains(RoomProbe.pack(o.doorX, o.doorY, o.doorZ)))) {
                    list.remove(i);
                    gone.add(o);
                }
            }
            return gone;
        }

        /** Line {@code key|doorX,doorY,doorZ|firstOk|valid|cap|minX,minZ,maxX,maxZ,minY,maxY}. */
        String save() {
            return key + "|" + doorX + "," + doorY + "," + doorZ + "|" + firstOk
                    + "|" + (valid ? 1 : 0) + "|" + cap + "|" + minX + "," + minZ + "," + maxX + "," + maxZ
                    + "," + minY + "," + maxY;
        }

        static DevHouse load(String s) {
            try {
                String[] p = s.split("[|]");
                // All six fields are required. A short coordinate list or any parse error returns
                // null, and the caller drops the house.
                if (p.length < 6) {
                    return null;
                }
                DevHouse h = new DevHouse();
                h.key = Long.parseLong(p[0]);
                String[] d = p[1].split(",");
                h.doorX = Integer.parseInt(d[0]);
                h.doorY = Integer.parseInt(d[1]);
                h.doorZ = Integer.parseInt(d[2]);
                h.firstOk = Math.max(0, Long.parseLong(p[2]));
                h.valid = "1".equals(p[3]);
                // On load cap is clamped to 0..8 and firstOk to at least 0.
                h.cap = Math.max(0, Math.min(8, Integer.parseInt(p[4])));
                String[] bb = p[5].split(",");
                h.minX = Integer.parseInt(bb[0]);
                h.minZ = Integer.parseInt(bb[1]);
                h.maxX = Integer.parseInt(bb[2]);
                h.maxZ = Integer.parseInt(bb[3]);
                h.minY = Integer.parseInt(bb[4]);
                h.maxY = Integer.parseInt(bb[5]);
                return h;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /** Special buildings in dev mode. */
    public final List<DevSpecial> devSpecials = new ArrayList<>();
    public static final int DEV_SPECIALS_MAX = 24;
    public int devInaugurated = 0;
    public int devTier = -1;
    public int devStaffPop = -1;
    public int devFree = -1;
    /** Fields in dev mode. */
    public final List<DevField> devFields = new ArrayList<>();
    public static final int DEV_FIELDS_MAX = 16;
    public final DevPens devPens = new DevPens();
    public final BourgEvo evo = new BourgEvo();

    // ── Special buildings ────────────────────────────────────────────────────────────────
    /**
     * A special building of a known {@link BuildingRules} type, anchored at {@code ax,ay,az}.
     */
    public static final class DevSpecial {
        public int type;
        public long key;
        public int ax, ay, az;                 // anchor
        public int minX, minZ, maxX, maxZ, minY, maxY; // bounding box
        public boolean valid;
        public int level = 1;
        public int posts;
        public long validAt;
        public boolean legacy;
        public final List<Long> claims = new ArrayList<>(4);
        public transient long checkedAt;
        public transient long dueAt;
        public transient long touchedAt;
        public transient long askedAt;
        public transient int fails;

        /**
         * Line {@code type|key|ax,ay,az|valid|level|posts|validAt|minX,minZ,maxX,maxZ,minY,maxY|claims|legacy},
         * claims separated by {@code ;}.
         */
        String save() {
            StringBuilder c = new StringBuilder();
            for (long v : claims) {
                c.append(c.length() > 0 ? ";" : "").append(v);
            }
            return type + "|" + key + "|" + ax + "," + ay + "," + az + "|" + (valid ? 1 : 0)
                    + "|" + level + "|" + posts + "|" + validAt
                    + "|" + minX + "," + minZ + "," + maxX + "," + maxZ + "," + minY + "," + maxY
                    + "|" + c + "|" + (legacy ? 1 : 2);
        }

        static DevSpecial load(String s) {
            try {
                String[] p = s.split("[|]");
                // The claims and legacy fields are optional, so a line with only the first eight
                // fields still loads.
                if (p.length < 8) {
                    return null;
                }
                DevSpecial h = new DevSpecial();
                h.type = Integer.parseInt(p[0]);
                // An entry of an unknown building type is dropped here, so it is not written again
                // on the next save.
                if (!BuildingRules.known(h.type)) {
                    return null; // unknown type
                }
                h.key = Long.parseLong(p[1]);
                String[] a = p[2].split(",");
                h.ax = Integer.parseInt(a[0]);
                h.ay = Integer.parseInt(a[1]);
                h.az = Integer.parseInt(a[2]);
                h.valid = "1".equals(p[3]);
                // On load level is clamped to 1..3, posts to 0..8 and validAt to at least 0.
                h.level = Math.max(1, Math.min(3, Integer.parseInt(p[4])));
                h.posts = Math.max(0, Math.min(8, Integer.parseInt(p[5])));
                h.validAt = Math.max(0, Long.parseLong(p[6]));
                String[] bb = p[7].split(",");
                h.minX = Integer.parseInt(bb[0]);
                h.minZ = Integer.parseInt(bb[1]);
                h.maxX = Integer.parseInt(bb[2]);
                h.maxZ = Integer.parseInt(bb[3]);
                h.minY = Integer.parseInt(bb[4]);
                h.maxY = Integer.parseInt(bb[5]);
                if (p.length > 8 && !p[8].isEmpty()) {
                    for (String e : p[8].split(";")) {
                        // Claims beyond the 16th are ignored on load, although save() writes every
                        // claim in the list.
                        if (h.claims.size() < 16) {
                            h.claims.add(Long.parseLong(e));
                        }
                    }
                }
                // entries without the legacy marker are legacy
                h.legacy = p.length <= 9 || !"2".equals(p[9]);
                return h;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * A cultivated field with its cell counts and up to {@link #CROPS_MAX} crops.
     */
    public static final class DevField {
        public long key;
        public int x, y, z;
        public int cells;
        public int planted;
        public int mature;
        public boolean watered;
        public boolean valid;
        public int minX, minZ, maxX, maxZ;     // bounding rectangle
        public static final int CROPS_MAX = 4;
        /** Crops of the field, first one is the main crop. */
        public final List<String> crops = new ArrayList<>(4);
        /** Number of cells per crop, matching {@link #crops}. */
        public final List<Integer> cropCells = new ArrayList<>(4);

        /** Main crop, or an empty string if there is none. */
        public String mainCrop() {
            return crops.isEmpty() ? "" : crops.get(0);
        }

        /**
         * Line {@code key|x,y,z|cells,planted,mature|flags|minX,minZ,maxX,maxZ|crop=cells;...};
         * separator characters are stripped from crop names.
         */
        String save() {
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < crops.size(); i++) {
                if (i > 0) {
                    c.append(';');
                }
                // Separator characters are removed from crop names so that load can split on "|",
                // ";" and "="; for example a crop named "a=b" with 3 cells is written as "ab=3".
                c.append(crops.get(i).replace("|", "").replace(";", "").replace("=", ""))
                        .append('=').append(cropCells.get(i));
            }
            return key + "|" + x + "," + y + "," + z + "|" + cells + "," + planted + ","
                    + mature + "|" + ((watered ? 1 : 0) + (valid ? 2 : 0))
                    + "|" + minX + "," + minZ + "," + maxX + "," + maxZ + "|" + c;
        }

        static DevField load(String s) {
            try {
                // The -1 limit keeps trailing empty fields. A field with no crops ends in "|", and
                // a plain split would drop that last field, leave five parts and get the line
                // rejected by the length check below.
                String[] p = s.split("[|]", -1);
                if (p.length < 6) {
                    return null;
                }
                DevField f = new DevField();
                f.key = Long.parseLong(p[0]);
                String[] a = p[1].split(",");
                f.x = Integer.parseInt(a[0]);
                f.y = Integer.parseInt(a[1]);
                f.z = Integer.parseInt(a[2]);
                String[] n = p[2].split(",");
                // Negative counts read back as 0.
                f.cells = Math.max(0, Integer.parseInt(n[0]));
                f.planted = Math.max(0, Integer.parseInt(n[1]));
                f.mature = Math.max(0, Integer.parseInt(n[2]));
                // Flags are a bitmask with 1 = watered and 2 = valid; for example 3 means both.
                int fl = Integer.parseInt(p[3]);
                f.watered = (fl & 1) != 0;
                f.valid = (fl & 2) != 0;
                String[] bb = p[4].split(",");
                f.minX = Integer.parseInt(bb[0]);
                f.minZ = Integer.parseInt(bb[1]);
                f.maxX = Integer.parseInt(bb[2]);
                f.maxZ = Integer.parseInt(bb[3]);
                if (!p[5].isEmpty()) {
                    for (String e : p[5].split(";")) {
                        // After save a crop name never contains "=", so the last "=" separates
                        // name and count. An entry with no "=" or an empty name (eq == 0) is
                        // skipped.
                        int eq = e.lastIndexOf('=');
                        if (eq <= 0 || f.crops.size() >= CROPS_MAX) {
                            continue; // malformed entry or too many crops
                        }
                        f.crops.add(e.substring(0, eq));
                        f.cropCells.add(Math.max(0, Integer.parseInt(e.substring(eq + 1))));
                    }
                }
                return f;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Animal counts of the pens: sheep per color, then chickens, cows, pigs and goats.
     */
    public static final class DevPens {
        public final int[] sheep = new int[16]; // per dye color
        public int chickens;
        public int cows;
        public int pigs;
        public int goats;
        /** Timestamp of the last update. */
        public long at;

        public int sheepTotal() {
            int n = 0;
            for (int v : sheep) {
                n += v;
            }
            return n;
        }

        public int total() {
            return sheepTotal() + chickens + cows + pigs + goats;
        }

        /**
         * Copies the values of {@code o}.
         *
         * @return {@code true} if any count changed.
         */
        public boolean set(DevPens o) {
            // Equality is checked before copying. at is copied as well but does not count as a
            // change.
            boolean same = Arrays.equals(sheep, o.sheep)
                    && chickens == o.chickens && cows == o.cows
                    && pigs == o.pigs && goats == o.goats;
            System.arraycopy(o.sheep, 0, sheep, 0, 16);
            chickens = o.chickens;
            cows = o.cows;
            pigs = o.pigs;
            goats = o.goats;
            at = o.at;
            return !same;
        }

        /** Line {@code sheep0,...,sheep15|chickens,cows,pigs,goats}. */
        String save() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (i > 0) {
                    b.append(',');
                }
                b.append(sheep[i]);
            }
            return b + "|" + chickens + "," + cows + "," + pigs + "," + goats;
        }

        void load(String s) {
            try {
                String[] p = s.split("[|]");
                String[] sh = p[0].split(",");
                // Fewer than 16 sheep values leave the remaining colors untouched. A parse error
                // stops reading, and the animals not yet read keep their previous counts.
                for (int i = 0; i < 16 && i < sh.length; i++) {
                    // Counts are clamped to 0..16 on load, although save() writes them as they
                    // are, so a count of 20 reads back as 16.
                    sheep[i] = Math.max(0, Math.min(16, Integer.parseInt(sh[i])));
                }
                String[] o = p[1].split(",");
                chickens = Math.max(0, Math.min(16, Integer.parseInt(o[0])));
                cows = Math.max(0, Math.min(16, Integer.parseInt(o[1])));
                pigs = Math.max(0, Math.min(16, Integer.parseInt(o[2])));
                goats = Math.max(0, Math.min(16, Integer.parseInt(o[3])));
            } catch (RuntimeException ignored) {
                // malformed: keep what was read so far
            }
        }
    }

    /** Whether dev mode applies to this bourg. */
    public boolean devOn() {
        if (devMode != null) {
            return devMode;
        }
        // With no config loaded, dev mode is off unless it is set on the bourg.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownDevEnabled();
    }

    /** Bourg anchored on a mast (see {@link #anchor}). */
    public boolean isMast() {
        return ANCHOR_MAST.equals(anchor);
    }

    /** A banner pattern layer: pattern asset id and dye index. */
    public record BannerLayer(String assetId, int dye) {
    }

    /**
     * Sets the banner. An out-of-range base becomes -1; invalid layers are skipped and at most
     * {@link #BANNER_LAYERS} are kept.
     *
     * @return {@code true} if the banner changed.
     */
    public boolean setBanner(int base, List<BannerLayer> layers) {
        int b = (base >= 0 && base < 16) ? base : -1;
        List<BannerLayer> next = new ArrayList<>();
        if (layers != null) {
            for (BannerLayer l : layers) {
                if (next.size() >= BANNER_LAYERS) {
                    break;
                }
                // A layer with a null, empty or over-128-character asset id is skipped and does
                // not use up one of the 16 slots.
                if (l == null || l.assetId() == null || l.assetId().isEmpty()
                        || l.assetId().length() > 128) {
                    continue; // invalid layer
                }
                // Dyes are clamped before the comparison below, so a layer with dye 20 becomes dye
                // 0 and matches an existing dye-0 layer.
                next.add(new BannerLayer(l.assetId(), clampColor(l.dye())));
            }
        }
        // BannerLayer is a record, so list equality compares asset ids and dyes by value. An
        // identical banner returns false and the list is left as is.
        if (b == bannerBase && next.equals(bannerPatterns)) {
            return false;
        }
        bannerBase = b;
        bannerPatterns.clear();
        bannerPatterns.addAll(next);
        return true;
    }

    /**
     * Whether the client simulates this bourg: {@link #simMode} if set, otherwise
     * {@link RanksConfig#isTownLifeSimClientDefault()}.
     */
    public boolean clientSim() {
        if (SIM_CLIENT.equals(simMode)) {
            return true;
        }
        if (SIM_SERVER.equals(simMode)) {
            return false;
        }
        // With no config loaded, a bourg that inherits its mode gets false, so it is simulated on
        // the server.
        RanksConfig cfg = Ranks.getConfig();
        return cfg != null && cfg.isTownLifeSimClientDefault();
    }

    /** Unknown keys read from the file, written back unchanged. */
    JsonObject extra = null;

    static byte[] newRoster() {
        byte[] r = new byte[MAX_FIGURES];
        Arrays.fill(r, (byte) -1);
        return r;
    }

    // ── Donations ───────────────────────────────────────────────────────

    /** Donated item stacks. */
    public final List<ItemStack> donations = new ArrayList<>();
    /** Maximum number of donated stacks. */
    public static final int DONATION_STACKS = 54;

    /** A gift: the giver (may be {@code null}) and its time. */
    public record Gift(UUID giver, long at) {
    }

    public final List<Gift> giftTimes = new ArrayList<>();
    private static final int GIFT_TIMES = 32;

    /** Window in which a gift counts as recent: one week. */
    private static final long GIFT_WINDOW_MS = 86400000L * 7;

    public Bourg(int id, String dim, int x, int y, int z, UUID team, boolean staff, UUID founder,
            String founderName, long createdAt) {
        this.id = id;
        this.dim = dim;
        this.x = x;
        this.y = y;
        this.z = z;
        this.team = team;
        this.staff = staff;
        this.founder = founder;
        // A null founder name becomes "?", the same fallback fromJson uses for a missing key.
        this.founderName = founderName == null ? "?" : founderName;
        this.createdAt = createdAt;
    }

    public BlockPos pos() {
        return new BlockPos(x, y, z);
    }

    /** Squared horizontal distance from the block center. */
    public double dist2(double px, double pz) {
        // Distance is measured from the block center, so a point at x + 0.5, z + 0.5 gives 0.
        // Height is ignored.
        double dx = px - (x + 0.5);
        double dz = pz - (z + 0.5);
        return dx * dx + dz * dz;
    }

    /** Returns {@code r} if it is an allowed radius, otherwise {@link #DEFAULT_RADIUS}. */
    public static int clampRadius(int r) {
        RanksConfig cfg = Ranks.getConfig();
        // With a config loaded, only its radius list counts and RADII is ignored. Without one, the
        // built-in RADII apply. Either way an unlisted value becomes 32.
        if (cfg != null) {
            return cfg.getTownLifeRadii().contains(r) ? r : DEFAULT_RADIUS;
        }
        for (int v : RADII) {
            if (v == r) {
                return r;
            }
        }
        return DEFAULT_RADIUS;
    }

    /** Returns {@code c} if it is a dye index 0..15, otherwise 0. */
    public static int clampColor(int c) {
        return (c >= 0 && c < 16) ? c : 0;
    }

    /** Trims the name, drops formatting and control characters and caps it at {@link #NAME_MAX}. */
    public static String sanitizeName(String raw) {
        // A null name gives "", which fromJson replaces with "Village <id>".
        if (raw == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            // The cap is checked before each append and counts only kept characters, so at most 32
            // remain. The final trim can shorten the result further when the cut or a removed
            // character leaves spaces at the end.
            if (sb.length() >= NAME_MAX) {
                break;
            }
            if (c != '\u00a7' && !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    private void saveDescription(JsonObject o) {
        // An empty description is omitted and loads back as "".
        if (description != null && !description.isEmpty()) {
            o.addProperty("description", description);
        }
        int m = BourgDescription.cleanTags(descTags);
        if (m == 0) {
            return;
        }
        JsonArray t = new JsonArray();
        // Bit i of the cleaned mask maps to TAG_IDS[i]; for example mask 0b101 writes the ids at
        // positions 0 and 2. Nothing is written when no bit remains after cleaning.
        for (int i = 0; i < BourgDescription.TAG_IDS.length; i++) {
            if ((m & (1 << i)) != 0) {
                t.add(BourgDescription.TAG_IDS[i]);
            }
        }
        o.add("tags", t);
    }

    private static void loadDescription(Bourg b, JsonObject o) {
        try {
            if (o.has("description")) {
                b.description = BourgDescription.clean(o.get("description").getAsString());
            }
            if (o.has("tags") && o.get("tags").isJsonArray()) {
                int m = 0;
                for (JsonElement el : o.getAsJsonArray("tags")) {
                    if (el.isJsonPrimitive()) {
                        // Tags are stored by id and turned back into bits here, and the result is
                        // cleaned like the saved mask.
                        m |= BourgDescription.tagBit(el.getAsString());
                    }
                }
                b.descTags = BourgDescription.cleanTags(m);
            }
        } catch (RuntimeException ignored) {
            // unreadable description: keep the defaults
        }
    }

    /**
     * Collects the distinct known givers of recent gifts (within {@link #GIFT_WINDOW_MS}).
     *
     * @param out receives the givers' UUIDs.
     * @return number of recent gifts without a known giver.
     */
    public int recentGivers(long nowMs, Set<UUID> out) {
        // out is only added to; it is not cleared first.
        int unknown = 0;
        for (Gift g : giftTimes) {
            // A gift counts when 0 <= now - at <= 604,800,000 ms (7 × 86,400,000). Gifts dated in
            // the future are ignored, and a gift exactly one week old still counts.
            if ((nowMs - g.at()) <= GIFT_WINDOW_MS && nowMs >= g.at()) {
                if (g.giver() == null) {
                    unknown++;
                } else {
                    out.add(g.giver());
                }
            }
        }
        return unknown;
    }

    /** Records a gift, keeping the last {@link #GIFT_TIMES}, and counts the giver as a benefactor. */
    public void noteGift(UUID giver, long nowMs) {
        // The oldest gifts are dropped from the front. The giver is still counted as a benefactor
        // even after its gift is pushed out.
        giftTimes.add(new Gift(giver, nowMs));
        while (giftTimes.size() > GIFT_TIMES) {
            giftTimes.remove(0);
        }
        noteBenefactor(giver, nowMs);
    }

    /** Number of benefactor counts: at most one per giver and day, the founder excluded. */
    public int benefactors = 0;
    /** Last counted day (epoch day) per benefactor, at most {@link #BENEFACTORS_KEPT} entries. */
    public final LinkedHashMap<UUID, Long> benefactorDay = new LinkedHashMap<>();
    /** Times of the last counted benefactors, at most {@link #BENEFACTORS_KEPT} entries. */
    public final List<Long> benefactorTimes = new ArrayList<>();
    private static final int BENEFACTORS_KEPT = 64;

    public int benefactorCount() {
        return benefactors;
    }

    /** Benefactors counted after {@code sinceMs}. */
    public int benefactorsSince(long sinceMs) {
        int n = 0;
        for (long t : benefactorTimes) {
            if (t > sinceMs) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts {@code giver} as a benefactor unless it is {@code null}, the founder, or already
     * counted on the same day.
     */
    void noteBenefactor(UUID giver, long nowMs) {
        if (giver == null || giver.equals(founder)) {
            return;
        }
        // The day boundary follows the JVM's default time zone, so the same instant can fall on a
        // different day if that zone changes.
        long day = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
        // Removing and re-inserting keeps the LinkedHashMap in order of last sighting, so the
        // eviction below drops the giver seen longest ago.
        Long last = benefactorDay.remove(giver); // re-insert to move it to the end
        benefactorDay.put(giver, day);
        while (benefactorDay.size() > BENEFACTORS_KEPT) {
            benefactorDay.remove(benefactorDay.keySet().iterator().next()); // drop the oldest entry
        }
        // The day is updated even for a repeat on the same day. The benefactors counter keeps
        // growing past BENEFACTORS_KEPT, while benefactorTimes holds only the latest 64.
        if (last != null && last == day) {
            return; // already counted today
        }
        benefactors++;
        benefactorTimes.add(nowMs);
        while (benefactorTimes.size() > BENEFACTORS_KEPT) {
            benefactorTimes.remove(0);
        }
    }

    /** Number of items donated (sum of stacks). */
    public int donationCount() {
        int n = 0;
        for (ItemStack s : donations) {
            n += s.getCount();
        }
        return n;
    }

    /** Adds the stack to the donations, or returns {@code false} if it would exceed {@link #DONATION_STACKS}. */
    public boolean donate(ItemStack stack) {
        // Free room in matching stacks is subtracted first, so only the overflow needs new stacks.
        // Example: donating 40 with a matching stack at 50 of 64 leaves 40 - 14 = 26, which needs
        // (26 + 63) / 64 = 1 new stack.
        int left = stack.getCount();
        for (ItemStack s : donations) {
            if (ItemStack.isSameItemSameComponents(s, stack)) {
                left -= Math.max(0, s.getMaxStackSize() - s.getCount());
            }
        }
        int stacksNeeded = left <= 0 ? 0 : (left + stack.getMaxStackSize() - 1) / stack.getMaxStackSize();
        // The check runs before anything changes, so a refused donation leaves the list untouched;
        // a donation is all or nothing.
        if (donations.size() + stacksNeeded > DONATION_STACKS) {
            return false;
        }
        // The stack passed in is never changed here: existing stacks grow and new ones are copies.
        // A stack with count 0 returns true and adds nothing.
        int rest = stack.getCount();
        // First fill existing matching stacks.
        for (ItemStack s : donations) {
            if (rest <= 0) {
                break;
            }
            if (!ItemStack.isSameItemSameComponents(s, stack)) {
                continue;
            }
            int add = Math.min(rest, s.getMaxStackSize() - s.getCount());
            if (add > 0) {
                s.grow(add);
                rest -= add;
            }
        }
        // Then start new stacks.
        while (rest > 0) {
            int put = Math.min(rest, stack.getMaxStackSize());
            donations.add(stack.copyWithCount(put));
            rest -= put;
        }
        return true;
    }

    // ── (De)serialization ───────────────────────────────────────────────────────────────────

    /** Keys handled here; any other key is kept in {@link #extra}. */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "id","dim","x","y","z","team","staff","founder","founderName","createdAt","name",
            "radius","population","ambiance","colorBg","colorFg","colorsManual","chantierUntil",
            "cells","houses","gifts","donations","seedBase","roster","placeSeen","simMode",
            "netOpen","bannerBase","bannerPatterns","anchor","mastVariant","anchorLostAt","devMode",
            "settled","devLegacy","devLegacyShown","devArrivals","devDayKey","devDayN","devGapAcc",
            "devAwayMs",
            "devParade","devHouses",
            "devTuto","devTutoEarly","devEarlyAt","devSpecials","devInaugurated","devFields","devPens",
            "devTier","devStaffPop","devFree",
            "benefactors","benefactorDays","benefactorTimes",
            "description","tags","evo");

    JsonObject toJson(HolderLookup.Provider regs) {
        // Unknown keys are written first so that known keys take precedence.
        JsonObject o = new JsonObject();
        if (extra != null) {
            for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
        }
        o.addProperty("id", id);
        o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        if (team != null) {
            o.addProperty("team", team.toString());
        }
        if (staff) {
            o.addProperty("staff", true);
        }
        if (founder != null) {
            o.addProperty("founder", founder.toString());
        }
        o.addProperty("founderName", founderName);
        o.addProperty("createdAt", createdAt);
        o.addProperty("name", name);
        saveDescription(o);
        o.addProperty("radius", radius);
        o.addProperty("population", population);
        o.addProperty("ambiance", ambiance);
        o.addProperty("colorBg", colorBg);
        o.addProperty("colorFg", colorFg);
        if (colorsManual) {
            o.addProperty("colorsManual", true);
        }
        if (chantierUntil > 0) {
            o.addProperty("chantierUntil", chantierUntil);
        }
        o.addProperty("cells", lastCells);
        o.addProperty("houses", lastHouses);
        if (seedBase >= 0) {
            o.addProperty("seedBase", seedBase);
        }
        if (simMode != null) {
            o.addProperty("simMode", simMode);
        }
        if (!netOpen) {
            o.addProperty("netOpen", false);
        }
        if (anchor != null) {
            o.addProperty("anchor", anchor);
        }
        if (mastVariant != null) {
            o.addProperty("mastVariant", mastVariant);
        }
        if (anchorLostAt > 0) {
            o.addProperty("anchorLostAt", anchorLostAt);
        }
        if (devMode != null) {
            o.addProperty("devMode", devMode);
        }
        // The dev counters below are written only while settled >= 0. For an unsettled bourg they
        // are left out and load back as their defaults.
        if (settled >= 0) {
            o.addProperty("settled", settled);
            if (devLegacy) {
                o.addProperty("devLegacy", true);
            }
            if (devLegacyShown) {
                o.addProperty("devLegacyShown", true);
            }
            o.addProperty("devArrivals", devArrivals);
            o.addProperty("devDayKey", devDayKey);
            o.addProperty("devDayN", devDayN);
            o.addProperty("devGapAcc", devGapAcc);
            if (devAwayMs > 0) {
                o.addProperty("devAwayMs", devAwayMs);
            }
            if (devParade > 0) {
                o.addProperty("devParade", devParade);
            }
            if (devTuto >= 0) {
                o.addProperty("devTuto", devTuto);
            }
            if (devTutoEarly != 0) {
                o.addProperty("devTutoEarly", devTutoEarly);
            }
            // devEarlyAt is written only together with a non-zero devTutoEarly.
            if (devTutoEarly != 0) {
                JsonArray at = new JsonArray();
                for (long v : devEarlyAt) {
                    at.add(v);
                }
                o.add("devEarlyAt", at);
            }
        }
        if (!devHouses.isEmpty()) {
            JsonArray hs = new JsonArray();
            for (DevHouse h : devHouses) {
                hs.add(h.save());
            }
            o.add("devHouses", hs);
        }
        saveWorks(o);
        if (bannerBase >= 0) {
            o.addProperty("bannerBase", bannerBase);
        }
        if (!bannerPatterns.isEmpty()) {
            JsonArray bp = new JsonArray();
            for (BannerLayer l : bannerPatterns) {
                JsonObject e = new JsonObject();
                e.addProperty("a", l.assetId());
                e.addProperty("c", l.dye());
                bp.add(e);
            }
            o.add("bannerPatterns", bp);
        }
        // Roster up to the last filled slot.
        StringBuilder rs = new StringBuilder();
        // Trailing empty slots are not written. For example slots 3, -1, 5 followed by empties are
        // saved as "3,-1,5", and no key is written when every slot is empty.
        int last = -1;
        for (int i = 0; i < roster.length; i++) {
            if (roster[i] >= 0) {
                last = i;
            }
        }
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                rs.append(',');
            }
            rs.append(roster[i]);
        }
        if (last >= 0) {
            o.addProperty("roster", rs.toString());
        }
        StringBuilder ps = new StringBuilder();
        // Only places with a time above 0 are written, as "index:time"; for example place 4 seen
        // at 1000 gives "4:1000".
        for (int i = 0; i < placeSeen.length; i++) {
            if (placeSeen[i] > 0) {
                if (ps.length() > 0) {
                    ps.append(',');
                }
                ps.append(i).append(':').append(placeSeen[i]);
            }
        }
        if (ps.length() > 0) {
            o.addProperty("placeSeen", ps.toString());
        }
        if (!giftTimes.isEmpty()) {
            JsonArray g = new JsonArray();
            for (Gift t : giftTimes) {
                JsonObject e = new JsonObject();
                if (t.giver() != null) {
                    e.addProperty("u", t.giver().toString());
                }
                e.addProperty("t", t.at());
                g.add(e);
            }
            o.add("gifts", g);
        }
        // Donations are stored as SNBT strings; stacks that fail to save are logged and skipped.
        if (!donations.isEmpty() && regs != null) {
            JsonArray d = new JsonArray();
            for (ItemStack s : donations) {
                try {
                    if (!s.isEmpty()) {
                        d.add(s.save(regs).toString());
                    }
                } catch (RuntimeException e) {
                    Ranks.LOGGER.warn("[bourg] donation of bourg {} not saved: {}", id, s, e);
                }
            }
            o.add("donations", d);
        }
        return o;
    }

    static Bourg fromJson(JsonObject o, HolderLookup.Provider regs) {
        // Only these five keys are required. A present key of the wrong type still throws out of
        // fromJson, since these reads are not wrapped.
        if (!o.has("id") || !o.has("dim") || !o.has("x") || !o.has("y") || !o.has("z")) {
            return null;
        }
        Bourg b = new Bourg(
                o.get("id").getAsInt(),
                o.get("dim").getAsString(),
                o.get("x").getAsInt(),
                o.get("y").getAsInt(),
                o.get("z").getAsInt(),
                uuid(o, "team"),
                o.has("staff") && o.get("staff").getAsBoolean(),
                uuid(o, "founder"),
                o.has("founderName") ? o.get("founderName").getAsString() : "?",
                o.has("createdAt") ? o.get("createdAt").getAsLong() : 0L);
        // The name is sanitized again, the file may have been edited by hand.
        String n = o.has("name") ? sanitizeName(o.get("name").getAsString()) : "";
        // An empty or fully filtered name falls back to "Village " plus the id, for example
        // "Village 7".
        b.name = n.isEmpty() ? "Village " + b.id : n;
        loadDescription(b, o);
        int rad = o.has("radius") ? o.get("radius").getAsInt() : DEFAULT_RADIUS;
        // Loading accepts any radius from 8 to 64, not only the list that clampRadius enforces;
        // for example 20 loads as 20.
        b.radius = (rad >= 8 && rad <= 64) ? rad : DEFAULT_RADIUS;
        b.population = Math.max(0, Math.min(100,
                o.has("population") ? o.get("population").getAsInt() : 6));
        int amb = o.has("ambiance") ? o.get("ambiance").getAsInt() : 0;
        // Only 0..2 are kept, matching the three AMBIANCE constants; anything else becomes
        // AMBIANCE_PAISIBLE.
        b.ambiance = (amb >= 0 && amb <= 2) ? amb : 0;
        b.colorBg = clampColor(o.has("colorBg") ? o.get("colorBg").getAsInt() : 0);
        // A missing foreground color defaults to dye 14 and a missing background color to 0.
        b.colorFg = clampColor(o.has("colorFg") ? o.get("colorFg").getAsInt() : 14);
        b.colorsManual = o.has("colorsManual") && o.get("colorsManual").getAsBoolean();
        b.chantierUntil = o.has("chantierUntil") ? Math.max(0, o.get("chantierUntil").getAsLong()) : 0;
        b.lastCells = o.has("cells") ? Math.max(0, o.get("cells").getAsInt()) : 0;
        b.lastHouses = o.has("houses") ? Math.max(0, o.get("houses").getAsInt()) : 0;
        try {
            if (o.has("seedBase")) {
                b.seedBase = Math.max(-1, o.get("seedBase").getAsInt());
            }
        } catch (RuntimeException ignored) {
            // unreadable: keep the default
        }
        // Unknown simulation modes become null.
        try {
            String sm = o.has("simMode") ? o.get("simMode").getAsString() : null;
            // Only the exact strings "client" and "server" are kept; anything else means inherit.
            b.simMode = SIM_CLIENT.equals(sm) ? SIM_CLIENT : (SIM_SERVER.equals(sm) ? SIM_SERVER : null);
        } catch (RuntimeException ignored) {
            // unreadable: keep the default
        }
        // Missing = open.
        try {
            b.netOpen = !o.has("netOpen") || o.get("netOpen").getAsBoolean();
        } catch (RuntimeException ignored) {
            // unreadable: keep the default
        }
        try {
            String an = o.has("anchor") ? o.get("anchor").getAsString() : null;
            // An anchor that is empty or longer than 16 characters becomes null. mastVariant
            // allows an empty string but nothing over 8 characters.
            b.anchor = (an == null || an.isEmpty() || an.length() > 16) ? null : an;
            String mv = o.has("mastVariant") ? o.get("mastVariant").getAsString() : null;
            b.mastVariant = (mv == null || mv.length() > 8) ? null : mv;
            b.anchorLostAt = o.has("anchorLostAt")
                    ? Math.max(0, o.get("anchorLostAt").getAsLong()) : 0;
        } catch (RuntimeException ignored) {
            // unreadable anchor state: keep the defaults
        }
        try {
            int base = o.has("bannerBase") ? o.get("bannerBase").getAsInt() : -1;
            List<BannerLayer> layers = new ArrayList<>();
            if (o.has("bannerPatterns") && o.get("bannerPatterns").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("bannerPatterns")) {
                    try {
                        JsonObject e = el.getAsJsonObject();
                        // A layer without "a" throws and is skipped; a missing "c" means dye 0.
                        layers.add(new BannerLayer(
                                e.get("a").getAsString(),
                                e.has("c") ? e.get("c").getAsInt() : 0));
                    } catch (RuntimeException ignored) {
                        // unreadable layer: skip it
                    }
                }
            }
            b.setBanner(base, layers); // applies the limits
        } catch (RuntimeException ignored) {
            // unreadable banner: keep the default
        }
        // Roster: unknown metier ids become empty slots.
        if (o.has("roster")) {
            try {
                String[] parts = o.get("roster").getAsString().split(",");
                for (int i = 0; i < parts.length && i < MAX_FIGURES; i++) {
                    // Blank parts and ids not known to TownFigure become -1. Slots past the end of
                    // the string keep the -1 set by newRoster.
                    int v = parts[i].isBlank() ? -1 : Integer.parseInt(parts[i].trim());
                    b.roster[i] = (v >= 0 && TownFigure.isKnownMetier(v)) ? (byte) v : -1;
                }
            } catch (RuntimeException ignored) {
                // malformed roster: keep what was read so far
            }
        }
        // Entries "index:timestamp".
        if (o.has("placeSeen")) {
            try {
                for (String part : o.get("placeSeen").getAsString().split(",")) {
                    int colon = part.indexOf(':');
                    // An entry with nothing before the ':' is skipped.
                    if (colon > 0) {
                        int k = Integer.parseInt(part.substring(0, colon).trim());
                        // Indices outside 0..47 are ignored, and negative times read as 0.
                        if (k >= 0 && k < b.placeSeen.length) {
                            b.placeSeen[k] = Math.max(0, Long.parseLong(part.substring(colon + 1).trim()));
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // malformed: keep what was read so far
            }
        }
        // One unreadable value ends this whole block, so every field after it keeps its default.
        try {
            if (o.has("devMode")) {
                b.devMode = o.get("devMode").getAsBoolean();
            }
            // settled is clamped to -1..100, devParade to 0..5 and devTuto to -1..4 below.
            b.settled = o.has("settled") ? Math.max(-1, Math.min(100, o.get("settled").getAsInt())) : -1;
            b.devLegacy = o.has("devLegacy") && o.get("devLegacy").getAsBoolean();
            b.devLegacyShown = o.has("devLegacyShown") && o.get("devLegacyShown").getAsBoolean();
            b.devArrivals = o.has("devArrivals") ? Math.max(0, o.get("devArrivals").getAsInt()) : 0;
            b.devDayKey = o.has("devDayKey") ? o.get("devDayKey").getAsLong() : 0;
            b.devDayN = o.has("devDayN") ? Math.max(0, o.get("devDayN").getAsInt()) : 0;
            b.devGapAcc = o.has("devGapAcc") ? Math.max(0, o.get("devGapAcc").getAsInt()) : 0;
            b.devAwayMs = o.has("devAwayMs") ? Math.max(0, o.get("devAwayMs").getAsLong()) : 0;
            b.devParade = o.has("devParade") ? Math.max(0, Math.min(5, o.get("devParade").getAsInt())) : 0;
            b.devTuto = o.has("devTuto") ? Math.max(-1, Math.min(4, o.get("devTuto").getAsInt())) : -1;
            // Only the low four bits of devTutoEarly are kept.
            b.devTutoEarly = o.has("devTutoEarly") ? o.get("devTutoEarly").getAsInt() & 0xF : 0;
            if (o.has("devEarlyAt") && o.get("devEarlyAt").isJsonArray()) {
                JsonArray at = o.getAsJsonArray("devEarlyAt");
                // Array entries beyond the four devEarlyAt slots are ignored.
                for (int i = 0; i < at.size() && i < b.devEarlyAt.length; i++) {
                    b.devEarlyAt[i] = at.get(i).getAsLong();
                }
            }
            if (o.has("devHouses") && o.get("devHouses").isJsonArray()) {
                for (JsonElement el : o.getAsJsonArray("devHouses")) {
                    // At most DEV_HOUSES_MAX (64) houses are loaded; later entries are dropped.
                    if (b.devHouses.size() >= DEV_HOUSES_MAX) {
                        break;
                    }
                    DevHouse h = el.isJsonPrimitive() ? DevHouse.load(el.getAsString()) : null;
                    if (h != null) {
                        b.devHouses.add(h);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // unreadable dev data: keep what was read so far
        }
        try {
            // An unreadable value in loadWorks likewise stops it at that key.
            loadWorks(b, o);
        } catch (RuntimeException ignored) {
            // unreadable: keep what was read so far
        }
        // Keep unknown keys for writing them back.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Every key that toJson writes must be listed in KNOWN_KEYS. An unlisted key would
            // also be copied into extra, and once toJson omits it because its value returned to
            // the default, the stale copy from extra would be written back.
            if (KNOWN_KEYS.contains(e.getKey())) {
                continue;
            }
            if (b.extra == null) {
                b.extra = new JsonObject();
            }
            b.extra.add(e.getKey(), e.getValue());
        }
        // Gifts are objects {u, t}; a bare number is a gift time without giver.
        if (o.has("gifts") && o.get("gifts").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("gifts")) {
                try {
                    if (el.isJsonObject()) {
                        JsonObject e = el.getAsJsonObject();
                        // A malformed giver UUID or a missing "t" drops the whole gift.
                        UUID u = e.has("u") ? UUID.fromString(e.get("u").getAsString()) : null;
                        b.giftTimes.add(new Gift(u, e.get("t").getAsLong()));
                    } else {
                        b.giftTimes.add(new Gift(null, el.getAsLong()));
                    }
                } catch (RuntimeException ignored) {
                    // malformed entry: skip it
                }
            }
            // Only the last 32 gifts in file order are kept.
            while (b.giftTimes.size() > GIFT_TIMES) {
                b.giftTimes.remove(0);
            }
        }
        // Everything else must be read before this return. Without registries no donations are
        // read, and toJson without registries writes no "donations" key, so stacks carry over only
        // when both calls get a provider.
        if (!o.has("donations") || !o.get("donations").isJsonArray() || regs == null) {
            return b;
        }
        for (JsonElement el : o.getAsJsonArray("donations")) {
            // At most DONATION_STACKS (54) stacks are loaded; later entries are dropped.
            if (b.donations.size() >= DONATION_STACKS) {
                break;
            }
            try {
                // parseTag throws a checked exception on bad SNBT, which is why the catch below
                // takes Exception. A bad entry is logged and skipped and the rest still load.
                CompoundTag tag = TagParser.parseTag(el.getAsString());
                ItemStack.parse(regs, tag).ifPresent(s -> {
                    if (!s.isEmpty()) {
                        b.donations.add(s);
                    }
                });
            } catch (Exception e) {
                Ranks.LOGGER.warn("[bourg] skipped an unreadable donation of bourg {}", b.id);
            }
        }
        return b;
    }

    // ── Dev works: special buildings, fields, pens, evolution, benefactors ──────────────────
    private void saveWorks(JsonObject o) {
        if (!devSpecials.isEmpty()) {
            JsonArray a = new JsonArray();
            for (DevSpecial h : devSpecials) {
                a.add(h.save());
            }
            o.add("devSpecials", a);
        }
        if (devInaugurated != 0) {
            o.addProperty("devInaugurated", devInaugurated);
        }
        if (devTier >= 0) {
            o.addProperty("devTier", devTier);
        }
        if (devStaffPop >= 0) {
            o.addProperty("devStaffPop", devStaffPop);
        }
        if (devFree >= 0) {
            o.addProperty("devFree", devFree);
        }
        if (!devFields.isEmpty()) {
            JsonArray a = new JsonArray();
            for (DevField f : devFields) {
                a.add(f.save());
            }
            o.add("devFields", a);
        }
        // Pens are written once they have a timestamp or any animal.
        if (devPens.at > 0 || devPens.total() > 0) {
            o.addProperty("devPens", devPens.save());
        }
        // evo is written only while the bourg is settled (settled >= 0).
        if (settled >= 0) {
            o.add("evo", evo.save());
        }
        // Days and times are written only with a positive count. With benefactors at 0 they are
        // left out and load back empty.
        if (benefactors > 0) {
            o.addProperty("benefactors", benefactors);
            StringBuilder d = new StringBuilder();
            StringBuilder t = new StringBuilder();
            for (Map.Entry<UUID, Long> e : benefactorDay.entrySet()) {
                d.append(d.length() > 0 ? ";" : "").append(e.getKey()).append(':').append(e.getValue());
            }
            for (long v : benefactorTimes) {
                t.append(t.length() > 0 ? "," : "").append(v);
            }
            o.addProperty("benefactorDays", d.toString());
            o.addProperty("benefactorTimes", t.toString());
        }
    }

    private static void loadWorks(Bourg b, JsonObject o) {
        if (o.has("devSpecials") && o.get("devSpecials").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("devSpecials")) {
                // At most 24 special buildings and 16 fields are loaded; later entries are
                // dropped.
                if (b.devSpecials.size() >= DEV_SPECIALS_MAX) {
                    break;
                }
                DevSpecial h = el.isJsonPrimitive() ? DevSpecial.load(el.getAsString()) : null;
                if (h != null) {
                    b.devSpecials.add(h);
                }
            }
        }
        b.devInaugurated = o.has("devInaugurated") ? o.get("devInaugurated").getAsInt() : 0;
        // devTier is clamped to -1..4, devStaffPop to -1..100 and devFree to -1..1. devInaugurated
        // is read as it is.
        b.devTier = o.has("devTier") ? Math.max(-1, Math.min(4, o.get("devTier").getAsInt())) : -1;
        b.devStaffPop = o.has("devStaffPop") ? Math.max(-1, Math.min(100, o.get("devStaffPop").getAsInt())) : -1;
        b.devFree = o.has("devFree") ? Math.max(-1, Math.min(1, o.get("devFree").getAsInt())) : -1;
        if (o.has("devFields") && o.get("devFields").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("devFields")) {
                if (b.devFields.size() >= DEV_FIELDS_MAX) {
                    break;
                }
                DevField f = el.isJsonPrimitive() ? DevField.load(el.getAsString()) : null;
                if (f != null) {
                    b.devFields.add(f);
                }
            }
        }
        if (o.has("devPens") && o.get("devPens").isJsonPrimitive()) {
            b.devPens.load(o.get("devPens").getAsString());
        }
        if (o.has("evo") && o.get("evo").isJsonObject()) {
            BourgEvo.load(b.evo, o.getAsJsonObject("evo"));
        }
        b.benefactors = o.has("benefactors") ? Math.max(0, o.get("benefactors").getAsInt()) : 0;
        if (o.has("benefactorDays")) {
            for (String e : o.get("benefactorDays").getAsString().split(";")) {
                // UUIDs contain no ':', so the last colon separates the giver from its day. At
                // most 64 entries are read.
                int c = e.lastIndexOf(':');
                if (c > 0 && b.benefactorDay.size() < BENEFACTORS_KEPT) {
                    try {
                        b.benefactorDay.put(UUID.fromString(e.substring(0, c)), Long.parseLong(e.substring(c + 1)));
                    } catch (RuntimeException ignored) {
                        // malformed entry: skip it
                    }
                }
            }
        }
        if (o.has("benefactorTimes")) {
            for (String e : o.get("benefactorTimes").getAsString().split(",")) {
                if (!e.isEmpty() && b.benefactorTimes.size() < BENEFACTORS_KEPT) {
                    try {
                        b.benefactorTimes.add(Long.parseLong(e));
                    } catch (RuntimeException ignored) {
                        // malformed entry: skip it
                    }
                }
            }
        }
    }

    private static UUID uuid(JsonObject o, String key) {
        try {
            // A missing key or JSON null gives null, and so does a malformed UUID string. Other
            // read errors propagate out of fromJson.
            return o.has(key) && !o.get(key).isJsonNull()
                    ? UUID.fromString(o.get(key).getAsString())
                    : null;
        } catch (IllegalArgumentException e) {
            return null; // malformed UUID
        }
    }
}
