package com.solvinix.town.sim;

/**
 * Per-column block data for {@link ColumnScan}: one packed int per block of a column, plus the
 * motion-blocking top.
 */
public interface ColumnSource {

    /** No data for the column. */
    int UNKNOWN = 0;
    /** Scanned; nothing to read. */
    int EMPTY = 1;
    /** {@link #read} filled the buffer. */
    int READ = 2;

    /** Fills {@code out} with column (x,z) for y in [yFrom, yFrom+len); returns UNKNOWN, EMPTY or READ. */
    int read(int x, int z, int yFrom, int len, int[] out);

    /** Motion-blocking top of column (x,z). */
    int motionTop(int x, int z);
}
