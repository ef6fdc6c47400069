package com.solvinix.economy;

import com.solvinix.data.VipTier;

/**
 * Les règles du <b>parrainage mécène</b> – pures.
 *
 * <p>Le crédit tient en <b>deux compteurs dans l’état VIP du joueur</b> :</p>
 * <ul>
 *   <li>l’<b>échéance</b> d’un mécénat parrainé en cours ;</li>
 *   <li>la <b>réserve</b> (ms) : une durée gardée tant qu’un autre grade
 *       tourne, qui démarre en mécénat parrainé dès qu’aucun grade ne
 *       tourne plus.</li>
 * </ul>
 *
 * <p>Les durées sont en millisecondes ; les compteurs saturent à
 * {@code Long.MAX_VALUE} au lieu de déborder.</p>
 */
public final class SponsorRules {
    private SponsorRules() {}

    /** Vue minimale d’un état VIP. */
    public interface Vip {
        VipTier tier();
        long expiry();
        boolean sponsored();
        long reserveMs();
        void set(VipTier tier, long expiry, boolean sponsored, long reserveMs);
    }

    /** Boîte mémoire d’un état VIP : le drapeau parrainé n’est retenu que
     *  pour un mécène avec échéance. */
    public static final class Box implements Vip {
        private VipTier tier = VipTier.NONE;
        private long expiry;
        private boolean sponsored;
        private long reserve;

        public Box() { }
        public Box(VipTier tier, long expiry, boolean sponsored, long reserveMs) {
            set(tier, expiry, sponsored, reserveMs);
        }
        /** Copie d’une vue. */
        public static Box of(Vip v) {
            return new Box(v.tier(), v.expiry(), v.sponsored(), v.reserveMs());
        }
        @Override public VipTier tier() { return tier; }
        @Override public long expiry() { return expiry; }
        @Override public boolean sponsored() { return sponsored; }
        @Override public long reserveMs() { return reserve; }
        @Override
        public void set(VipTier tier, long expiry, boolean sponsored, long reserveMs) {
            this.tier = tier == null ? VipTier.NONE : tier;
            this.expiry = Math.max(0, expiry);
            // The flag is tested against the already normalised tier and expiry, so set(MECENE, 0,
            // true, r) stores sponsored = false, as does any other tier.
            this.sponsored = sponsored && this.tier == VipTier.MECENE && this.expiry > 0;
            this.reserve = Math.max(0, reserveMs);
        }
        public void copyTo(Vip v) { v.set(tier, expiry, sponsored, reserve); }
        @Override public String toString() {
            return tier.getId() + (sponsored ? "(parrainage)" : "")
                    + " exp=" + expiry + " reserve=" + reserve;
        }
    }

    /** Ce qu’une attribution a réellement donné. */
    public record Credit(long asked, long granted, boolean reserved, boolean started) {
        /** L’attribution a été bornée par le plafond. */
        public boolean capped() { return granted < asked; }
    }

    /** Ce qu’une clôture a mis à jour. */
    public record Settled(VipTier ended, boolean endedSponsored, long started) {
        /**
         * Mirrors the condition under which settle writes back.
         */
        public boolean changed() { return ended != VipTier.NONE || started > 0; }
    }

    /** Un mécénat parrainé tourne-t-il encore ? */
    public static boolean runningSponsor(Vip v, long now) {
        return v.sponsored() && v.tier() == VipTier.MECENE && v.expiry() > now;
    }

    /** Durée (ms) restante du mécénat parrainé en cours (0 : aucun). */
    public static long remaining(Vip v, long now) {
        return runningSponsor(v, now) ? v.expiry() - now : 0L;
    }

    /** La durée détenue : mécénat parrainé restant + réserve – ce que le
     *  plafond borne. */
    public static long held(Vip v, long now) {
        return sat(remaining(v, now), v.reserveMs());
    }

    /**
     * Clôt un grade échu, puis – si aucun grade ne tourne – démarre la
     * réserve entière en mécénat parrainé. Un grade qui tourne encore passe
     * toujours avant la réserve. Idempotent.
     */
    public static Settled settle(Vip v, long now) {
        VipTier ended = VipTier.NONE;
        boolean endedSponsored = false;
        VipTier tier = v.tier();
        long expiry = v.expiry();
        boolean sponsored = v.sponsored();
        // A tier ends once now reaches expiry. An expiry of 0 means no end date and never ends
        // here.
        if (tier != VipTier.NONE && expiry > 0 && now >= expiry) {
            ended = tier;
            endedSponsored = sponsored;
            tier = VipTier.NONE;
            expiry = 0L;
            sponsored = false;
        }
        long reserve = v.reserveMs();
        long started = 0L;
        // Reserve starts only when no tier remains. For example, 3 days of reserve at now N gives
        // MECENE until N + 3 days with reserve 0. A second call finds MECENE running and changes
        // nothing.
        if (tier == VipTier.NONE && reserve > 0) {
            started = reserve;
            tier = VipTier.MECENE;
            expiry = sat(now, reserve);
            sponsored = true; // mécénat par parrainage
            reserve = 0L;
        }
        // Writes only on change, so a no-op settle never calls set.
        if (ended != VipTier.NONE || started > 0) v.set(tier, expiry, sponsored, reserve);
        return new Settled(ended, endedSponsored, started);
    }

