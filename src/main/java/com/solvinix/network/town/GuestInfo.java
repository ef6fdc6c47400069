/*
 * Serialises the visitors at a bourg as a one-byte count followed by a fixed run of fields per
 * guest, and parses that run back into records. writeList and readList must walk the fields in
 * exactly the same order, because nothing on the wire marks where one field ends. On read, the
 * figure id, source, colour and role bytes are repaired into range rather than rejected. The count
 * and the string lengths are hard limits that stop the decode.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** The visitors standing at a bourg, in wire form.
 *
 *  <p>{@link #ownerBourgId} is the visitor's home bourg and
 *  {@link #homeX}/{@link #homeZ} its XZ. */
public record GuestInfo(
        byte figId,
        byte source,
        int ownerBourgId,
        byte ownerFigId,
        String homeName,
        String homeOwner,
        byte homeBg,
        byte homeFg,
        byte role,
        byte flags,
        int homeX,
        int homeZ,
        // Optional place id, null when absent.
        UUID placeId) {

    /**
     * Source kinds run from 0 to 4; readList replaces any value outside this range with TRAVELLER.
     */
    public static final byte TWIN = 0;
    public static final byte TRAVELLER = 1;
    public static final byte CARAVAN = 2;
    public static final byte DELEGATION = 3;
    public static final byte CHALLENGE = 4;

    /**
     * Role codes run from 0 to 10; readList turns anything outside this range into ROLE_RESIDENT.
     */
    public static final byte ROLE_RESIDENT = 0;
    public static final byte ROLE_EMISSARY = 1;
    public static final byte ROLE_STANDARD = 2;
    public static final byte ROLE_VALET = 3;
    public static final byte ROLE_MULETEER = 4;
    public static final byte ROLE_CHAMPION = 5;
    public static final byte ROLE_BRAWLER = 6;
    public static final byte ROLE_DRUMMER = 7;
    public static final byte ROLE_ALLY_SOLDIER = 8;
    public static final byte ROLE_ALLY_STANDARD = 9;
    public static final byte ROLE_HERALD = 10;

    /** Bit flags packed into {@link #flags}. */
    public static final byte F_MULE = 1;
    /**
     * The flags byte is copied through unchecked on read, so unknown bits survive a round trip.
     */
    public static final byte F_ANNOUNCED = 2;

    /**
     * At most 28 guests, so the count always fits in the single byte it is written as.
     */
    public static final int MAX = 28;
    public static final int NAME_MAX = 32;
    public static final int OWNER_MAX = 16;

    static void writeList(FriendlyByteBuf buf, List<GuestInfo> list) {
        int n = list == null ? 0 : list.size();
        // An oversized list throws here instead of being truncated, so the caller has to trim it
        // before sending.
        if (n > MAX) throw new IllegalArgumentException("Guest list of " + n + " (max " + MAX + ")");
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            GuestInfo g = list.get(i);
            buf.writeByte(g.figId());
            buf.writeByte(g.source());
            buf.writeInt(g.ownerBourgId());
            buf.writeByte(g.ownerFigId());
            // Names are clipped through TownFigure.clip to the same limits that readList passes to
            // readUtf, so what is written stays within what the reader accepts.
            buf.writeUtf(TownFigure.clip(g.homeName(), NAME_MAX), NAME_MAX);
            buf.writeUtf(TownFigure.clip(g.homeOwner(), OWNER_MAX), OWNER_MAX);
            buf.writeByte(g.homeBg());
            buf.writeByte(g.homeFg());
            buf.writeByte(g.role());
            buf.writeByte(g.flags());
            buf.writeInt(g.homeX());
            buf.writeInt(g.homeZ());
            // A presence flag comes before the optional UUID, so a null placeId costs one byte and
            // reads back as null.
            boolean has = g.placeId() != null;
            buf.writeBoolean(has);
            if (has) buf.writeUUID(g.placeId());
        }
    }

    static List<GuestInfo> readList(FriendlyByteBuf buf) {
        int n = buf.readUnsignedByte();
        if (n > MAX) throw new IllegalArgumentException("Too many guests: " + n);
        List<GuestInfo> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Only the low seven bits of the figure id are kept; for example, a wire byte 0xC5
            // becomes 0x45.
            byte fig = (byte) (buf.readUnsignedByte() & 0x7F);
            byte source = buf.readByte();
            if (source < TWIN || source > CHALLENGE) source = TRAVELLER;
            int owner = buf.readInt();
            byte ownerFig = buf.readByte();
            String name = buf.readUtf(NAME_MAX);
            String ownerName = buf.readUtf(OWNER_MAX);
            // floorMod maps the signed colour byte into 0..15; for example, -3 becomes 13 and 20
            // becomes 4.
            byte bg = (byte) Math.floorMod(buf.readByte(), 16);
            byte fg = (byte) Math.floorMod(buf.readByte(), 16);
            byte role = buf.readByte();
            if (role < ROLE_RESIDENT || role > ROLE_HERALD) role = ROLE_RESIDENT;
            byte flags = buf.readByte();
            int hx = buf.readInt();
            int hz = buf.readInt();
            UUID place = buf.readBoolean() ? buf.readUUID() : null;
            out.add(new GuestInfo(fig, source, owner, ownerFig, name, ownerName, bg, fg, role, flags,
                    hx, hz, place));
        }
        // Returns an unmodifiable copy, so callers cannot alter the decoded list.
        return List.copyOf(out);
    }
}
