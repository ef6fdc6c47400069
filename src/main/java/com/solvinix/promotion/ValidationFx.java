package com.solvinix.promotion;

import com.solvinix.network.FxBurstPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Visual effects of the validation vote, sent as {@link FxBurstPacket} bursts to the
 * players nearby: the vote itself (POUR / CONTRE), the beam towards the target, the
 * target's progress, completion or rejection, the call and the validation zone.
 */
public final class ValidationFx {
    private ValidationFx() {}

    /** Range of the vote bursts; also the maximum distance for the beam to the target. */
    public static final double REACH = 48.0;

    /** Burst colours (RGB). */
    public static final int GREEN = 0x55FF88;   // POUR
    public static final int GOLD = 0xFFD24A;    // beam, completion, call, zone
    public static final int RED = 0xFF5050;     // CONTRE

    /** Beam travel time in ticks from the distance: 10 + dist / 2, clamped to 12..36. */
    public static int travelTicks(double dist) {
        // A distance of 0 gives 12, 10 gives 15, and 60 gives 36 (40 clamped). Within REACH the
        // result is at most 34.
        return (int) Math.max(12, Math.min(36, 10 + dist * 0.5));
    }

    /**
     * Whole outgoing vote: the validator-side burst, the traveling beam (POUR only),
     * and the target-side burst.
     *
     * @param target  the supervised player (receiver of the vote), may be null
     * @param yes     vote-casting sign
     * @param cur     votes after this vote
     * @param req     required to validate
     * @param verdict true if this vote decides the objective
     * @param nom     objective name, sent with the completion / rejection burst
     */
    public static void vote(ServerPlayer validator, ServerPlayer target,
                            boolean yes, int cur, int req, boolean verdict, String nom) {
        // Integer percent capped at 100: cur 3 of req 4 gives 75. A requirement of 0 or less
        // counts as complete.
        int pct = (req <= 0) ? 100 : Math.min(100, cur * 100 / req);
        String progress = cur + "/" + req;

        if (yes) {
            // Validator side burst.
            FxBurstPacket.sendAround(validator, "pv_yes", GREEN, progress, pct, REACH);
            // Stays 0 when no beam is sent, so the target-side burst is not delayed.
            int tr = 0;
            // The beam needs both players in the same level, since the distance is only meaningful
            // there.
            if (target != null && target.serverLevel() == validator.serverLevel()) {
                double d = target.distanceTo(validator);
                if (d <= REACH) {
                    tr = travelTicks(d); // travel time grows with distance
                    // Beam from the validator, anchored to the target's UUID.
                    FxBurstPacket.sendAround(validator, "pv_beam",
                            GOLD, target.getUUID().toString(), tr, REACH);
                }
            }
            // Target side: completion or progress burst, delayed by the beam's travel time.
            if (target != null) {
                if (verdict) {
                    FxBurstPacket.sendAround(target, "pv_complete",
                            GOLD, nom, tr, REACH);
                } else {
                    FxBurstPacket.sendAround(target, "pv_progress",
                            GREEN, "yes," + cur + "," + req, tr, REACH);
                }
            }
        } else {
            // CONTRE: validator side burst, no beam.
            FxBurstPacket.sendAround(validator, "pv_no", RED, progress, pct, REACH);
            // Target side: rejection or progress burst, without delay.
            if (target != null) {
                if (verdict) {
                    FxBurstPacket.sendAround(target, "pv_reject", RED, nom, 0, REACH);
                } else {
                    FxBurstPacket.sendAround(target, "pv_progress",
                            RED, "no," + cur + "," + req, 0, REACH);
                }
            }
        }
    }

    /** Gold call burst around the submitter, seen up to 64 blocks away. */
    public static void call(ServerPlayer submitter, String nom, int until) {
        FxBurstPacket.sendAround(submitter, "pv_call", GOLD, nom, until, 64.0);
    }

    /** Gold validation zone at a position; the radius is sent in tenths of a block. */
    public static void zone(ServerLevel level, double x, double y, double z, double radius) {
        // The range is radius + REACH, so players within REACH of the zone's edge also see it. A
        // radius of 2.5 is sent as 25.
        FxBurstPacket.sendAt(level, x, y, z, radius + REACH, "pv_zone", GOLD, "", (int) Math.round(radius * 10.0));
    }
}
