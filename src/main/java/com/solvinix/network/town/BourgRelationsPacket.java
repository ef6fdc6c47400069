/*
 * Sends from server to client a town's open flag and up to 32 relation rows, each row a fixed run
 * of fields. Write throws on an oversized list, while read rejects oversized counts and normalises
 * hearts and invite state before building each Rel. handle passes the result to
 * TownRelationReceiver on the main thread.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a town's relations with other towns. Hearts are clamped to
 * 0..5 and unknown invite states fall back to none on read.
 */
public record BourgRelationsPacket(int bourgId, boolean netOpen, List<Rel> relations)
        implements CustomPacketPayload {
    /**
     * MAX bounds the row count written as one byte, and NAME_MAX and OWNER_MAX bound the two
     * strings per row.
     */
    public static final int MAX = 32, NAME_MAX = 32, OWNER_MAX = 16;
    /**
     * Valid inviteState codes; read maps any byte outside 0..3 to INVITE_NONE.
     */
    public static final byte INVITE_NONE = 0, INVITE_SENT = 1, INVITE_RECEIVED = 2,
            INVITE_ACCEPTED = 3;

    public record Rel(int bourgId, String name, String owner, byte hearts, short points,
                      short nextAt, long lastContact, boolean canInvite, long inviteCooldownUntil,
                      byte inviteState) {}

    public static final Type<BourgRelationsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_relations"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRelationsPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeBoolean(v.netOpen());
                // A null list is sent as empty.
                List<Rel> list = v.relations() == null ? List.of() : v.relations();
                // This writer throws on more than 32 rows instead of truncating, so callers must
                // trim the list before sending.
                if (list.size() > MAX)
                    throw new IllegalArgumentException("Relation list of " + list.size() + " (max " + MAX + ")");
                buf.writeByte(list.size());
                for (Rel r : list) {
                    buf.writeInt(r.bourgId());
                    // Both strings are clipped first because writeUtf with a limit rejects longer
                    // strings.
                    buf.writeUtf(TownFigure.clip(r.name(), NAME_MAX), NAME_MAX);
                    buf.writeUtf(TownFigure.clip(r.owner(), OWNER_MAX), OWNER_MAX);
                    buf.writeByte(r.hearts());
                    buf.writeShort(r.points());
                    buf.writeShort(r.nextAt());
                    buf.writeLong(r.lastContact());
                    buf.writeBoolean(r.canInvite());
                    buf.writeLong(r.inviteCooldownUntil());
                    buf.writeByte(r.inviteState());
                }
            }, buf -> {
                int id = buf.readInt();
                boolean open = buf.readBoolean();
                // readUnsignedByte reads the count as 0..255, and anything over 32 throws before
                // any row is read.
                int n = buf.readUnsignedByte();
                if (n > MAX) throw new IllegalArgumentException("Too many relations: " + n);
                List<Rel> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int b = buf.readInt();
                    String name = buf.readUtf(NAME_MAX);
                    String owner = buf.readUtf(OWNER_MAX);
                    // Hearts are clamped on read: a sent 7 becomes 5 and a sent -1 becomes 0.
                    byte hearts = (byte) Math.max(0, Math.min(5, buf.readByte()));
                    short pts = buf.readShort();
                    short next = buf.readShort();
                    long last = buf.readLong();
                    boolean can = buf.readBoolean();
                    long cd = buf.readLong();
                    byte st = buf.readByte();
                    // An unknown state such as 4 or -1 decodes as INVITE_NONE, so later code only
                    // sees the four defined codes.
                    if (st < INVITE_NONE || st > INVITE_ACCEPTED) st = INVITE_NONE;
                    out.add(new Rel(b, name, owner, hearts, pts, next, last, can, cd, st));
                }
                return new BourgRelationsPacket(id, open, List.copyOf(out));
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgRelationsPacket msg, IPayloadContext ctx) {
        // The relations go to the client-side receiver singleton on the main thread.
        ctx.enqueueWork(() -> TownRelationReceiver.get().onRelations(msg));
    }
}
