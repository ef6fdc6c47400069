package com.solvinix.client.fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Historique de position par joueur pour les trails : la piste part du <b>passé</b>.
 *
 * <p>Un anneau de positions par joueur, échantillonné à chaque tick ({@link #tick()}), puis
 * reconstruit à chaque frame par {@link Path#build}, la tête suivant le joueur
 * <em>maintenant</em>.
 */
public final class PlayerTrails {
    /** Capacité de l'anneau, en ticks. */
    public static final int CAP = 64;
    /** Ticks sans échantillon avant d'oublier un tracé. */
    private static final long FORGET_AFTER = 100L;
    /** > 4 blocs entre deux ticks ⇒ téléport, pas un mouvement : piste recommencée. */
    private static final double TELEPORT_D2 = 16.0;

    private PlayerTrails() {
    }

    /** Tracé d'un joueur : positions + leurs ticks, anneau. */
    public static final class Path {
        private final Vec3[] pos = new Vec3[CAP];
        private final long[] tick = new long[CAP];
        private int head = -1;   // index du plus récent
        private int count = 0;
        private long lastSeen;

        void push(Vec3 p, long t) {
            // Resetting count hides the old entries. They stay in the array, but build never reads
            // past count.
            if (count > 0 && pos[head] != null && pos[head].distanceToSqr(p) > TELEPORT_D2) {
                count = 0; // téléport : pas de traîne entre deux lieux
            }
            // head starts at -1, so the first push lands at index 0.
            head = (head + 1) % CAP;
            pos[head] = p;
            tick[head] = t;
            // Once full, each push overwrites the oldest sample.
            if (count < CAP) count++;
            lastSeen = t;
        }

        /**
         * Construit le tracé rendu pour cette frame. Si {@code minAge <= 0}, l'élément 0 est
         * {@code headNow}, d'âge 0 et d'identifiant -1. Suivent les positions de tick vers le
         * passé, tous les {@code step} échantillons, avec {@code age = now - tick} et le tick
         * comme identifiant ; celles plus jeunes que {@code minAge} ou à moins de
         * {@code minDist} du point retenu précédent sont ignorées, et le premier point plus
         * vieux que {@code maxAge} termine le tracé. Retourne le nombre de points utiles.
         */
        public int build(Vec3 headNow, double now, float minAge, float maxAge, int step,
                double minDist, Vec3[] outPts, float[] outAge, long[] outId) {
            int n = 0;
            Vec3 last = null;
            double filterD2 = minDist * minDist;
            if (minAge <= 0.0f) {
                outPts[0] = headNow;
                outAge[0] = 0.0f;
                outId[0] = -1L;
                n = 1;
                last = headNow;
            }
            for (int k = 0; k < count && n < outPts.length; k += step) {
                // Double modulo keeps the index non-negative. With head 2 and k 5, (-3 % 64 + 64)
                // % 64 = 61.
                int idx = ((head - k) % CAP + CAP) % CAP;
                float age = (float) (now - tick[idx]);
                if (age < minAge) continue;        // trop récent
                // Ages only grow as k increases, so the first too-old sample ends the trail.
                if (age > maxAge) return n;        // trop vieux : fin du tracé
                Vec3 p = pos[idx];
                if (last == null || p.distanceToSqr(last) >= filterD2) {
                    outPts[n] = p;
                    outAge[n] = age;
                    outId[n] = tick[idx];
                    n++;
                    last = p;
                }
            }
            return n;
        }
    }

    private static final Map<UUID, Path> PATHS = new HashMap<>();
    private static long tickCounter = 0L;

    /** Temps interpolé (en ticks) pour {@link Path#build}, calé sur la frame de rendu. */
    public static double now(float partial) {
        // The newest sample gets age partial - 1, for example -0.75 at partial 0.25. That is below
        // a zero minimum age, so it is skipped, since it lies ahead of the interpolated head.
        return tickCounter - 1L + partial;
    }

    /** Tracé de ce joueur ou {@code null} (jamais échantillonné). */
    public static Path get(UUID uuid) {
        return PATHS.get(uuid);
    }

    /** Échantillonne la position de chaque joueur du monde, une fois par tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            return; // jeu figé ⇒ la piste aussi
        }
        tickCounter++;
        for (AbstractClientPlayer p : mc.level.players()) {
            // Every player is sampled whatever the display settings, so a trail already has
            // history when it becomes visible.
            PATHS.computeIfAbsent(p.getUUID(), k -> new Path()).push(p.position(), tickCounter);
        }
        // Élagage des départs (une fois de temps en temps).
        if (tickCounter % 40L == 0L) {
            Iterator<Map.Entry<UUID, Path>> it = PATHS.entrySet().iterator();
            while (it.hasNext()) {
                // A player unseen for over 100 ticks is forgotten. The check runs every 40 ticks,
                // so removal can take up to 140 ticks.
                if (tickCounter - it.next().getValue().lastSeen > FORGET_AFTER) it.remove();
            }
        }
    }

    /** Monde déchargé : les pistes recommencent. */
    public static void clear() {
        PATHS.clear();
    }
}
