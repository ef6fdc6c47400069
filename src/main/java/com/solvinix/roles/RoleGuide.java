/*
 * Tracks guided-tour sessions keyed by the guide's UUID, measures how long other players stay near
 * each guide, and credits a guide when a follower stamps a place. start opens a session or extends
 * it to one hour, and stop removes it. A new session notifies nearby players, at most once every
 * ten minutes per guide. second expires sessions, drops those whose guide is offline, and adds one
 * to each nearby follower's window, so the counts are seconds only if it runs once per second.
 * onStamp picks the closest eligible guide whose follower has at least 180 counted seconds in the
 * last ten minutes, and passes that guide to RoleService.credit under "arpenteur".
 */
package com.solvinix.roles;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.TravelPlace;
import com.solvinix.events.TravelService;
import com.solvinix.persona.PersonaService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * La visite guidée : le guide est reconnu quand un joueur qui l'a suivi assez
 * longtemps fait tamponner un lieu. Chaque nouvelle session prévient les joueurs proches.
 */
public final class RoleGuide {

    private RoleGuide() {}

    static final long SESSION_MS = 60 * 60_000L;       // une heure
    static final long INVITE_EVERY_MS = 10 * 60_000L;  // convie les voisins au plus sur ce rythme
    static final double RANGE = 64.0;                  // distance guide-joueur au moment du tampon
    static final double FOLLOW_R = 32.0;               // le rayon "tout près de toi"
    static final int FOLLOW_SECS = 180;                // 3 min de suivi requises dans la fenêtre
    /**
     * Number of one-minute buckets in Follow, and also the window width in minutes used by recent.
     */
    static final int WINDOW_MIN = 10;
    private static final double INVITE_R = 32.0;
    private static final int COLOR = 0x7FC8E0;

    /** Fenêtre glissante de 10 minutes : secondes passées près du guide, minute par minute. */
    private static final class Follow {
        /** écriture minute par minute, on recycle les vieux seaux */
        final long[] minute = new long[WINDOW_MIN];
        /**
         * Parallel to minute: secs[i] counts the ticks recorded during the minute stored in
         * minute[i].
         */
        final int[] secs = new int[WINDOW_MIN];

        /**
         * The slot is the minute number modulo 10. A slot still holding an older minute is reset
         * before counting: minute 1234 uses slot 4 and clears whatever minute 1224 left there.
         */
        void tick(long min) {
            int i = (int) (min % WINDOW_MIN);
            if (minute[i] != min) { minute[i] = min; secs[i] = 0; }
            secs[i]++;
        }

        /**
         * Sums the buckets whose minute is greater than min-10. For min=1234 this covers minutes
         * 1225 to 1234, and stale slots are ignored even if they were not yet overwritten. Fresh
         * arrays hold minute 0, which is excluded for any current epoch minute.
         */
        int recent(long min) {
            int n = 0;
            for (int i = 0; i < WINDOW_MIN; i++)
                if (minute[i] > min - WINDOW_MIN) n += secs[i];
            return n;
        }
    }

    /**
     * end is the epoch millisecond at which the session expires; follow maps each follower's UUID
     * to their window.
     */
    private static final class Session {
        long end;
        final Map<UUID, Follow> follow = new HashMap<>();
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> INVITED = new HashMap<>(); // guide → dernière invitation
    /**
     * Caps new followers per session only; players already tracked keep counting.
     */
    private static final int MAX_FOLLOWERS = 64;
    /**
     * When INVITED reaches this size it is emptied entirely, which also resets every guide's
     * invitation cooldown.
     */
    private static final int MAX_INVITES = 1024;

    static void clear() { SESSIONS.clear(); INVITED.clear(); }

    /**
     * Drops only the session; the invitation timestamp in INVITED is kept, so the cooldown
     * survives.
     */
    static void forget(UUID u) { SESSIONS.remove(u); }

    // ---- commandes ----------------------------------------------------------------------

    @Nullable
    static String start(ServerPlayer p) {
        if (p.isSpectator()) return "Indisponible en spectateur.";
        long now = System.currentTimeMillis();
        Session s = SESSIONS.get(p.getUUID());
        // Restarting while already guiding resets end to one hour from now, keeps the followers'
        // windows and skips invitations.
        boolean extend = s != null;
        if (s == null) { s = new Session(); SESSIONS.put(p.getUUID(), s); }
        s.end = now + SESSION_MS;
        RanksPopups.toast(p, RanksPopups.glyphIcon("⌖", COLOR),
            Component.literal((extend ? "Visite guidee prolongee" : "Visite guidee") + " · 60 min")
                .withStyle(st -> st.withColor(COLOR)),
            Component.literal("Tes voyageurs comptent apres 3 min avec toi")
                .withStyle(ChatFormatting.GRAY), COLOR);
        if (!extend) invite(p, now);
        return null;
    }

