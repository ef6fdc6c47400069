/*
 * Lets a player toggle a subscription to an event by id and then get back a fresh event list. The
 * handler runs on the server game thread, throttles each player through the shared LAST map, hands
 * the id to one of three subscription owners, and after any accepted request replies with
 * EventsListResponsePacket.buildFor for that player.
 */
package com.solvinix.network;

import com.solvinix.events.HappeningScheduler;
import com.solvinix.town.TownRivalries;
import com.solvinix.town.TownWarEnd;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EventSubscribePacket(UUID eventId) implements CustomPacketPayload {

    public static final Type<EventSubscribePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "event_subscribe"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EventSubscribePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeUUID(v.eventId()),
            buf -> new EventSubscribePacket(buf.readUUID()));

    /**
     * Maps a player's UUID to the millisecond time of their last accepted request; only handle
     * touches it, and only inside enqueueWork.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(EventSubscribePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer p) || msg.eventId() == null) return;
            // Ignore rapid (<300ms) repeats from the same player.
            long now = System.currentTimeMillis();
            Long last = LAST.get(p.getUUID());
            // Example: last at 1000, now 1250 gives 250 < 300, so it is dropped; at 1300 the gap
            // is exactly 300 and it passes. Dropped requests don't update the timestamp, so a
            // steady stream every 200 ms gets every other request through.
            if (last != null && now - last < 300L) return;
            // Instead of evicting stale entries, the whole map is wiped once it holds more than
            // 512 players, which also resets every player's throttle.
            if (LAST.size() > 512) LAST.clear();
            LAST.put(p.getUUID(), now);
            // Rivalry and war-end notifiers get the first chance; anything else toggles a scheduled happening.
            if (TownRivalries.subscribe(p, msg.eventId())) {
            } else if (TownWarEnd.subscribe(p, msg.eventId())) {
            } else {
                HappeningScheduler.toggleSubscribe(p, msg.eventId());
            }
            // The list is rebuilt and sent whichever branch took the id, so the client sees the
            // new subscription state.
            PacketDistributor.sendToPlayer(p, EventsListResponsePacket.buildFor(p));
        });
    }
}
