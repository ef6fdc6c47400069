/*
 * Snapshot from server to client of one player's companion state: owned and active ids, custom
 * names, pity, roam values and a bond summary for each companion. create copies the collections
 * out of PlayerRankData and builds the bonds through bondsOf, which reports today-only fields as
 * cleared when the stored day is not today. write and read serialize the fields in one fixed order
 * and cap bonds at MAX_WIRE_BONDS. On the client, handle stores each part in ClientRankData and
 * ClientBondState and bumps the version last.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.interact.ClientBondState;
import com.solvinix.data.CompanionFoods;
import com.solvinix.data.PlayerRankData;
import com.solvinix.events.CompanionBondService;
import com.solvinix.events.CompanionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * owned keeps insertion order because both create and read build it as a LinkedHashSet; names maps
 * a companion id to its custom name.
 */
public record CompanionStatePacket(Set<String> owned, List<String> active, Map<String, String> names,
                                   int pity, int roam, int roamMax,
                                   List<Bond> bonds) implements CustomPacketPayload {
    /** One companion's bond state. The petted/fed flags and minutes only count
     *  for today. {@code fav} = favourite food id once found (empty otherwise). */
    public record Bond(String id, int points, int minutes, int flags, String fav) {}

    /** Bond flag bits. */
    public static final int BOND_PETTED = 1;
    /**
     * These bits are ORed into Bond.flags, which write sends as one byte, so only bits 0 to 7 are
     * carried.
     */
    public static final int BOND_FED = 2;
    public static final int BOND_FAV_FOUND = 4;

    /** Bond entries cap: a larger count on read is rejected with an error. */
    private static final int MAX_WIRE_BONDS = 512;

    /**
     * The namespace "ranks" and path "companion_state" identify this payload type.
     */
    public static final CustomPacketPayload.Type<CompanionStatePacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "companion_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionStatePacket> STREAM_CODEC =
        StreamCodec.of((buf, v) -> v.write(buf), CompanionStatePacket::read);

    /**
     * The set, list and map are copied, so later changes to the player data do not alter a packet
     * that has already been built.
     */
    public static CompanionStatePacket create(PlayerRankData d) {
        return new CompanionStatePacket(new LinkedHashSet<>(d.getCompanionsOwned()),
                new ArrayList<>(d.getActiveCompanions()), new HashMap<>(d.getCompanionNames()),
                d.getCompanionPity(), CompanionService.roamOf(d), CompanionService.roamMax(),
                bondsOf(d));
    }

    /** The player's own bonds for every owned companion that has one. */
    private static List<Bond> bondsOf(PlayerRankData d) {
        List<Bond> out = new ArrayList<>();
        // The day string is compared with each bond's stored day to decide whether today's
        // counters still apply.
        String today = CompanionBondService.today();
        for (String id : d.getCompanionsOwned()) {
            var b = d.peekCompanionBond(id);
            // Owned companions without a bond record are skipped, so the list can be shorter than
            // the owned set.
            if (b == null) continue;
            // When the stored day is not today, petted, fed and minutes are reported as cleared,
            // but the stored bond itself is not changed.
            boolean now = today.equals(b.day);
            // Example: petted yesterday with the favourite found gives flags 0 | 0 | 4 = 4, and
            // minutes is sent as 0.
            int flags = (now && b.petted ? BOND_PETTED : 0) | (now && b.fed ? BOND_FED : 0)
                    | (b.favFound ? BOND_FAV_FOUND : 0);
            // The favourite food id is looked up only once the favourite has been found; otherwise
            // "" is sent.
            out.add(new Bond(id, b.points, now ? b.minutes : 0, flags,
                    b.favFound ? CompanionFoods.favouriteOfCompanion(id) : ""));
            // The loop stops at 512 entries, the same cap that write applies and that read
            // enforces.
            if (out.size() >= MAX_WIRE_BONDS) break;
        }
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        // Each collection is written as a VarInt count followed by its strings, each at most 64
        // characters.
        buf.writeVarInt(owned.size());
        for (String s : owned) buf.writeUtf(s, 64);
        buf.writeVarInt(active.size());
        for (String s : active) buf.writeUtf(s, 64);
        buf.writeVarInt(names.size());
        for (var e : names.entrySet()) {
            buf.writeUtf(e.getKey(), 64);
            // A null name is sent as "", so the client receives an empty string for that id.
            buf.writeUtf(e.getValue() == null ? "" : e.getValue(), 64);
        }
        buf.writeVarInt(pity);
        buf.writeVarInt(roam);
        buf.writeVarInt(roamMax);
        // The cap is applied again here because a packet built through the constructor, rather
        // than through bondsOf, can hold a longer list.
        int bondCount = Math.min(bonds.size(), MAX_WIRE_BONDS);
        buf.writeVarInt(bondCount);
        for (int i = 0; i < bondCount; i++) {
            Bond b = bonds.get(i);
            buf.writeUtf(b.id(), 64);
            // Points and minutes are clamped at 0, so a negative value arrives as 0 instead of as
            // a five-byte VarInt.
            buf.writeVarInt(Math.max(0, b.points()));
            buf.writeVarInt(Math.max(0, b.minutes()));
            buf.writeByte(b.flags());
            // The favourite id may be up to 96 characters, while companion ids are limited to 64.
            buf.writeUtf(b.fav() == null ? "" : b.fav(), 96);
        }
    }

    public static CompanionStatePacket read(RegistryFriendlyByteBuf buf) {
        int ownedCount = buf.readVarInt();
        Set<String> owned = new LinkedHashSet<>();
        for (int i = 0; i < ownedCount; i++) owned.add(buf.readUtf(64));
        int activeCount = buf.readVarInt();
        // The capacity is only a starting size, bounded at 16; the list still grows to hold every
        // one of the activeCount entries.
        List<String> active = new ArrayList<>(Math.min(activeCount, 16));
        for (int i = 0; i < activeCount; i++) active.add(buf.readUtf(64));
        int nameCount = buf.readVarInt();
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < nameCount; i++) {
            String id = buf.readUtf(64);
            // If an id appears twice, the later name replaces the earlier one.
            names.put(id, buf.readUtf(64));
        }
        int pity = buf.readVarInt();
        int roam = buf.readVarInt();
        int roamMax = buf.readVarInt();
        int bondCount = buf.readVarInt();
        // A count outside 0 to 512 throws, which makes decoding of this packet fail.
        if (bondCount < 0 || bondCount > MAX_WIRE_BONDS) {
            throw new IllegalArgumentException("Too many companion bonds: " + bondCount);
        }
        List<Bond> bonds = new ArrayList<>(bondCount);
        for (int i = 0; i < bondCount; i++) {
            String id = buf.readUtf(64);
            int points = buf.readVarInt(); int minutes = buf.readVarInt();
            // readByte is signed, but the flags written from bondsOf are at most 7, so they arrive
            // unchanged.
            int flags = buf.readByte(); String fav = buf.readUtf(96);
            bonds.add(new Bond(id, points, minutes, flags, fav));
        }
        return new CompanionStatePacket(owned, active, names, pity, roam, roamMax, bonds);
    }

    public static void handle(CompanionStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The version is bumped only after the companion, roam and bond state have all been
            // stored.
            ClientRankData.setOwnCompanionState(msg.owned(), msg.active(), msg.names(), msg.pity());
            ClientRankData.setOwnCompanionRoam(msg.roam(), msg.roamMax());
            ClientBondState.setOwnBonds(msg.bonds());
            ClientRankData.bumpVersion();
        });
    }
}
