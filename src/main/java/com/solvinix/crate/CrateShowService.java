package com.solvinix.crate;

import com.solvinix.moderation.VanishService;
import com.solvinix.network.CrateShowPacket;

import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Broadcast of a crate cinematic to the opener and nearby players. Showings
 *  on one crate are scheduled through {@link ShowTiming} lanes; a show that
 *  gets no slot is dropped rather than queued. */
public final class CrateShowService {

    private CrateShowService() {
    }

    //region === static ===================================================

    private static final ShowTiming.Lanes LANES = new ShowTiming.Lanes();
    private static final SplittableRandom MOTION = new SplittableRandom();

    //endregion
    //region === broadcast ================================================

    private static CrateShowPacket last;
    private static int dropped;

    /** Sends one cinematic to {@code opener} plus players within the
     *  spectator range. Returns the ticks until the reveal, or -1 when the
     *  show was not sent. */
    public static int broadcast(ServerPlayer opener, PhysicalCrateBlockEntity be, PhysicalCrateType type,
            int mode, List<String> ids, int win, String icon, String label, int rarity,
            boolean duplicate, int refund, boolean golden) {
        if (opener == null || be == null || type == null || ids == null) {
            return -1;
        }
        // Mode 0 needs a valid winning index into the ids.
        if (mode == 0 && (ids.isEmpty() || win < 0 || win >= ids.size())) {
            return -1;
        }
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return -1;
        }
        long now = level.getGameTime();
        // One lane set per crate position.
        String anchor = level.dimension().location() + "|" + be.getBlockPos().asLong();
        // Duplicates and prizes extend the show's duration.
        ShowTiming.Slot slot = LANES.schedule(anchor, now,
                ShowTiming.durationTicks(type.id(), mode, duplicate ? 2.5f : golden ? 8.0f : 0f));
        // No free lane: the show is counted and dropped, nothing is sent.
        if (slot == null) {
            dropped++;
            return -1;
        }
        int range = PhysicalCrateConfig.spectatorRange();
        CrateShowPacket pkt = new CrateShowPacket(be.getBlockPos(), type.id(), opener.getUUID(),
                opener.getGameProfile().getName(), mode, slot.startTick(), slot.lane(),
                // Capped copy: at most 64 ids travel.
                List.copyOf(ids.size() > 64 ? ids.subList(0, 64) : ids),
                win, icon == null ? "" : icon, label == null ? "" : label, rarity, MOTION.nextLong(),
                range, duplicate, Math.max(0, refund));
        last = pkt;
        // A vanished opener, or spectator shows turned off, limits the show to the opener alone.
        boolean openerHidden = VanishService.isVanished(opener.getUUID()) || !PhysicalCrateConfig.spectatorShows();
        Vec3 center = be.getBlockPos().getCenter();
        // The cast comes before the multiply so the square is computed in double.
        double radiusSq = (double) range * range;
        for (ServerPlayer p : level.players()) {
            boolean opens = p.getUUID().equals(opener.getUUID());
            if (openerHidden && !opens) {
                continue;
            }
            // The opener always receives the packet, whatever the distance.
            if (!opens && p.distanceToSqr(center) > radiusSq) {
                continue;
            }
            PacketDistributor.sendToPlayer(p, pkt, new CustomPacketPayload[0]);
        }
        // Wait until the slot starts (never negative) plus reveal time at 20 ticks a second. Start
        // 10 ticks ahead with a reveal of 3 → 10 + 60 = 70.
        return (int) (Math.max(0, slot.startTick() - now)
                + Math.round(ShowTiming.reveal(type.id(), mode) * 20));
    }

    public static CrateShowPacket last() {
        return last;
    }

    public static int dropped() {
        return dropped;
    }

    /**
     * Resets lanes, last packet and drop count.
     */
    static void clear() {
        LANES.clear();
        last = null;
        dropped = 0;
    }

    //endregion
}
