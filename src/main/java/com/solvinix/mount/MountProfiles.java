package com.solvinix.mount;

/**
 * Decides, per horse, how the spread around its rarity is spent: every horse
 * stays anchored on its rarity row, and its profile and id decide which of
 * gallop, jump and agility it leans towards, and by how much.
 *
 * <pre>
 *      target = anchor(rarity) + spread(profile, id) × SPREAD × dose(rarity)
 * </pre>
 *
 * The spread is derived from a per-horse hash, so it is identical on every
 * machine.
 */
public final class MountProfiles {

    private MountProfiles() {}

    /** What a horse has been bred for. */
    public enum Profile {
        EQUILIBRE("Equilibre", "ni point fort ni point faible", 0.0f, 0.0f, 0.0f),
        SPRINTEUR("Sprinteur", "plus rapide, saute et tourne un peu moins bien", 1.0f, -0.5f, -0.5f),
        SAUTEUR("Sauteur", "saute plus haut, un peu moins rapide et agile", -0.5f, 1.0f, -0.5f),
        AGILE("Agile", "tourne et accelere plus vite, un peu moins rapide et sauteur", -0.5f, -0.5f, 1.0f),
        PUISSANT("Puissant", "galop et saut plus forts, mais moins vif dans les virages", 0.5f, 0.5f, -1.0f);

        public final String label;
        public final String hint;
        /** Direction over (gallop, jump, agility), each in [-1, 1], summing to zero. */
        final float gallop, jump, agility;

        Profile(String label, String hint, float gallop, float jump, float agility) {
            this.label = label;
            this.hint = hint;
            this.gallop = gallop;
            this.jump = jump;
            this.agility = agility;
        }

        /** Profile by ordinal; an out-of-range index reads as {@link #EQUILIBRE}. */
        public static Profile byIndex(int i) {
            Profile[] v = values();
            return i >= 0 && i < v.length ? v[i] : EQUILIBRE;
        }

        /**
         * Matches the display label or the constant name, ignoring case and surrounding blanks. A
         * null input or no match gives null, not EQUILIBRE.
         */
        public static Profile byName(String s) {
            if (s == null) return null;
            String k = s.trim();
            for (Profile p : values()) if (p.label.equalsIgnoreCase(k) || p.name().equalsIgnoreCase(k)) return p;
            return null;
        }
    }

    // ── Dose: how far the spread may pull a horse off its anchor ────────────────

    /** Fraction of the spread scales a tier is allowed, by rarity ordinal. */
    private static final float[] DOSE = { 1.0f, 1.0f, 1.0f, 0.9f, 0.8f };
    /** Dose of the premium horses. */
    public static final float DOSE_PREMIUM = 0.8f;
    /** Apex ceiling, in blocks, that a spread jump may not push past. */
    public static final float JUMP_SAFE = 2.96f;

    /** Per-stat scale of a horse's personality, multiplied by its dose. */
    public static final float SPREAD_GALLOP = 0.15f;   // blocks/s
    public static final float SPREAD_JUMP = 0.05f;     // blocks of apex
    public static final float SPREAD_AGILITY = 0.025f; // multiplier

    /** Dose for a rarity ordinal (or a premium, which sits above the tier table). */
    public static float dose(int rarity) {
        // Any index outside the tier table gets DOSE_PREMIUM, including the -1 that the stat table
        // passes for premium horses.
        return rarity >= 0 && rarity < DOSE.length ? DOSE[rarity] : DOSE_PREMIUM;
    }

    // ── Direction ───────────────────────────────────────────────────────────────

