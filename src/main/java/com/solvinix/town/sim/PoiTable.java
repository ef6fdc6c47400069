package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * Registre des points d'attraction (POI). Stockage en colonnes parallèles
 * (pas d'objet par POI), trié par id croissant, borné à {@link #MAX}.
 *
 * <p>Chaque POI porte une plage de vie [{@code added}, {@code removed}).
 * Lookup par dichotomie sur les ids.</p>
 */
public final class PoiTable {

    /** Plafond dur : au-delà, l'ajout est refusé. */
    public static final int MAX = 1024;

    /** Valeur {@code removed} d'un POI encore vivant. */
    public static final long ALIVE = Long.MAX_VALUE;

    /**
     * Every column shares index i, so put, prune and grow must move all eight arrays together.
     */
    private int size = 0;
    /**
     * Starting capacity is 32, doubled up to MAX: 32, 64, ... 1024.
     */
    private int[] ids = new int[32];
    private byte[] kinds = new byte[32];
    private int[] xs = new int[32], ys = new int[32], zs = new int[32];
    private byte[] yaws = new byte[32];
    private long[] added = new long[32];
    private long[] removed = new long[32];

    public int size() { return size; }
    public int id(int i) { return ids[i]; }
    public byte kind(int i) { return kinds[i]; }
    public int x(int i) { return xs[i]; }
    public int y(int i) { return ys[i]; }
    public int z(int i) { return zs[i]; }
    public byte yaw(int i) { return yaws[i]; }
    public long added(int i) { return added[i]; }
    public long removed(int i) { return removed[i]; }

    /** Vivant au tick {@code t}. */
    public boolean alive(int i, long t) { return added[i] <= t && t < removed[i]; }

    /** Position dans l'ordre croissant des ids, ou ({@code -1 - insertion}) si absent. */
    public int indexOf(int id) { return Arrays.binarySearch(ids, 0, size, id); }

    /**
     * Insère {@code id} à sa place, ou écrase l'entrée existante. L'entrée est
     * (re)mise vivante : {@code added = addedTick}, {@code removed = ALIVE}.
     *
     * @return l'index, ou -1 si la table est pleine ou si le kind est inconnu.
     */
    public int put(int id, int kind, int x, int y, int z, int yaw, long addedTick) {
        // An unknown kind is refused before anything changes.
        if (!PoiKind.known(kind)) return -1;
        int at = indexOf(id);
        if (at < 0) {
            if (size >= MAX) return -1;
            // binarySearch returns -1 - insertion: -3 means insert at index 2.
            at = -at - 1;
            // Grow before shifting, so index at + move still fits.
            grow(size + 1);
            int move = size - at;
            if (move > 0) {
                System.arraycopy(ids, at, ids, at + 1, move);
                System.arraycopy(kinds, at, kinds, at + 1, move);
                System.arraycopy(xs, at, xs, at + 1, move);
                System.arraycopy(ys, at, ys, at + 1, move);
                System.arraycopy(zs, at, zs, at + 1, move);
                System.arraycopy(yaws, at, yaws, at + 1, move);
                System.arraycopy(added, at, added, at + 1, move);
                System.arraycopy(removed, at, removed, at + 1, move);
            }
            size++;
        }
        // An existing id is fully overwritten, added included, and removed goes back to ALIVE,
        // which revives a removed POI.
        ids[at] = id;
        kinds[at] = (byte) kind;
        xs[at] = x;
        ys[at] = y;
        zs[at] = z;
        yaws[at] = (byte) yaw;
        added[at] = addedTick;
        removed[at] = ALIVE;
        return at;
    }

    /** Marque mort : {@code removed = min(removed, tick)}. Idempotent. */
    public boolean remove(int id, long tick) {
        int at = indexOf(id);
        if (at < 0) return false;
        // min keeps the earliest removal tick. A later remove never extends the lifetime.
        removed[at] = Math.min(removed[at], tick);
        return true;
    }

    /** Compaction en place des entrées retirées avant {@code beforeTick}. */
    public void prune(long beforeTick) {
        int w = 0;
        for (int i = 0; i < size; i++) {
            // ALIVE entries are never pruned. An entry removed exactly at beforeTick is kept.
            // Relative order is preserved, so ids stay sorted.
            if (removed[i] < beforeTick) continue;
            if (w != i) {
                ids[w] = ids[i];
                kinds[w] = kinds[i];
                xs[w] = xs[i];
                ys[w] = ys[i];
                zs[w] = zs[i];
                yaws[w] = yaws[i];
                added[w] = added[i];
                removed[w] = removed[i];
            }
            w++;
        }
        size = w;
    }

    /**
     * Capacity is kept. Data beyond size is ignored.
     */
    public void clear() { size = 0; }

    /** Nombre de POI vivants d'un kind au tick {@code t}. O(n). */
    public int countAlive(int kind, long t) {
        int k = 0;
        for (int i = 0; i < size; i++) if (kinds[i] == kind && alive(i, t)) k++;
        return k;
    }

    private void grow(int need) {
        if (need <= ids.length) return;
        // Example: 64 slots full and need 65 gives 128. Never more than MAX.
        int cap = Math.min(MAX, Math.max(need, ids.length * 2));
        ids = Arrays.copyOf(ids, cap);
        kinds = Arrays.copyOf(kinds, cap);
        xs = Arrays.copyOf(xs, cap);
        ys = Arrays.copyOf(ys, cap);
        zs = Arrays.copyOf(zs, cap);
        yaws = Arrays.copyOf(yaws, cap);
        added = Arrays.copyOf(added, cap);
        removed = Arrays.copyOf(removed, cap);
    }
}
