package com.solvinix.sky;

import java.util.List;

/**
 * Deterministic sky planning: derives visits to landing spots and rival raids
 * purely from ids, slots and time of day, with no stored state, so every
 * caller computes the same plans and poses.
 */
public final class SkyPlan {

    private SkyPlan() {}

    /** Length of one sky slot in ticks. */
    public static final long SLOT = 2400L;

    /** Default average period between visits, in slots. */
    public static final int DEFAULT_PERIOD_SLOTS = 25;

    /** Grid cell size for the one-visit-per-cell rule. */
    public static final int CELL = 256;

    /** Largest number of members in a visit. */
    public static final int MAX_COUNT = 4;

    /** Night window ([12500, 23500), mod 24000); no visit starts inside it. */
    public static final int NIGHT_FROM = 12500;
    public static final int NIGHT_TO = 23500;

    /** Horizontal distance band from the destination for a source column. */
    public static final double SRC_MIN = 40.0;
    public static final double SRC_MAX = 300.0;
    /** Start of a track without source column: this far behind and above the landing spot. */
    public static final double HORIZON_DIST = 150.0;
    public static final double HORIZON_UP = 20.0;
    /** Longest total span before a grounded visit is shortened. */
    public static final int SPAN_MAX = 4000;

    /** Deterministic departure offset inside a slot, 0..599 ticks. */
    public static final int T0_JITTER = 600;
    /** Delay in ticks between consecutive members. */
    public static final int MEMBER_DELAY = 12;

    /** Landing flag bits. */
    public static final byte FLAG_ALLOWED = 1;
    public static final byte FLAG_VALID = 2;

    // --- track motion (blocks, blocks/tick, ticks) ---
    static final double CLIMB_SPEED = 0.5;
    static final double GLIDE_SPEED = 0.4;
    /** Height climbed per full turn around a column. */
    static final double TURN = 20.0;
    static final int TAKEOFF_TICKS = 40;
    static final int FLARE_TICKS = 10;
    static final int WALK_TICKS = 12;
    static final int STAND_TICKS = 20;
    /** Length of the straight final approach before the flare. */
    static final double FINAL_LEN = 20.0;
    /** Horizontal length of the flare. */
    static final double FLARE_LEN = 1.5;
    /** Distance walked from touchdown to the landing spot. */
    static final double WALK_LEN = 1.2;
    /** Final approach start height and flare start height above the landing spot. */
    static final double FINAL_UP = 2.5;
    static final double FLARE_UP = 0.5;
    /** Radius of the descent spiral. */
    static final double CIRCLE_R = 9.0;
    static final double FLYOVER_R = 10.0; //flyover circle radius around the landing spot
    static final double FLYOVER_UP = 12.0; //flyover height above the landing spot
    /** Glide slope (drop per block flown). */
    static final double S_GLIDE = 0.1405;
    static final double S_MAX = 0.21; //steeper drops spiral down instead
    static final double S_CIRCLE = 0.36; //drop per block flown in the spiral
    static final int FLYOVER_TURNS = 2;
    static final int LEAVE_TICKS = 120;
    static final int FADE_TICKS = 20;
    static final int HORIZON_FADE_TICKS = 40;
    /** Largest roll while gliding, in degrees. */
    static final float MAX_ROLL = 20f;

    /** Per-column landing settings. */
    public record Landing(String colId, double x, double y, double z,
                          float viewYaw, byte flags, byte rateMul10) {
        public Landing(String colId, double x, double y, double z,
                       float viewYaw, byte flags) { this(colId, x, y, z, viewYaw, flags, (byte) 10); }
        /** Visits may be planned for this spot. */
        public boolean allowed() { return (flags & FLAG_ALLOWED) != 0; }
        public boolean valid() { return (flags & FLAG_VALID) != 0; }
        /** Visit rate multiplier in tenths, clamped to [1, 2]. */
        public double rateMul() { return Math.max(1.0, Math.min(2.0, rateMul10 / 10.0)); }
    }

    /** One blazon pattern layer. */
    public record Pattern(String assetId, int color) {}

    /** A bourg blazon. */
    public record Blazon(int bourgId, String name, int bg, int fg,
                         List<Pattern> patterns) {}

    /**
     * A column's geometry plus the id of the bourg whose blazon it may lend
     * to a visit (-1 for none).
     */
    public record ColumnLite(String id, double x, double y, double z,
                             double radius, double height, int blazonBourgId) {
        public ColumnLite(String id, double x, double y, double z,
                          double radius, double height) { this(id, x, y, z, radius, height, -1); }
        public double top() { return y + height; }
    }

    /**
     * A derived slot plan (t0 included). {@code seed} drives the visit length
     * and the takeoff angle. A stopover with {@code raid != null} is a rival
     * raid flyover.
     */
    public record Stopover(String destColId, String srcColId, long t0, int count,
                           long seed, int blazonBourgId, boolean flyover,
                           Landing landing, ColumnLite source, ColumnLite home,
                           int visit, int arrive, int span, RivalSite raid) {
        public Stopover(String destColId, String srcColId, long t0, int count,
                        long seed, int blazonBourgId, boolean flyover,
                        Landing landing, ColumnLite source, ColumnLite home,
                        int visit, int arrive, int span) {
            this(destColId, srcColId, t0, count, seed, blazonBourgId, flyover, landing, source, home, visit, arrive, span, null);
        }
        /** Slot this stopover was planned for (t0 lies inside it). */
        public long slot() { return slotOf(t0); }
        public boolean isRaid() { return raid != null; }
    }

    /**
     * A site a rival bourg raids over: position, size, approach yaw and heat
     * (a positive heat raises the raid rate).
     */
    public record RivalSite(int hostBourgId, int rivalBourgId, String dim,
                            double x, double y, double z, double radius,
                            float fromYaw, byte heat) {
        /** Stable identity used for slot seeds. */
        public String key() { return "r:" + hostBourgId + ">" + rivalBourgId; }
    }

    /**
     * A posed frame; GONE means "not flying".
     */
    public static final class Pose {
        public double x, y, z;
        public float yaw, pitch, roll;
        public Phase phase = Phase.GONE;
        public float phaseT, wings, alpha;

        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public float yaw() { return yaw; }
        public float pitch() { return pitch; }
        public float roll() { return roll; }
        public Phase phase() { return phase; }
        public float phaseT() { return phaseT; }
        public float wings() { return wings; }
        public float alpha() { return alpha; }
        public boolean gone() { return phase == Phase.GONE; }

        void set(double x, double y, double z, double yaw, double pitch,
                 double roll, Phase phase, double phaseT, double wings, double alpha) {
            this.x = x; this.y = y; this.z = z;
            this.yaw = (float) yaw; this.pitch = (float) pitch; this.roll = (float) roll;
            this.phase = phase;
            // The ratios are clamped here, so callers may pass fade ratios outside [0, 1].
            this.phaseT = (float) clamp01(phaseT);
            this.wings = (float) clamp01(wings);
            this.alpha = (float) clamp01(alpha);
        }
    }

