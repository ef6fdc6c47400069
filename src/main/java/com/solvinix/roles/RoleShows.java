/*
 * Tracks three service roles second by second and asks RoleService for credits when each role's
 * conditions hold. Each second, second() records which players sit in a tavern, advances or ages
 * each performer's show, and then updates fair stalls for the active fair. onToast() is the event
 * path: it checks the guest's recent seat record before crediting the host. All progress lives in
 * static HashMaps keyed by player UUID (seats, stalls, shows, hint times, daily renown), shared by
 * every method and emptied only through clear() or forget().
 */
package com.solvinix.roles;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.GameEvent;
import com.solvinix.events.ritual.FoireService;
import com.solvinix.gesture.GestureService;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.RoomProbe;
import com.solvinix.town.TownLetters;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Rôles de table, de foire et de scène, évalués chaque seconde :
 *  l'aubergiste sert un client assis, le marchand tient un étal de foire,
 *  le ménestrel tient un spectacle de 3 min devant au moins 2 spectateurs
 *  actifs. Le spectateur crédité est celui qui assistait depuis ≥90 s. */
public final class RoleShows {

    private RoleShows() {}

    /**
     * Window after the guest's last seated second during which a toast still counts: 180 000 ms is
     * 3 minutes.
     */
    static final long SEAT_GRACE_MS = 180_000L;
    /** Un visiteur doit rester 2 min près de l'étal. */
    static final int VISIT_SECS = 120;
    /** Représentation complète : 3 min tenues. */
    static final int SHOW_SECS = 180;
    /** Seuil « spectateur » : 90 s de présence. */
    static final int SPECT_SECS = 90;
    /** Trop longtemps à vide → le spectacle est oublié. */
    static final int SHOW_IDLE = 120;
    /** Rayon d'étal tenu. */
    static final double STALL_REACH = 3.0;
    /**
     * Visitor radius around the stall, compared squared (36) against RolePlaces.dist2.
     */
    static final double VISIT_R = 6.0;
    /**
     * Audience radius around the performer, compared squared (256) with distanceToSqr both while
     * counting and when crediting at the end.
     */
    static final double AUDIENCE_R = 16.0;

    /**
     * Caps on newly tracked visitors per stall and spectators per show; players already tracked
     * keep counting past them.
     */
    private static final int MAX_VISITORS = 64;
    private static final int MAX_SPECT = 48;
    /**
     * When reached, the whole renown map is emptied rather than trimmed, so earlier same-day
     * entries are forgotten.
     */
    private static final int MAX_RENOWN_KEYS = 2048;

    /**
     * Last place a player was seen seated: village id, tavern key and the millisecond time of that
     * second, refreshed every second while seated.
     */
    private static final class Seat {
        int bourg;
        long key;
        long at;
    }

    /**
     * One stall held by a player during one fair: packed stall position, fair id, consecutive
     * seconds away, and seconds counted per visitor.
     */
    private static final class Stall {
        long stall;
        UUID foire;
        int away; // secondes hors de l'étal (tolère un détour)
        final Map<UUID, Integer> visitors = new HashMap<>();
    }

    /**
     * Progress of one performance on one stage of one village; secs counts seconds with an
     * audience of at least 2, which need not be consecutive, and spect counts each nearby player's
     * seconds.
     */
    private static final class Show {
        int bourg;
        long stage;
        int secs;  // secondes valides
        int idle;  // secondes à vide
        final Map<UUID, Integer> spect = new HashMap<>();
    }

    private static final Map<UUID, Seat> SEATS = new HashMap<>();
    private static final Map<UUID, Stall> STALLS = new HashMap<>();
    private static final Map<UUID, Show> SHOWS = new HashMap<>();
    /**
     * Time of the last hint per player, used to throttle hints to one per minute.
     */
    private static final Map<UUID, Long> HINTS = new HashMap<>();
    /**
     * Epoch day of the last renown per key "player UUID#village id".
     */
    private static final Map<String, Long> RENOWN_DAY = new HashMap<>();