    /**
     * The profile a horse carries: authored for some horses, otherwise drawn
     * from its id. A jump-locked horse never gets {@link Profile#SAUTEUR}.
     */
    public static Profile profileOf(MountKind k, boolean jumpLocked) {
        if (k == null) return Profile.EQUILIBRE;
        Profile p = hint(k);
        if (p == null) {
            // No authored profile: draw one from the id's hash.
            Profile[] pool = jumpLocked
                    ? new Profile[] { Profile.EQUILIBRE, Profile.SPRINTEUR, Profile.AGILE }
                    : new Profile[] { Profile.EQUILIBRE, Profile.SPRINTEUR, Profile.SAUTEUR, Profile.AGILE };
            // The shifted hash is never negative, so the index always falls inside the pool. The
            // pool depends on jumpLocked, so locking can move a horse to a different profile.
            p = pool[(int) Long.remainderUnsigned(hash(k.id) >>> 7, pool.length)];
        }
        // Only an authored profile can reach this point as SAUTEUR, because the locked pool leaves
        // it out.
        if (jumpLocked && p == Profile.SAUTEUR) p = Profile.EQUILIBRE;
        return p;
    }

    /** Authored profiles. Anything missing falls through to the hash draw. */
    static Profile hint(MountKind k) {
        return switch (k) {
            case HORSE, LABOUR, POMMELE, FONDERIE, TOURNOI, CUIVRE, MECANIQUE, OBSIDIENNE -> Profile.PUISSANT;
            case DESERT, AKHAL_TEKE, FEU, POSTE, JUMENT, ETOILES, AURORE -> Profile.SPRINTEUR;
            case APPALOOSA, LICORNE, ENDER, SPECTRAL -> Profile.SAUTEUR;
            case PONEY, PONEY_MINE, FJORD, PRZEWALSKI, STEPPES, PORCELAINE -> Profile.AGILE;
            case RANDONNEE, VITRAIL -> Profile.EQUILIBRE;
            default -> null;
        };
    }

    /**
     * The spread vector (gallop, jump, agility) a horse's profile and id give
     * it, centred on zero and clamped to {@code [-1, 1]}. When the jump is
     * locked, its component stays zero and is left out of the centring.
     */
    public static float[] spread(MountKind k, Profile p, boolean jumpLocked) {
        long h = hash(k == null ? "" : k.id);
        // amt lies in [0.80, 1.00).
        float amt = 0.80f + 0.20f * unit(h, 0);   // how much of the dose this horse spends

        // Equilibre has no direction of its own, so it gets a wider jitter.
        float jit = p == Profile.EQUILIBRE ? 0.35f : 0.15f;
        // Each jitter lies in [-jit, jit). Example: SPRINTEUR with amt 0.9 and no jitter gives
        // (0.9, -0.45, -0.45), which is already centred.
        float[] u = new float[] {
                p.gallop * amt + jit * (2.0f * unit(h, 1) - 1.0f),
                p.jump * amt + jit * (2.0f * unit(h, 2) - 1.0f),
                p.agility * amt + jit * (2.0f * unit(h, 3) - 1.0f)
        };
        if (jumpLocked) u[1] = 0;
        // When locked, the mean covers gallop and agility only, so those two still cancel: (0.9,
        // 0, -0.3) has mean 0.3 and becomes (0.6, 0, -0.6). Clamping comes after centring, so a
        // clamped vector may no longer sum to zero.
        float mean = (u[0] + u[1] + u[2]) / (jumpLocked ? 2 : 3);
        for (int i = 0; i < 3; i++) {
            if (jumpLocked && i == 1) continue;
            u[i] = Math.max(-1.0f, Math.min(1.0f, u[i] - mean));
        }
        return u;
    }

    // ── Hashing: stable, well-mixed, identical on every machine ────────────────

    /** FNV-1a over the id, then a splitmix finalizer. */
    static long hash(String id) {
        long x = 0xcbf29ce484222325L;
        // Hashes the UTF-16 chars of the id, not its bytes.
        for (int i = 0; i < id.length(); i++) { x ^= id.charAt(i); x *= 0x100000001b3L; }
        return mix(x);
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** A float in {@code [0,1)}: the {@code stream}-th draw from one horse's hash. */
    static float unit(long h, int stream) {
        // Each stream offsets h by a different multiple of the golden-ratio constant before
        // mixing, so one horse's draws differ from each other.
        long z = mix(h + 0x9e3779b97f4a7c15L * (stream + 1L));
        // Keeps the top 24 bits. Every value below 2^24 is exact in a float, so the result never
        // rounds up to 1.
        return (int) (z >>> 40) / (float) (1 << 24);
    }
}
