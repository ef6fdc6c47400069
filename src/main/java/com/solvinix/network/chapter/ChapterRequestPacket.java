/*
 * Lets a client ask the server for chapter state with an empty payload. On the main thread, the
 * server-side handler passes the sending player to ChapterSync.requested.
 */
package com.solvinix.network.chapter;

import com.solvinix.chapter.ChapterSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: asks for the chapter state. Empty body. */
public record ChapterRequestPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ChapterRequestPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "chapter_request"));

    /**
     * Nothing is written or read, so the packet type alone carries the meaning and every decode
     * yields a fresh empty record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChapterRequestPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {}, buf -> new ChapterRequestPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChapterRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // ctx.player() is typed as Player, so the pattern check narrows it to ServerPlayer
            // before the call and skips the call for any other player type.
            if (player instanceof ServerPlayer p) ChapterSync.requested(p);
        });
    }
}
