/*
 * Carries one player's profile card from server to client as a flat record. build snapshots stored
 * rank data, the grade table and live server presence into the fields. write and read serialize
 * those fields in one fixed order, and handle passes the decoded card to the client-side card
 * store. No field is tagged and every value is read purely by position, so the encoder and decoder
 * must always change together.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.EventBadges;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.StatType;
import com.solvinix.moderation.VanishService;
import com.solvinix.social.ChatLines;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the full profile card of a player — identity, grade, stats, badge
 *  showcase, marriage line and the card look (background/frame/accent).
 *
 *  Building happens on the server; the client side is handled by [PlayerCards]. */
public record PlayerCardPacket(
        UUID uuid, String name, boolean online, long lastSeen,
        int gradeIndex, int gradeCount, String gradeName, int gradeColor,
        int phase, String nextGradeName, int staffOrdinal, int vipOrdinal,
        int reputation, String titleId, int[] nameColors,
        long playMinutes, int likes, long votes,
        List<String> badgeIds, List<Integer> badgeCounts,
        String spouse, long marriedAt,
        String cardBg, String cardFrame, int cardAccent) implements CustomPacketPayload {

    public static final Type<PlayerCardPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "player_card"));

    /**
     * Encoding goes through the instance method write and decoding through the static read, so the
     * wire order is defined in those two methods alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCardPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> v.write(buf), PlayerCardPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Strings are bounded at 64 characters, or 32 for the card look ids, and writeUtf fails on a
     * longer string rather than truncating it. badgeCounts needs an entry at every index badgeIds
     * has, because each id is written next to its count.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(uuid);
        buf.writeUtf(name, 64);
        buf.writeBoolean(online);
        buf.writeLong(lastSeen);
        buf.writeVarInt(gradeIndex);
        buf.writeVarInt(gradeCount);
        buf.writeUtf(gradeName, 64);
        buf.writeInt(gradeColor);
        buf.writeVarInt(phase);
        buf.writeUtf(nextGradeName, 64);
        buf.writeVarInt(staffOrdinal);
        buf.writeVarInt(vipOrdinal);
        buf.writeVarInt(reputation);
        buf.writeUtf(titleId, 64);
        buf.writeVarInt(nameColors.length);
        for (int c : nameColors) buf.writeInt(c);
        buf.writeVarLong(playMinutes);
        buf.writeVarInt(likes);
        buf.writeVarLong(votes);
        buf.writeVarInt(badgeIds.size());
        for (int i = 0; i < badgeIds.size(); i++) {
            buf.writeUtf(badgeIds.get(i), 64);
            buf.writeVarInt(badgeCounts.get(i));
        }
        buf.writeUtf(spouse, 64);
        buf.writeLong(marriedAt);
        buf.writeUtf(cardBg, 32);
        buf.writeUtf(cardFrame, 32);
        // The accent is shifted up by one so that -1 travels as 0, which is a one-byte VarInt,
        // whereas any negative VarInt takes five bytes. read subtracts the one again.
        buf.writeVarInt(cardAccent + 1);
    }

    /**
     * Fields come off the buffer in exactly the order write emits them. The colour and badge
     * counts are capped at 32 and 256 before anything is allocated, so the array and lists never
     * exceed those sizes.
     */
    private static PlayerCardPacket read(RegistryFriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf(64);
        boolean online = buf.readBoolean();
        long lastSeen = buf.readLong();
        int gi = buf.readVarInt();
        int gc = buf.readVarInt();
        String gn = buf.readUtf(64);
        int gcol = buf.readInt();
        int phase = buf.readVarInt();
        String next = buf.readUtf(64);
        int staff = buf.readVarInt();
        int vip = buf.readVarInt();
        int rep = buf.readVarInt();
        String title = buf.readUtf(64);
        int nc = Math.min(32, buf.readVarInt());
        int[] colors = new int[nc];
        for (int i = 0; i < nc; i++) colors[i] = buf.readInt();
        long play = buf.readVarLong();
        int likes = buf.readVarInt();
        long votes = buf.readVarLong();
        int nb = Math.min(256, buf.readVarInt());
        List<String> ids = new ArrayList<>(nb);
        List<Integer> counts = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) {
            ids.add(buf.readUtf(64));
            counts.add(buf.readVarInt());
        }
        String spouse = buf.readUtf(64);
        long married = buf.readLong();
        // The last three fields are read inside the argument list. Java evaluates arguments left
        // to right, so background, frame and accent still follow write order.
        return new PlayerCardPacket(uuid, name, online, lastSeen, gi, gc, gn, gcol, phase, next,
                staff, vip, rep, title, colors, play, likes, votes, ids, counts, spouse, married,
                buf.readUtf(32), buf.readUtf(32), buf.readVarInt() - 1);
    }

    /** Server: snapshot the stored data of [subject] into a card. */
    public static PlayerCardPacket build(UUID subject, PlayerRankData d, MinecraftServer server) {
        // The grade loader may be absent. In that case count is 0 and both lookups yield null, so
        // the card falls back to a "?" name, grey 0xAAAAAA colour, phase 1 and an empty next-grade
        // name.
        GradeLoader gl = Ranks.getGradeLoader();
        int gi = d.getGradeIndex();
        int count = gl != null ? gl.getGradeCount() : 0;
        GradeDefinition g = gl != null && gi >= 0 && gi < count ? gl.getGrade(gi) : null;
        // With gi 2 and count 5, next is grade 3. With gi 4, the last grade, next is null and an
        // empty name is sent.
        GradeDefinition next = gl != null && gi + 1 >= 0 && gi + 1 < count ? gl.getGrade(gi + 1) : null;
        ServerPlayer online = server != null ? server.getPlayerList().getPlayer(subject) : null;
        // A vanished player is shown as offline.
        boolean isOnline = online != null && !VanishService.isVanished(online);
        // A connected player's live name wins even when they are vanished, so the name stays
        // current while the online flag reads false. Otherwise the stored name is used.
        String name = online != null ? online.getName().getString() : d.getPlayerName();
        int[] colors = ChatLines.animatedColors(d);
        // Only badges with a positive count that are not retired, highest count first.
        List<Map.Entry<String, Integer>> badges = new ArrayList<>();
        for (Map.Entry<String, Integer> e : d.getEventBadges().entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (EventBadges.RETIRED.contains(e.getKey())) continue;
            badges.add(e);
        }
        // Badges are sorted descending by count, and List.sort is stable, so ties keep map
        // iteration order. For example, {a=3, b=0, c=5} gives ids [c, a] and counts [5, 3].
        badges.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<String> ids = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : badges) {
            ids.add(e.getKey());
            counts.add(e.getValue());
        }
        String title = d.getSelectedTitle();
        return new PlayerCardPacket(subject,
                name == null ? "?" : name,
                isOnline, d.getLastLogoutTimestamp(),
                gi, count,
                g != null ? g.displayName() : "?", g != null ? g.color() : 0xAAAAAA,
                g != null ? g.phase() : 1,
                next != null ? next.displayName() : "",
                d.getStaffRank().ordinal(), d.getVipTier().ordinal(),
                d.getValidatorReputation(), title == null ? "" : title,
                colors == null ? new int[0] : colors,
                d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES), d.getLikes(),
                d.getStat(StatType.VOTES), ids, counts,
                d.getMarriage().spouseName, d.getMarriage().since,
                d.getCardBg(), d.getCardFrame(), d.getCardAccent());
    }

    /**
     * enqueueWork moves the hand-off onto the game thread instead of the network thread that
     * decoded the packet.
     */
    public static void handle(PlayerCardPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PlayerCards.accept(msg));
    }
}