    /**
     * Attribue {@code ms} au joueur, plafonné pour que la durée détenue ne
     * dépasse pas {@code capMs}. Amorce un mécénat parrainé si aucun grade ne
     * tourne, prolonge un mécénat parrainé en cours, ou – quand un autre
     * grade tourne – garde la durée en réserve.
     */
    public static Credit credit(Vip v, long now, long ms, long capMs) {
        long asked = Math.max(0, ms);
        // Settling first keeps an expired tier out of held and starts a waiting reserve before the
        // cap is measured.
        settle(v, now); // un grade échu ne pollue pas le cumul
        // Example: cap 30 days, 10 days of running sponsorship and 5 of reserve give room for 15
        // days. Asking 20 grants 15, which is capped.
        long room = Math.max(0, Math.max(0, capMs) - held(v, now));
        long granted = Math.min(asked, room);
        if (granted <= 0) return new Credit(asked, 0L, false, false);
        if (v.tier() == VipTier.NONE) {
            v.set(VipTier.MECENE, sat(now, granted), true, v.reserveMs());
            return new Credit(asked, granted, false, true);
        }
        if (runningSponsor(v, now)) {
            // Extends from the current expiry, not from now.
            v.set(VipTier.MECENE, sat(v.expiry(), granted), true, v.reserveMs());
            return new Credit(asked, granted, false, false);
        }
        // Reached when a tier runs that is not a running sponsored MECENE. The time goes to
        // reserve, which settle starts once that tier ends.
        v.set(v.tier(), v.expiry(), false, sat(v.reserveMs(), granted));
        return new Credit(asked, granted, true, false);
    }

    /**
     * Avant un achat réel : le mécénat parrainé restant passe en réserve et
     * le drapeau parrainé tombe. Renvoie la durée mise en réserve.
     */
    public static long bankForPurchase(Vip v, long now) {
        long rest = remaining(v, now);
        // Also clears a flag left with nothing remaining. Tier and expiry are not changed; only
        // the flag and the reserve move.
        if (v.sponsored() || rest > 0) v.set(v.tier(), v.expiry(), false, sat(v.reserveMs(), rest));
        return rest;
    }

    /**
     * Retire {@code ms} au joueur : d’abord de la réserve, puis du mécénat
     * parrainé en cours. Renvoie la durée effectivement retirée.
     */
    public static long revoke(Vip v, long now, long ms) {
        long want = Math.max(0, ms);
        if (want == 0) return 0L;
        // Reserve goes first. For example, reserve 2 days, 5 days running, revoke 4 days: reserve
        // ends at 0, expiry moves back 2 days, and 4 days are returned.
        long fromReserve = Math.min(want, v.reserveMs());
        long reserve = v.reserveMs() - fromReserve;
        long left = want - fromReserve;
        long fromRunning = 0L;
        VipTier tier = v.tier();
        long expiry = v.expiry();
        boolean sponsored = v.sponsored();
        if (left > 0 && runningSponsor(v, now)) {
            fromRunning = Math.min(left, expiry - now);
            expiry -= fromRunning;
            if (expiry <= now) { tier = VipTier.NONE; expiry = 0L; sponsored = false; }
        }
        v.set(tier, expiry, sponsored, reserve);
        // With no tier left, settle starts whatever reserve remains.
        if (tier == VipTier.NONE) settle(v, now);
        return fromReserve + fromRunning;
    }

    /** Les jours d’un parrainage : {@code patronDays} rapportés à
     *  {@code daysPerMonth} sur 30, arrondis au supérieur, bornés entre 1 et
     *  36500 ; 0 si l’un des deux n’est pas positif. */
    public static int sponsorDays(int patronDays, int daysPerMonth) {
        if (patronDays <= 0 || daysPerMonth <= 0) return 0;
        // Ceiling division in long avoids int overflow. For example, 10 patron days at 45 per
        // month gives (450 + 29) / 30 = 15.
        long d = ((long) patronDays * daysPerMonth + 29) / 30;
        return (int) Math.max(1, Math.min(36500, d));
    }

    /** Jours contenus dans une durée (les jours entamés comptent). */
    public static long days(long ms) {
        // Started days count: 1 ms gives 1, exactly DAY_MS gives 1, DAY_MS + 1 gives 2.
        return ms <= 0 ? 0 : (ms + SponsorRules.DAY_MS - 1) / SponsorRules.DAY_MS;
    }

    /** Durée en mots de chat. */
    public static String daysLabel(long days) { return days + (days > 1 ? " jours" : " jour"); }

    public static final long DAY_MS = 86_400_000L;

    private static long sat(long a, long b) {
        // Only positive b is guarded: sat(Long.MAX_VALUE - 1, 5) = Long.MAX_VALUE.
        return (b > 0 && a > Long.MAX_VALUE - b) ? Long.MAX_VALUE : a + b;
    }
}
