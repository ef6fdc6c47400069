package com.solvinix.network.town.anim;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * SERVER -> client: one batch of a dimension's animation-post list.
 *
 * <ul>
 *   <li>{@code reset} — set on the first batch of a push.</li>
 *   <li>{@code last} — set on the final batch of a push.</li>
 * </ul>
 *
 * The codec writes and accepts at most {@link #BATCH} posts per packet.
 */
public record AnimPostsPacket(ResourceLocation dim,
                              boolean reset,
                              boolean last,
                              List<AnimPostEntry> posts) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AnimPostsPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "anim_posts"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Maximum posts per packet. */
    public static final int BATCH = 32;

    public static final StreamCodec<RegistryFriendlyByteBuf,
            AnimPostsPacket> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeResourceLocation(v.dim());
            buf.writeBoolean(v.reset());
            buf.writeBoolean(v.last());
            // writeList drops posts beyond BATCH silently. sendList never builds a larger batch.
            AnimPostEntry.writeList(buf, v.posts(), BATCH);
        },
        buf -> new AnimPostsPacket(buf.readResourceLocation(),
            buf.readBoolean(), buf.readBoolean(),
            AnimPostEntry.readList(buf, BATCH)));

    /**
     * A null list becomes empty.
     */
    public AnimPostsPacket { posts = posts == null ? List.of() : posts; }

    public static void handle(AnimPostsPacket msg, IPayloadContext ctx) {
        // Each batch is handed over on the main thread. The reset/last flags are the only markers
        // of where a push begins and ends.
        ctx.enqueueWork(() -> AnimPostReceiver.get().onList(msg));
    }
}
