package com.solvinix.client.town;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.BooleanSupplier;

/**
 * Registre client des cases de pile revendiquees : une case (bx,bz) appartient a un seul
 * possesseur tant qu'il reste vivant et dans le meme niveau.
 */
final class PileSlots {
    /** Borne du registre avant purge. */
    private static final int MAX = 4096;

    private PileSlots() {}

    /** Une case revendiquee : niveau, possesseur, et test de vie du possesseur. */
    private record Claim(Object level, Object owner, BooleanSupplier alive) {}

    private static final Long2ObjectOpenHashMap<Claim> CLAIMS = new Long2ObjectOpenHashMap<>();

    /** Vrai si la case est tenue par un autre possesseur vivant du meme niveau. */
    static boolean taken(Object level, Object self, int bx, int bz) {
        // bx fills the high 32 bits and bz the low 32, so each pair has its own key.
        long k = key(bx, bz);
        Claim c = CLAIMS.get(k);
        if (c == null) return false;
        // Level and owner are compared by identity, not by equals.
        if (c.level() == level && c.alive().getAsBoolean()) return c.owner() != self;
        // Stale claims are only removed when they are looked up, or by prune.
        CLAIMS.remove(k); // niveau quitte ou possesseur disparu : la case est libre
        return false;
    }

    /** Revendique la case si y est une hauteur valide ; renvoie y tel quel. */
    static int claim(Object level, Object self, int bx, int bz, int y,
                     BooleanSupplier alive) {
        // Integer.MIN_VALUE means no height, so nothing is claimed.
        if (y != Integer.MIN_VALUE) put(level, self, bx, bz, alive);
        return y;
    }

    /** Revendique la case seulement si ok ; renvoie ok. */
    static boolean claimIf(Object level, Object self, int bx, int bz, boolean ok,
                           BooleanSupplier alive) {
        if (ok) put(level, self, bx, bz, alive);
        return ok;
    }

    private static void put(Object level, Object self, int bx, int bz,
                            BooleanSupplier alive) {
        // Registre plein : purge des cases mortes, puis vidage complet si cela ne suffit pas.
        if (CLAIMS.size() >= MAX) prune(level);
        // If pruning is not enough, every claim is dropped, including live ones.
        if (CLAIMS.size() >= MAX) CLAIMS.clear();
        // This overwrites any claim already on the slot, whoever holds it.
        CLAIMS.put(key(bx, bz), new Claim(level, self, alive));
    }

    /** Retire les cases d'un autre niveau ou dont le possesseur n'est plus vivant. */
    private static void prune(Object level) {
        ObjectIterator<Claim> it = CLAIMS.values().iterator();
        while (it.hasNext()) {
            Claim c = it.next();
            // Only claims of the given level with a living owner are kept.
            if (c.level() != level || !c.alive().getAsBoolean()) it.remove();
        }
    }

    private static long key(int bx, int bz) { return ((long) bx << 32) ^ (bz & 0xffffffffL); }
}
