/*
 * Answers column reads for the shared simulation code from a fixed batch of chunk snapshot entries
 * keyed by chunk coordinates. The most recently looked-up entry is cached, and the `incomplete`
 * flag records whether any snapshot could not supply a requested column.
 */
package com.solvinix.client.town.sim;

import com.solvinix.town.sim.ColumnSource;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

final class SnapSource implements ColumnSource {

    static final class Entry {
        final long key;
        final boolean loaded;
        final ChunkSnap snap;

        Entry(long key, boolean loaded, ChunkSnap snap) {
            this.key = key;
            this.loaded = loaded;
            this.snap = snap;
        }
    }

    private final Long2ObjectOpenHashMap<Entry> map;
    private Entry last;
    /**
     * `Long.MIN_VALUE` marks that nothing has been looked up yet. A lookup that found no entry is
     * cached as null too.
     */
    private long lastKey = Long.MIN_VALUE;
    boolean incomplete;

    SnapSource(Entry[] batch) {
        this.map = new Long2ObjectOpenHashMap<>(Math.max(4, batch.length * 2));
        for (Entry e : batch) if (e != null) map.put(e.key, e);
    }

    private Entry entry(int wx, int wz) {
        // Arithmetic shift floors negative coordinates: wx = -1 gives chunk -1, and `wx & 15`
        // gives local x 15.
        long k = ChunkSnap.key(wx >> 4, wz >> 4);
        if (k != lastKey) {
            lastKey = k;
            last = map.get(k);
        }
        return last;
    }

    // 0: not loaded or incomplete, 1: loaded without a snapshot, 2: column read
    @Override
    public int read(int wx, int wz, int yFrom, int len, int[] out) {
        Entry e = entry(wx, wz);
        if (e == null || !e.loaded) return 0;
        if (e.snap == null) return 1;
        if (!e.snap.read(wx & 15, wz & 15, yFrom, len, out)) {
            // Once set, the flag is never cleared by this class.
            incomplete = true;
            return 0;
        }
        return 2;
    }

    @Override
    public int motionTop(int wx, int wz) {
        Entry e = entry(wx, wz);
        // `Integer.MIN_VALUE` means no snapshot exists for that chunk.
        return e == null || e.snap == null ? Integer.MIN_VALUE : e.snap.motionTop(wx & 15, wz & 15);
    }
}
