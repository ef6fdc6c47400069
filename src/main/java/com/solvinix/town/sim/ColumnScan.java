package com.solvinix.town.sim;

/**
 * Walkability scanner: rebuilds one column's stand-candidates of a {@link WalkGrid} from a
 * {@link ColumnSource}. Pure rule, no server access.
 */
public final class ColumnScan {

    private final WalkGrid g;
    private final int[] buf;     // reused per column
    private final int yFrom, len;

    public ColumnScan(WalkGrid g) {
        this.g = g;
        this.yFrom = g.yMin;
        // The buffer spans yMin through yRoof inclusive, so its length is yRoof - yMin + 1.
        this.len = g.yRoof - g.yMin + 1;
        this.buf = new int[len];
    }

    /** Scan every column; returns how many changed. */
    public int scanAll(ColumnSource src) {
        int changed = 0;
        for (int c = 0; c < g.cells; c++) if (scanColumn(c, src)) changed++;
        return changed;
    }

    /**
     * Re-derive one column. Returns whether the candidate set actually changed.
     *
     * candCount: -1 when the source had no data, 0 when outside the circle or nothing is
     * standable, otherwise the number of candidates (up to three from the top, plus the
     * one nearest the reference height).
     */
    public boolean scanColumn(int c, ColumnSource src) {
        if (!g.inCircle(c)) return setEmpty(c, (byte) 0);                        // outside circle: empty
        int wx = g.cellX(c), wz = g.cellZ(c);
        int got = src.read(wx, wz, yFrom, len, buf);
        // -1 keeps columns without data apart from scanned ones with nothing standable, which get
        // 0.
        if (got == ColumnSource.UNKNOWN) return setEmpty(c, (byte) -1);          // no data for the column
        if (got != ColumnSource.READ) return setEmpty(c, (byte) 0);
        int mt = src.motionTop(wx, wz);

        int cnt = 0; boolean changed = false;
        boolean indoor = g.indoor() && g.hasRef(c);
        // Heights are in sixteenths of a block, as y16 = y * 16 + top. A floor at y or below has
        // y16 at most (y + 1) * 16, and that bound drives the early break.
        int o16 = g.refY16(c);
        int resD = Integer.MAX_VALUE, resY16 = 0, resFlags = 0;                  // residual: nearest to the reference
        // A floor at index i also reads i + 1 (feet) and i + 2 (head), so the highest floor sits
        // two below the buffer's last entry.
        int topY = Math.min(g.yMax, yFrom + len - 3);                            // leave room for feet and head

        // Scanning top-down makes the first three standable floors the highest ones; lower floors
        // only compete for the residual slot.
        for (int y = topY; y >= g.yMin; y--) {
            int i = y - yFrom;
            // no lower floor can be nearer the reference than the residual (ties lose): done
            if (o16 - (y + 1) * 16 >= resD) break;
            int p = buf[i];
            int top = WalkBits.top16(p);
            // Only tops of 1 to 16 sixteenths count as a floor surface.
            if (top == 0 || top > 16) continue;
            int feet = buf[i + 1], head = buf[i + 2];
            if (WalkBits.blocksBody(feet) || WalkBits.blocksBody(head)) continue;

            // candidate flags from the floor, feet and head blocks
            int flags = 0;
            if ((feet & 0x10000) != 0) flags |= 32;
            if ((p & 0x80) != 0) flags |= 1;
            if ((p & 0x400) != 0) flags |= 0x10;
            if ((p & 0x20000) != 0) flags |= 0x40;
            // This sets every bit from 7 up; after the byte cast in put, only bit 7 remains.
            if (((p | feet) & 0x40000) != 0) flags |= 0xffffff80;
            if ((feet & 0x40) != 0) {
                if ((feet & 0x1100) != 0) flags |= 1;
                if ((feet & 0x200) != 0) flags |= 2;
                if ((feet & 0x400) != 0) flags |= 0x10;
            }
            if ((head & 0x40) != 0 && (head & 0x1100) != 0) flags |= 1;
            if ((p & 0x1000) != 0) flags |= 1;

            // ceiling above the standing floor: the first solid block without bit 0x800
            if (mt > y) {
                int ceilY = Integer.MIN_VALUE;
                for (int yc = i + 3, last = Math.min(len - 1, mt - yFrom); yc <= last; yc++) {
                    int bl = buf[yc];
                    if (WalkBits.solid(bl) && (bl & 0x800) == 0) { ceilY = yc + yFrom; break; }
                }
                if (ceilY != Integer.MIN_VALUE) {
                    // A ceiling more than 4 blocks above the floor gets 8 outdoors; a lower
                    // ceiling, or any ceiling indoors, gets 4.
                    flags |= (ceilY - y > 4 && !indoor) ? 8 : 4;
                } else if (mt > g.yRoof) {
                    flags |= indoor ? 4 : 8;
                }
            }

            if ((flags & 9) != 0) continue;                                      // flags 1 and 8 are never candidates
            // For example, y 64 with top 16 gives 1040.
            short y16 = (short) (y * 16 + top);
            if (cnt >= 3) {
                // beyond three candidates, keep only the one nearest the reference height
                int dv = Math.abs(y16 - o16);
                if (dv < resD) { resD = dv; resY16 = y16; resFlags = flags; }
            } else changed |= put(c, cnt++, y16, flags);
        }
        // The residual takes the slot after the top three, so a column never stores more than four
        // candidates.
        if (resD != Integer.MAX_VALUE) changed |= put(c, cnt++, (short) resY16, resFlags);
        // A change in count alone marks the column as changed, even when the stored slots match.
        if (g.candCount[c] != cnt) changed = true;
        g.candCount[c] = (byte) cnt;
        return changed;
    }

    /**
     * There are four slots per column at c * 4 + k; the result tells whether the stored pair
     * differed.
     */
    private boolean put(int c, int k, short y16, int flags) {
        int idx = c * 4 + k;
        boolean changed = g.candY16[idx] != y16 || g.candFlags[idx] != (byte) flags;
        g.candY16[idx] = y16;
        g.candFlags[idx] = (byte) flags;
        return changed;
    }

    /**
     * Only the count is written; slot contents are left in place and ignored.
     */
    private boolean setEmpty(int c, byte state) {
        boolean changed = g.candCount[c] != state;
        g.candCount[c] = state;
        return changed;
    }
}
