/*
 * Carries one HUD popup from server to client and keeps every field within fixed wire bounds. The
 * encoder clips strings, replaces null components with empty ones, clamps negative ticks and row
 * values to zero, and sends at most MAX_ROWS summary rows. The decoder reads the same order back
 * and clamps the row count again. handle passes the result to the client popup renderer on the
 * game thread.
 */
package com.solvinix.network;

import com.solvinix.client.hud.Popups;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: one HUD popup. [kind] is [TOAST]/[REWARD]/[GG]/[BADGES] — see
 *  [Popups] for what each renders. This file only carries and bounds the data. */
public record PopupPacket(
        int kind,
        String icon,
        Component title,
        Component line2,
        int color,
        int ticks,
        float progress,
        String right,
        int rep,
        int civ,
        int flags,
        /** Summary rows: labels with parallel values. */
        String[] rowNames,
        int[] rowValues) implements CustomPacketPayload {

    /** Popup kinds. */
    public static final int TOAST = 0, REWARD = 1, GG = 2, BADGES = 3;
    /** [flags] bit for summary popups. */
    public static final int FLAG_SUMMARY = 1;
    public static final int MAX_ROWS = 3;
    /** Length bounds for the string fields. */
    private static final int MAX_ICON = 128;
    private static final int MAX_RIGHT = 48;
    private static final int MAX_NAME = 32;

    public static final Type<PopupPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "popup"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PopupPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                // kind and flags go out as single bytes and readByte returns them signed, so only
                // values from -128 to 127 come back unchanged.
                buf.writeByte(v.kind());
                // Clipping first keeps the string within the writeUtf bound, which would otherwise
                // fail on longer input.
                buf.writeUtf(clip(v.icon(), MAX_ICON), MAX_ICON);
                ComponentSerialization.STREAM_CODEC.encode(buf, v.title() == null ? Component.empty() : v.title());
                ComponentSerialization.STREAM_CODEC.encode(buf, v.line2() == null ? Component.empty() : v.line2());
                buf.writeInt(v.color());
                // Only ticks is clamped here. progress, rep and civ are sent as given.
                buf.writeVarInt(Math.max(0, v.ticks()));
                buf.writeFloat(v.progress());
                buf.writeUtf(clip(v.right(), MAX_RIGHT), MAX_RIGHT);
                buf.writeVarInt(v.rep());
                buf.writeVarInt(v.civ());
                buf.writeByte(v.flags());
                // The row count is the shortest of the two arrays and MAX_ROWS. For example, 5
                // names and 2 values send 2 rows, and a null array on either side sends none.
                int n = v.rowNames() == null || v.rowValues() == null
                        ? 0 : Math.min(MAX_ROWS, Math.min(v.rowNames().length, v.rowValues().length));
                buf.writeByte(n);
                for (int i = 0; i < n; i++) {
                    buf.writeUtf(clip(v.rowNames()[i], MAX_NAME), MAX_NAME);
                    buf.writeVarInt(Math.max(0, v.rowValues()[i]));
                }
            }, buf -> {
                int kind = buf.readByte();
                String icon = buf.readUtf(MAX_ICON);
                Component title = ComponentSerialization.STREAM_CODEC.decode(buf);
                Component line2 = ComponentSerialization.STREAM_CODEC.decode(buf);
                int color = buf.readInt();
                int ticks = buf.readVarInt();
                float progress = buf.readFloat();
                String right = buf.readUtf(MAX_RIGHT);
                int rep = buf.readVarInt();
                int civ = buf.readVarInt();
                int flags = buf.readByte();
                // The count is clamped to 0..MAX_ROWS before the arrays are allocated, so a
                // negative or oversized byte cannot size them.
                int n = Math.max(0, Math.min(MAX_ROWS, buf.readByte()));
                String[] names = new String[n];
                int[] values = new int[n];
                for (int i = 0; i < n; i++) {
                    names[i] = buf.readUtf(MAX_NAME);
                    values[i] = buf.readVarInt();
                }
                return new PopupPacket(kind, icon, title, line2, color, ticks, progress, right,
                        rep, civ, flags, names, values);
            });

    /** Truncates to [max] characters; null becomes empty. */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The popup is shown from the game thread, not the network thread.
     */
    public static void handle(PopupPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Popups.onPopup(msg));
    }
}
