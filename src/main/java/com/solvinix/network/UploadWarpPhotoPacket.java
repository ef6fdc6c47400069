/*
 * Receives a PNG photo for a teleport point from a client and, on the server thread, either stores
 * it on an existing warp or passes it to BelvedereService when no warp with that id exists yet.
 * The byte cap is checked twice: once by the decoder and again in the handler before anything is
 * written. After a stored photo, the registry is saved and the sender gets a rebuilt warp list, so
 * the client sees the new photo state.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.BelvedereService;
import com.solvinix.events.TravelService;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → serveur : photo PNG d'un point de téléportation. */
public record UploadWarpPhotoPacket(UUID warpId, byte[] png) implements CustomPacketPayload {

    public static final Type<UploadWarpPhotoPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "upload_warp_photo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UploadWarpPhotoPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUUID(v.warpId);
                        buf.writeByteArray(v.png);
                    },
                    buf -> new UploadWarpPhotoPacket(buf.readUUID(),
                            buf.readByteArray(921600))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final UploadWarpPhotoPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            WarpRegistry reg = Ranks.getWarps();
            if (reg == null) return;
            Warp w = reg.get(msg.warpId);

            // Null or empty payloads are refused with a chat message. A record built in code
            // rather than decoded can still carry a null array, which is why the null check is
            // needed.
            if (msg.png == null || msg.png.length == 0
                    || msg.png.length > 921600) {
                p.sendSystemMessage(Component.literal("[Ranks] ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("Photo invalide ou trop lourde.")
                                .withStyle(ChatFormatting.RED)));
                return;
            }

            // An unknown id is not treated as an error. The photo goes to BelvedereService, and
            // the handler returns either way without touching the registry.
            if (w == null) {
                // Pas encore de point : la photo est confiée à BelvedereService.
                if (!BelvedereService.setPhoto(p, msg.warpId, msg.png)) {
                    TravelService.sync(p); // refusée : on resynchronise le client
                }
                return;
            }

            // Seul le propriétaire peut photographier son point.
            if (!w.ownerUuid.equals(p.getUUID())) return;

            // The image bytes are written first. Then hasPhoto is set, photoStale is cleared, and
            // the registry is marked dirty and saved at once.
            reg.writeImage(msg.warpId, msg.png);
            w.hasPhoto = true;
            w.photoStale = false;
            reg.markDirty();
            reg.save();

            // Only the uploader receives the refreshed list. A non-owner upload has already
            // returned and gets no reply.
            PacketDistributor.sendToPlayer(p,
                    WarpsListResponsePacket.buildFor(p));
        });
    }
}
