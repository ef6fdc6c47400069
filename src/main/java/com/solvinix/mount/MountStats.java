package com.solvinix.mount;

import com.solvinix.data.ArmorSkins;

import java.util.Map;

/**
 * The numbers a mount rides with: gallop, jump and agility, plus the bar each
 * of them maps to.
 *
 * <p>The server keeps its own table and sends it to the client over
 * {@code mount_state}, so both sides work from the same values.</p>
 *
 * <p>Rarity selects the row of a {@link Table}; premium mounts have their own
 * row. The flat values ride along as {@link #BASE}.</p>
 */
public final class MountStats {

    private MountStats() {}

    // ── Safe ranges ─────────────────────────────────────────────────────────────

    /** Flat-ground gallop, blocks/second. */
    public static final float GALLOP_MIN = 8.0f, GALLOP_MAX = 16.5f;
    /** Single-jump apex, blocks. */
    public static final float JUMP_MIN = 1.2f, JUMP_MAX = 3.0f;
    /** Agility is a multiplier over the base turn rates and acceleration. */
    public static final float AGILITY_MIN = 0.6f, AGILITY_MAX = 1.5f;

    // ── Base values ──

    public static final float BASE_GALLOP = 13.0f;
    /**
     * Launch velocity in blocks per tick. apexOf turns 0.60 into about 2.3676, so BASE_JUMP is
     * about 2.37 blocks.
     */
    public static final float BASE_JUMP_VY = 0.60f; // launch velocity of the base jump

    /** Apex the base launch velocity reaches, simulated tick by tick. */
    public static final float BASE_JUMP = (float) apexOf(BASE_JUMP_VY);

    public static final float BASE_TURN_SLOW = 6.0f;
    public static final float BASE_TURN_FAST = 3.0f;
    public static final float BASE_ACCEL = 0.60f;

    /** Per-tick gravity and vertical drag used by the jump simulation. */
    public static final double GRAVITY = 0.08;
    /**
     * Each tick takes gravity off the velocity first and then applies drag. apexOf and airTicks
     * both use this order.
     */
    public static final double DRAG = 0.98;

    // ── The tiers ──────────────────────────────────────────────────────────────
    // Rows indexed by ArmorSkins.Rarity ordinal.

    static final float[] DEFAULT_GALLOP = {13.0f, 13.4f, 13.8f, 14.2f, 14.6f};
    /**
     * 2.37 lies within 0.01 of BASE_JUMP, so the lowest row maps back to exactly BASE_JUMP_VY.
     */
    static final float[] DEFAULT_JUMP = {2.37f, 2.50f, 2.63f, 2.76f, 2.90f};
    static final float[] DEFAULT_AGILITY = {1.00f, 1.06f, 1.12f, 1.19f, 1.25f};

    public static final float PREMIUM_BONUS = 1.25f;

    public static final float DEFAULT_PREMIUM_GALLOP = 16.25f;
    /**
     * This equals MountProfiles.JUMP_SAFE, so with the default premium row every premium horse is
     * jump-locked (2.96 + 0.05 × 0.8 > 2.96).
     */
    public static final float DEFAULT_PREMIUM_JUMP = 2.96f;
    public static final float DEFAULT_PREMIUM_AGILITY = 1.25f;

    // ── A mount's numbers ──────────────────────────────────────────────────────

    /**
     * One mount's numbers. {@link #jumpVy} is the launch velocity that reaches
     * the {@link #jump} apex.
     */
    public record Stats(float gallop, float jump, float agility, float jumpVy) {
        public float turnSlow() { return BASE_TURN_SLOW * agility; }
        public float turnFast() { return BASE_TURN_FAST * agility; }
        /**
         * Example: agility 1.25 gives turn rates 7.5 and 3.75 and accel 0.75.
         */
        public float accel() { return BASE_ACCEL * agility; }
        /** Clamps each value to its safe band; non-finite values fall back to the base. */
        public static Stats of(float gallop, float jump, float agility) {
            float g = clamp(gallop, BASE_GALLOP, GALLOP_MIN, GALLOP_MAX);
            // The jump is clamped as an apex before the launch velocity is solved, so jumpVy
            // always belongs to an apex within [JUMP_MIN, JUMP_MAX].
            float j = clamp(jump, BASE_JUMP, JUMP_MIN, JUMP_MAX);
            float a = clamp(agility, 1.0f, AGILITY_MIN, AGILITY_MAX);
            // A table row carries an apex, not a launch velocity.
            return new Stats(g, j, a, (float) vyForApex(j));
        }
    }