    /**
     * GONE is what every pose before a track's start or after its end reports.
     */
    public enum Phase { CLIMB, GLIDE, CIRCLE, FLARE, WALK, VISIT, TAKEOFF, GONE }

    // =====================================================================
    // Time grammar
    // =====================================================================

    /** The slot a game tick belongs to. */
    public static long slotOf(long gameTime) {
        return Math.floorDiv(gameTime, SLOT);
    }

    /** First game tick of a slot. */
    public static long slotStart(long slot) {
        return slot * SLOT;
    }

    /** Time of day at the start of the slot containing {@code gameTime}. */
    public static long dayTimeAtSlotStart(long gameTime, long dayTime) {
        // Step back from dayTime by how far gameTime is into its slot, then wrap to a day. For
        // example, gameTime 5000 (200 ticks into slot 2) and dayTime 6000 give 5800.
        return Math.floorMod(dayTime - Math.floorMod(gameTime, SLOT), 24000L);
    }

    /** Whether a time of day falls in the night window. */
    public static boolean isNight(long dayTime) {
        // floorMod wraps negative day times into [0, 24000).
        long d = Math.floorMod(dayTime, 24000L);
        return d >= NIGHT_FROM && d < NIGHT_TO;
    }

    // =====================================================================
    // Hash core (FNV-1a over the id, splitmix64 avalanche)
    // =====================================================================

    private static final long SALT_T0 = hash("t0");
    private static final long SALT_SEED = hash("seed");
    private static final long SALT_CELL = hash("cell");
    private static final long SALT_COUNT = hash("count");
    private static final long SALT_BLAZON = hash("blazon");

