package com.solvinix.town;

import com.solvinix.network.FxBurstPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Declaration de guerre mise en scene : un heraut (et un tambour) de l'attaquant
 * vient au mat du village vise, les cloches sonnent et la proclamation tombe.
 * Sans spectateur proche, ou si la scene ne peut se monter, le crieur annonce
 * simplement la ligne.
 */
final class TownWarScene {
    private TownWarScene() {}

    private static final int MAX = 64; // annonces en attente simultanees ; la plus ancienne saute au-dela
    /**
     * The radius is in blocks and is measured on x and z only; height is ignored.
     */
    private static final double SPECTATOR = 40.0;
    /**
     * Tick constants: ARRIVE 200 ticks (10 s), TRY 100 (5 s), WINDOW 3600 (3 min), STAGE 2400 (2
     * min).
     */
    private static final long ARRIVE = 10 * 20L;
    private static final long TRY = 5 * 20L;
    private static final long WINDOW = 180 * 20L; // delai max avant repli sur le crieur
    // Delai pour que la scene se rassemble, puis repli sur le crieur.
    private static final long STAGE = 120 * 20L;

    /** Annonce en attente pour un village. */
    private static final class Pending {
        int bourg;
        String line;
        long until;     // abandon si la scene n'est pas montee avant
        long nextTry;
        long stagedUntil;   // abandon si la scene n'a pas demarre avant
        long runningSince = -1; // debut de la scene (rythme des cloches)
        int sceneId = -1;
        int strokes;        // coups deja sonnes
        TownState st;       // etat qui porte la scene
        TownGuests.Journey team; // trajet du heraut et du tambour
    }

    // Ordre d'insertion : la plus ancienne annonce est la premiere retiree.
    private static final Map<Integer, Pending> PENDING = new LinkedHashMap<>();

    /** Vide les annonces en attente. */
    static void clear() { PENDING.clear(); }

    /** Lance la venue du heraut si des joueurs sont proches, sinon annonce par le crieur. */
    static void declare(Bourg attacker, Bourg b, String line) {
        if (b == null || line == null) return;
        if (attacker == null || !near(b, SPECTATOR)) {
            TownPacts.crier(b, line);
            return;
        }
        long now = TownService.now();
        List<TownGuests.Member> team = new ArrayList<>(2);
        // The role bytes 10 and 7 must match the herald and drum checks in stage().
        team.add(TownGuests.challenger(-1, 7,
                TownPool.stableSeed(attacker, 123), (byte) 10));
        team.add(TownGuests.challenger(-1, 29,
                TownPool.stableSeed(attacker, 124), (byte) 7));
        TownGuests.Journey j = TownGuests.newChallenge(attacker, b, now, now + ARRIVE, team, -1);
        if (j == null) { TownPacts.crier(b, line); return; }
        // Removing before put also moves the village to the end of the insertion order, so it is
        // not the first to be evicted.
        Pending old = PENDING.remove(b.id);
        if (old != null) finish(old, now, false); // une seule annonce par village
        // At MAX, the oldest pending announcement is ended without being proclaimed by the crier.
        if (PENDING.size() >= MAX) {
            Iterator<Pending> it = PENDING.values().iterator();
            finish(it.next(), now, false);
            it.remove();
        }
        Pending p = new Pending();
        p.bourg = b.id;
        p.line = line;
        p.team = j;
        p.until = now + WINDOW;
        p.nextTry = now + ARRIVE;
        PENDING.put(b.id, p);
    }

    /** Ligne a proclamer pour cette scene, ou null si elle ne correspond a aucune annonce en attente. */
    static String sceneLine(TownState s, int sceneId) {
        if (s == null) return null;
        Pending p = PENDING.get(s.b.id);
        // Only the scene this announcement requested, on the same state object, gets the line.
        return p != null && p.st == s && p.sceneId == sceneId ? p.line : null;
    }

