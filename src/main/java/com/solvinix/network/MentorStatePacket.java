/*
 * Carries the mentoring state that the server pushes to a client, and hands it to MentorClient on
 * the client thread. write and read walk the fields in the same fixed order. Every list and string
 * is bounded on both sides: lists to MAX_KIDS, MAX_REQ and MAX_OFFERS entries, names to 32
 * characters and the join text to 96. The open field tells the client which view, if any, to open
 * when the state arrives.
 */
package com.solvinix.network;

import com.solvinix.client.MentorClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Etat du mentorat pousse au client. Listes et textes bornes a l'envoi
 *  comme a la lecture. */
public record MentorStatePacket(
        int flames,
        int voyagerDays,
        boolean voyagerStamped,
        boolean registered,
        String joinBlock,
        int activeKids,
        int maxKids,
        List<Kid> kids,
        List<Req> incoming,
        UUID mentor,
        String mentorName,
        boolean mentorOnline,
        int linkDays,
        boolean canChange,
        String outgoing,
        boolean askJ7,
        long meetingAt,
        String meetingName,
        List<Offer> offers,
        int open
) implements CustomPacketPayload {

    public static final Type<MentorStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "mentor_state"));

    /**
     * The reader needs RegistryFriendlyByteBuf, the codec's buffer type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MentorStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> v.write(buf), buf -> read(buf));

    /** Ce que le client ouvre a reception de l'etat. */
    public static final int OPEN_NONE = 0;
    public static final int OPEN_OFFERS = 1;
    public static final int OPEN_PAGE = 2;

    /**
     * Entry caps: a longer list is cut to its first entries when written, and the count read back
     * is capped again.
     */
    public static final int MAX_KIDS = 8;
    public static final int MAX_REQ = 8;
    public static final int MAX_OFFERS = 3;
    /**
     * NAME and TEXT are character limits given both to clip and to writeUtf/readUtf, so a clipped
     * string never exceeds what the writer or the reader accepts.
     */
    private static final int NAME = 32;
    private static final int TEXT = 96;
    /**
     * Written in place of a null mentor and mapped back to null in read.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    public record Kid(UUID id, String name, boolean online, int days, int activeHours) {}
    public record Req(UUID id, String name, int secondsLeft) {}
    public record Offer(UUID id, String name, int gradeIndex, String village,
                        boolean online, int distance, int kids) {}

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        // flames and voyagerDays are sent as single bytes, so only their low 8 bits survive.
        buf.writeByte(flames);
        buf.writeByte(voyagerDays);
        buf.writeBoolean(voyagerStamped);
        buf.writeBoolean(registered);
        buf.writeUtf(clip(joinBlock, TEXT), TEXT);

        buf.writeVarInt(activeKids);
        buf.writeVarInt(maxKids);
        // Only the number of entries actually written is sent, so the reader loops exactly that
        // many times; with 10 kids, nk is 8 and the last two entries are dropped.
        int nk = Math.min(MAX_KIDS, kids.size());
        buf.writeVarInt(nk);
        for (int i = 0; i < nk; i++) {
            Kid k = kids.get(i);
            buf.writeUUID(k.id());
            buf.writeUtf(clip(k.name(), NAME), NAME);
            buf.writeBoolean(k.online());
            // Negative counters are sent as 0, which keeps each VarInt short, since a negative
            // VarInt always takes five bytes.
            buf.writeVarInt(Math.max(0, k.days()));
            buf.writeVarInt(Math.max(0, k.activeHours()));
        }

        int nr = Math.min(MAX_REQ, incoming.size());
        buf.writeVarInt(nr);
        for (int i = 0; i < nr; i++) {
            Req r = incoming.get(i);
            buf.writeUUID(r.id());
            buf.writeUtf(clip(r.name(), NAME), NAME);
            buf.writeVarInt(Math.max(0, r.secondsLeft()));
        }

        buf.writeUUID(mentor == null ? NONE : mentor);
        buf.writeUtf(clip(mentorName, NAME), NAME);
        buf.writeBoolean(mentorOnline);
        buf.writeVarInt(Math.max(0, linkDays));
        buf.writeBoolean(canChange);
        buf.writeUtf(clip(outgoing, NAME), NAME);
        buf.writeBoolean(askJ7);
        buf.writeLong(meetingAt);
        buf.writeUtf(clip(meetingName, NAME), NAME);

        int no = Math.min(MAX_OFFERS, offers.size());
        buf.writeVarInt(no);
        for (int i = 0; i < no; i++) {
            Offer o = offers.get(i);
            buf.writeUUID(o.id());
            buf.writeUtf(clip(o.name(), NAME), NAME);
            buf.writeVarInt(Math.max(0, o.gradeIndex()));
            buf.writeUtf(clip(o.village(), NAME), NAME);
            buf.writeBoolean(o.online());
            // Shifted up by one so that a distance of -1 travels as 0; read subtracts the 1 again.
            buf.writeVarInt(o.distance() + 1);
            buf.writeVarInt(Math.max(0, o.kids()));
        }
        buf.writeByte(open);
    }

    private static MentorStatePacket read(RegistryFriendlyByteBuf buf) {
        // Fields must be read in exactly the order write put them, because a swap would shift
        // every later field.
        int flames = buf.readByte();
        int voyagerDays = buf.readByte();
        boolean voyagerStamped = buf.readBoolean();
        boolean registered = buf.readBoolean();
        String joinBlock = buf.readUtf(TEXT);

        int activeKids = buf.readVarInt();
        int maxKids = buf.readVarInt();
        int nk = Math.min(MAX_KIDS, buf.readVarInt());
        List<Kid> kids = new ArrayList<>(nk);
        for (int i = 0; i < nk; i++) {
            kids.add(new Kid(buf.readUUID(), buf.readUtf(NAME), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt()));
        }

        int nr = Math.min(MAX_REQ, buf.readVarInt());
        List<Req> incoming = new ArrayList<>(nr);
        for (int i = 0; i < nr; i++) {
            incoming.add(new Req(buf.readUUID(), buf.readUtf(NAME), buf.readVarInt()));
        }

        UUID mentor = buf.readUUID();
        String mentorName = buf.readUtf(NAME);
        boolean mentorOnline = buf.readBoolean();
        int linkDays = buf.readVarInt();
        boolean canChange = buf.readBoolean();
        String outgoing = buf.readUtf(NAME);
        boolean askJ7 = buf.readBoolean();
        long meetingAt = buf.readLong();
        String meetingName = buf.readUtf(NAME);

        int no = Math.min(MAX_OFFERS, buf.readVarInt());
        List<Offer> offers = new ArrayList<>(no);
        for (int i = 0; i < no; i++) {
            offers.add(new Offer(buf.readUUID(), buf.readUtf(NAME), buf.readVarInt(),
                    buf.readUtf(NAME), buf.readBoolean(), buf.readVarInt() - 1, buf.readVarInt()));
        }
        int open = buf.readByte();

        // voyagerDays is masked because readByte is signed: a written 200 comes back as -56, and
        // -56 & 0x7f gives 72. flames is clamped to the range 0..5.
        return new MentorStatePacket(Math.max(0, Math.min(5, flames)),
                voyagerDays & 0x7f, voyagerStamped, registered, joinBlock,
                activeKids, maxKids, kids, incoming,
                NONE.equals(mentor) ? null : mentor, mentorName, mentorOnline, linkDays, canChange,
                outgoing, askJ7, meetingAt, meetingName, offers, open);
    }

    /**
     * Turns null into an empty string and cuts anything longer than max characters; with NAME, a
     * 40-character name becomes its first 32 characters.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static void handle(final MentorStatePacket msg, final IPayloadContext ctx) {
        // Runs on the client's main thread through enqueueWork.
        ctx.enqueueWork(() -> MentorClient.onState(msg));
    }
}