    /** The flat mount. */
    public static final Stats BASE = Stats.of(BASE_GALLOP, BASE_JUMP, 1.0f);

    /**
     * An admin's per-horse override. Any field left {@code NaN} keeps the
     * computed value; {@link #profile} is the horse's temperament ({@code null}
     * keeps the computed one).
     */
    public record Tuning(float gallop, float jump, float agility, com.solvinix.mount.MountProfiles.Profile profile) {}

    /**
     * The complete table. With {@link #perRarity} off, every horse, premiums
     * included, reads the first row.
     */
    public static final class Table {
        private final Stats[] rows;   // indexed by Rarity ordinal
        private final Stats premium;  // one row above the rarity rows
        public final boolean perRarity;
        public final boolean individual;
        /** Overrides exactly as the admin set them. */
        private final Map<String, Tuning> perHorse;
        private final Stats[] horses; // effective row of each horse
        private final Stats[] means;  // the row each one sits on, personality aside
        private final com.solvinix.mount.MountProfiles.Profile[] profiles;
        private final boolean[] tuned;

        /** Individual spread on, no per-horse overrides. */
        public Table(boolean perRarity, float[] gallop, float[] jump, float[] agility) {
            this(perRarity, true, gallop, jump, agility, null);
        }

        /**
         * @param perRarity  whether the rarity rows drive the stats at all
         * @param individual whether horses are spread around their row by profile
         * @param gallop     the rarity rows, lowest first, then the premium row;
         *                   missing entries keep the defaults
         * @param jump       as {@code gallop}
         * @param agility    as {@code gallop}
         * @param perHorse   per-horse overrides; {@code null} or empty sets none.
         */
        public Table(boolean perRarity, boolean individual, float[] gallop, float[] jump, float[] agility,
                     Map<String, Tuning> perHorse) {
            int n = ArmorSkins.Rarity.values().length;
            rows = new Stats[n];
            this.perRarity = perRarity;
            this.individual = individual;
            for (int i = 0; i < n; i++) {
                // Each row passes through Stats.of, so an out-of-band or non-finite value is
                // clamped or replaced by the base, never rejected.
                rows[i] = Stats.of(at(gallop, i, DEFAULT_GALLOP[i]), at(jump, i, DEFAULT_JUMP[i]), at(agility, i, DEFAULT_AGILITY[i]));
            }
            // PREMIUM is a compile-time constant, so this reads index 5 even while DEFAULTS is
            // being built. Five-entry arrays, such as the ones DEFAULTS passes, leave the premium
            // row on its defaults.
            premium = Stats.of(at(gallop, PREMIUM, DEFAULT_PREMIUM_GALLOP),
                    at(jump, PREMIUM, DEFAULT_PREMIUM_JUMP),
                    at(agility, PREMIUM, DEFAULT_PREMIUM_AGILITY));
            // Map.copyOf keeps later changes to the caller's map out of this table, and throws on
            // null keys or values.
            this.perHorse = perHorse == null ? Map.of() : Map.copyOf(perHorse);

            // Resolve every horse once: the table never changes after construction.
            com.solvinix.mount.MountKind[] kinds = com.solvinix.mount.MountKind.values();
            horses = new Stats[kinds.length];
            means = new Stats[kinds.length];
            profiles = new com.solvinix.mount.MountProfiles.Profile[kinds.length];
            tuned = new boolean[kinds.length];
            // Every kind is resolved, not only the playable ones, so a lookup by any ordinal finds
            // a filled slot.
            for (com.solvinix.mount.MountKind k : kinds) resolve(k);
        }

