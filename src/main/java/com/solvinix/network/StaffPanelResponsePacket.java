package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.client.ClientRankData;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.Sanction;
import com.solvinix.data.StatType;
import com.solvinix.moderation.StaffPanelCache;
import com.solvinix.moderation.StaffPerms;
import com.solvinix.moderation.VanishService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Réponse serveur → client : l'univers du panneau unifié — joueurs en ligne ET
 * comptes hors-ligne connus (cache registre, bornable). Les lignes en ligne
 * portent la position live ; les hors-ligne portent la dernière position
 * connue + heures de connexion. Le champ {@code truncated} indique si la liste
 * hors-ligne a été bornée.
 */
public record StaffPanelResponsePacket(List<PlayerSummary> players, String query, boolean truncated,
                                       int totalKnown, boolean canVanish, boolean selfVanished) implements CustomPacketPayload {

    public static final Type<StaffPanelResponsePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "staff_panel_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StaffPanelResponsePacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), StaffPanelResponsePacket::read);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Convertit l'échéance interne (Long.MAX_VALUE = permanent) en valeur réseau
     *  stable (-1 = permanent). */
    private static long endOf(long expiresAt) {
        // Long.MAX_VALUE maps to -1 (permanent) and negatives are clamped to 0. For example, -5
        // becomes 0 and 1000 stays 1000.
        return expiresAt == Long.MAX_VALUE ? -1L : Math.max(0L, expiresAt);
    }

    /** Une ligne du panneau. {@code online} détermine les actions disponibles. */
    public record PlayerSummary(UUID uuid, String name, boolean online, boolean afk, boolean vanished,
                                int gradeIndex, int staffOrdinal, int vipOrdinal,
                                int reputation, int civisme, int activeSanction,
                                long lastLogin, long lastLogout, long playMinutes,
                                String dim, int x, int y, int z,
                                long sanctionEndsAt) {}

    /**
     * The write order must match read() field by field. The player count precedes the rows.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(query);
        buf.writeBoolean(truncated);
        buf.writeInt(totalKnown);
        buf.writeBoolean(canVanish);
        buf.writeBoolean(selfVanished);
        buf.writeInt(players.size());
        for (PlayerSummary p : players) {
            buf.writeUUID(p.uuid());
            buf.writeUtf(p.name());
            buf.writeBoolean(p.online());
            buf.writeBoolean(p.afk());
            buf.writeBoolean(p.vanished());
            buf.writeInt(p.gradeIndex());
            buf.writeInt(p.staffOrdinal());
            buf.writeInt(p.vipOrdinal());
            buf.writeInt(p.reputation());
            buf.writeInt(p.civisme());
            buf.writeInt(p.activeSanction());
            buf.writeLong(p.lastLogin());
            buf.writeLong(p.lastLogout());
            buf.writeLong(p.playMinutes());
            buf.writeUtf(p.dim());
            buf.writeInt(p.x());
            buf.writeInt(p.y());
            buf.writeInt(p.z());
            buf.writeLong(p.sanctionEndsAt());
        }
    }

    public static StaffPanelResponsePacket read(RegistryFriendlyByteBuf buf) {
        String query = buf.readUtf();
        boolean truncated = buf.readBoolean();
        int totalKnown = buf.readInt();
        boolean canVanish = buf.readBoolean();
        boolean selfVanished = buf.readBoolean();
        int n = buf.readInt();
        List<PlayerSummary> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new PlayerSummary(buf.readUUID(), buf.readUtf(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readLong(), buf.readLong(), buf.readLong(),
                    buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readLong()));
        }
        return new StaffPanelResponsePacket(list, query, truncated, totalKnown, canVanish, selfVanished);
    }

    /**
     * Construit la réponse pour {@code viewer}.
     *
     * <p>Les joueurs en ligne correspondant à la requête (filtre sur le nom) sont
     * listés d'abord, triés par nom ; ceux que le viewer ne peut pas voir
     * ({@link VanishService#visibleTo}) sont omis. Suivent les comptes hors-ligne
     * du cache, les plus récemment connectés d'abord, bornés par la limite de la
     * config sans requête, ou à 500 avec une requête.
     */
    public static StaffPanelResponsePacket buildFor(ServerPlayer viewer, MinecraftServer server, String query) {
        RanksDatabase db = Ranks.getDatabase();
        // A null query becomes "". Lowercasing with Locale.ROOT keeps matching independent of the
        // server locale. An empty q means no filter.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        boolean seeVanish = StaffPerms.can(viewer, "ranks.mod.vanish.see");

        // 1) Joueurs en ligne (pas de cap).
        List<PlayerSummary> online = new ArrayList<>();
        Set<UUID> onlineIds = new HashSet<>();
        // Online players are never capped. Only the offline section is bounded.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String name = p.getName().getString();
            if (!q.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(q)) continue;
            // The id is recorded before the visibility check, so an online player hidden from this
            // viewer is also skipped in the offline section rather than showing up as an offline
            // row.
            onlineIds.add(p.getUUID());
            if (!VanishService.visibleTo(viewer, p.getUUID())) continue;
            // With no database, d is null and summary() falls back to neutral values.
            PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
            boolean afk = Ranks.getAfkDetector() != null
                    && Ranks.getAfkDetector().isAfk(p.getUUID());
            online.add(summary(d, p.getUUID(), name, true, afk, seeVanish, now,
                    p.level().dimension().location().toString(),
                    p.getBlockX(), p.getBlockY(), p.getBlockZ()));
        }
        // Sorting is case-insensitive, so "alice" and "Bob" come before "carl".
        online.sort(Comparator.comparing(s -> s.name().toLowerCase(Locale.ROOT)));

        // 2) Hors-ligne, depuis le cache du panneau.
        List<PlayerSummary> offline = new ArrayList<>();
        // total counts the visible online rows plus every matching offline candidate before the
        // cap, so totalKnown can exceed players.size().
        int total = online.size();
        boolean truncated = false;
        if (db != null) {
            List<StaffPanelCache.Row> candidates = new ArrayList<>();
            for (StaffPanelCache.Row r : StaffPanelCache.rows()) {
                if (onlineIds.contains(r.uuid())) continue;
                // This catches online players that the query filtered out of onlineIds, so they
                // never appear as offline.
                if (server.getPlayerList().getPlayer(r.uuid()) != null) continue; // déjà en ligne
                if (!q.isEmpty() && !r.name().toLowerCase(Locale.ROOT).contains(q)) continue;
                candidates.add(r);
            }
            total += candidates.size();
            // Le plus récemment connu d'abord — dernière connexion.
            candidates.sort(Comparator.comparingLong(StaffPanelCache.Row::lastLogin).reversed());
            // Sans requête, on borne strictement à la config ; avec requête, on
            // élargit (l'utilisateur veut retrouver quelqu'un sans tout lister).
            int cap = q.isEmpty()
                    ? (Ranks.getConfig() != null
                            ? Ranks.getConfig().getStaffPanelOfflineLimit() : 300)
                    : 500;
            // truncated is set only when a candidate is left over. Exactly cap candidates list
            // them all with truncated false.
            for (StaffPanelCache.Row r : candidates) {
                if (offline.size() >= cap) { truncated = true; break; }
                // Offline rows are never AFK. They are flagged vanished only if the viewer may see
                // vanish.
                offline.add(new PlayerSummary(r.uuid(), r.name(), false, false,
                        seeVanish && VanishService.isVanished(r.uuid()),
                        r.gradeIndex(), r.staffOrdinal(), r.vipOrdinal(),
                        r.reputation(), r.civisme(), r.activeSanction(now),
                        r.lastLogin(), r.lastLogout(), r.playMinutes(),
                        r.dim(), r.x(), r.y(), r.z(), endOf(r.activeSanctionEnd(now))));
            }
        }

        List<PlayerSummary> out = new ArrayList<>(online.size() + offline.size());
        out.addAll(online);
        out.addAll(offline);
        // The raw query is echoed back (untrimmed, original case), with null sent as "".
        return new StaffPanelResponsePacket(out, query == null ? "" : query, truncated, total,
                StaffPerms.can(viewer, "ranks.mod.vanish"), VanishService.isVanished(viewer));
    }

    private static PlayerSummary summary(PlayerRankData d,
                                         UUID uuid, String name, boolean online, boolean afk,
                                         boolean seeVanish, long now, String dim, int x, int y, int z) {
        // Without the see-vanish permission, vanished is always reported false.
        boolean vanished = seeVanish && VanishService.isVanished(uuid);
        // Sans donnée, on tombe sur des valeurs neutres qui ne causent pas de
        // plantage de l'UI.
        if (d == null) return new PlayerSummary(uuid, name == null ? "" : name, online, afk, vanished,
                0, 0, 0, 100, 100, -1, 0L, 0L, 0L, dim == null ? "" : dim, x, y, z, 0L);
        // active -1 and end 0 mean no sanction. A ban wins over a mute when both are active.
        int active = -1;
        long end = 0L;
        Sanction ban = d.activeBan(now);
        Sanction mute = d.activeMute(now);
        if (ban != null) { active = ban.type.ordinal(); end = endOf(ban.expiresAt()); }
        else if (mute != null) { active = mute.type.ordinal(); end = endOf(mute.expiresAt()); }
        return new PlayerSummary(uuid, name == null ? "" : name, online, afk, vanished,
                d.getGradeIndex(), d.getStaffRank().ordinal(), d.getVipTier().ordinal(),
                d.getValidatorReputation(), d.getCivismeScore(), active,
                d.getLastLoginTimestamp(), d.getLastLogoutTimestamp(), d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES),
                dim == null ? "" : dim, x, y, z, end);
    }

    /** Garde partagée : le viewer doit avoir la permission {@code ranks.mod.panel}. */
    public static boolean allowed(ServerPlayer viewer) {
        // This is the same permission that sets the PANEL bit in StaffCapsPacket.
        return StaffPerms.can(viewer, "ranks.mod.panel");
    }

    public static void handle(StaffPanelResponsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientRankData.openStaffPanel(msg));
    }
}
