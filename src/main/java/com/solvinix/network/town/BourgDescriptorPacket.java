/*
 * Delivers a bourg's full descriptor from the server to the client, where handle queues it for
 * TownSimReceiver.onDescriptor. The codec writes the scalar header first and then a chain of
 * lists, each coded by its own type's writeList and readList. The claims list is coded inline as a
 * varint count followed by longs. Both sides must keep the same order and the same caps: 256 for
 * dim, 32 for name, 16 for founder, 4 for scenes and MAX_CLAIMS for claims.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the descriptor of a bourg (position, colours, name,
 * founder, points of interest, roster, intents, claims, requests, scenes,
 * guests, rumours and dev info), handed to the client's sim receiver.
 */
public record BourgDescriptorPacket(int bourgId, String dim, BlockPos origin,
                                    byte radius, long salt, long serverTick,
                                    byte colorBg, byte colorFg, byte ambiance,
                                    String name, String founder, byte attitude,
                                    List<PoiEntry> pois, List<RosterEntry> roster,
                                    List<Intent> intents, List<Long> claims,
                                    List<Request> requests, List<TownScene> scenes,
                                    List<GuestInfo> guests, List<Rumor> rumors,
                                    TownDevInfo dev) implements CustomPacketPayload {

    /** Upper bound on the claim list. */
    public static final int MAX_CLAIMS = 512;

    public static final Type<BourgDescriptorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_descriptor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgDescriptorPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeInt(value.bourgId());
                // dim is clipped to 256 before writeUtf so the write stays within the same limit
                // readUtf(256) enforces.
                buf.writeUtf(TownFigure.clip(value.dim(), 256), 256);
                buf.writeBlockPos(value.origin());
                buf.writeByte(value.radius());
                buf.writeLong(value.salt());
                // A negative tick is sent as 0, and read takes it back with readVarLong.
                buf.writeVarLong(Math.max(0L, value.serverTick()));
                buf.writeByte(value.colorBg());
                buf.writeByte(value.colorFg());
                buf.writeByte(value.ambiance());
                // The name and founder are clipped to 32 and 16 characters, matching readUtf(32)
                // and readUtf(16) below.
                buf.writeUtf(TownFigure.clip(value.name(), 32), 32);
                buf.writeUtf(TownFigure.clip(value.founder(), 16), 16);
                buf.writeByte(value.attitude());
                PoiEntry.writeList(buf, value.pois());
                RosterEntry.writeList(buf, value.roster());
                Intent.writeList(buf, value.intents());
                // Null claims send a count of 0. An oversize list is not cut: with 513 claims,
                // encoding throws instead of writing.
                List<Long> cl = value.claims() == null ? List.of() : value.claims();
                if (cl.size() > MAX_CLAIMS) {
                    throw new IllegalArgumentException("Claim list of " + cl.size());
                }
                buf.writeVarInt(cl.size());
                for (long k : cl) {
                    buf.writeLong(k);
                }
                Request.writeList(buf, value.requests());
                // 4 is the scene bound handed to TownScene, and read passes the same 4.
                TownScene.writeList(buf, value.scenes(), 4);
                GuestInfo.writeList(buf, value.guests());
                Rumor.writeList(buf, value.rumors());
                TownDevInfo.write(buf, value.dev());
            }, buf -> {
                int id = buf.readInt();
                String dim = buf.readUtf(256);
                BlockPos origin = buf.readBlockPos();
                byte radius = buf.readByte();
                long salt = buf.readLong();
                long tick = buf.readVarLong();
                byte bg = buf.readByte();
                byte fg = buf.readByte();
                byte amb = buf.readByte();
                String name = buf.readUtf(32);
                String founder = buf.readUtf(16);
                byte att = buf.readByte();
                // Only attitudes 1 and 2 are known; anything else reads as 0.
                if (att != 1 && att != 2) att = 0;
                List<PoiEntry> pois = PoiEntry.readList(buf);
                List<RosterEntry> roster = RosterEntry.readList(buf);
                List<Intent> intents = Intent.readList(buf);
                // The count is checked against 0..512 before the list is presized, so a bad count
                // from the wire never allocates a large list.
                int nc = buf.readVarInt();
                if (nc < 0 || nc > MAX_CLAIMS) {
                    throw new IllegalArgumentException("Too many claims: " + nc);
                }
                List<Long> claims = new ArrayList<>(nc);
                for (int i = 0; i < nc; i++) {
                    claims.add(buf.readLong());
                }
                // List.copyOf yields an unmodifiable claims list. The remaining lists are read
                // inside the constructor call, relying on left-to-right argument evaluation to
                // match the write order.
                return new BourgDescriptorPacket(id, dim, origin, radius, salt,
                        tick, bg, fg, amb, name, founder, att, pois, roster, intents,
                        List.copyOf(claims), Request.readList(buf),
                        TownScene.readList(buf, 4), GuestInfo.readList(buf),
                        Rumor.readList(buf), TownDevInfo.read(buf));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs onDescriptor on the client's main thread, not on the network thread.
     */
    public static void handle(BourgDescriptorPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownSimReceiver.get().onDescriptor(msg));
    }
}
