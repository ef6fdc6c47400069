package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.StaffCaps;
import com.solvinix.config.RanksConfig;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Permissions du conseil pour l'interface client (Événements / actions /
 * réglages) : un jeu de bits et les plafonds de récompense applicables.
 */
public record StaffCapsPacket(int flags, int rewardRepMax, int rewardCivMax) implements CustomPacketPayload {
    /**
     * Each flag is one bit of the int sent as a varint. The client tests the same constants, so
     * existing values must not be renumbered.
     */
    public static final int MANAGE_EVENTS = 1;
    public static final int REFUND        = 1 << 1;
    public static final int BAN           = 1 << 2;
    public static final int PARDON        = 1 << 3;
    /** Happenings enabled (config): controls the "Happenings" gate tab. */
    public static final int HAPPENINGS_AUTO   = 1 << 4;
    /** Full admin: "award any reward" mode (above the configured staff caps). */
    public static final int ADMIN           = 1 << 5;
    /** Has "ranks.mod.panel": can open the unified staff panel. */
    public static final int PANEL           = 1 << 6;
    /** Caller is currently vanished (client mirror for the vanish toggle). */
    public static final int VANISHED        = 1 << 7;

    public static final CustomPacketPayload.Type<StaffCapsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "staff_caps"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StaffCapsPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        // The field order here must match the reader below. The caps use fixed
                        // ints because they can be -1, which would take five bytes as a varint.
                        buf.writeVarInt(p.flags());
                        buf.writeInt(p.rewardRepMax());
                        buf.writeInt(p.rewardCivMax());
                    },
                    buf -> new StaffCapsPacket(buf.readVarInt(), buf.readInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static StaffCapsPacket buildFor(ServerPlayer p) {
        RanksConfig cfg = Ranks.getConfig(); // peut être null
        boolean admin = StaffPerms.isAdmin(p);
        int f = 0;
        if (StaffPerms.can(p, "ranks.event.manage"))      f |= MANAGE_EVENTS;
        if (StaffPerms.can(p, "ranks.mod.refund"))        f |= REFUND;
        if (StaffPerms.can(p, "ranks.mod.ban"))           f |= BAN;
        if (StaffPerms.can(p, "ranks.mod.pardon"))        f |= PARDON;
        // This bit reflects config, not a permission. A null config leaves it cleared.
        if (cfg != null && cfg.isHappeningEnabled())      f |= HAPPENINGS_AUTO;
        // Admin: the ADMIN bit exposes full mode (above the configured caps).
        if (admin)    f |= ADMIN;
        if (StaffPerms.can(p, "ranks.mod.panel")) f |= PANEL;
        if (VanishService.isVanished(p)) f |= VANISHED;
        // Admin ou config absente : plafonds « libres » (-1).
        int rep = admin || cfg == null ? -1 : cfg.getEventRewardReputationMax();
        int civ = admin || cfg == null ? -1 : cfg.getEventRewardCivismeMax();
        return new StaffCapsPacket(f, rep, civ);
    }

    /** Envoie à un seul joueur. */
    public static void sendTo(ServerPlayer p) {
        // A null player is ignored, so nothing is built or sent.
        if (p != null)
            PacketDistributor.sendToPlayer(p, buildFor(p));
    }

    public static void handle(StaffCapsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            StaffCaps.set(msg.flags(), msg.rewardRepMax(), msg.rewardCivMax());
            // VANISHED is mirrored on its own so the client toggle follows the server state, even
            // though set() already received the full flags.
            StaffCaps.setVanished((msg.flags() & VANISHED) != 0);
        });
    }
}
