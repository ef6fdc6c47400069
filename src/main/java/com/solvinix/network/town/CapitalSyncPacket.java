/*
 * Sends the capital's full state from server to client and registers both capital payloads. The
 * header holds the capital name, main village id, flag bits F_MARKET, F_DANCE and F_CRIER, a
 * staff-view flag, a schedule text, crier minutes and a dance day, followed by up to MAX_VILLAGES
 * village entries. The codec writes and reads these in one fixed order, and handle passes the
 * decoded state to CapitalClient on the game thread. The nested Registration class wires this
 * packet and CapitalActionPacket into one versioned registrar.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.CapitalClient;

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

/** The capital's state, server to client: its name, main village, flags,
 *  schedule, crier minutes, dance day and its villages. */
public record CapitalSyncPacket(String capital, int main, byte flags, boolean staffView,
                                String schedule, int crierMinutes, int danceDay,
                                List<Entry> villages) implements CustomPacketPayload {

    /** Flag bits. */
    public static final byte F_MARKET = 0x01;
    public static final byte F_DANCE = 0x02;
    public static final byte F_CRIER = 0x04;

    /** One village of the capital: its id, its name and whether it is a district. */
    public record Entry(int id, String name, boolean district) {
    }

    /** Most villages one packet carries. */
    public static final int MAX_VILLAGES = 64;
    public static final int NAME_MAX = 32;
    public static final int SCHEDULE_MAX = 120;

    public static final CustomPacketPayload.Type<CapitalSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "capital_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CapitalSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUtf(TownFigure.clip(v.capital(), NAME_MAX), NAME_MAX);
                        buf.writeInt(v.main());
                        buf.writeByte(v.flags());
                        buf.writeBoolean(v.staffView());
                        buf.writeUtf(TownFigure.clip(v.schedule(), SCHEDULE_MAX), SCHEDULE_MAX);
                        // Negative crier minutes are sent as 0, which keeps the VarInt short.
                        buf.writeVarInt(Math.max(0, v.crierMinutes()));
                        // The dance day is clamped to 1..7 before it is written: 0 becomes 1 and 9
                        // becomes 7.
                        buf.writeByte(Math.max(1, Math.min(7, v.danceDay())));
                        // A null village list sends no entries, and a list of more than 64 keeps
                        // only its first 64.
                        int n = v.villages() == null ? 0 : Math.min(MAX_VILLAGES, v.villages().size());
                        buf.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            Entry e = v.villages().get(i);
                            buf.writeInt(e.id());
                            buf.writeUtf(TownFigure.clip(e.name(), NAME_MAX), NAME_MAX);
                            buf.writeBoolean(e.district());
                        }
                    },
                    buf -> {
                        String capital = buf.readUtf(NAME_MAX);
                        int main = buf.readInt();
                        byte flags = buf.readByte();
                        boolean staff = buf.readBoolean();
                        String sched = buf.readUtf(SCHEDULE_MAX);
                        int crier = buf.readVarInt();
                        int day = buf.readByte();
                        // The count is capped at MAX_VILLAGES on read, matching the cap the
                        // encoder applies.
                        int n = Math.max(0, Math.min(MAX_VILLAGES, buf.readUnsignedByte()));
                        List<Entry> list = new ArrayList<>(n);
                        for (int i = 0; i < n; i++)
                            list.add(new Entry(buf.readInt(), buf.readUtf(NAME_MAX), buf.readBoolean()));
                        return new CapitalSyncPacket(capital, main, flags, staff, sched, crier, day, list);
                    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CapitalSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> CapitalClient.onSync(msg));
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Both payloads share the "ranks_capital" registrar at version "1", so client and
            // server must register the same version for NeoForge to accept the channel.
            PayloadRegistrar r = event.registrar("ranks_capital").versioned("1");
            // The sync packet is registered to flow only to clients and the action packet only to
            // the server.
            r.playToClient(TYPE, STREAM_CODEC, (p, c) -> handle(p, c));
            r.playToServer(CapitalActionPacket.TYPE, CapitalActionPacket.STREAM_CODEC,
                    (p, c) -> CapitalActionPacket.handle(p, c));
        }
    }
}