        private void resolve(com.solvinix.mount.MountKind k) {
            int i = k.ordinal();
            // With rarity off, both the spread and per-horse overrides are skipped: tuned stays
            // false, while perHorse is still kept for sending.
            if (!perRarity) {
                horses[i] = means[i] = rows[0];
                profiles[i] = com.solvinix.mount.MountProfiles.Profile.EQUILIBRE;
                return;
            }
            // Anchored on its rarity's row, or on the premium row.
            boolean prem = k.premium();
            Stats mean = prem ? premium : rows[k.rarity.ordinal()];
            // A premium horse passes -1, so its dose falls through to DOSE_PREMIUM.
            float dose = com.solvinix.mount.MountProfiles.dose(prem ? -1 : k.rarity.ordinal());
            // The jump is locked when its largest spread could pass JUMP_SAFE.
            boolean jumpLocked = mean.jump() + com.solvinix.mount.MountProfiles.SPREAD_JUMP * dose
                    > com.solvinix.mount.MountProfiles.JUMP_SAFE;
            // With the default rows, only premium horses are locked: the top tier's 2.90 + 0.05 ×
            // 0.8 = 2.94 stays under 2.96, while premium's 2.96 + 0.04 does not.
            com.solvinix.mount.MountProfiles.Profile p = individual ? com.solvinix.mount.MountProfiles.profileOf(k, jumpLocked)
                    : com.solvinix.mount.MountProfiles.Profile.EQUILIBRE;
            Stats s = mean;
            if (individual) {
                float[] u = com.solvinix.mount.MountProfiles.spread(k, p, jumpLocked);
                // Example: a gallop component of 1.0 at dose 1.0 adds 0.15 blocks/s. Stats.of
                // clamps the sum again, and a locked jump keeps the row's apex.
                s = Stats.of(mean.gallop() + u[0] * com.solvinix.mount.MountProfiles.SPREAD_GALLOP * dose,
                        jumpLocked ? mean.jump()
                                : mean.jump() + u[1] * com.solvinix.mount.MountProfiles.SPREAD_JUMP * dose,
                        mean.agility() + u[2] * com.solvinix.mount.MountProfiles.SPREAD_AGILITY * dose);
            }
            Tuning t = perHorse.get(k.id);
            if (t != null) {
                // A NaN field keeps the spread value, and an infinite one falls back to the base
                // in Stats.of. Every override is clamped to the safe bands.
                s = Stats.of(Float.isNaN(t.gallop()) ? s.gallop() : t.gallop(),
                        Float.isNaN(t.jump()) ? s.jump() : t.jump(),
                        Float.isNaN(t.agility()) ? s.agility() : t.agility());
                // An override profile changes only what profile() reports, because s was already
                // spread using the computed profile.
                if (t.profile() != null) p = t.profile();
                tuned[i] = true;
            }
            horses[i] = s;
            means[i] = mean;
            profiles[i] = p;
        }

        /** Effective row for a rarity; {@code null}, or a table with rarity off, reads the first row. */
        public Stats of(ArmorSkins.Rarity r) {
            // The ordinal is clamped into the row array.
            if (perRarity && r != null) return rows[Math.max(0, Math.min(rows.length - 1, r.ordinal()))];
            return rows[0];
        }

        /** The row a rarity itself sets, whether or not rarity is on. */
        public Stats row(ArmorSkins.Rarity r) { return rows[r == null ? 0 : Math.max(0, Math.min(rows.length - 1, r.ordinal()))]; }

        /** The premium row. */
        public Stats premiumRow() { return premium; }

        /** Effective row for a horse, premiums included; {@code null} reads the first row. */
        public Stats of(com.solvinix.mount.MountKind k) {
            return k == null ? rows[0] : horses[k.ordinal()];
        }

        /** The row the horse sits on, personality aside. */
        public Stats mean(com.solvinix.mount.MountKind k) {
            return k == null ? rows[0] : means[k.ordinal()];
        }

        /** A horse's temperament (effective — an override may name one). */
        public com.solvinix.mount.MountProfiles.Profile profile(com.solvinix.mount.MountKind k) {
            return k == null ? com.solvinix.mount.MountProfiles.Profile.EQUILIBRE : profiles[k.ordinal()];
        }

        /** Whether an admin override applies to this horse. */
        public boolean tuned(com.solvinix.mount.MountKind k) {
            return k != null && tuned[k.ordinal()];
        }

        public Map<String, Tuning> perHorse() { return perHorse; }

        private static float at(float[] a, int i, float def) {
            return a != null && i < a.length ? a[i] : def;
        }
    }

    /** The shipped table. */
    public static final Table DEFAULTS = new Table(true, DEFAULT_GALLOP, DEFAULT_JUMP, DEFAULT_AGILITY);

