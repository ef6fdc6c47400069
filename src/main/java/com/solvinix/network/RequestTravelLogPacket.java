/*
 * Lets a client ask for a fresh travel log. The server then calls TravelService.sync for the
 * sender. Requests are rate-limited per player by server tick, using a static map of each player's
 * last accepted request tick. Requests inside the window are dropped with no reply.
 */
package com.solvinix.network;

import com.solvinix.events.TravelService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server, throttled: TravelService.sync(p) for a fresh travel log. */
public record RequestTravelLogPacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestTravelLogPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "request_travel_log"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTravelLogPacket> STREAM_CODEC =
            StreamCodec.unit(new RequestTravelLogPacket());

    /**
     * Maps a player UUID to the server tick of that player's last accepted request. The map is
     * static, so it is shared by all players and is reached only from the main-thread work queued
     * in handle.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestTravelLogPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer p = (ServerPlayer) ctx.player();
            int now = p.server.getTickCount();
            Integer last = LAST.get(p.getUUID());
            // For example, with last=100 a request at tick 115 (diff 15) is dropped and one at 120
            // is accepted. A negative difference, where the tick count is below the stored value,
            // is always accepted.
            if (last != null && now - last >= 0 && now - last < 20) return; // 1/s
            // The size cap keeps the map from growing without bound. Clearing it also resets the
            // throttle for every player at once.
            if (LAST.size() > 512) LAST.clear();
            LAST.put(p.getUUID(), now);
            TravelService.sync(p);
        });
    }
}
