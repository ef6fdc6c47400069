/*
 * Builds, on the server, a per-viewer snapshot of the leaderboards and sends it to the client,
 * which hands it to ClientRankData. buildFor loads every profile once, counts players per grade,
 * and sorts copies of the list four ways, keeping the first LIMIT of each. It then lists the
 * online players this viewer may see. write and read serialize the five entry lists, the grade
 * counts and three integers in one fixed order, so a new field must be added at the same place in
 * both. Each entry carries likedByViewer, so a packet is only correct for the viewer it was built
 * for.
 */
package com.solvinix.network;

import com.solvinix.data.PlayerRankData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : tableaux "RANKS TOP" (les {@link #LIMIT} premiers de chaque classement) + les joueurs en ligne
 * visibles + la répartition des grades. Construit depuis la base de profils côté serveur.
 */
public record RanksTopResponsePacket(
        List<Entry> byGrade,
        List<Entry> byReputation,
        List<Entry> byLikes,
        List<Entry> byVotes,
        List<Entry> online,
        int[] gradeCounts,
        int totalPlayers,
        int voteRewardEvery,         // palier de votes donnant la récompense (config)
        int voteRewardEverySmall     // petit palier de votes donnant la récompense (config)
) implements CustomPacketPayload {

    /** Nombre maximal d'entrées par classement. */
    public static final int LIMIT = 15;

    public static final CustomPacketPayload.Type<RanksTopResponsePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "ranks_top_response"));

    /**
     * Delegates to the instance write and the static read, which must mirror each other field for
     * field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RanksTopResponsePacket> STREAM_CODEC = StreamCodec.of(
            (buf, val) -> val.write(buf),
            buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Writes an int size prefix, then nine fields per entry; readList reads them back in exactly
     * this order.
     */
    private static void writeList(RegistryFriendlyByteBuf buf, List<Entry> list) {
        buf.writeInt(list.size());
        for (Entry e : list) {
            buf.writeUUID(e.uuid());
            buf.writeUtf(e.name());
            buf.writeInt(e.gradeIndex());
            buf.writeInt(e.reputation());
            buf.writeInt(e.likes());
            buf.writeBoolean(e.likedByViewer());
            buf.writeInt(e.vipOrdinal());
            buf.writeInt(e.votes());
            buf.writeInt(e.staffOrdinal());
        }
    }

    /**
     * Relies on the size prefix from writeList. Java evaluates the constructor arguments left to
     * right, which keeps the reads in the same order as the writes.
     */
    private static List<Entry> readList(RegistryFriendlyByteBuf buf) {
        int n = buf.readInt();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new Entry(buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt()));
        }
        return list;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        writeList(buf, byGrade);
        writeList(buf, byReputation);
        writeList(buf, byLikes);
        writeList(buf, byVotes);
        writeList(buf, online);
        // The grade counts are length-prefixed, so the client doesn't need to know the grade count
        // in advance.
        buf.writeInt(gradeCounts.length);
        for (int c : gradeCounts) buf.writeInt(c);
        buf.writeInt(totalPlayers);
        buf.writeInt(voteRewardEvery);
        buf.writeInt(voteRewardEverySmall);
    }

    public static RanksTopResponsePacket read(RegistryFriendlyByteBuf buf) {
        List<Entry> byGrade = readList(buf);
        List<Entry> byReputation = readList(buf);
        List<Entry> byLikes = readList(buf);
        List<Entry> byVotes = readList(buf);
        List<Entry> online = readList(buf);
        int m = buf.readInt();
        int[] counts = new int[m];
        for (int i = 0; i < m; i++) counts[i] = buf.readInt();
        int total = buf.readInt();
        int voteRewardEvery = buf.readInt();
        int voteRewardEverySmall = buf.readInt();
        return new RanksTopResponsePacket(byGrade, byReputation, byLikes, byVotes, online, counts, total,
                voteRewardEvery, voteRewardEverySmall);
    }

    /**
     * Construit la réponse pour un viewer donné (isLikedBy dépend du viewer).
     *
     * Tous les classements incluent un tie-break déterministe par nom (alphabétique ascendant, noms
     * null en dernier) : deux joueurs à égalité gardent le même ordre d'un appel à l'autre.
     */
    public static RanksTopResponsePacket buildFor(ServerPlayer viewer) {
        java.util.UUID viewerId = viewer.getUUID();
        int gradeCount = com.solvinix.Ranks.getGradeLoader().getGradeCount();
        // All profiles come from one database load. The rankings sort copies of this list and
        // never sort it in place.
        List<PlayerRankData> all = com.solvinix.Ranks.getDatabase().loadAllProfiles();

        int[] counts = new int[gradeCount];
        for (PlayerRankData d : all) {
            int gi = d.getGradeIndex();
            // Indexes outside 0..gradeCount-1 are ignored. A profile with such a grade still
            // counts in totalPlayers (all.size()) but lands in no bucket.
            if (gi >= 0 && gi < gradeCount) counts[gi]++;
        }
        // Each comparator is reversed so the highest value comes first. topBy appends the name
        // tie-break after the reversal, so equal values still sort by name ascending.
        List<Entry> byGrade = topBy(all, viewerId,
                Comparator.comparingInt((PlayerRankData d) -> d.getGradeIndex()).reversed());
        List<Entry> byReputation = topBy(all, viewerId,
                Comparator.comparingInt((PlayerRankData d) -> d.getValidatorReputation()).reversed());
        List<Entry> byLikes = topBy(all, viewerId,
                Comparator.comparingInt((PlayerRankData d) -> d.getLikes()).reversed());
        // Votes are compared as long here but narrowed to int in entryOf.
        List<Entry> byVotes = topBy(all, viewerId,
                Comparator.comparingLong((PlayerRankData d) -> d.getStat(com.solvinix.data.StatType.VOTES)).reversed());

        // En ligne = les joueurs connectés VISIBLES par ce viewer (VanishService), triés alphabétiquement,
        // insensible à la casse.
        List<Entry> online = new ArrayList<>();
        // Iterates the live player list rather than the loaded profiles, and looks each player up
        // in the database individually.
        for (ServerPlayer sp : viewer.server.getPlayerList().getPlayers()) {
            if (!com.solvinix.moderation.VanishService.visibleTo(viewer, sp.getUUID())) continue;
            // A missing database or an unknown profile skips that player instead of failing the
            // whole build.
            PlayerRankData d = com.solvinix.Ranks.getDatabase() != null
                    ? com.solvinix.Ranks.getDatabase().get(sp.getUUID()) : null;
            if (d == null) continue;
            online.add(entryOf(d, viewerId));
        }
        // Sorted case-insensitively, so "alice" comes before "Bob".
        online.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));

        // Paliers de vote récompensés : lus dans la config, 0 si elle n'est pas chargée.
        int voteEvery = com.solvinix.Ranks.getConfig() != null ? com.solvinix.Ranks.getConfig().getVoteRewardEvery() : 0;
        // Both vote tiers fall back to 0 when no config is loaded.
        int voteEverySmall = com.solvinix.Ranks.getConfig() != null ? com.solvinix.Ranks.getConfig().getVoteRewardEverySmall() : 0;
        return new RanksTopResponsePacket(byGrade, byReputation, byLikes, byVotes, online, counts,
                all.size(), voteEvery, voteEverySmall);
    }

    /**
     * vipOrdinal and staffOrdinal are enum ordinals, so the client must read them against the same
     * enum order.
     */
    private static Entry entryOf(PlayerRankData d, java.util.UUID viewerId) {
        return new Entry(d.getPlayerUuid(), d.getPlayerName(), d.getGradeIndex(), d.getValidatorReputation(),
                d.getLikes(), d.isLikedBy(viewerId), d.getVipTier().ordinal(),
                (int) d.getStat(com.solvinix.data.StatType.VOTES), d.getStaffRank().ordinal());
    }

    /**
     * Copies the list before sorting, so the shared list from buildFor keeps its order for the
     * other rankings. Example: with 3 profiles the limit is 3 and all three are returned; with 40
     * profiles only the top 15 are returned.
     */
    private static List<Entry> topBy(List<PlayerRankData> all, java.util.UUID viewerId,
                                     Comparator<PlayerRankData> cmp) {
        List<PlayerRankData> sorted = new ArrayList<>(all);
        // Ties on the main key fall back to the player name in natural, case-sensitive order, with
        // null names last. Example: two players with 10 likes named "Zed" and "Amy" come out Amy,
        // then Zed.
        sorted.sort(cmp.thenComparing(PlayerRankData::getPlayerName, java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        List<Entry> out = new ArrayList<>();
        int limit = Math.min(LIMIT, sorted.size());
        for (int i = 0; i < limit; i++) {
            out.add(entryOf(sorted.get(i), viewerId));
        }
        return out;
    }

    public static void handle(RanksTopResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Runs on the client thread and passes every field of the snapshot to
            // ClientRankData.setRanksTop.
            com.solvinix.client.ClientRankData.setRanksTop(msg.byGrade(), msg.byReputation(), msg.byLikes(),
                    msg.byVotes(), msg.online(), msg.gradeCounts(), msg.totalPlayers(), msg.voteRewardEvery(),
                    msg.voteRewardEverySmall());
            if (net.minecraft.client.Minecraft.getInstance().screen
                    instanceof com.solvinix.client.RanksTopScreen) {
            }
        });
    }

    /** Une ligne de classement : vipOrdinal = ordinal du rang VIP, votes = compteur de votes,
        staffOrdinal = ordinal du rang staff. */
    public record Entry(java.util.UUID uuid, String name, int gradeIndex, int reputation, int likes,
                        boolean likedByViewer, int vipOrdinal, int votes, int staffOrdinal) {
    }
}