    /** Suit les annonces : monte la scene quand c'est possible, sonne les cloches,
     *  et se replie sur le crieur aux echeances. */
    static void tick(long now) {
        if (PENDING.isEmpty()) return;
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            Bourg b = TownDiplomacy.bourg(p.bourg);
            if (b == null) { // village disparu
                finish(p, now, false);
                it.remove();
                continue;
            }
            // Once a scene exists, WINDOW no longer applies; only the STAGE deadline and the scene
            // status end the announcement.
            if (p.sceneId >= 0) {
                int st = TownScenes.status(p.st, p.sceneId);
                if (st == 1) bells(p, b, now);
                if (st == -1) { // scene terminee ou perdue
                    finish(p, now, false);
                    it.remove();
                    continue;
                }
                if (st == 0 && now > p.stagedUntil) {
                    TownScenes.cancelStaging(p.st, p.sceneId, now, "declaration : pas rassemblee en 2 min");
                    TownPacts.crier(b, p.line);
                    finish(p, now, false);
                    it.remove();
                }
                continue;
            }
            if (now > p.until) { // pas de scene a temps : le crieur annonce
                TownPacts.crier(b, p.line);
                finish(p, now, false);
                it.remove();
                continue;
            }
            // Staging is retried every TRY ticks, and only while a player is within SPECTATOR.
            // Otherwise the crier takes over when WINDOW runs out.
            if (now < p.nextTry) continue;
            p.nextTry = now + TRY;
            if (near(b, SPECTATOR)) stage(p, b, now);
        }
    }

    private static final int[] STROKES = {172, 192, 212}; // instants des coups, en ticks depuis le debut de la scene

    /** Couleur de l'effet a chaque coup de cloche. */
    private static final int DONG = 0xFFD9A93A;

    /** Sonne les coups de cloche dus, avec un effet visuel a chaque coup. */
    private static void bells(Pending p, Bourg b, long now) {
        // The bell clock starts on the first tick the scene reports status 1.
        if (p.runningSince < 0) p.runningSince = now;
        // The loop catches up on every stroke that came due, so a late tick rings all missed
        // strokes at once. Strokes fall 1 s apart, starting 172 ticks in.
        while (p.strokes < STROKES.length && now - p.runningSince >= STROKES[p.strokes]) {
            p.strokes++;
            TownMast.ringBell(b, true);
            ServerLevel level = TownService.levelOf(b.dim);
            if (level != null) FxBurstPacket.sendAt(level, b.x + 0.5, b.y + 3.2, b.z + 0.5,
                    "checkpoint", DONG, "DONG !", 0);
        }
    }

    /** Termine le trajet du heraut et de son escorte. */
    private static void finish(Pending p, long now, boolean ignored) {
        // This only ends the journey; callers remove the entry from PENDING themselves.
        if (p.team != null) TownGuests.endNow(p.team, now);
        p.team = null;
    }

    /** Demande la scene au mat avec le heraut et, s'il est la, le tambour. */
    private static void stage(Pending p, Bourg b, long now) {
        TownSim.Fig herald = null, drum = null;
        for (TownGuests.Guest g : TownGuests.members(p.team)) {
            TownSim.Fig f = figOf(b.id, g);
            if (f == null) continue;
            if (g.m.role == 10) herald = f;
            else if (g.m.role == 7) drum = f;
        }
        if (herald == null) return; // heraut pas encore present : on reessaiera
        TownState st = sceneState(b, b.x + 0.5, b.y, b.z + 0.5, now);
        if (st == null) return;
        TownGrid g = st.grid;
        // If the village position is outside the grid, the grid's start cell stands in for the
        // mast.
        int mast = g.cellAt(b.x, b.z) >= 0 ? g.cellAt(b.x, b.z) : g.startCell;
        if (mast < 0) return;
        int cell = nearMast(g, g.cellX(mast), g.cellZ(mast));
        if (cell < 0) return;
        byte yaw = TownGrid.yawByte(TownGrid.yawTowards(
                g.cellX(mast) + 0.5, g.cellZ(mast) + 0.5,
                g.cellX(cell) + 0.5, g.cellZ(cell) + 0.5));
        List<TownSim.Fig> cast = new ArrayList<>(2);
        cast.add(herald);
        if (drum != null) cast.add(drum);
        // A negative id leaves the announcement unstaged, so the next try requests again.
        int id = TownScenes.request(st, 57, cell, yaw, cast, now);
        if (id < 0) return;
        p.st = st;
        p.sceneId = id;
        p.stagedUntil = now + STAGE;
    }

    /** Figurant d'un invite : le sien s'il existe (null s'il est detache), sinon celui de l'hote client. */
    private static TownSim.Fig figOf(int hostId, TownGuests.Guest g) {
        if (g.fig != null) return g.fig.detached ? null : g.fig;
        SimBourg c = TownGuests.clientHostOf(hostId);
        // Only the low byte of gid is used as the index, bounded by the host's figure array.
        int id = g.gid & 0xff;
        return c != null && id < c.sceneFigs.length ? c.sceneFigs[id] : null;
    }

    /** Cellule praticable autour du mat, a distance 2 ou 3, la plus degagee vers l'exterieur. */
    private static int nearMast(TownGrid g, int originX, int originZ) {
        int best = -1;
        int bestScore = -1;
        for (int dz = -3; dz <= 3; dz++)
            for (int dx = -3; dx <= 3; dx++) {
                // Only the 24 cells at Chebyshev distance 2 or 3 from the mast are candidates.
                int r = Math.max(Math.abs(dx), Math.abs(dz));
                if (r < 2) continue; // pas trop pres du mat
                int c = g.cellAt(originX + dx, originZ + dz);
                if (c < 0 || !g.walkable(c) || (g.cellFlags[c] & 8) != 0) continue;
                int score = 0;
                for (int k = 1; k <= 7; k++) { // cellules praticables dans la meme direction
                    // For a cell on an axis one signum is 0, so the outward scan runs along that
                    // axis only.
                    int cc = g.cellAt(originX + dx + Integer.signum(dx) * k, originZ + dz + Integer.signum(dz) * k);
                    if (cc >= 0 && g.walkable(cc)) score++;
                }
                // Strict > keeps the first best cell in scan order on ties.
                if (score > bestScore) { bestScore = score; best = c; }
            }
        return best;
    }

    /** Etat pour la scene : celui du serveur s'il est pret, sinon l'ombre de la simulation si sa grille couvre le lieu. */
    private static TownState sceneState(Bourg b, double x, double y, double z, long now) {
        TownState s = TownService.state(b.id);
        // A ready server state without a grid gives null rather than falling back to the
        // simulation.
        if (s != null && s.ready && !s.simShadow) return s.grid != null ? s : null;
        SimBourg cb = TownSimServer.get(b.id);
        if (cb != null && cb.figsLive && TownSimScenes.gridAt(cb, x, y, z, now)) {
            TownState sh = cb.shadow;
            return sh != null && sh.grid != null ? sh : null;
        }
        return null;
    }

    private static boolean near(Bourg b, double r) {
        MinecraftServer server = TownService.server();
        if (server == null) return false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (TownService.ignored(p) || !TownService.sameDim(p, b)) continue;
            double dx = p.getX() - (b.x + 0.5), dz = p.getZ() - (b.z + 0.5);
            if (dx * dx + dz * dz <= r * r) return true;
        }
        return false;
    }
}