    /** FNV-1a over UTF-16 code units, then a splitmix64 finalizer. */
    public static long hash(String s) {
        // Standard FNV-1a offset basis and prime over UTF-16 code units. A null string hashes as
        // if it had no characters.
        long h = 0xcbf29ce484222325L;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                h ^= s.charAt(i);
                h *= 0x100000001b3L;
            }
        }
        return fmix(h);
    }

    static long fmix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** Avalanche keyed on an id string plus a slot. */
    public static long mix(String a, long b) {
        // The slot is offset by the splitmix64 increment and finalized on its own before it is
        // combined with the id hash, so adjacent slots give unrelated values.
        return fmix(hash(a) ^ fmix(b + 0x9e3779b97f4a7c15L));
    }

    /** Avalanche keyed on an id, a slot, and a salt string. */
    public static long mix(String a, long b, String c) {
        return mix(a, b, hash(c));
    }

    /** Avalanche keyed on an id, a slot, and a precomputed salt hash. */
    static long mix(String a, long b, long c) {
        // Layers a salt over the id-and-slot mix, so the t0, seed, count, blazon and cell streams
        // for one id and slot are drawn independently.
        return fmix(mix(a, b) ^ c * -49064778989728563L);
    }

    // =====================================================================
    // Derivation
    // =====================================================================

    public static int period(int periodSlots, double rateMul) {
        // A non-finite rate counts as 1. Rates are clamped to [0.5, 4] and periods to [2, 100000].
        double r = Double.isFinite(rateMul) ? Math.max(0.5, Math.min(4.0, rateMul)) : 1.0;
        int p = Math.max(2, Math.min(100000, periodSlots));
        // The result is never below 2. For example, 25 slots at rate 1.5 give round(16.67) = 17,
        // and rate 0.2 is raised to 0.5, giving 50.
        return (int) Math.max(2, Math.round(p / r));
    }

    /** Daytime slot whose hash hits the period. */
    private static boolean base(Landing dest, long slot, int period, long dayAt) {
        return !isNight(dayAt)
                && Math.floorMod(mix(dest.colId(), slot), period) == 0;
    }

    /** Does a visit to {@code dest} start in this slot (and not already in the previous one)? */
    public static boolean planned(Landing dest, long slot, double rateMul,
                                  int periodSlots, long dayTimeAtSlotStart) {
        if (dest == null || dest.colId() == null || !dest.allowed()) return false;
        int period = period(periodSlots, rateMul);
        // A run of consecutive hitting slots starts only one visit, in its first slot. If slots 10
        // and 11 both hit, only 10 is planned. The previous slot's night check uses the day time
        // one slot earlier.
        return base(dest, slot, period, dayTimeAtSlotStart)
                && !base(dest, slot - 1, period, dayTimeAtSlotStart - SLOT);
    }

    /**
     * Derive {@code dest}'s stopover for {@code slot}, picking a source column
     * from {@code cols}. Returns null when no visit is planned; a destination
     * that is not valid for landing gets a flyover instead.
     */
    public static Stopover planFor(Landing dest, long slot, List<ColumnLite> cols,
                                   double rateMul, long dayTimeAtSlotStart) {
        return planFor(dest, slot, cols, rateMul, dayTimeAtSlotStart, DEFAULT_PERIOD_SLOTS);
    }

    public static Stopover planFor(Landing dest, long slot, List<ColumnLite> cols,
                                   double rateMul, long dayTimeAtSlotStart, int periodSlots) {
        if (!planned(dest, slot, rateMul, periodSlots, dayTimeAtSlotStart)) return null;
        // Non-finite coordinates give no stopover even when the slot is planned.
        if (!finite(dest.x(), dest.y(), dest.z())) return null;

        String id = dest.colId();
        ColumnLite home = null;
        ColumnLite best = null;
        long bestKey = 0;
        if (cols != null) {
            for (int i = 0, n = cols.size(); i < n; i++) {
                ColumnLite c = cols.get(i);
                // Columns with a null id or any non-finite geometry are ignored. The third
                // argument 0 only pads the check.
                if (c == null || c.id() == null
                        || !finite(c.x(), c.y(), c.z())
                        || !finite(c.radius(), c.height(), 0)) {
                    continue;
                }
                // The column sharing dest's id is the home column and is never a source. If
                // several share it, the last one wins.
                if (c.id().equals(id)) { home = c; continue; }
                double dx = c.x() - dest.x(), dz = c.z() - dest.z();
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < SRC_MIN || d > SRC_MAX) continue;
                // Going 10 blocks away costs 1 block of height. At d = 100 the column top must
                // reach at least dest.y + 12.
                if (c.top() - d / 10.0 < dest.y() + 2.0) continue;
                // The key depends on the slot and the column id, not on list order, so every
                // caller picks the same source and the pick changes from slot to slot. The highest
                // unsigned key wins.
                long key = mix(id, slot, hash(c.id()));
                // the id order breaks ties
                int cmp = best == null
                        ? 1
                        : Long.compareUnsigned(key, bestKey);
                if (cmp > 0 || (cmp == 0 && c.id().compareTo(best.id()) < 0)) {
                    best = c; bestKey = key;
                }
            }
        }

        // t0 falls in the first 600 ticks of the slot, so slot() of the stopover is always this
        // slot.
        long t0 = slotStart(slot) + Math.floorMod(mix(id, slot, SALT_T0), T0_JITTER);
        long seed = mix(id, slot, SALT_SEED);
        int roll = Math.floorMod(mix(id, slot, SALT_COUNT), 100);
        // 40% one member, 30% two, 20% three and 10% four.
        int count = roll < 40 ? 1 : roll < 70 ? 2 : roll < 90 ? 3 : 4;

        int blazon = -1;
        // A source's blazon is lent in two slots out of three: hash mod 3 equal to 0 lends none.
        if (best != null && best.blazonBourgId() >= 0
                && Math.floorMod(mix(id, slot, SALT_BLAZON), 3) != 0) {
            blazon = best.blazonBourgId();
        }

        boolean flyover = !dest.valid();
        // Visits last 1200 to 2400 ticks and draw on seed bits above bit 7. Flyovers have no
        // visit.
        int visit = flyover ? 0 : 1200 + Math.floorMod(seed >>> 7, 1201);

        // build every member's track; a landing whose span exceeds SPAN_MAX
        // gets its visit shortened (not below 400) and is rebuilt once
        Track tr = TRACK.get();
        int span = 0, arrive = -1;
        // At most two passes run. The second pass uses the shortened visit and its span is kept
        // even if it is still above SPAN_MAX. For example, span 4300 with visit 2000 rebuilds with
        // visit 1700.
        for (int pass = 0; pass < 2; pass++) {
            span = 0;
            for (int k = 0; k < count; k++) {
                tr.build(best, dest, home, k, count, visit, flyover, seed);
                // Member k leaves k * MEMBER_DELAY ticks after the lead, so the span is the latest
                // member's end.
                span = Math.max(span, (int) Math.ceil(k * MEMBER_DELAY + tr.total));
                // Only the lead member's touchdown is recorded. It is rounded up to a whole tick.
                if (k == 0) arrive = flyover ? -1 : (int) Math.ceil(tr.tTouch);
            }
            // Flyovers and visits already at the 400 floor are never shortened.
            if (span <= SPAN_MAX || flyover || visit <= 400) break;
            visit = Math.max(400, visit - (span - SPAN_MAX));
        }

        return new Stopover(id, best != null ? best.id() : null, t0, count,
                seed, blazon, flyover, dest, best, home, visit, arrive, span);
    }

    /**
     * One visit per grid cell: {@code dest} loses if another landing in the
     * same cell has a visit planned in this slot or a neighbouring one with a
     * higher cell key (ties go to the earlier slot, then the smaller id).
     * A null list means no contest.
     */
    public static boolean winsCell(Stopover s, List<Landing> sameDim, int periodSlots, long dayTimeAtSlotStart) {
        return s != null && winsCell(s.landing(), s.slot(), sameDim, periodSlots, dayTimeAtSlotStart);
    }

    public static boolean winsCell(Landing dest, long slot, List<Landing> sameDim,
                                   int periodSlots, long dayTimeAtSlotStart) {
        if (dest == null || dest.colId() == null) return false;
        if (sameDim == null) return true;
        // floor before floorDiv keeps negative coordinates in the right cell, so x = -1 is in cell
        // -1. A non-finite coordinate falls into cell 0.
        long cx = cell(dest.x()), cz = cell(dest.z());
        long mine = mix(dest.colId(), slot, SALT_CELL);
        for (int i = 0, n = sameDim.size(); i < n; i++) {
            Landing o = sameDim.get(i);
            // Entries with dest's own id never contest it, including duplicates.
            if (o == null || o.colId() == null || o.colId().equals(dest.colId())) continue;
            if (cell(o.x()) != cx || cell(o.z()) != cz) continue;
            // neighbouring slots contest too, since a visit can run past its slot
            for (int ds = -1; ds <= 1; ds++) {
                long sl = slot + ds;
                // Each rival is tested with its own rate multiplier and the day time of that
                // neighbouring slot. Whether dest itself is planned is not checked here.
                if (!planned(o, sl, o.rateMul(), periodSlots, dayTimeAtSlotStart + ds * SLOT)) continue;
                long key = mix(o.colId(), sl, SALT_CELL);
                int cmp = Long.compareUnsigned(key, mine);
                // The higher cell key wins. On equal keys the earlier slot wins, then the smaller
                // id.
                if (cmp > 0 || (cmp == 0
                        && (sl < slot || (sl == slot && o.colId().compareTo(dest.colId()) < 0)))) return false;
            }
        }
        return true;
    }

    private static long cell(double v) {
        // Non-finite values map to cell 0 instead of failing.
        return Double.isFinite(v) ? Math.floorDiv((long) Math.floor(v), CELL) : 0;
    }

    /**
     * The first stopover within {@code slots} slots from {@code fromSlot} that
     * is planned, wins its cell and can be derived; null if there is none.
     */
    public static Stopover next(Landing dest, long fromSlot, int slots, List<ColumnLite> cols,
                                List<Landing> sameDim, int periodSlots, long dayTimeAtFromSlotStart) {
        if (dest == null) return null;
        double rate = dest.rateMul();
        // A negative slot count searches nothing. Day time advances one SLOT per slot tried.
        for (int i = 0, n = Math.max(0, slots); i < n; i++) {
            long sl = fromSlot + i;
            long dayAt = dayTimeAtFromSlotStart + i * SLOT;
            if (!planned(dest, sl, rate, periodSlots, dayAt)) continue;
            if (!winsCell(dest, sl, sameDim, periodSlots, dayAt)) continue;
            // planFor may still return null, for non-finite coordinates. The search then moves on
            // to the next slot.
            Stopover s = planFor(dest, sl, cols, rate, dayAt, periodSlots);
            if (s != null) return s;
        }
        return null;
    }

    // =====================================================================
    // Rival raids
    // =====================================================================

    private static final long SALT_RAID = hash("raid");

    /** Raid period in slots, normally and for sites with heat. */
    public static final int RAID_PERIOD_SLOTS = 30;
    public static final int RAID_PERIOD_HEAT = 15;

    private static int raidPeriod(RivalSite site) {
        // heat is a signed byte, so zero or negative heat keeps the normal period.
        return site.heat() > 0 ? RAID_PERIOD_HEAT : RAID_PERIOD_SLOTS;
    }

    /** Daytime slot whose raid hash hits the period. */
    private static boolean raidBase(String key, long slot, int period, long dayAt) {
        return !isNight(dayAt)
                && Math.floorMod(mix(key, slot, SALT_RAID), period) == 0;
    }

    /** Does a raid on {@code site} start in this slot? */
    public static boolean raidPlanned(RivalSite site, long slot, long dayTimeAtSlotStart) {
        if (site == null || !finite(site.x(), site.y(), site.z())) return false;
        String key = site.key();
        int period = raidPeriod(site);
        return raidBase(key, slot, period, dayTimeAtSlotStart)
                && !raidBase(key, slot - 1, period, dayTimeAtSlotStart - SLOT);
    }

    /**
     * One raid per host bourg at a time: {@code site} loses against another
     * rival of the same host with a raid planned in this or a neighbouring
     * slot and a higher key (ties go to the earlier slot, then the smaller key).
     */
    public static boolean raidWins(RivalSite site, long slot, List<RivalSite> all,
                                   long dayTimeAtSlotStart) {
        if (site == null) return false;
        if (all == null) return true;
        String me = site.key();
        long mine = mix(me, slot, SALT_CELL);
        for (int i = 0, n = all.size(); i < n; i++) {
            RivalSite o = all.get(i);
            // Only rivals of the same host contest. Entries with this site's rival id, this site
            // included, are skipped.
            if (o == null || o.hostBourgId() != site.hostBourgId()
                    || o.rivalBourgId() == site.rivalBourgId()) continue;
            String ok = o.key();
            for (int ds = -1; ds <= 1; ds++) {
                long sl = slot + ds;
                if (!raidPlanned(o, sl, dayTimeAtSlotStart + ds * SLOT)) continue;
                int cmp = Long.compareUnsigned(mix(ok, sl, SALT_CELL), mine);
                if (cmp > 0 || (cmp == 0
                        && (sl < slot || (sl == slot && ok.compareTo(me) < 0)))) return false;
            }
        }
        return true;
    }

    /**
     * Derive {@code site}'s raid for {@code slot} as a flyover stopover over
     * the site with 2-4 members. Null when no raid is planned.
     */
    public static Stopover planRaid(RivalSite site, long slot, long dayTimeAtSlotStart) {
        if (!raidPlanned(site, slot, dayTimeAtSlotStart)) return null;
        String id = site.key();
        long t0 = slotStart(slot) + Math.floorMod(mix(id, slot, SALT_T0), T0_JITTER);
        long seed = mix(id, slot, SALT_SEED);
        int roll = Math.floorMod(mix(id, slot, SALT_COUNT), 100);
        // 50% two members, 35% three and 15% four.
        int count = roll < 50 ? 2 : roll < 85 ? 3 : 4; //a raid has at least two members
        RaidTrack rt = RAID.get();
        rt.build(site, 0);
        // The raid track's timing does not depend on the member index, so member 0's total serves
        // all members.
        int span = (int) Math.ceil((count - 1) * MEMBER_DELAY + rt.total);
        // the site itself is the destination, flagged allowed only
        Landing over = new Landing(id, site.x(), site.y(), site.z(), site.fromYaw(), (byte) 1);
        return new Stopover(id, null, t0, count, seed, site.rivalBourgId(),
                true, over, null, null, 0, -1, span, site);
    }

    /** Tick at which the lead raider finishes its loop, or -1. */
    public static int raidOverTick(Stopover s) {
        if (s == null || s.raid() == null) return -1;
        RaidTrack rt = RAID.get();
        rt.build(s.raid(), 0);
        // tLoop is the end of the lead raider's loop, rounded up to a whole tick.
        return (int) Math.ceil(rt.tLoop);
    }

    public static float headingYaw(double dx, double dz) {
        return (float) yawOf(dx, dz);
    }

    /** Last tick of a stopover. */
    public static long endTick(Stopover s) {
        return s.t0() + s.span();
    }

    /** Touchdown tick of the lead member, or -1 for a flyover. */
    public static long arrivalTick(Stopover s) {
        return s.arrive() < 0 ? -1L : s.t0() + s.arrive();
    }

    // =====================================================================
    // Lateral slots: members never share one point
    // =====================================================================

    /** Alternating lateral slot offset; {@code k == 0} is centre. */
    public static double slotLateral(int k) {
        // k = 1, 2, 3, 4 give +1.75, -1.75, +3.5, -3.5.
        return k <= 0 ? 0 : (k & 1) == 1 ? 1.75 * ((k + 1) / 2) : -1.75 * ((k + 1) / 2);
    }

    /** Formation line offset: 3.5 blocks, twice the slot offset. */
    public static double formLateral(int k) {
        // k = 1, 2, 3, 4 give +3.5, -3.5, +7, -7.
        return k <= 0 ? 0 : (k & 1) == 1 ? 3.5 * ((k + 1) / 2) : -3.5 * ((k + 1) / 2);
    }

    // =====================================================================
    // Screen basis
    //   viewYaw 0 (South): facing (0,+1)z, RIGHT = screen (-1,0)x
    //   viewYaw 90 (West): facing (-1,0)x, RIGHT = screen (0,-1)z
    // so rightX = -cos(r), rightZ = -sin(r) for any viewYaw in radians.
    // =====================================================================

    public static double rightX(float viewYaw) { return -Math.cos(Math.toRadians(viewYaw)); }

    public static double rightZ(float viewYaw) { return -Math.sin(Math.toRadians(viewYaw)); }

    /** The unit facing of a yaw. */
    public static double facingX(float yaw) { return -Math.sin(Math.toRadians(yaw)); }

    /**
     * Yaw 0 faces (0, +1) and yaw 90 faces (-1, 0). yawOf inverts this.
     */
    public static double facingZ(float yaw) { return Math.cos(Math.toRadians(yaw)); }

    // =====================================================================
    // Poses
    // =====================================================================

    public static Pose at(Stopover s, ColumnLite src, Landing dest, int member, double tick) {
        return at(s, src, dest, member, tick, new Pose());
    }

    public static Pose at(Stopover s, int member, double tick, Pose out) {
        return at(s, s.source(), s.landing(), member, tick, out);
    }

    /** Pose of one member at a (fractional) tick after t0; GONE when out of range. */
    public static Pose at(Stopover s, ColumnLite src, Landing dest, int member, double tick, Pose out) {
        if (out == null) {
            out = new Pose();
        }
        // A bad stopover, a member outside [0, count) or a non-finite tick poses GONE.
        if (s != null && member >= 0 && member < s.count() && Double.isFinite(tick)) {
            if (s.raid() != null) {
                RaidTrack rt = RAID.get();
                rt.build(s.raid(), member);
                // Each member runs the lead's track MEMBER_DELAY ticks later per index.
                rt.pose(tick - member * (double) MEMBER_DELAY, out);
                return out;
            }
            // An explicit source or landing overrides the stored one. A null one falls back to the
            // stopover's own.
            Landing l = dest != null ? dest : s.landing();
            ColumnLite c = src != null ? src : s.source();
            if (l == null) {
                out.set(0, 0, 0, 0, 0, 0, Phase.GONE, 0, 0, 0);
                return out;
            }
            Track tr = TRACK.get();
            tr.build(c, l, s.home(), member, s.count(), s.visit(), s.flyover(), s.seed());
            tr.pose(tick - member * (double) MEMBER_DELAY, out);
            return out;
        }
        out.set(0, 0, 0, 0, 0, 0, Phase.GONE, 0, 0, 0);
        return out;
    }

    /**
     * Per-thread scratch tracks. Every plan and pose call rebuilds the track before reading it, so
     * nothing carries over between calls.
     */
    private static final ThreadLocal<Track> TRACK = ThreadLocal.withInitial(Track::new);
    private static final ThreadLocal<RaidTrack> RAID = ThreadLocal.withInitial(RaidTrack::new);

    // --- raid track geometry (blocks, blocks/tick, degrees, ticks) ---
    static final double RAID_SPEED = 0.7;
    static final double RAID_IN = 140.0;
    static final double RAID_OUT = 150.0;
    static final double RAID_UP = 24.0;
    static final double RAID_IN_UP = 6.0;
    static final double RAID_OUT_UP = 12.0;
    static final double LOOP_R = 7.0;
    static final double TURN_R = 11.0;
    static final double BARREL_R = 1.6;
    static final double RAID_BANK = 32.0;
    static final double ROLL_TICKS = 50.0;

    /**
     * Raid track over a rival site: glide in, one loop, a pass with a barrel
     * roll, a banked half turn, a second pass with a roll, then glide out and
     * fade.
     */
    private static final class RaidTrack {
        // site centre, height, heading basis, pass half-length, formation offsets
        double cx, cz, ay, hx, hz, rx, rz, R, lat, up, roll1;
        // phase boundaries (ticks)
        double tIn, tLoop, tPass1, tTurn, tPass2, total;
        double lenPass, rollTicks;

        void build(RivalSite site, int k) {
            cx = site.x(); cz = site.z(); ay = site.y() + RAID_UP;
            double yaw = Float.isFinite(site.fromYaw()) ? site.fromYaw() : 0;
            hx = facingX((float) yaw); hz = facingZ((float) yaw);
            rx = -hz; rz = hx;
            // R is 0.7 of the site radius, non-finite giving 16, kept in [14, 40]. For example,
            // radius 30 gives 21.
            R = clamp(Double.isFinite(site.radius()) ? site.radius() * 0.7 : 16, 14, 40);
            lat = formLateral(k);
            up = 0.6 * k;
            lenPass = 2 * R;
            // The barrel roll takes at most 50 ticks, or 80% of a pass. For example, R = 14 gives
            // a 28-block, 40-tick pass and 32 roll ticks.
            rollTicks = Math.min(ROLL_TICKS, lenPass / RAID_SPEED * 0.8);
            tIn = (RAID_IN - R) / RAID_SPEED;
            tLoop = tIn + 2 * Math.PI * LOOP_R / RAID_SPEED;
            tPass1 = tLoop + lenPass / RAID_SPEED;
            tTurn = tPass1 + (Math.PI * TURN_R) / RAID_SPEED;
            tPass2 = tTurn + lenPass / RAID_SPEED;
            // For R = 21 the phases end near ticks 170, 233, 293, 342, 402 and 617.
            total = tPass2 + RAID_OUT / RAID_SPEED;
            // roll direction depends on the site ids
            roll1 = Math.floorMod(site.hostBourgId() * 31L + site.rivalBourgId(), 2L) == 0 ? 1 : -1;
        }

        private void put(Pose out, double along, double side, double y,
                         double dirX, double dirZ, double pitch, double roll,
                         Phase ph, double u, double alpha) {
            double dl = Math.sqrt(dirX * dirX + dirZ * dirZ);
            // A zero direction falls back to the site heading.
            double qx = dl > 1e-9 ? dirX / dl : hx, qz = dl > 1e-9 ? dirZ / dl : hz;
            double sx = -qz, sz = qx; // sideways of that facing
            // The formation offset is applied sideways of the current facing, so it turns with the
            // raider through the half turn.
            double x = cx + hx * along + rx * side + sx * lat;
            double z = cz + hz * along + rz * side + sz * lat;
            out.set(x, y + up, z, yawOf(qx, qz), pitch, roll, ph, u, 1, alpha);
        }

        private double rollAngle(double t, double len) {
            double start = (len - rollTicks) / 2;
            // One full roll centred in the pass. smooth clamps the ratio, so it is 0 before the
            // roll and 2π after it.
            return Math.PI * 2 * smooth((t - start) / Math.max(1, rollTicks));
        }

        void pose(double t, Pose out) {
            if (t < 0 || t >= total) {
                out.set(cx, ay, cz, 0, 0, 0, Phase.GONE, 0, 0, 0);
                return;
            }
            double v = RAID_SPEED;
            if (t < tIn) {
                double u = t / tIn;
                put(out, -RAID_IN + v * t, 0, ay + RAID_IN_UP * (1 - u),
                        hx, hz, -3, 0, Phase.GLIDE, u, Math.min(1, t / HORIZON_FADE_TICKS));
                return;
            }
            if (t < tLoop) {
                double u = (t - tIn) / (tLoop - tIn);
                double th = Math.PI * 2 * u;
                // Vertical loop of radius 7 at a fixed along position band. Pitch is the loop
                // angle in degrees.
                put(out, -R + LOOP_R * Math.sin(th), 0,
                        ay + 7 * (1 - Math.cos(th)),
                        hx, hz, Math.toDegrees(th), 0, Phase.GLIDE, u, 1);
                return;
            }
            if (t < tPass1) {
                double tt = t - tLoop, len = tPass1 - tLoop;
                double phi = rollAngle(tt, len);
                double side = BARREL_R * Math.sin(phi) * roll1;
                double y = ay + BARREL_R * (1 - Math.cos(phi));
                put(out, -R + v * tt, side, y, hx, hz, -2,
                        Math.toDegrees(phi) * roll1, Phase.GLIDE, tt / len, 1);
                return;
            }
            if (t < tTurn) {
                double u = (t - tPass1) / (tTurn - tPass1);
                double b = Math.PI * u;
                double along = R + TURN_R * Math.sin(b);
                double side = TURN_R * (1 - Math.cos(b));
                double dx = hx * Math.cos(b) + rx * Math.sin(b);
                double dz = hz * Math.cos(b) + rz * Math.sin(b);
                // Bank ramps in over the first 15% of the turn and out over the last 15%.
                double bank = RAID_BANK * Math.min(1, Math.min(u / 0.15, (1 - u) / 0.15));
                put(out, along, side, ay + 3 * Math.sin(b), dx, dz,
                        8 * Math.cos(b), bank, Phase.CIRCLE, u, 1);
                return;
            }
            if (t < tPass2) {
                double tt = t - tTurn, len = tPass2 - tTurn;
                double phi = rollAngle(tt, len);
                // The turn ends 2 * TURN_R to the side, so the second pass runs back along a
                // parallel line.
                double side = 2 * TURN_R - BARREL_R * Math.sin(phi) * roll1;
                double y = ay + BARREL_R * (1 - Math.cos(phi));
                put(out, R - v * tt, side, y, -hx, -hz, -2,
                        -Math.toDegrees(phi) * roll1, Phase.GLIDE, tt / len, 1);
                return;
            }
            double tt = t - tPass2, len = total - tPass2;
            double u = tt / len;
            // The raider climbs RAID_OUT_UP while leaving and fades over its last
            // HORIZON_FADE_TICKS.
            put(out, -R - v * tt, 2 * TURN_R, ay + RAID_OUT_UP * u, -hx, -hz,
                    4, 0, Phase.GLIDE, u, Math.min(1, (len - tt) / HORIZON_FADE_TICKS));
        }
    }

    /**
     * Visit track: takeoff and climb around the source column (or a start on
     * the horizon), glide, optional descent spiral, final, flare, walk, visit,
     * and departure to the home column; or a flyover circling the landing
     * spot. Poses can be queried at any fractional tick.
     */
    private static final class Track {
        // heading basis (unit)
        double fx, fz, rx, rz;
        double ly, viewYaw, sx, sz, sFoot, sr, sTop, th0, ex, ey, ez, etx, etz;
        double gx, gz, ax, az, ay, fsx, fsz, tx, tz;
        double p1x, p1z, p2x, p2z, p3x, p3z, gy0, gy1, ccx, ccz, cR, cTop, cBottom;
        int turns;
        // formation and slot offsets, height offset
        double formLat, slotLat, up;
        // landing
        boolean hasSrc, flyover, hasHome;
        int members, visit;
        double hx, hz, hr, hy0, hTop, hth, hsx, hsz;
        // phase boundaries (ticks)
        double tTake, tClimb, tGlide, tCircle, tFinal, tFlare;
        double tTouch, tWalk, tVisit, tStand, tHop, tClimbH, total, hopLen;

        void build(ColumnLite src, Landing l, ColumnLite home, int k, int count,
                   int visit, boolean flyover, long seed) {
            this.flyover = flyover; this.members = count; this.visit = visit;
            // A non-finite view yaw counts as 0.
            viewYaw = Double.isFinite(l.viewYaw()) ? l.viewYaw() : 0;
            fx = facingX((float) viewYaw); fz = facingZ((float) viewYaw);
            // Right of the heading, matching rightX and rightZ of the screen basis.
            rx = -fz; rz = fx;
            ly = l.y();
            formLat = formLateral(k);
            // Flyovers keep the wider formation offset all the way. Landings end on the tighter
            // slot offset.
            slotLat = flyover ? formLat : slotLateral(k);
            up = 0.6 * k;
            hasSrc = src != null;

            if (hasSrc) {
                // takeoff and climb around the source column
                sx = src.x(); sz = src.z(); sFoot = src.y();
                // The climb circles at half the source radius, at least 1 block.
                sr = Math.max(1, src.radius() * 0.5);
                // The climb top is at least 4 blocks above the foot even for short columns.
                sTop = Math.max(sFoot + 4, src.top() - 2);
                // The start angle comes from 16 seed bits, with each member 0.9 rad further round.
                th0 = (((seed >>> 16) & 0xffffL) / 65536.0) * Math.PI * 2 + k * 0.9;
                double climbH = sTop - (sFoot + 1.5);
                // One turn per TURN blocks climbed. For example, a column at y 64 with height 40
                // gives climbH 36.5, 1.825 turns and 73 ticks.
                double thE = th0 + Math.PI * 2 * (climbH / TURN);
                ex = sx + sr * Math.cos(thE);
                ez = sz + sr * Math.sin(thE);
                ey = sTop;
                // Tangent of the circle in the direction of increasing angle, which is the climb
                // direction.
                etx = -Math.sin(thE);
                etz = Math.cos(thE);
                tTake = TAKEOFF_TICKS;
                tClimb = climbH / CLIMB_SPEED;
            } else {
                // no source: start on the horizon behind the landing spot
                ex = l.x() - fx * 150 + rx * slotLat;
                ez = l.z() - fz * 150 + rz * slotLat;
                ey = ly + 20 + up;
                etx = fx; etz = fz;
                tTake = 0; tClimb = 0;
            }

            gx = l.x() + rx * slotLat; gz = l.z() + rz * slotLat;

            if (flyover) buildFlyover(l);
            else buildLanding(home);
        }

        private void buildLanding(ColumnLite home) {
            // final approach along the heading, then flare and walk to the spot
            tx = gx - fx * WALK_LEN; tz = gz - fz * WALK_LEN;
            fsx = tx - fx * FLARE_LEN; fsz = tz - fz * FLARE_LEN;
            ax = fsx - fx * FINAL_LEN; az = fsz - fz * FINAL_LEN; ay = ly + FINAL_UP;
            curveTo(ax, az, ay);
            // 20 blocks at 0.4 blocks per tick is 50 ticks.
            tFinal = FINAL_LEN / GLIDE_SPEED;
            tFlare = FLARE_TICKS;
            tWalk = WALK_TICKS;
            // tCircle was set by curveTo, so touchdown includes any spiral.
            double t = tTake + tClimb + tGlide + tCircle + tFinal + tFlare;
            tTouch = t;
            hasHome = home != null && finite(home.x(), home.y(), home.z());
            tStand = STAND_TICKS;
            if (hasHome) {
                hx = home.x(); hz = home.z(); hr = Math.max(1, home.radius() * 0.5);
                // The hop target is at least 3 blocks above both the landing spot and the home
                // foot.
                hy0 = Math.max(ly, home.y()) + 3;
                hTop = Math.max(hy0 + 4, home.top());
                double hdx = gx - hx, hdz = gz - hz;
                // Angle from home toward the goal, so the hop reaches the near side of the home
                // column. A coincident goal uses angle 0.
                hth = (hdx * hdx + hdz * hdz) > 1e-6 ? Math.atan2(hdz, hdx) : 0;
                hsx = hx + hr * Math.cos(hth);
                hsz = hz + hr * Math.sin(hth);
                double hdyy = hy0 - ly;
                hopLen = Math.sqrt((hsx - gx) * (hsx - gx) + (hsz - gz) * (hsz - gz) + hdyy * hdyy);
                // Short hops still take at least 10 ticks.
                tHop = Math.max(10, hopLen / CLIMB_SPEED);
                tClimbH = (hTop - hy0) / CLIMB_SPEED;
            } else {
                tHop = LEAVE_TICKS;
                tClimbH = 0;
            }
            total = t + tWalk + visit + tStand + tHop + tClimbH;
        }

        private void buildFlyover(Landing l) {
            // circle the landing spot at a flat height, then glide away
            ccx = l.x(); ccz = l.z();
            // The circle widens 2.5 blocks per 3.5 blocks of lateral offset. For example, k = 1
            // gives 12.5 and k = 3 gives 15.
            cR = FLYOVER_R + 2.5 * (Math.abs(slotLat) / 3.5);
            double y = ly + FLYOVER_UP + up;
            ax = ccx - rx * cR; az = ccz - rz * cR; ay = y; // circle entry point
            // The circle loses 1 block over all its turns.
            cTop = y; cBottom = y - 1;
            hasHome = false;
            turns = FLYOVER_TURNS;
            curveToFlat(ax, az, ay);
            tFinal = 0; tFlare = 0; tWalk = 0;
            // Two turns at radius 10 take about 314 ticks.
            tCircle = turns * Math.PI * 2 * cR / GLIDE_SPEED;
            tTouch = tTake + tClimb + tGlide + tCircle;
            tStand = 0;
            tHop = LEAVE_TICKS; tClimbH = 0;
            total = tTouch + tHop;
        }

        /** Arrival curve; a drop too steep to glide adds a descent spiral. */
        private void curveTo(double targetX, double targetZ, double targetY) {
            setCurve(targetX, targetZ);
            double length = curveLen();
            double drop = ey - targetY;
            // A drop steeper than S_MAX per block flown is split. The glide keeps S_GLIDE of the
            // length, and the rest, dc, is lost in whole spiral turns. For example, length 100 and
            // drop 40: 40 > 21, so dc = 25.95, and one turn drops 2π·9·0.36 ≈ 20.36, giving 2
            // turns.
            if (drop > length * S_MAX) {
                double dc = drop - length * S_GLIDE;
                turns = Math.max(1, (int) Math.ceil(dc / (2 * Math.PI * CIRCLE_R * S_CIRCLE)));
                cR = CIRCLE_R;
                // The centre lies one radius to the right of the target. The spiral therefore
                // starts and ends at the target and leaves it along the heading.
                ccx = targetX + rx * cR; ccz = targetZ + rz * cR;
                cTop = targetY + dc; cBottom = targetY;
                gy0 = ey; gy1 = cTop; // the glide ends at the top of the spiral
                tCircle = turns * Math.PI * 2 * cR / GLIDE_SPEED;
            } else {
                turns = 0;
                gy0 = ey; gy1 = targetY;
                tCircle = 0;
            }
            double glideDrop = gy0 - gy1;
            // Glides take at least 20 ticks, however short the curve.
            tGlide = Math.max(20.0,
                    Math.sqrt(length * length + glideDrop * glideDrop) / GLIDE_SPEED);
        }

        private void curveToFlat(double targetX, double targetZ, double targetY) {
            setCurve(targetX, targetZ);
            double length = curveLen();
            double drop = ey - targetY;
            gy0 = ey; gy1 = targetY;
            tGlide = Math.max(20.0,
                    Math.sqrt(length * length + drop * drop) / GLIDE_SPEED);
        }

        private void setCurve(double targetX, double targetZ) {
            double dx = targetX - ex, dz = targetZ - ez;
            double d = Math.sqrt(dx * dx + dz * dz);
            // A start on the target falls back to the heading.
            double ux = d > 1e-6 ? dx / d : fx, uz = d > 1e-6 ? dz / d : fz;
            // Start tangent blended with twice the direction to the target. If they cancel, the
            // direct direction is used.
            double ox = etx + 2 * ux, oz = etz + 2 * uz;
            double ol = Math.sqrt(ox * ox + oz * oz);
            if (ol < 1e-6) { ox = ux; oz = uz; ol = 1; }
            // Control points sit a third of the chord from each end.
            double h = d / 3;
            p1x = ex + (ox / ol) * h; p1z = ez + (oz / ol) * h; // leave along the start tangent
            p2x = targetX - fx * h; p2z = targetZ - fz * h;      // arrive along our heading
            p3x = targetX; p3z = targetZ;
        }

        /** Cubic Bezier length approximated by 8 chords. */
        private double curveLen() {
            double len = 0, px = ex, pz = ez;
            for (int i = 1; i <= 8; i++) {
                double u = i / 8.0, v = 1 - u;
                double qx = v * v * v * ex + 3 * v * v * u * p1x + 3 * v * u * u * p2x + u * u * u * p3x;
                double qz = v * v * v * ez + 3 * v * v * u * p1z + 3 * v * u * u * p2z + u * u * u * p3z;
                len += Math.sqrt((qx - px) * (qx - px) + (qz - pz) * (qz - pz));
                px = qx; pz = qz;
            }
            return len;
        }

        /** Position, yaw and phase at a fractional tick. */
        void pose(double t, Pose out) {
            if (t < 0 || t >= total) {
                out.set(gx, ly, gz, viewYaw, 0, 0, Phase.GONE, 0, 0, 0);
                return;
            }
            // The fade-in takes 20 ticks from a column and 40 from the horizon. Pose.set clamps
            // it.
            double alphaIn = hasSrc ? t / FADE_TICKS : t / HORIZON_FADE_TICKS;
            double tt = t;
            if (hasSrc && tt < tTake) {
                double u = tt / tTake;
                double x = sx + sr * Math.cos(th0), z = sz + sr * Math.sin(th0);
                // Hop up to 1.5 blocks over the last 40% of the takeoff.
                double jump = u < 0.6 ? 0 : smooth((u - 0.6) / 0.4) * 1.5;
                double yaw = yawOf(-Math.sin(th0), Math.cos(th0));
                out.set(x, sFoot + jump, z, yaw, 0, 0, Phase.TAKEOFF, u,
                        smooth((u - 0.35) / 0.3), alphaIn);
                return;
            }
            tt -= tTake;
            if (hasSrc && tt < tClimb) {
                double dy = tt * CLIMB_SPEED;
                double th = th0 + Math.PI * 2 * (dy / TURN);
                double yaw = yawOf(-Math.sin(th), Math.cos(th));
                out.set(sx + sr * Math.cos(th), sFoot + 1.5 + dy, sz + sr * Math.sin(th),
                        yaw, 25, TURN, Phase.CLIMB, tt / tClimb, 0.35, alphaIn);
                return;
            }
            tt -= tClimb;
            if (tt < tGlide) {
                double u = tt / tGlide, v = 1 - u;
                double x = v * v * v * ex + 3 * v * v * u * p1x + 3 * v * u * u * p2x + u * u * u * p3x;
                double z = v * v * v * ez + 3 * v * v * u * p1z + 3 * v * u * u * p2z + u * u * u * p3z;
                // roll follows the curvature of the curve, pitch the glide slope
                double dx = 3 * v * v * (p1x - ex) + 6 * v * u * (p2x - p1x) + 3 * u * u * (p3x - p2x);
                double dz = 3 * v * v * (p1z - ez) + 6 * v * u * (p2z - p1z) + 3 * u * u * (p3z - p2z);
                double ddx = 6 * v * (p2x - 2 * p1x + ex) + 6 * u * (p3x - 2 * p2x + p1x);
                double ddz = 6 * v * (p2z - 2 * p1z + ez) + 6 * u * (p3z - 2 * p2z + p1z);
                double sp = Math.sqrt(dx * dx + dz * dz);
                double bump = Math.sin(Math.PI * u);
                // Only column starts get the per-member height mid-glide. Horizon starts already
                // include it in ey.
                double y = gy0 + (gy1 - gy0) * u + (hasSrc ? up * bump : 0);
                // bump is zero at both ends. Members spread to the wider formation offset
                // mid-glide and are back on their slot offset when the glide ends.
                if (sp > 1e-6) { // shift between formation and slot offset mid-glide
                    double side = (formLat - slotLat) * bump;
                    x += (-dz / sp) * side;
                    z += (dx / sp) * side;
                }
                // Signed curvature of the curve in the plane. Times 600 it gives roll in degrees,
                // capped at ±MAX_ROLL.
                double kappa = sp > 1e-6 ? (dx * ddz - dz * ddx) / (sp * sp * sp) : 0;
                double roll = clamp(kappa * 600, -MAX_ROLL, MAX_ROLL);
                double horiz = Math.max(1e-3, sp / tGlide);
                // Pitch follows the average drop per tick against horizontal speed, nosed 4
                // degrees down, kept in [-25, 5].
                double pitch = clamp(-Math.toDegrees(Math.atan2((gy0 - gy1) / tGlide, horiz)) - 4, -25, 5);
                out.set(x, y, z, sp > 1e-6 ? yawOf(dx, dz) : viewYaw, pitch,
                        roll, Phase.GLIDE, u, 1, alphaIn);
                return;
            }
            tt -= tGlide;
            if (tt < tCircle) {
                double u = tt / tCircle;
                // Starting at -π/2 puts angle 0 of the circle on the entry or target point, so the
                // circle joins the glide without a jump.
                double a = -Math.PI / 2 + Math.PI * 2 * turns * u;
                double x = ccx + cR * (Math.cos(a) * fx + Math.sin(a) * rx);
                double z = ccz + cR * (Math.cos(a) * fz + Math.sin(a) * rz);
                double vx = -Math.sin(a) * fx + Math.cos(a) * rx;
                double vz = -Math.sin(a) * fz + Math.cos(a) * rz;
                double y = cTop + (cBottom - cTop) * u;
                out.set(x, y, z, yawOf(vx, vz), flyover ? -3 : -12, TURN,
                        Phase.CIRCLE, u, 1, alphaIn);
                return;
            }
            tt -= tCircle;
            // The flyover leaves from the circle entry along the heading at the glide slope,
            // fading over its last HORIZON_FADE_TICKS.
            if (flyover) {
                double u = tt / tHop;
                double d = tt * GLIDE_SPEED;
                out.set(ax + fx * d, ay - 1 - d * S_GLIDE, az + fz * d,
                        viewYaw, -8, 0, Phase.GLIDE, u, 1,
                        Math.min(alphaIn, (tHop - tt) / HORIZON_FADE_TICKS));
                return;
            }
            if (tt < tFinal) {
                double u = tt / tFinal;
                double x = ax + (fsx - ax) * u, z = az + (fsz - az) * u;
                // The final descends from FINAL_UP to FLARE_UP above the spot.
                double y = ay + (ly + FLARE_UP - ay) * u;
                out.set(x, y, z, viewYaw, -9, 0, Phase.GLIDE, 1, 1, alphaIn);
                return;
            }
            tt -= tFinal;
            if (tt < tFlare) {
                double u = tt / tFlare;
                double e = smooth(u);
                double x = fsx + (tx - fsx) * e, z = fsz + (tz - fsz) * e;
                double y = ly + FLARE_UP * (1 - e);
                // Pitch rises to 30 degrees mid-flare and returns to 0 at touchdown.
                out.set(x, y, z, viewYaw, 30 * Math.sin(Math.PI * u), 0, Phase.FLARE, u, 1 - 0.4 * u, 1);
                return;
            }
            tt -= tFlare;
            if (tt < tWalk) {
                double u = tt / tWalk;
                out.set(tx + (gx - tx) * u, ly, tz + (gz - tz) * u, viewYaw, 0, 0, Phase.WALK, u, 0.6 * (1 - u), 1);
                return;
            }
            tt -= tWalk;
            if (tt < visit) {
                // In a group, members turn 6 degrees per block of slot offset. For example,
                // slotLat 1.75 gives -10.5 degrees.
                double turn = members > 1 ? -slotLat * 6 : 0;
                out.set(gx, ly, gz, viewYaw + turn, 0, 0, Phase.VISIT, tt / Math.max(1, visit), 0, 1);
                return;
            }
            tt -= visit;
            if (tt < tStand) {
                double u = tt / tStand;
                double yaw = hasHome ? yawOf(hsx - gx, hsz - gz) : viewYaw;
                out.set(gx, ly, gz, yaw, 0, 0, Phase.TAKEOFF, u * 0.5, smooth(u), 1);
                return;
            }
            tt -= tStand;
            // Without a home, a 1.5-block lift over the first quarter is followed by gliding off
            // along the heading, fading out.
            if (!hasHome) {
                double u = tt / tHop;
                double d = tt * GLIDE_SPEED;
                out.set(gx + fx * d,
                        ly + 1.5 * smooth(Math.min(1, u * 4)) - d * S_GLIDE,
                        gz + fz * d, viewYaw, -8, 0, Phase.GLIDE, u, 1, (tHop - tt) / HORIZON_FADE_TICKS);
                return;
            }
            if (tt < tHop) {
                double u = tt / tHop, e = smooth(u);
                double x = gx + (hsx - gx) * e, z = gz + (hsz - gz) * e;
                double y = ly + (hy0 - ly) * e;
                out.set(x, y, z, yawOf(hsx - gx, hsz - gz), 15, 0, Phase.TAKEOFF, 0.5 + 0.5 * u, 1, 1.0);
                return;
            }
            tt -= tHop;
            // The last phase climbs around home and fades over the final 8 blocks below hTop. It
            // ends because total ends at the top.
            double dy = tt * CLIMB_SPEED;
            double th = hth + Math.PI * 2 * (dy / TURN);
            double y = hy0 + dy;
            double fade = Math.min(1, (hTop - y) / 8);
            out.set(hx + hr * Math.cos(th), y, hz + hr * Math.sin(th),
                    yawOf(-Math.sin(th), Math.cos(th)), 25, TURN,
                    Phase.CLIMB, tClimbH > 0 ? tt / tClimbH : 1, 0.35, fade);
        }
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    /** yaw = atan2(-vx, vz) degrees; yaw 0 = South = facing (0,+1)z. */
    static double yawOf(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** smoothstep. */
    static double smooth(double u) {
        // The input is clamped, so values outside [0, 1] give 0 or 1.
        double v = clamp01(u);
        return v * v * (3 - 2 * v);
    }

    static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean finite(double a, double b, double c) {
        return Double.isFinite(a) && Double.isFinite(b) && Double.isFinite(c);
    }
}
