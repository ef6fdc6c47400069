/*
 * Carries one player's inspect profile from server to client. buildFor assembles it on the server
 * from the target's stored data, from the live player when online and visible to the viewer, and
 * from the viewer's permissions. write and read serialize every field in one fixed order, and
 * handle opens the inspect screen on the client. Collections travel as an int count followed by
 * their entries. The viewer's 21 capability flags travel as a single int bit mask through
 * Caps.pack and Caps.unpack. Because read mirrors write field by field, any field added, removed
 * or reordered in one must change identically in the other.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.command.ModerationCommand;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Sanction;
import com.solvinix.data.StatType;
import com.solvinix.moderation.StaffInventories;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;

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

/**
 * Server→client payload carrying a player's full inspect profile.
 *
 * <p>Every viewer capability is computed server-side in {@link #buildFor} and shipped as a
 * packed bit set, so the client UI only displays what it receives.
 */
public record InspectResponsePacket(
        UUID uuid,
        String name,
        boolean online,
        boolean afk,
        int gradeIndex,
        int vipOrdinal,
        long vipExpiry,
        int staffRankOrdinal,
        long[] stats,
        int reputation,
        int civisme,
        boolean civismeFrozen,
        long lastLogin,
        long lastLogout,
        int likes,
        String dim,
        int posX, int posY, int posZ,
        boolean hasPosition,
        boolean hasOfflineData,
        List<HomeEntry> homes,
        List<SanctionEntry> sanctions,
        List<BadgeEntry> badges,
        List<SubmissionEntry> submissions,
        Caps caps,
        boolean targetProtected
) implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire; type() returns it.
     */
    public static final Type<InspectResponsePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "inspect_response"));
    /**
     * Delegates to the instance write and static read below, so the wire layout is defined in
     * those two methods only.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InspectResponsePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /* ── Viewer capabilities, resolved server-side from StaffPerms + op level ── */
    public record Caps(boolean warn, boolean mute, boolean kick, boolean tempban, boolean ban,
                       boolean pardon, boolean civisme, boolean reputation, boolean audit,
                       boolean journal, boolean journalPm, boolean notes, boolean auditLog,
                       boolean tp, boolean tpHere, boolean homes, boolean homesDelete,
                       boolean invsee, boolean invseeEdit, boolean enderchest, boolean enderchestEdit) {

        /**
         * Bit i is set when the i-th flag in declaration order is true, so warn is bit 0 and
         * enderchestEdit is bit 20. For example, warn, kick and audit true with all else false
         * gives 1 + 4 + 256 = 261. The array order must match unpack's constructor argument order.
         */
        int pack() {
            boolean[] b = {warn, mute, kick, tempban, ban, pardon, civisme, reputation,
                    audit, journal, journalPm, notes, auditLog, tp, tpHere, homes, homesDelete,
                    invsee, invseeEdit, enderchest, enderchestEdit};
            int v = 0;
            for (int i = 0; i < b.length; i++) if (b[i]) v |= (1 << i);
            return v;
        }

        /**
         * Inverse of pack: bits 0 to 20 go back into constructor positions, so unpack(261) yields
         * warn, kick and audit true; bits 21 and above are ignored.
         */
        static Caps unpack(int v) {
            // This 21 has to equal the number of flags in the record and in pack's array; 21 bits
            // fit in an int without reaching the sign bit.
            boolean[] b = new boolean[21];
            for (int i = 0; i < b.length; i++) b[i] = (v & (1 << i)) != 0;
            return new Caps(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10],
                    b[11], b[12], b[13], b[14], b[15], b[16], b[17], b[18], b[19], b[20]);
        }

        /**
         * True when the viewer holds at least one of the five sanction-issuing permissions;
         * pardon, civisme and reputation do not count.
         */
        public boolean anySanction() { return warn || mute || kick || tempban || ban; }
    }

    public record HomeEntry(String name, String dim, int x, int y, int z) {}

    public record SanctionEntry(long id, int typeOrdinal, String staffName, String reason,
                                long issuedAt, long durationMs, int civismeCost,
                                boolean pardoned, boolean activeNow) {}

    public record BadgeEntry(String id, int count) {}

    public record SubmissionEntry(String objectiveId, long createdAt, int approvals, int rejections) {}

    /**
     * Shortcuts to individual capability flags for callers holding the packet rather than its
     * Caps.
     */
    public boolean canWarn()       { return caps.warn(); }
    public boolean canMute()       { return caps.mute(); }
    public boolean canPardon()     { return caps.pardon(); }
    public boolean canCivisme()    { return caps.civisme(); }
    public boolean canReputation() { return caps.reputation(); }
    public boolean canAudit()      { return caps.audit(); }
    public int homesCount()        { return homes.size(); }

    /* ── Wire ── */

    public void write(RegistryFriendlyByteBuf buf) {
        // The order of writes below is the wire format and must match read exactly; there are no
        // field tags, so a mismatch shifts every later value.
        buf.writeUUID(uuid);
        buf.writeUtf(name);
        buf.writeBoolean(online);
        buf.writeBoolean(afk);
        buf.writeInt(gradeIndex);
        buf.writeInt(vipOrdinal);
        buf.writeLong(vipExpiry);
        buf.writeInt(staffRankOrdinal);
        // The length prefix lets read allocate the stats array without knowing the StatType count.
        buf.writeInt(stats.length);
        for (long s : stats) buf.writeLong(s);
        buf.writeInt(reputation);
        buf.writeInt(civisme);
        buf.writeBoolean(civismeFrozen);
        buf.writeLong(lastLogin);
        buf.writeLong(lastLogout);
        buf.writeInt(likes);
        buf.writeUtf(dim);
        buf.writeInt(posX);
        buf.writeInt(posY);
        buf.writeInt(posZ);
        buf.writeBoolean(hasPosition);
        buf.writeBoolean(hasOfflineData);

        // Each list is sent as an int count followed by its entries field by field; an empty list
        // is just a zero count.
        buf.writeInt(homes.size());
        for (HomeEntry h : homes) {
            buf.writeUtf(h.name());
            buf.writeUtf(h.dim());
            buf.writeInt(h.x());
            buf.writeInt(h.y());
            buf.writeInt(h.z());
        }

        buf.writeInt(sanctions.size());
        for (SanctionEntry s : sanctions) {
            buf.writeLong(s.id());
            buf.writeInt(s.typeOrdinal());
            buf.writeUtf(s.staffName());
            buf.writeUtf(s.reason());
            buf.writeLong(s.issuedAt());
            buf.writeLong(s.durationMs());
            buf.writeInt(s.civismeCost());
            buf.writeBoolean(s.pardoned());
            buf.writeBoolean(s.activeNow());
        }

        buf.writeInt(badges.size());
        for (BadgeEntry b : badges) {
            buf.writeUtf(b.id());
            buf.writeInt(b.count());
        }

        buf.writeInt(submissions.size());
        for (SubmissionEntry s : submissions) {
            buf.writeUtf(s.objectiveId());
            buf.writeLong(s.createdAt());
            buf.writeInt(s.approvals());
            buf.writeInt(s.rejections());
        }

        // All 21 capability flags collapse into one int here, and targetProtected follows as the
        // last field.
        buf.writeInt(caps.pack());
        buf.writeBoolean(targetProtected);
    }

    /**
     * Reads in exactly the order write emitted; each count taken from the buffer bounds the next
     * loop, so a zero count yields an empty list.
     */
    public static InspectResponsePacket read(RegistryFriendlyByteBuf buf) {
        UUID uuid = buf.readUUID();
        String name = buf.readUtf();
        boolean online = buf.readBoolean();
        boolean afk = buf.readBoolean();
        int gradeIndex = buf.readInt();
        int vipOrdinal = buf.readInt();
        long vipExpiry = buf.readLong();
        int staffRankOrdinal = buf.readInt();
        int n = buf.readInt();
        long[] stats = new long[n];
        for (int i = 0; i < n; i++) stats[i] = buf.readLong();
        int reputation = buf.readInt();
        int civisme = buf.readInt();
        boolean civismeFrozen = buf.readBoolean();
        long lastLogin = buf.readLong();
        long lastLogout = buf.readLong();
        int likes = buf.readInt();
        String dim = buf.readUtf();
        // Initializers run left to right, so x, y and z come off the buffer in the order they were
        // written.
        int px = buf.readInt(), py = buf.readInt(), pz = buf.readInt();
        boolean hasPos = buf.readBoolean();
        boolean hasOffline = buf.readBoolean();

        int hc = buf.readInt();
        List<HomeEntry> homes = new ArrayList<>(hc);
        // Constructor arguments are evaluated left to right, which keeps these nested reads in
        // wire order: name, dim, x, y, z; the sanction, badge and submission loops rely on the
        // same rule.
        for (int i = 0; i < hc; i++)
            homes.add(new HomeEntry(buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt()));

        int sc = buf.readInt();
        List<SanctionEntry> sanctions = new ArrayList<>(sc);
        for (int i = 0; i < sc; i++)
            sanctions.add(new SanctionEntry(buf.readLong(), buf.readInt(), buf.readUtf(), buf.readUtf(),
                    buf.readLong(), buf.readLong(), buf.readInt(), buf.readBoolean(), buf.readBoolean()));

        int bc = buf.readInt();
        List<BadgeEntry> badges = new ArrayList<>(bc);
        for (int i = 0; i < bc; i++) badges.add(new BadgeEntry(buf.readUtf(), buf.readInt()));

        int subc = buf.readInt();
        List<SubmissionEntry> submissions = new ArrayList<>(subc);
        for (int i = 0; i < subc; i++)
            submissions.add(new SubmissionEntry(buf.readUtf(), buf.readLong(), buf.readInt(), buf.readInt()));

        // Rebuilds the flags from the bit mask; the bit positions are those set by Caps.pack.
        Caps caps = Caps.unpack(buf.readInt());
        boolean targetProtected = buf.readBoolean();

        return new InspectResponsePacket(uuid, name, online, afk, gradeIndex, vipOrdinal, vipExpiry,
                staffRankOrdinal, stats, reputation, civisme, civismeFrozen, lastLogin, lastLogout,
                likes, dim, px, py, pz, hasPos, hasOffline, homes, sanctions, badges, submissions,
                caps, targetProtected);
    }

    /* ── Server-side builder ──
     * Every capability bit is permission-checked against {@code viewer}. */
    public static InspectResponsePacket buildFor(ServerPlayer viewer, PlayerRankData target, MinecraftServer server) {
        // One timestamp for the whole build, so every sanction's activeNow is judged against the
        // same instant.
        long now = System.currentTimeMillis();
        // Null when the target is not connected; the profile is then filled from stored data only.
        ServerPlayer live = server.getPlayerList().getPlayer(target.getPlayerUuid());
        // A vanished player the viewer may not see is treated as offline.
        if (live != null && !VanishService.visibleTo(viewer, live.getUUID())) {
            live = null;
        }
        boolean online = live != null;
        // The short-circuit makes an offline or hidden target never AFK, and a missing detector
        // yields false instead of being dereferenced.
        boolean afk = online && Ranks.getAfkDetector() != null && Ranks.getAfkDetector().isAfk(target.getPlayerUuid());

        // Stats — a flat long[] indexed by StatType ordinal, same order as the wire codec.
        StatType[] types = StatType.values();
        // Slot i holds the stat for StatType.values()[i], so the client has to use the same enum
        // order to label the values.
        long[] stats = new long[types.length];
        for (int i = 0; i < types.length; i++) stats[i] = target.getStat(types[i]);

        List<HomeEntry> homes = new ArrayList<>();
        for (Map.Entry<String, PlayerRankData.HomeLocation> e : target.getHomes().entrySet()) {
            PlayerRankData.HomeLocation h = e.getValue();
            // Math.floor before the cast rounds toward negative infinity, so x = -0.5 gives block
            // -1 where a plain cast would give 0; the last-known position below is rounded the
            // same way.
            homes.add(new HomeEntry(e.getKey(), h.dim,
                    (int) Math.floor(h.x), (int) Math.floor(h.y), (int) Math.floor(h.z)));
        }

        List<SanctionEntry> sanctions = new ArrayList<>();
        for (Sanction s : target.getSanctions()) {
            // Whether the sanction is in force is resolved here with isEnforcedAt(now), so the
            // client receives it as a ready flag.
            sanctions.add(new SanctionEntry(s.id, s.type.ordinal(), s.staffName, s.reason,
                    s.issuedAt, s.durationMs, s.civismeCost, s.pardoned, s.isEnforcedAt(now)));
        }

        List<BadgeEntry> badges = new ArrayList<>();
        for (Map.Entry<String, Integer> e : target.getEventBadges().entrySet())
            badges.add(new BadgeEntry(e.getKey(), e.getValue()));

        List<SubmissionEntry> submissions = new ArrayList<>();
        for (Map.Entry<String, PlayerRankData.Submission> e : target.getSubmissions().entrySet()) {
            PlayerRankData.Submission s = e.getValue();
            // Submissions are keyed by objective id, and only the approval and rejection counts
            // are sent.
            submissions.add(new SubmissionEntry(e.getKey(), s.createdAt, s.approvals(), s.rejections()));
        }

        // Position: live coordinates for an online player, else the stored last-known point.
        String dim;
        int px, py, pz;
        boolean hasPos;
        if (online) {
            // The dimension is sent as the string form of the level's resource key location, such
            // as minecraft:overworld.
            dim = live.level().dimension().location().toString();
            px = live.getBlockX(); py = live.getBlockY(); pz = live.getBlockZ();
            hasPos = true;
        } else {
            dim = target.getLastDim();
            px = (int) Math.floor(target.getLastX());
            py = (int) Math.floor(target.getLastY());
            pz = (int) Math.floor(target.getLastZ());
            // hasPos tells the client whether the stored coordinates mean anything; when it is
            // false they are still sent.
            hasPos = target.hasLastPosition();
        }
        // Offline inventory data is looked up only for an offline target; an online one always
        // reports false.
        boolean hasOffline = !online && StaffInventories.hasOfflineData(server, target.getPlayerUuid());

        // Permission level 2 is the vanilla operator level, and it alone decides the audit flag
        // below.
        boolean isOp = viewer.hasPermissions(2);
        // Sent as targetProtected, the packet's final field, and computed for this exact viewer
        // and target pair.
        boolean prot = ModerationCommand.protectedTarget(viewer, target.getPlayerUuid());

        // Capabilities — StaffPerms checks for each action; the audit bit is op level 2.
        Caps caps = new Caps(
                StaffPerms.can(viewer, "ranks.mod.warn"),
                StaffPerms.can(viewer, "ranks.mod.mute"),
                StaffPerms.can(viewer, "ranks.mod.kick"),
                StaffPerms.can(viewer, "ranks.mod.tempban"),
                StaffPerms.can(viewer, "ranks.mod.ban"),
                StaffPerms.can(viewer, "ranks.mod.pardon"),
                StaffPerms.can(viewer, "ranks.mod.civisme"),
                StaffPerms.can(viewer, "ranks.mod.reputation"),
                isOp,
                StaffPerms.can(viewer, "ranks.mod.journal"),
                StaffPerms.can(viewer, "ranks.mod.journal.pm"),
                StaffPerms.can(viewer, "ranks.mod.notes"),
                StaffPerms.can(viewer, "ranks.mod.audit"),
                StaffPerms.can(viewer, "ranks.mod.tp"),
                StaffPerms.can(viewer, "ranks.mod.tphere"),
                StaffPerms.can(viewer, "ranks.mod.homes"),
                StaffPerms.can(viewer, "ranks.mod.homes.delete"),
                StaffPerms.can(viewer, "ranks.mod.invsee"),
                StaffPerms.can(viewer, "ranks.mod.invsee.edit"),
                StaffPerms.can(viewer, "ranks.mod.enderchest"),
                StaffPerms.can(viewer, "ranks.mod.enderchest.edit"));

        // A null name or dimension becomes an empty string so write always has a string to encode.
        // Enum fields travel as ordinals, so client and server need the same enum order.
        return new InspectResponsePacket(target.getPlayerUuid(),
                target.getPlayerName() == null ? "" : target.getPlayerName(),
                online, afk,
                target.getGradeIndex(),
                target.getVipTier().ordinal(),
                target.getVipExpiry(),
                target.getStaffRank().ordinal(),
                stats,
                target.getValidatorReputation(),
                target.getCivismeScore(),
                target.isCivismeFrozen(),
                target.getLastLoginTimestamp(),
                target.getLastLogoutTimestamp(),
                target.getLikes(),
                dim == null ? "" : dim, px, py, pz, hasPos, hasOffline,
                homes, sanctions, badges, submissions, caps, prot);
    }

    /**
     * enqueueWork runs the screen opening on the client's main thread instead of the network
     * thread that decoded the payload.
     */
    public static void handle(InspectResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.openInspectScreen(msg));
    }
}
