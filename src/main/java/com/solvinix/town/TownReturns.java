package com.solvinix.town;

import com.solvinix.network.town.TownFigure;

import java.time.LocalDate;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Accueil au retour : quand un joueur revient dans un bourg, le crieur
 * annonce son retour et un habitant dehors le salue. Au plus une fois par
 * joueur, par bourg et par jour.
 */
public final class TownReturns {
    private TownReturns() { }

    /** once per player per bourg per DAY. */
    private static final java.util.Map<String, Long> PLAYED = new java.util.LinkedHashMap<>();
    private static final int KEEP = 1024;
    /** delai max d'attente de l'accueil avant d'abandonner. */
    private static final long GRACE_MS = 60_000;
    /** premiere arrivee non servie : {bourgId, millis epoch}, cle = uuid. */
    private static final java.util.Map<java.util.UUID, long[]> WAITING = new java.util.HashMap<>();

    /**
     * Appelee a chaque entree du joueur dans un bourg. Renvoie true quand
     * l'arrivee est reglee : accueil joue, accueil deja joue aujourd'hui, ou
     * {@link #GRACE_MS} ecoulees depuis la premiere tentative sur ce bourg.
     */
    public static boolean arrive(Bourg b, ServerPlayer p, boolean missed) {
        if (b == null || p == null) return true;
        final long ms = System.currentTimeMillis();
        long[] w = WAITING.get(p.getUUID());
        // Only one pending bourg is kept per player. Entering another bourg restarts the timer
        // from now.
        if (w == null || w[0] != b.id) {
            // purge grossiere de la table des arrivees en attente
            if (WAITING.size() > 512) WAITING.clear();
            w = new long[]{b.id, ms};
            WAITING.put(p.getUUID(), w);
        }
        // The greeting is tried only while the bourg is awake. Otherwise the arrival is settled by
        // an earlier greeting today, by 60 s passing since the first try, or by the clock having
        // gone backwards.
        final boolean ok = (TownDev.awake(b) && playReturn(b, p, missed))
                || playedToday(b, p)         // already greeted today
                || ms - w[1] >= GRACE_MS     // grace delay over
                || ms < w[1];                // clock went back
        // Removing the entry means the next arrival starts a fresh grace window.
        if (ok) WAITING.remove(p.getUUID());
        return ok;
    }

    private static boolean playedToday(Bourg b, ServerPlayer p) {
        Long v = PLAYED.get(p.getUUID() + "#" + b.id);
        // The epoch day comes from the default time zone, so "today" rolls over at local midnight.
        return v != null && v == LocalDate.now().toEpochDay();
    }

    /**
     * Tente l'accueil : le crieur annonce le retour et un habitant dehors
     * salue le joueur. Renvoie TRUE quand un crieur ou un habitant etait la,
     * FALSE sinon (pas d'hote, personne dehors, deja joue aujourd'hui).
     */
    public static boolean playReturn(Bourg b, ServerPlayer p, boolean missed) {
        if (b == null || p == null || p instanceof FakePlayer) return false;
        if (playedToday(b, p)) return false;
        final String name = p.getGameProfile().getName();
        final long now = TownService.now();
        String body = missed ? ("Tu nous as manque, " + name + " !")
                : ("Bon retour parmi nous, " + name + " !");
        // Caps the greeting line at 80 characters.
        if (body.length() > 80) body = body.substring(0, 80);
        boolean played = false;
        // sans crieur ni habitant dehors, pas d'accueil.
        TownState s = TownGuests.serverHostOf(b.id);
        // The client host is consulted only when there is no server host.
        SimBourg c = s == null ? TownGuests.clientHostOf(b.id) : null;
        if (s != null) {
            int crier = TownGuests.crierOf(s);
            int id = -1;
            for (TownSim.Fig f : s.figs) {
                if (!f.detached && f.outside() && !f.goingHome
                        && f.id != crier && !TownFigure.isGuest(f.id)) {
                    id = f.id; break;
                }
            }
            // A crier alone counts as a greeting. The announcement then plays even with nobody
            // outside to react.
            played = crier >= 0 || id >= 0;
            if (played) TownDev.crierLine(b, name + " est de retour !", now);
            if (id >= 0) TownRequests.react(s, new com.solvinix.network.town.BourgReactPacket(
                    b.id, (byte) id, (byte) 65, body, "", p.getId(), 100));
        } else if (c != null) {
            int crier = TownSimInteract.greeter(c, now);
            int id = -1;
            for (SimBourg.SimFig f : c.figs) {
                if (f != null && !f.leaving && f.id != crier
                        && !TownFigure.isGuest(f.id) && TownIntents.outside(f, now)) {
                    id = f.id; break;
                }
            }
            played = crier >= 0 || id >= 0;
            if (played) TownDev.crierLine(b, name + " est de retour !", now);
            if (id >= 0) TownSimInteract.react(c, new com.solvinix.network.town.BourgReactPacket(
                    b.id, (byte) id, (byte) 65, body, "", p.getId(), 100));
        }
        // Nothing is recorded when nobody was there, so a later arrival can still be greeted
        // today.
        if (!played) return false;
        // Evicting before the insert keeps the map at 1024 entries or fewer.
        while (PLAYED.size() >= KEEP) {
            var it = PLAYED.keySet().iterator();
            it.next(); it.remove();
        }
        PLAYED.put(p.getUUID() + "#" + b.id, LocalDate.now().toEpochDay());
        return true;
    }
}