    /* ---------------------------------------------------------- cycle ---- */

    static void clear() {
        SEATS.clear();
        STALLS.clear();
        SHOWS.clear();
        HINTS.clear();
        RENOWN_DAY.clear();
    }

    /**
     * Drops a player's seat, stall, show and hint state; renown entries stay, since their keys
     * combine player and village.
     */
    static void forget(UUID u) {
        SEATS.remove(u);
        STALLS.remove(u);
        SHOWS.remove(u);
        HINTS.remove(u);
    }

    /* ------------------------------------------------------- la seconde -- */

    static void second(MinecraftServer server, long now) {
        // Without an AFK detector nothing is evaluated this second, not even fair stalls.
        var afk = Ranks.getAfkDetector();
        if (afk == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Seat recording is independent of performing, so a seated performer both refreshes
            // its seat and advances its show.
            if (RolePlaces.seated(p)) noteSeat(p, now);
            if (GestureService.isPerforming(p.getUUID())) {
                show(p, afk);
            } else {
                // Each second a player is not performing ages its show toward removal.
                idleShow(p.getUUID());
            }
        }
        // Stalls are evaluated once per second for the whole server, after the per-player loop.
        foire(afk);
    }

    /* --------------------------------------------------------- table ----- */

    private static void noteSeat(ServerPlayer p, long now) {
        // Only a seat inside a tavern of the player's village is recorded; the record is
        // overwritten, so it reflects the most recent seated second.
        Bourg v = RolePlaces.villageAt(p);
        Bourg.DevSpecial t = RolePlaces.taverneAt(v, p);
        if (t == null) return;
        Seat s = SEATS.computeIfAbsent(p.getUUID(), k -> new Seat());
        s.bourg = v.id;
        s.key = t.key;
        s.at = now;
    }

    /** Un toast entre deux joueurs : l'un peut être crédité aubergiste pour
     *  avoir servi l'autre, sinon on tente dans l'autre sens. */
    public static void onToast(ServerPlayer host, ServerPlayer guest) {
        // Either player may be the server, so both directions are tried; a successful first credit
        // skips the reverse try.
        if (RoleService.server == null || host == null || guest == null) return;
        if (serve(host, guest)) return;
        serve(guest, host);
    }

    private static boolean serve(ServerPlayer host, ServerPlayer guest) {
        Bourg v = RolePlaces.villageAt(host);
        // The host must be a keeper of the village it stands in and the guest must not be one, so
        // two keepers cannot credit each other.
        if (v == null || !RolePlaces.keeps(v, host.getUUID())) return false;
        Bourg.DevSpecial t = RolePlaces.taverneAt(v, host);
        if (t == null || RolePlaces.keeps(v, guest.getUUID())) return false;
        long now = System.currentTimeMillis();
        Seat s = SEATS.get(guest.getUUID());
        // Example: guest last seated at 1 000 000 ms in the same tavern, toast at 1 150 000 ms:
        // 150 000 ≤ 180 000, so the host is credited; a seat in another tavern or village does not
        // count.
        if (s != null && s.bourg == v.id && s.key == t.key
                && now - s.at <= SEAT_GRACE_MS) {
            return RoleService.credit(host, guest, "aubergiste", true);
        }
        // Only reached when the host stands in a tavern of a village it keeps, so toasts between
        // ordinary players never trigger this hint.
        hint(host, now, "Ton client doit s'etre assis a une table");
        return false;
    }