    private static void invite(ServerPlayer p, long now) {
        Long last = INVITED.get(p.getUUID());
        // Within ten minutes of this guide's last invitation, nobody is notified again.
        if (last != null && now - last < INVITE_EVERY_MS) return;
        if (INVITED.size() >= MAX_INVITES) INVITED.clear();
        INVITED.put(p.getUUID(), now);
        String name = RoleService.nameOf(p);
        double r2 = INVITE_R * INVITE_R;
        for (ServerPlayer q : p.serverLevel().players()) {
            // Only players in the guide's level within 32 blocks are notified, and only when
            // PersonaService says they accept scenes.
            if (q == p || q.distanceToSqr(p) > r2) continue;
            if (!PersonaService.acceptsScenes(q.getUUID())) continue;
            RanksPopups.toast(q, RanksPopups.glyphIcon("⌖", COLOR),
                Component.literal(name + " guide une visite").withStyle(st -> st.withColor(COLOR)),
                Component.literal("Suis-le et decouvre de nouveaux lieux")
                    .withStyle(ChatFormatting.GRAY), COLOR);
        }
    }

    @Nullable
    static String stop(ServerPlayer p) {
        // Returns the failure text when no session exists; otherwise the removal itself ends the
        // session.
        if (SESSIONS.remove(p.getUUID()) == null) return "Tu ne guides pas de visite.";
        RanksPopups.toast(p, RanksPopups.glyphIcon("⌖", COLOR),
            Component.literal("Visite guidee terminee"),
            Component.literal("/rank metiers pour voir tes voyageurs guides")
                .withStyle(ChatFormatting.GRAY), COLOR);
        return null;
    }

    // ---- suivi --------------------------------------------------------------------------

    /** Comptage de présence autour des guides et expiration des sessions. */
    static void second(MinecraftServer server, long now) {
        if (SESSIONS.isEmpty()) return;
        // Epoch minute number, computed the same way in onStamp so that both index the same
        // buckets.
        long min = now / 60_000L;
        double r2 = FOLLOW_R * FOLLOW_R;
        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            ServerPlayer g = server.getPlayerList().getPlayer(en.getKey());
            // Expired sessions and sessions whose guide is offline are removed through the
            // iterator, which permits removal during iteration; only an online guide is told.
            if (now >= en.getValue().end || g == null) {
                it.remove();
                if (g != null)
                    RanksPopups.toast(g, RanksPopups.glyphIcon("⌖", COLOR),
                        Component.literal("Visite guidee terminee"),
                        Component.literal("60 min ecoulees · /rank metiers visite pour repartir")
                            .withStyle(ChatFormatting.GRAY), COLOR);
                continue;
            }
            Map<UUID, Follow> follow = en.getValue().follow;
            // Counts only non-spectators in the guide's level within FOLLOW_R blocks.
            for (ServerPlayer q : g.serverLevel().players()) {
                if (q == g || q.isSpectator() || q.distanceToSqr(g) > r2) continue;
                Follow f = follow.get(q.getUUID());
                if (f == null) {
                    if (follow.size() >= MAX_FOLLOWERS) continue;
                    follow.put(q.getUUID(), f = new Follow());
                }
                f.tick(min);
            }
        }
    }

    /** Un tampon : le guide suivi assez longtemps et le plus proche est reconnu. */
    public static void onStamp(ServerPlayer p, UUID placeId) {
        // Nothing to do when no tours are running or the server reference is unset.
        if (p == null || SESSIONS.isEmpty() || RoleService.server == null) return;
        long now = System.currentTimeMillis();
        long min = now / 60_000L;
        TravelPlace place = TravelService.place(placeId);
        // The place owner is looked up so that an owner who is guiding cannot be credited for
        // their own place.
        UUID owner = place != null ? place.placeOwner() : null;
        double r2 = RANGE * RANGE;
        double best = Double.MAX_VALUE;
        ServerPlayer guide = null;
        for (var en : SESSIONS.entrySet()) {
            // Ni le joueur lui-même, ni le propriétaire du lieu ne comptent comme guide.
            if (en.getKey().equals(p.getUUID()) || en.getKey().equals(owner)) continue;
            // A session past its end but not yet swept by second is ignored here.
            if (now >= en.getValue().end) continue;
            Follow f = en.getValue().follow.get(p.getUUID());
            // The stamping player must have at least FOLLOW_SECS counted ticks near this guide
            // within the ten-minute window.
            if (f == null || f.recent(min) < FOLLOW_SECS) continue;
            ServerPlayer g = RoleService.server.getPlayerList().getPlayer(en.getKey());
            if (g == null || g.serverLevel() != p.serverLevel()) continue;
            double d = g.distanceToSqr(p);
            // The guide must be within RANGE of the player; strict < keeps the first guide found
            // when two are at the same distance.
            if (d <= r2 && d < best) { best = d; guide = g; }
        }
        if (guide == null) return;
        // The toast and the debug log happen only when RoleService.credit reports that the credit
        // was counted.
        if (RoleService.credit(guide, p, "arpenteur", false)) {
            RanksPopups.toast(p, RanksPopups.glyphIcon("⌖", COLOR),
                Component.literal("Tampon avec " + RoleService.nameOf(guide))
                    .withStyle(st -> st.withColor(COLOR)),
                Component.literal("Visite guidee").withStyle(ChatFormatting.GRAY), COLOR);
            Ranks.LOGGER.debug("[roles] {} guided {} to {}",
                RoleService.nameOf(guide), RoleService.nameOf(p), placeId);
        }
    }
}
