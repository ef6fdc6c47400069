package com.solvinix.client.gesture;

import com.solvinix.gesture.CarryLinks;
import com.solvinix.mount.MountEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Horloge monde de la couche client des gestes.
 *
 * <p>Suit le temps du serveur en l'extrapolant entre ses mises a jour : le
 * rythme est mesure entre deux syncs serveur, l'horloge converge vers
 * l'estimation par un pas lisse (gain et acceleration bornes), et saute si
 * l'ecart devient trop grand. En pause, l'horloge s'arrete.
 */
public final class GestureClock {

    /** Au-dela de cet ecart (ticks), on saute a l'estimation au lieu de converger. */
    private static final double SNAP = 40;
    /** Ecart relatif maximal du pas cible autour du rythme mesure. */
    private static final double SLEW = 0.25;

    /** Part de l'erreur rattrapee par tick. */
    private static final double GAIN = 0.05;
    /** Variation maximale du pas par tick. */
    private static final double ACCEL = 0.05;
    /** Nombre minimal de ticks client entre deux syncs pour mesurer un rythme. */
    private static final int MIN_RATE_SPAN = 10;
    /** Lissage exponentiel du rythme mesure. */
    private static final double RATE_EMA = 0.5;
    private GestureClock() {}

    /** Monde suivi par l'horloge. */
    private static ClientLevel level;
    private static boolean valid;
    /** Temps brut du monde au tick precedent. */
    private static long lastRaw;
    private static double clock;
    /** Pas applique a chaque tick ; converge vers {@link #rate}. */
    private static double step = 1.0;
    /** Dernier temps serveur de reference et ticks ecoules depuis. */
    private static long anchor;
    private static int sinceAnchor;
    /** Dernier temps serveur recu, pour mesurer le rythme entre deux syncs. */
    private static long syncPrev = Long.MIN_VALUE;
    /** Ticks client depuis le dernier sync. */
    private static int sinceSync;
    /** Rythme du serveur mesure (ticks serveur par tick client), 1 par defaut. */
    private static double rate = 1.0;
    /** Un rythme a deja ete mesure. */
    private static boolean measured;
    /** Un sync serveur est arrive depuis le dernier tick. */
    private static boolean syncedThisTick;
    /** Jeu en pause ou monde gele : l'horloge est arretee. */
    private static boolean halted;
    /** Des paquets de temps serveur arrivent par {@link #onServerTime}. */
    private static boolean hooked;

    /** Appele a chaque temps serveur recu. */
    public static void onServerTime(long gameTime) {
        hooked = true;
        // Server times that arrive before the first tick are dropped, and reset then starts from
        // the local game time.
        if (!valid) return; // pas encore amorcee : le prochain tick le fera
        sync(gameTime);
        syncedThisTick = true;
    }

    private static void sync(long gameTime) {
        // Rythme = pente entre deux syncs, bornee.
        if (syncPrev != Long.MIN_VALUE && sinceSync >= MIN_RATE_SPAN) {
            // The slope is measured only after at least 10 client ticks and is clamped to 0.2–1.5.
            // For example, 30 server ticks over 20 client ticks clamps to 1.5.
            double m = Mth.clamp((gameTime - syncPrev) / (double) sinceSync, 0.2, 1.5);
            // The first measured slope seeds rate, clock and step directly. Later slopes are
            // averaged half and half, so rate 1.0 with a new slope of 0.8 gives 0.9.
            if (!measured) { rate = m; clock = gameTime; step = m; measured = true; }
            else rate += (m - rate) * RATE_EMA;
        }
        syncPrev = gameTime;
        sinceSync = 0;
        anchor = gameTime;
        sinceAnchor = 0;
    }

    /** Un tick monde. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lv = mc.level;
        if (lv == null) { valid = false; level = null; return; }

        long raw = lv.getGameTime();
        // Nouveau monde ou horloge non amorcee : on repart de zero.
        if (!valid || lv != level) { reset(lv, raw); return; }
        long d = raw - lastRaw;
        lastRaw = raw;
        boolean synced = syncedThisTick;
        syncedThisTick = false;

        // While halted the clock and counters stand still. lastRaw is already updated, so the
        // resume tick sees a normal delta.
        if (mc.isPaused() || !lv.tickRateManager().runsNormally()) {
            halted = true;
            return;
        }
        if (halted) {
            // Reprise apres un arret : le pas repart au rythme mesure.
            halted = false;
            step = rate;
        }
        // A local time jump with no sync re-anchors at raw - 1, so the increment below brings the
        // estimate back to raw.
        if (!synced && d != 1L) {
            // Saut du temps local sans sync serveur : il sert de reference.
            sync(raw - 1L);
        } else if (!hooked && sinceSync > 20.0 / rate + 8) {
            // Aucun sync depuis longtemps : retour au rythme nominal.
            rate = 1.0;
            // With no server packets at all, the clock re-anchors on local time about every 28
            // ticks at rate 1.
            anchor = syncPrev = raw - 1L;
            sinceSync = 0;
            sinceAnchor = 0;
        }
        sinceAnchor++;
        sinceSync++;

        // Estimation lineaire au rythme mesure, bornee au temps local.
        double est = Math.min(raw, anchor + rate * sinceAnchor);
        // The error is measured against where the clock would land after one plain rate step.
        double err = est - (clock + rate);

        if (Math.abs(err) > SNAP) {
            clock = est;
            step = rate;
            return;
        }

        // Pas cible : rythme corrige de l'erreur, borne a [0.75, 1.25] x rythme ;
        // le pas s'en approche d'au plus ACCEL par tick.
        double want = Mth.clamp(rate + err * GAIN, rate * 0.75, rate * 1.25);
        // For example, rate 1 and err 2 give want 1.1, and the step moves from 1 to 1.05. The step
        // never goes negative.
        step = Math.max(0, step + Mth.clamp(want - step, -ACCEL, ACCEL));
        clock += step;
    }

    private static void reset(ClientLevel lv, long raw) {
        // Branche l'horloge sur les montures et les portages si ce n'est pas deja fait.
        if (MountEntity.clientClock == null) MountEntity.clientClock = GestureClock::at;
        if (CarryLinks.clientNow == null) CarryLinks.clientNow = GestureClock::now;
        level = lv;
        valid = true;
        lastRaw = raw;
        anchor = raw;
        sinceAnchor = 0;
        syncPrev = Long.MIN_VALUE; syncedThisTick = false;
        sinceSync = 0;
        rate = 1.0;
        measured = false;
        clock = raw;
        step = 1.0;
        halted = false;
    }

    /** Monde decharge : l'horloge n'est plus valide. */
    static void clear() {
        valid = false;
        level = null;
    }

    /** Temps courant en ticks entiers. Avant le premier tick : le temps du monde. */
    public static long now() {
        if (!valid) {
            ClientLevel lv = Minecraft.getInstance().level;
            return lv == null ? 0L : lv.getGameTime();
        }
        return (long) Math.floor(clock);
    }

    /** Temps interpole a la fraction de rendu. Fige a l'arret. */
    public static double at(float partial) {
        if (!valid) return (double) now() + partial;
        // While halted, partial is ignored so the rendered time holds still.
        return halted ? clock : clock + step * partial;
    }

    /** Ticks ecoules depuis un instant donne, a la fraction du rendu. */
    public static float since(long start, float partial) {
        return (float) (at(partial) - start);
    }
}
