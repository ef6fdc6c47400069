package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.permission.RanksPermissionHandler;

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

/**
 * Client → server : the photo chosen by an admin for a given event.
 * Server stores it under the event id and marks the event as
 * having a photo, then pushes the refreshed event list back to
 * the caller.
 *
 * <p>Size cap (900 KB): anything larger or empty is rejected.
 */
public record UploadEventPhotoPacket(UUID eventId, byte[] png) implements CustomPacketPayload {

    public static final Type<UploadEventPhotoPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "upload_event_photo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UploadEventPhotoPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUUID(v.eventId());
                        // The array is written with its length prefix, which the decoder reads
                        // back against a cap.
                        buf.writeByteArray(v.png());
                    },
                    buf -> {
                        UUID id = buf.readUUID();
                        // The decoder rejects arrays over 921_600 bytes (900 * 1024) before
                        // handle() ever runs.
                        byte[] data = buf.readByteArray(900 * 1024);
                        return new UploadEventPhotoPacket(id, data);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(UploadEventPhotoPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            // Accepted from level-2 operators, or from staff granted ranks.event.manage. Anyone
            // else is ignored without a message.
            if (!p.hasPermissions(2) && !RanksPermissionHandler.staffGrants(p, "ranks.event.manage")) {
                return;
            }
            EventRegistry reg = Ranks.getEvents();
            if (reg == null) return;
            GameEvent e = reg.get(msg.eventId());
            if (e == null) return;
            // The decoder lets empty arrays through, so they are rejected here with a chat
            // message. Permission and missing-event failures above return before this and stay
            // silent.
            if (msg.png() == null || msg.png().length == 0 || msg.png().length > 900 * 1024) {
                p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("Photo invalide ou trop lourde.").withStyle(ChatFormatting.RED)));
                return;
            }
            // The image is written before hasPhoto is set, then the registry is marked dirty and
            // saved immediately.
            reg.writeImage(msg.eventId(), msg.png());
            e.hasPhoto = true;
            reg.markDirty();
            reg.save();

            // Push the refreshed list back to the caller.
            PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
        });
    }
}
