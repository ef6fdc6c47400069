package com.solvinix.network.town.anim;

import com.solvinix.town.anim.AnimPostHooks;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * CLIENT -> server: every edit a player can make on an animation post
 * in one shape; the verb is an action code and the settings are
 * fields.
 *
 * <p>Actions:
 * <ul>
 *   <li>{@link #SAVE} — carries every editable field: type, trade,
 *       count, radius, schedule, rhythm, variant, flags, up/down and
 *       the label.</li>
 *   <li>{@link #TOGGLE}, {@link #REDETECT}, {@link #REMOVE} — carry
 *       only the key and token (see {@link #action}).</li>
 * </ul>
 * Handled on the main thread: packets from non-server players or with
 * an unknown action are dropped, the rest go to {@link AnimPostHooks}.
 */
public record AnimPostEditPacket(int action, long key, int token,
                                 int postType, int trade, int count,
                                 int radius, int schedule, int rhythm,
                                 int variant, int flags, int up, int down,
                                 String label)
        implements CustomPacketPayload {

    public static final int SAVE = 0;
    public static final int TOGGLE = 1;
    public static final int REDETECT = 2;
    public static final int REMOVE = 3;

    /**
     * A null label becomes an empty string so the codec never writes null.
     */
    public AnimPostEditPacket { label = label == null ? "" : label; }

    /** An action without settings (TOGGLE / REDETECT / REMOVE). */
    public static AnimPostEditPacket action(int action, long key, int token) {
        // The settings are zeroed. Up and down take 24 and 16, the same upper bounds
        // AnimPostEntry.read clamps them to.
        return new AnimPostEditPacket(action, key, token,
            0, 0, 0, 0, 0, 0, 0, 0, 24, 16, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static final CustomPacketPayload.Type<AnimPostEditPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "anim_post_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf,
            AnimPostEditPacket> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            // writeByte keeps only the low 8 bits and the reader reads them unsigned, so only
            // 0..255 round-trips. For example, an action of 256 arrives as 0, which is SAVE.
            buf.writeByte(v.action());
            buf.writeLong(v.key());
            buf.writeInt(v.token());
            buf.writeByte(v.postType());
            buf.writeByte(v.trade());
            buf.writeByte(v.count());
            buf.writeByte(v.radius());
            buf.writeByte(v.schedule());
            buf.writeByte(v.rhythm());
            // variant goes as a signed short (-32768..32767). Unlike AnimPostEntry.read, no field
            // other than the label length is range-checked on decode.
            buf.writeShort(v.variant());
            buf.writeByte(v.flags());
            buf.writeByte(v.up());
            buf.writeByte(v.down());
            // The label is cut to LABEL_MAX characters first, because writeUtf fails to encode a
            // string longer than its limit.
            buf.writeUtf(AnimPostEntry.trim(v.label(),
                AnimPostEntry.LABEL_MAX), AnimPostEntry.LABEL_MAX);
        },
        buf -> new AnimPostEditPacket(buf.readUnsignedByte(), buf.readLong(),
            buf.readInt(), buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readShort(), buf.readUnsignedByte(), buf.readUnsignedByte(),
            buf.readUnsignedByte(), buf.readUtf(AnimPostEntry.LABEL_MAX)));

    public static void handle(AnimPostEditPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Only packets that came from a ServerPlayer are handled.
            if (!(player instanceof ServerPlayer sp)) return;
            // Action codes outside 0..3 are dropped before reaching the hook.
            if (msg.action() < SAVE || msg.action() > REMOVE) return; // unknown action
            AnimPostHooks.get().edit(sp, msg);
        });
    }
}