    private static void hint(ServerPlayer p, long now, String text) {
        Long last = HINTS.get(p.getUUID());
        // Example: a hint shown at 10 000 ms suppresses further ones for that player until 70 000
        // ms.
        if (last != null && now - last < 60_000) return;
        HINTS.put(p.getUUID(), now);
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2615", 0xE3A857),
                Component.literal("Servir une tournee"),
                Component.literal(text).withStyle(ChatFormatting.GRAY),
                0xE3A857);
    }

    /* ----------------------------------------------------------- foire ---- */

    private static void foire(com.solvinix.tracking.AfkDetector afk) {
        GameEvent e = FoireService.activeFoire();
        BourgRegistry reg = BourgRegistry.get();
        // A null village here covers no active fair, no registry and a negative village id; these,
        // and an unloaded dimension, close every stall below.
        Bourg v = (e == null || reg == null || e.villageId < 0)
                ? null : reg.get(e.villageId);
        ServerLevel level = v == null ? null
                : com.solvinix.Ranks.levelByDim(v.dim);
        if (level == null) { STALLS.clear(); return; }
        // Acquisition des étals autour de la place.
        double r = v.radius + 16;
        // Candidates are active players not yet holding a stall, within the village radius plus 16
        // blocks, compared squared on the horizontal plane.
        double r2 = r * r;
        for (ServerPlayer p : level.players()) {
            if (STALLS.containsKey(p.getUUID())) continue;
            if (v.dist2(p.getX(), p.getZ()) > r2) continue;
            if (!afk.isActive(p)) continue;
            long stall = RolePlaces.stallNear(v, p, STALL_REACH);
            // Long.MIN_VALUE means no stall within reach; a stall already held cannot be taken, so
            // each stall has at most one holder.
            if (stall == Long.MIN_VALUE || held(stall)) continue;
            Stall s = new Stall();
            s.stall = stall;
            s.foire = e.id;
            STALLS.put(p.getUUID(), s);
        }
        // Suivi des étals tenus.
        var it = STALLS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer m = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            Stall s = entry.getValue();
            // A squared distance of 18.0 is about 4.24 blocks, a little more than the 3-block
            // acquisition reach, so small moves do not count as leaving.
            boolean here = m != null && m.serverLevel() == level
                    && s.foire.equals(e.id)
                    && RolePlaces.dist2(m, s.stall) <= 18.0
                    && afk.isActive(m);
            if (!here) {
                // Hors de l'étal : détour toléré (60 s) ou départ de la foire
                // (présence requise → on ferme).
                if (++s.away > 60 || m == null || !s.foire.equals(e.id)) {
                    it.remove();
                }
                continue;
            }
            // Any second back in place restores the full detour allowance.
            s.away = 0;
            visitors(level, m, s, e, afk);
        }
    }

    /**
     * Linear scan, so cost grows with the number of held stalls.
     */
    private static boolean held(long stall) {
        for (Stall s : STALLS.values()) {
            if (s.stall == stall) return true;
        }
        return false;
    }

    private static void visitors(ServerLevel level, ServerPlayer m, Stall s,
                                 GameEvent e,
                                 com.solvinix.tracking.AfkDetector afk) {
        double r2 = VISIT_R * VISIT_R;
        int sy = RoomProbe.unpackY(s.stall);
        for (ServerPlayer q : level.players()) {
            // Visitors must be within 6 blocks of the stall by RolePlaces.dist2 and within 4
            // blocks of its height.
            if (q == m || RolePlaces.dist2(q, s.stall) > r2) continue;
            if (Math.abs(q.getY() - sy) > 4) continue;
            if (!afk.isActive(q)) continue;
            Integer t = s.visitors.get(q.getUUID());
            // A new visitor is ignored once 64 are tracked; known ones keep counting.
            if (t == null && s.visitors.size() >= MAX_VISITORS) continue;
            // Visitor seconds accumulate over the whole life of the stall and are not reset when
            // the visitor steps away.
            int secs = (t == null ? 0 : t) + 1;
            s.visitors.put(q.getUUID(), secs);
            // Crediting on the exact 120th second fires at most once per visitor per stall, since
            // the counter only grows.
            if (secs == VISIT_SECS
                    && RoleService.credit(m, q, "marchand", false)) {
                // Le tampon de foire ne suit qu'un crédit accordé.
                com.solvinix.events.ritual.FoireService.grantStamp(e, q);
            }
        }
    }

    /* ---------------------------------------------------------- Piste ---- */

    private static void show(ServerPlayer p,
                             com.solvinix.tracking.AfkDetector afk) {
        Bourg v = RolePlaces.villageAt(p);
        long stage = RolePlaces.stageAt(v, p);
        // Stage 0 means the performer is not on a stage; that second counts as idle, just like not
        // performing.
        if (stage == 0L || !afk.isActive(p)) {
            idleShow(p.getUUID());
            return;
        }
        Show s = SHOWS.get(p.getUUID());
        // Moving to another stage or village starts a new show, dropping previous progress and
        // spectator counts.
        if (s == null || s.bourg != v.id || s.stage != stage) {
            s = new Show();
            s.bourg = v.id;
            s.stage = stage;
            SHOWS.put(p.getUUID(), s);
        }
        int audience = 0;
        double r2 = AUDIENCE_R * AUDIENCE_R;
        for (ServerPlayer q : p.serverLevel().players()) {
            if (q == p || q.distanceToSqr(p) > r2) continue;
            if (q.isSpectator()) continue;
            if (!afk.isActive(q)) continue;
            audience++;
            Integer t = s.spect.get(q.getUUID());
            // Beyond 48 tracked spectators, new ones still count toward the audience but accrue no
            // seconds.
            if (t == null && s.spect.size() >= MAX_SPECT) continue;
            // Spectators accrue seconds even when the audience is below 2 and secs does not move.
            s.spect.put(q.getUUID(), (t == null ? 0 : t) + 1);
        }
        // With fewer than two active watchers secs stays put; idle rises here, but removal is only
        // checked in idleShow.
        if (audience < 2) {
            s.idle++;
            return;
        }
        s.idle = 0;
        s.secs++;
        // Example: with 2 or more watchers every second, the show completes after 180 such
        // seconds.
        if (s.secs >= SHOW_SECS) endShow(p, v, s);
    }

    private static void idleShow(UUID u) {
        Show s = SHOWS.get(u);
        if (s == null) return;
        // Removal happens once idle passes 120; that count includes seconds on stage with too
        // small an audience and resets only on a second with an audience of 2 or more.
        if (++s.idle > SHOW_IDLE) SHOWS.remove(u);
    }

    private static void endShow(ServerPlayer p, Bourg v, Show s) {
        int counted = 0;
        net.minecraft.server.MinecraftServer server = p.getServer();
        for (var entry : s.spect.entrySet()) {
            // A spectator needs at least 90 counted seconds and must still be online and within 16
            // blocks when the show completes.
            if (entry.getValue() < SPECT_SECS || server == null) continue;
            ServerPlayer q = server.getPlayerList().getPlayer(entry.getKey());
            if (q == null || q.distanceToSqr(p) > AUDIENCE_R * AUDIENCE_R) {
                continue;
            }
            // counted includes only credits that RoleService actually granted.
            if (RoleService.credit(p, q, "menestrel", true)) counted++;
        }
        // Tout spectacle complet est consommé.
        SHOWS.remove(p.getUUID());
        // La renommée couronne un vrai public, hors mandat, une fois par jour.
        if (counted > 0 && !RolePlaces.keeps(v, p.getUUID())) renown(v, p);
    }

    private static void renown(Bourg v, ServerPlayer p) {
        // LocalDate.now() uses the default time zone, so renown resets at local midnight.
        long today = LocalDate.now().toEpochDay();
        String key = p.getUUID() + "#" + v.id;
        Long last = RENOWN_DAY.get(key);
        // At most one renown per player and village per day, unless the cap below empties the map.
        if (last != null && last == today) return;
        if (RENOWN_DAY.size() >= MAX_RENOWN_KEYS) RENOWN_DAY.clear();
        RENOWN_DAY.put(key, today);
        TownLetters.noteRenown(v, p.getUUID());
    }
}
