/*
 * Carries one garrison command from a player to the server: a bourg id, an action code, an integer
 * argument and a text argument. write puts the four fields on the wire as int, byte, varint and
 * string, and read takes them back in that same order. handle then passes the decoded record to
 * TownGarrison.handleAction on the main thread.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownGarrison;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BourgGarrisonActionPacket(int bourgId, byte action, int value, String text) implements CustomPacketPayload {

	// ===== Actions =====
	public static final byte OPEN = 0;
	/**
	 * Every code travels in the single action byte, and read accepts any byte value. value and
	 * text are sent with every action, whatever the code.
	 */
	public static final byte RAISE = 1;
	public static final byte SET_SIZE = 2; // value = taille voulue
	public static final byte SET_ARCHERS = 3; // value = part d'archers voulue
	public static final byte SET_ORDER = 4; // value = posture
	public static final byte PICK_GRANARY = 5;
	public static final byte PICK_ARMORY = 6;
	public static final byte CLEAR_ARMORY = 7;
	public static final byte SET_PATTERN = 8; // value = motif
	public static final byte SET_HELMET = 9; // value = casque
	public static final byte TOGGLE_CAPE = 10;
	public static final byte SET_NAME = 11; // text
	public static final byte SET_CRY = 12; // value = cri
	public static final byte REFRESH = 13;
	public static final byte SHOW_GRANARY = 14;
	public static final byte DISBAND = 15;

	/**
	 * Text bound on both sides: writeUtf and readUtf throw when a string exceeds the length they
	 * are given, so write and read must use the same value.
	 */
	public static final int TEXT_MAX = 24;

	public static final CustomPacketPayload.Type<BourgGarrisonActionPacket> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_garrison_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BourgGarrisonActionPacket> STREAM_CODEC =
			StreamCodec.of((buf, v) -> write(buf, v), buf -> read(buf));

	public @Override Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static void handle(BourgGarrisonActionPacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// The instanceof test drops the packet when the context holds no server player, so the
			// action only runs for a sender on the server.
			if (ctx.player() instanceof ServerPlayer p) TownGarrison.handleAction(p, msg);
		});
	}

	private static BourgGarrisonActionPacket read(RegistryFriendlyByteBuf buf) {
		// The arguments are evaluated left to right, which consumes int, byte, varint and string
		// in the order write produced them.
		return new BourgGarrisonActionPacket(buf.readInt(), buf.readByte(), buf.readVarInt(), buf.readUtf(TEXT_MAX));
	}

	private static void write(RegistryFriendlyByteBuf buf, BourgGarrisonActionPacket v) {
		buf.writeInt(v.bourgId());
		buf.writeByte(v.action());
		buf.writeVarInt(v.value());
		buf.writeUtf(TownFigure.clip(v.text(), TEXT_MAX), TEXT_MAX);
	}
}