    /** Index of the premium row in the table arrays. */
    public static final int PREMIUM = 5;

    // Server and client tables are kept apart; each side reads its own field.
    private static volatile Table server = DEFAULTS;
    /**
     * Tables never change once built, so swapping the whole reference is the only update. volatile
     * makes a new table visible to threads other than the writer.
     */
    private static volatile Table client = DEFAULTS;

    public static Table server() { return server; }
    public static Table client() { return client; }
    static void setServer(Table t) { server = t == null ? DEFAULTS : t; }
    /** Pushed from the server over {@code mount_state}. */
    public static void setClient(Table t) { client = t == null ? DEFAULTS : t; }

    /** The horse's stats from the given side's table. */
    public static Stats of(com.solvinix.mount.MountKind k, boolean clientSide) {
        return (clientSide ? client : server).of(k);
    }

    /** Apex a jump with the given vertical velocity actually reaches, in blocks. */
    public static double apexOf(double vy) {
        // A launch velocity of zero or less never enters the loop and gives apex 0. The loop ends
        // once velocity stops being positive, or after 400 ticks.
        double y = vy, v = vy, peak = Math.max(0, vy);
        for (int t = 0; t < 400 && v > 0; t++) {
            v = (v - GRAVITY) * DRAG;
            y += v;
            if (y > peak) peak = y;
        }
        return peak;
    }

    /** Ticks a jump with the given vertical velocity stays in the air. */
    public static int airTicks(double vy) {
        double v = vy, y = vy;
        // Counts the launch tick and stops once height reaches 0 or after 400 ticks. A vy of zero
        // or less gives 1.
        int t = 1;
        while (y > 0 && t < 400) {
            v = (v - GRAVITY) * DRAG;
            y += v;
            t++;
        }
        return t;
    }

    /** Launch velocity that reaches the requested apex height. Bisection on a monotonic curve. */
    public static double vyForApex(double h) {
        // The base apex maps straight back to the base launch velocity.
        if (Math.abs(h - BASE_JUMP) < 0.01) return BASE_JUMP_VY;
        // 48 halvings of [0, 2] leave an interval about 7e-15 wide. The method returns lo, whose
        // apex stays below h; heights beyond apexOf(2.0) come back as nearly 2.0.
        double lo = 0, hi = 2.0;
        for (int i = 0; i < 48; i++) {
            double m = (lo + hi) * 0.5;
            if (apexOf(m) < h) lo = m; else hi = m;
        }
        return lo;
    }

