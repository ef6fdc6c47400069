/*
 * Carries one post change for a dimension: either an entry to add or replace, or just a key to
 * remove. The codec writes the dimension, the key, a presence flag and then the entry through
 * AnimPostEntry. The handler passes the decoded packet to the current AnimPostReceiver on the main
 * thread.
 */
package com.solvinix.network.town.anim;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * SERVER -> client add-or-replace for one animation post.
 *
 * <p>{@code post == null} means removal of the post at {@code key}.
 * When a post is present, its own key is the one sent.
 */
public record AnimPostDeltaPacket(ResourceLocation dim, long key,
                                  AnimPostEntry post)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AnimPostDeltaPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "anim_post_delta"));

    public boolean removed() { return post == null; }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static final StreamCodec<RegistryFriendlyByteBuf,
            AnimPostDeltaPacket> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeResourceLocation(v.dim());
            // When an entry is present, its own key goes on the wire, so the sent key and the
            // entry cannot disagree.
            buf.writeLong(v.post() != null ? v.post().key() : v.key());
            buf.writeBoolean(v.post() != null);
            if (v.post() != null) AnimPostEntry.write(buf, v.post());
        },
        buf -> {
            ResourceLocation dim = buf.readResourceLocation();
            long key = buf.readLong();
            // This flag decides whether an entry follows; a removal ends right after the key.
            AnimPostEntry post = buf.readBoolean()
                ? AnimPostEntry.read(buf) : null;
            return new AnimPostDeltaPacket(dim,
                post != null ? post.key() : key, post);
        });

    public static void handle(AnimPostDeltaPacket msg, IPayloadContext ctx) {
        // The receiver is looked up only when the queued work runs, so until a client receiver is
        // installed, NONE drops the delta.
        ctx.enqueueWork(() -> AnimPostReceiver.get().onDelta(msg));
    }
}
