/*
 * Sends a bourg id, a figure id and two coordinates from a player to the server, where handle
 * passes them to TownRequests.give for the sending server player.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownRequests;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BourgGivePacket(int bourgId, byte figId, double fx, double fz) implements CustomPacketPayload {

	/**
	 * Without coordinates both are NaN; writeDouble and readDouble carry NaN across, so the server
	 * receives NaN for fx and fz.
	 */
	public BourgGivePacket(int bourgId, byte figId) { this(bourgId, figId, Double.NaN, Double.NaN); }

	public static final CustomPacketPayload.Type<BourgGivePacket> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_give"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BourgGivePacket> STREAM_CODEC =
			StreamCodec.of((buf, v) -> write(buf, v), buf -> read(buf));

	public @Override Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static void handle(BourgGivePacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// This runs on the main thread, and only when the sender is a ServerPlayer.
			if (ctx.player() instanceof ServerPlayer p) TownRequests.give(p, msg.bourgId(), msg.figId(), msg.fx(), msg.fz());
		});
	}

	private static BourgGivePacket read(RegistryFriendlyByteBuf buf) {
		// The reads follow write's order: int, byte, then the two doubles.
		return new BourgGivePacket(buf.readInt(), buf.readByte(), buf.readDouble(), buf.readDouble());
	}

	private static void write(RegistryFriendlyByteBuf buf, BourgGivePacket v) {
		buf.writeInt(v.bourgId()); buf.writeByte(v.figId());
		buf.writeDouble(v.fx()); buf.writeDouble(v.fz());
	}
}
