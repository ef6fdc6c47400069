/*
 * Handles a request from the warp screen to move a warp, on the server thread. The registry lookup
 * decides the path: the warp's owner goes to WarpMoves.moveOwn, and every other case, including an
 * unknown id, goes to moveAsStaff tagged "panel".
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.WarpMoves;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Demande de deplacement d'un warp depuis l'ecran : le createur deplace
 *  le sien, tout autre cas passe par le chemin staff. */
public record MoveWarpPacket(UUID warpId) implements CustomPacketPayload {

    public static final Type<MoveWarpPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "move_warp"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MoveWarpPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeUUID(v.warpId),
                    buf -> new MoveWarpPacket(buf.readUUID()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final MoveWarpPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            // w is null both when the registry is not loaded and when no warp has this id.
            Warp w = reg != null ? reg.get(msg.warpId()) : null;
            // Le createur deplace son propre warp ; sinon chemin staff.
            if (w != null && w.ownerUuid.equals(p.getUUID())) {
                WarpMoves.moveOwn(p, w);
            } else {
                WarpMoves.moveAsStaff(p, w, "panel");
            }
            // Warp introuvable : renvoyer la liste a jour.
            if (w == null) {
                // When the warp is found, this handler sends no list of its own.
                PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
            }
        });
    }
}
