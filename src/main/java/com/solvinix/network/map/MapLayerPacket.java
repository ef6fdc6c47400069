package com.solvinix.network.map;

import com.solvinix.client.map.ClientMapLayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server-to-client map overlay layer: towns (claimed circles with a colour) and pinned places
 * (spawns, shops, event places, aerodromes, portals, event markers). Counts and string lengths are
 * clamped when writing and validated when reading.
 */
public record MapLayerPacket(List<Town> towns, List<Place> places) implements CustomPacketPayload {

    /** A town: where it is, how big its claim is, and the colour to draw it in. */
    public record Town(String dim, int x, int y, int z, int radius, int rgb, String name) {}

    /** A pinned place. Kind is the byte code below. */
    public record Place(byte kind, String dim, int x, int y, int z, String name) {}

    // ---- limits: clamped on write, checked on read. ----
    public static final int MAX_TOWNS = 1024;
    /**
     * Write and read use the same limits, so changing one changes what the reading side accepts.
     */
    public static final int MAX_PLACES = 1024;
    /**
     * NAME_MAX and DIM_MAX are character limits passed to writeUtf and readUtf.
     */
    public static final int NAME_MAX = 32;
    public static final int DIM_MAX = 128;

    // ---- place kind codes. ----
    public static final byte SPAWN = 0;
    /**
     * Kind codes are wire values; renumbering changes what an existing code means to the other
     * side.
     */
    public static final byte SHOP = 1;
    public static final byte EVENT_PLACE = 2;
    public static final byte AERODROME = 3;
    public static final byte MINING_PORTAL = 4;
    public static final byte DUNGEON_PORTAL = 5;
    /** A live dynamic event marker. */
    public static final byte EVENT_MARKER = 6;

    public static final CustomPacketPayload.Type<MapLayerPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "map_layer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MapLayerPacket> STREAM_CODEC =
            StreamCodec.of(MapLayerPacket::write, MapLayerPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, MapLayerPacket v) {
        // Lists over the limit are truncated: only the first 1024 entries are sent, the rest
        // silently dropped.
        int n = Math.min(MAX_TOWNS, v.towns().size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Town t = v.towns().get(i);
            // Clipping first keeps writeUtf from throwing on a string longer than its limit.
            buf.writeUtf(clip(t.dim(), DIM_MAX), DIM_MAX);
            buf.writeInt(t.x());
            buf.writeInt(t.y());
            buf.writeInt(t.z());
            // A negative radius is sent as 0.
            buf.writeVarInt(Math.max(0, t.radius()));
            // Only the low 24 colour bits are kept, e.g. 0xFF123456 is sent as 0x123456.
            buf.writeInt(t.rgb() & 0xFFFFFF);
            buf.writeUtf(clip(t.name(), NAME_MAX), NAME_MAX);
        }
        n = Math.min(MAX_PLACES, v.places().size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Place p = v.places().get(i);
            buf.writeByte(p.kind());
            buf.writeUtf(clip(p.dim(), DIM_MAX), DIM_MAX);
            buf.writeInt(p.x());
            buf.writeInt(p.y());
            buf.writeInt(p.z());
            buf.writeUtf(clip(p.name(), NAME_MAX), NAME_MAX);
        }
    }

    private static MapLayerPacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The count is checked before ArrayList(n) so a forged count cannot force a huge
        // allocation.
        if (n < 0 || n > MAX_TOWNS) throw new IllegalArgumentException("map_layer: " + n + " towns");
        List<Town> towns = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so this argument order must match the field
            // order in write.
            towns.add(new Town(buf.readUtf(DIM_MAX), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readVarInt(), buf.readInt() & 0xFFFFFF, buf.readUtf(NAME_MAX)));
        }
        n = buf.readVarInt();
        if (n < 0 || n > MAX_PLACES) throw new IllegalArgumentException("map_layer: " + n + " places");
        List<Place> places = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            places.add(new Place(buf.readByte(), buf.readUtf(DIM_MAX), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readUtf(NAME_MAX)));
        }
        // The decoded lists are unmodifiable copies.
        return new MapLayerPacket(List.copyOf(towns), List.copyOf(places));
    }

    /**
     * Clips by UTF-16 char count, e.g. a 40-char name keeps its first 32.
     */
    public static String clip(String s, int max) {
        if (s == null) return ""; // null is written as an empty string
        return s.length() <= max ? s : s.substring(0, max);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MapLayerPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientMapLayer.onSync(msg));
    }

    /**
     * Registers both map payloads on the optional "ranks_map" registrar: the layer (server -> client)
     * and the hello request (client -> server).
     */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // The channel version must match on both ends; optional() lets a peer without this
            // channel still connect.
            PayloadRegistrar r = event.registrar("ranks_map").versioned("1").optional();
            r.playToClient(TYPE, STREAM_CODEC, (msg, ctx) -> MapLayerPacket.handle(msg, ctx));
            // Client -> server: the "send me the layer" request.
            r.playToServer(MapHelloPacket.TYPE, MapHelloPacket.STREAM_CODEC,
                    (msg, ctx) -> MapHelloPacket.handle(msg, ctx));
        }
    }
}
