package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.Reputation;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.live.EventWarp;
import com.solvinix.events.live.EventWarpRegistry;
import com.solvinix.moderation.StaffAudit;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Moving a warp (relocation itself = {@link WarpRegistry#relocate}). Gathers every refusal
 *  for the owner's move and the staff's move:
 *   - the owner is gated by civisme, reputation (warp slots) and a per-warp cooldown;
 *   - a spot inside a staff live-event zone is refused for everyone. */
public final class WarpMoves {
    private WarpMoves() {}

    /** Position taken where the actor stands. */
    public record Spot(String dim, double x, double y, double z, float yaw, float pitch) {
        public static Spot of(ServerPlayer p) {
            return new Spot(p.level().dimension().location().toString(),
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        }
    }

    /** Why the owner can't create or move a warp right now (civisme freeze / reputation), or null if they can. */
    public static String ownerRefusal(PlayerRankData data, boolean move) {
        if (data != null && data.isCivismeFrozen())
            return "Ton civisme est trop bas (sanctions en cours) : "
                    + (move ? "deplacement de warp gele" : "creation de warp gelee") + " jusqu'a remontee.";
        int rep = data != null ? data.getValidatorReputation() : 0;
        // Without rank data, slots are computed from reputation 0, so such a player is always
        // refused.
        int slots = data != null ? Reputation.warpSlots(data) : Reputation.warpSlots(rep);
        if (slots <= 0)
            return "Il te faut 250 de reputation pour " + (move ? "deplacer" : "creer")
                    + " un warp (tu en as " + rep + ").";
        return null;
    }

    /** Refuses a spot inside a live-event zone, or null if the spot is allowed. */
    public static String placeRefusal(String dim, double x, double y, double z) {
        for (EventWarp e : EventWarpRegistry.all())
            if (e != null && e.inZone(dim, x, y, z, 0))
                return "Zone interdite : tu es dans le lieu d'event \u00ab " + e.display()
                        + " \u00bb du staff. Eloigne-toi de " + e.radius + " blocs de son centre.";
        return null;
    }

    /** Minimum delay between two moves of a warp. */
    public static long cooldownMs() { return CommunityConfig.warpMoveCooldownMinutes() * 60_000L; }

    /** Milliseconds before this warp may move again (0 = ready). Staff bypasses it. */
    public static long cooldownLeftMs(Warp w, long now) {
        long cd = cooldownMs();
        // A cooldown of zero or less, or a warp never moved (movedAt <= 0), means ready at once.
        if (w == null || cd <= 0 || w.movedAt <= 0) return 0;
        // The result is clamped to 0..cooldown. With 30 minutes (1,800,000 ms), a move 10 minutes
        // ago leaves 1,200,000 ms. A movedAt in the future never yields more than one full
        // cooldown.
        return Math.max(0, Math.min(cd, w.movedAt + cd - now));
    }

    /** The whole move for ONE warp, refusals in order (existence, position, owner gates and
     *  cooldown unless staff, event zone). Returns the refusal message, or null once moved. */
    public static String move(WarpRegistry reg, Warp w, Spot to, PlayerRankData actor,
                              boolean staff, long now) {
        // The identity check refuses a stale reference: a warp that was removed, or replaced under
        // the same id by another object, is reported as gone.
        if (reg == null || w == null || reg.get(w.id) != w) return "Ce warp n'existe plus.";
        if (to == null || to.dim() == null || to.dim().isEmpty()) return "Position invalide.";
        // Owner gates come before the cooldown, so a frozen or low-reputation owner sees that
        // reason first. Staff skip both.
        if (!staff) {
            String r = ownerRefusal(actor, true);
            if (r != null) return r;
            long left = cooldownLeftMs(w, now);
            if (left > 0)
                return "Prochain deplacement de ton warp dans " + TravelService.formatDelay(left)
                        + " (un deplacement toutes les " + TravelService.formatDelay(cooldownMs()) + ").";
        }
        // The event-zone check applies to staff as well.
        String r = placeRefusal(to.dim(), to.x(), to.y(), to.z());
        if (r != null) return r;
        reg.relocate(w, to.dim(), to.x(), to.y(), to.z(), to.yaw(), to.pitch(), now);
        return null;
    }

    /** Case-insensitive lookup of a warp by name, optionally limited to one owner. */
    public static Warp find(String name, UUID owner) {
        WarpRegistry reg = Ranks.getWarps();
        if (reg == null || name == null) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        Warp partial = null;
        for (Warp w : reg.all()) {
            // A null owner searches every owner's warps.
            if (owner != null && !w.ownerUuid.equals(owner)) continue;
            // An exact name match wins even when a partial match was found earlier. Among partial
            // matches, the first in registry order is kept.
            if (w.name.equalsIgnoreCase(name.trim())) return w; // exact beats partial
            // A blank name never matches partially.
            if (partial == null && !n.isEmpty() && w.name.toLowerCase(Locale.ROOT).contains(n))
                partial = w;
        }
        return partial;
    }

    public static boolean isWarpStaff(ServerPlayer p) {
        PlayerRankData d = p != null && Ranks.getDatabase() != null
                ? Ranks.getDatabase().get(p.getUUID()) : null;
        return d != null && d.getStaffRank().isStaff();
    }

    /** Move the caller's own warp here. Returns true if it moved. */
    public static boolean moveOwn(ServerPlayer p, Warp w) {
        if (p == null) return false;
        // A warp owned by someone else gets the same message as a missing one.
        if (w == null || !w.ownerUuid.equals(p.getUUID())) {
            fail(p, "Tu n'as pas de warp a ce nom."); return false;
        }
        PlayerRankData d = Ranks.getDatabase() != null ? Ranks.getDatabase().get(p.getUUID()) : null;
        // Missing rank data reaches ownerRefusal as null and is refused.
        String err = move(Ranks.getWarps(), w, Spot.of(p), d, false, System.currentTimeMillis());
        if (err != null) { fail(p, err); return false; }
        done(p, w);
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Warp deplace ici : ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" (nom, icone, vedette, visites et decouvertes gardes"
                        + (w.photoStale ? " ; photo a reprendre : Lieux > Warps, ✎ Modifier" : "")
                        + ").").withStyle(ChatFormatting.GRAY)));
        return true;
    }

    /** Staff move: bypasses cooldown, reputation and ownership; recorded in the staff audit. */
    public static boolean moveAsStaff(ServerPlayer p, Warp w, String channel) {
        if (p == null) return false;
        if (!isWarpStaff(p)) { fail(p, "Reserve au staff."); return false; }
        if (w == null) { fail(p, "Aucun warp a ce nom."); return false; }
        // The old position is captured before the move, because the new one is read from the same
        // warp object afterwards.
        String from = w.dim + " " + (int) Math.floor(w.x) + " " + (int) Math.floor(w.y)
                + " " + (int) Math.floor(w.z);
        // Staff pass no actor data; it is only read by the owner gates, which staff skip.
        String err = move(Ranks.getWarps(), w, Spot.of(p), null, true, System.currentTimeMillis());
        if (err != null) { fail(p, err); return false; }
        String to = w.dim + " " + (int) Math.floor(w.x) + " " + (int) Math.floor(w.y)
                + " " + (int) Math.floor(w.z);
        StaffAudit.record(p.getUUID(), p.getName().getString(), w.ownerUuid, w.ownerName,
                "warp_deplacer", "Warp « " + w.name + " » : " + from + " -> " + to, channel);
        done(p, w);
        p.sendSystemMessage(Component.literal("[Staff] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("Warp de " + w.ownerName + " deplace ici : ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" (note dans l'audit staff).").withStyle(ChatFormatting.GRAY)));
        MinecraftServer server = p.getServer();
        // The owner is told only when online and not the acting staff member. Their warp list is
        // refreshed too.
        ServerPlayer owner = server != null && !w.ownerUuid.equals(p.getUUID())
                ? server.getPlayerList().getPlayer(w.ownerUuid) : null;
        if (owner != null) {
            owner.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("Le staff a deplace ton warp ").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(w.photoStale
                            ? " : pense a reprendre sa photo (Lieux > Warps, ✎ Modifier)." : ".")
                            .withStyle(ChatFormatting.GRAY)));
            PacketDistributor.sendToPlayer(owner, WarpsListResponsePacket.buildFor(owner), new CustomPacketPayload[0]);
        }
        return true;
    }

    /** After a successful move: notify travel, log, and refresh the actor's warp list. */
    private static void done(ServerPlayer p, Warp w) {
        TravelService.onPlaceMoved(w, p.getServer());
        // The casts truncate toward zero while the audit floors, so negative coordinates can
        // differ by one: x = -3.5 logs -3 but audits -4.
        Ranks.LOGGER.info("[warps] {} moved warp '{}' of {} to {} {} {} {}",
                p.getName().getString(), w.name, w.ownerName,
                w.dim, (int) w.x, (int) w.y, (int) w.z);
        PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p), new CustomPacketPayload[0]);
    }

    private static void fail(ServerPlayer p, String message) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(message).withStyle(ChatFormatting.RED)));
    }
}