    /** Clamps to a safe band, with NaN or infinity falling back to {@code def}. */
    private static float clamp(float v, float def, float min, float max) {
        if (Float.isNaN(v) || Float.isInfinite(v)) v = def;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A stat's bar fraction: {@code base} reads 0.2, {@code top} reads a full
     * bar. Never below 0.1, so a weak stat never reads as empty.
     */
    public static float bar(float value, float base, float top) {
        // A row whose top doesn't exceed its base reads 0.2. For gallop, 13.0 reads 0.2, 13.8
        // reads 0.6 and 14.6 a full bar; 8.0 would fall below zero and is held at 0.1.
        float u = top > base ? (value - base) / (top - base) : 0.0f;
        return Math.max(0.1f, Math.min(1.0f, 0.2f + 0.8f * u));
    }

    /** The three bars of a mount, gallop/jump/agility, measured against the default rows. */
    public static float[] bars(Stats s) {
        // Premium and spread values beyond the top tier still read as a full bar.
        return new float[] {
                bar(s.gallop(), DEFAULT_GALLOP[0], DEFAULT_GALLOP[DEFAULT_GALLOP.length - 1]),
                bar(s.jump(), DEFAULT_JUMP[0], DEFAULT_JUMP[DEFAULT_JUMP.length - 1]),
                bar(s.agility(), DEFAULT_AGILITY[0], DEFAULT_AGILITY[DEFAULT_AGILITY.length - 1]),
        };
    }

    // ── Speed burst guard ──────────────────────────────────────────────────────

    /**
     * Movement check for a ridden mount: a distance budget that refills at the
     * allowed rate and holds at most {@link #BURST_S} seconds of it, so packets
     * bunched into a short interval cannot cover more ground than the mount
     * could. A long gap between packets grants a stall credit on top of the cap.
     */
    public static final class Guard {
        /** Seconds of allowed travel the budget can hold. */
        public static final double BURST_S = 3.0;
        /**
         * SPEED_PAD keeps a small allowance of 0.3 blocks/s even at a top speed of 0.
         */
        public static final double SPEED_SLACK = 1.05;
        public static final double SPEED_PAD = 0.3;
        public static final double RISE_SLACK = 0.30;
        /** Climb every jump may show, whatever its apex. */
        public static final double WALL_SAFE = 2.98;
        /** Least climb above its own apex a jump may show. */
        public static final double RISE_MIN_SLACK = 0.05;
        /** Climb ceiling just under the 3-block jump band. */
        public static final double WALL_CAP = 2.999;
        /** Margin an apex needs below {@link #WALL_CAP} to get that ceiling. */
        public static final double CAP_MIN_SLACK = 0.035;

        /** Distance budget in blocks; -1 until the first step seeds it. */
        private double budget = -1;
        /** Extra budget granted after a long gap between packets. */
        private double stallCredit;
        /** Seconds since that gap; the credit lapses after {@link #BURST_S}. */
        private double sinceStall;

        /** Fastest the mount can justifiably be travelling, in blocks per second. */
        public static double allowed(double topSpeed) {
            return topSpeed * SPEED_SLACK + SPEED_PAD;
        }

        /**
         * Feed one position delta; {@code true} means it fits the budget,
         * {@code false} means it outran it, which empties the budget and any
         * stall credit.
         */
        public boolean step(double dist, double seconds, double topSpeed) {
            // Example: top speed 14 gives rate 14 × 1.05 + 0.3 = 15.0 blocks/s and a cap of 45
            // blocks.
            double rate = allowed(topSpeed);
            double cap = rate * BURST_S;
            // The first step, and the first after reset, starts with a full budget.
            if (budget < 0) budget = cap;
            // Negative intervals count as 0, and anything over 60 s counts as 60 s.
            double sec = Math.max(0, Math.min(seconds, 60.0));
            // A gap over half a second grants credit for that gap.
            if (sec > 0.5) {
                // Each long gap replaces the credit rather than adding to it.
                stallCredit = rate * sec;
                sinceStall = 0;
            } else {
                sinceStall += sec;
                // Short steps add up, and after more than BURST_S seconds of them the credit
                // lapses.
                if (sinceStall > BURST_S) stallCredit = 0;
            }
            // This interval's refill is added before capping, so one step may spend up to budget +
            // rate × sec.
            double avail = budget + rate * sec;
            if (dist <= avail) {
                // Example: with rate 15 and budget 45, a 1-block move in 0.05 s leaves min(45,
                // 45.75 − 1) = 44.75.
                budget = Math.min(cap + stallCredit, avail - dist);
                return true;
            }
            // After a failure, the next step can spend only what refills during its own interval.
            budget = 0;
            stallCredit = 0;
            return false;
        }

        /**
         * Highest climb a jump may show: its apex plus {@link #RISE_SLACK}, but
         * at least {@link #WALL_SAFE} (and its apex plus {@link #RISE_MIN_SLACK});
         * capped just under 3 blocks when the apex leaves room for it.
         */
        public static double maxRise(Stats s) {
            // Examples: an apex of 2.37 gives 2.67, 2.90 gives 2.98 and 2.96 gives 3.01.
            double r = (Math.min(s.jump() + RISE_SLACK, Math.max(s.jump() + RISE_MIN_SLACK, WALL_SAFE)));
            // An apex of 2.96 is pulled down to 2.999. From about 2.965 up, the apex is too close
            // and the rise stays at or above 3, e.g. 3.0 gives 3.05.
            if (r >= 3.0 && (s.jump() + CAP_MIN_SLACK) <= (2.999)) r = (2.999);
            return r;
        }

        /** Whether an observed climb stays under {@link #maxRise}. */
        public static boolean riseOk(double rise, Stats s) {
            // A climb exactly equal to maxRise still passes.
            return rise <= maxRise(s);
        }

        /** Clears the budget; the next step seeds it. */
        public void reset() {
            budget = -1;
            sinceStall = 0;
            stallCredit = 0;
        }
    }
}
