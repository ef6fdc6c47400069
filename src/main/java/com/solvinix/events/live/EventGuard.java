/*
 * Keeps live-event participants inside their event's zone and keeps outsiders out of reserved
 * zones by ruling on each requested teleport, and records recent combat per player from
 * incoming-damage events. allowTeleport checks the event's own pass set first, then the player's
 * own session, then every reserved live session in turn. Refusals reach the player through tell,
 * which limits how often a message is shown. LAST_COMBAT and LAST_TOLD are keyed by player UUID
 * and emptied on logout, so inCombat only sees hits from the current connection.
 */
package com.solvinix.events.live;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Les gardes des events en direct :
 * <ul>
 *   <li><b>teleportations</b> (appele par le mixin de {@code ServerPlayer.teleportTo}) : un
 *       participant ne quitte pas la zone de son event par /home, /spawn, warps ou tpa (seules les
 *       teleportations de l'event, listees dans {@link EventLive#PASS}, passent) ; personne
 *       d'autre n'entre par teleportation dans la zone d'un event reserve aux participants ;</li>
 *   <li><b>combat</b> : un joueur qui a donne ou recu des degats d'une entite vivante il y a moins
 *       de 10 s est « en combat » et ne peut pas partir en event.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "ranks")
public final class EventGuard {

    private EventGuard() {}

    /** Duree pendant laquelle un joueur reste « en combat » apres un coup. */
    static final long COMBAT_MS = 10_000L;
    /** Marge autour de la zone d'un event pour les teleportations internes (blocs). */
    static final int ZONE_MARGIN = 8;
    /** Anti-spam du message de refus (ms). */
    private static final long TELL_GAP_MS = 2_000L;

    /** Dernier coup donne ou recu, par joueur. */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * Time of the last refusal message per player; only tell reads and writes it, to space
     * messages out.
     */
    private static final Map<UUID, Long> LAST_TOLD = new HashMap<>();

    /** Le joueur a-t-il donne ou recu des degats de combat il y a moins de 10 s ? */
    public static boolean inCombat(ServerPlayer p) {
        if (p == null) return false;
        Long at = LAST_COMBAT.get(p.getUUID());
        // Uses wall-clock milliseconds, so the window does not depend on tick rate: a hit stamped
        // at 5 000 keeps the player in combat until 14 999, and a player never hit is never in
        // combat.
        return at != null && System.currentTimeMillis() - at < COMBAT_MS;
    }

    /**
     * Une teleportation de {@code p} vers ({@code x}, {@code y}, {@code z}) dans {@code level}
     * (null = son niveau actuel) est-elle permise ? Un refus previent le joueur.
     */
    public static boolean allowTeleport(ServerPlayer p, ServerLevel level, double x, double y, double z) {
        // A null player is never blocked.
        if (p == null) return true;
        UUID id = p.getUUID();
        // The event's own teleports (entry, recall, exit) always pass.
        if (EventLive.PASS.contains(id)) return true;
        // Dimension key of the destination, taken from the player's current level when no target
        // level is given; inZone compares it together with the coordinates.
        String dim = (level != null ? level : p.level()).dimension().location().toString();

        // A player who belongs to a session is judged only against that event's zone and never
        // reaches the reserved-zone loop below.
        EventSession s = EventLive.sessionOf(id);
        if (s != null) {
            // Inside the event, the zone test adds ZONE_MARGIN (8 blocks) around the warp's zone,
            // while outsiders are tested below with a margin of 0.
            EventWarp w = EventLive.warpOf(s);
            // Without a known warp there is no zone to keep the player in.
            if (w == null || w.inZone(dim, x, y, z, ZONE_MARGIN)) return true;
            tell(p, "Tu es dans l'event « " + s.title + " » : tu ne peux pas partir seul."
                    + " Demande ta sortie avec /rank event sortie.");
            return false;
        }

        // Reserved zones: only participants (and whoever runs the event) may teleport in.
        for (EventSession live : EventLive.live()) {
            if (!live.reserved) continue;
            EventWarp w = EventLive.warpOf(live);
            if (w == null || !w.inZone(dim, x, y, z, 0)) continue;
            // The first reserved zone that contains the destination decides alone: players for
            // whom EventLive.controls holds, or who have permission level 2, pass; anyone else is
            // refused without looking at later sessions.
            if (EventLive.controls(p, live) || p.hasPermissions(2)) return true;
            tell(p, "La zone de l'event « " + live.title + " » est reservee a ses participants.");
            return false;
        }
        return true;
    }

    private static void tell(ServerPlayer p, String msg) {
        long now = System.currentTimeMillis();
        Long last = LAST_TOLD.get(p.getUUID());
        // At most one message per TELL_GAP_MS: a second refusal 1 500 ms after the first shows
        // nothing, but the caller still refuses the teleport.
        if (last != null && now - last < TELL_GAP_MS) return;
        LAST_TOLD.put(p.getUUID(), now);
        EventLive.EventMsg.send(p, EventLive.EventMsg.line().append(EventLive.EventMsg.bad(msg)));
    }

    /** Un coup entre entites vivantes marque la victime joueur et l'attaquant joueur. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        Entity by = e.getSource().getEntity();
        // Only hits whose source entity is a living entity other than the victim count; sources
        // with no entity, non-living sources and self-inflicted damage are ignored.
        if (!(by instanceof LivingEntity) || by == e.getEntity()) return;
        long now = System.currentTimeMillis();
        // Each side is marked only if it is a server player, both with the same timestamp, so a
        // fight against a mob marks only the player.
        if (e.getEntity() instanceof ServerPlayer victim) LAST_COMBAT.put(victim.getUUID(), now);
        if (by instanceof ServerPlayer attacker) LAST_COMBAT.put(attacker.getUUID(), now);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Both entries are dropped on logout, so combat state and the message spacing do not carry
        // over a reconnection.
        LAST_COMBAT.remove(e.getEntity().getUUID());
        LAST_TOLD.remove(e.getEntity().getUUID());
    }
}
