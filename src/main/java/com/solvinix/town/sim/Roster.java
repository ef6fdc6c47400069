package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * The registry as parallel arrays, kept sorted by id. The seed is cached per
 * settler.
 */
public final class Roster {

	/** Immune settlers have no meaningful leave tick. */
	public static final long FOREVER = Long.MAX_VALUE;

	/**
	 * Every id must lie in [0, MAX), which put enforces, so all arrays have room for the whole
	 * range of ids.
	 */
	public static final int MAX = 128;

	private int size = 0;

	private final int[] ids = new int[MAX];
	private final byte[] trades = new byte[MAX];
	private final int[] seeds = new int[MAX];
	/** Tick of arrival; {@link Long#MIN_VALUE} for the immune. */
	private final long[] joins = new long[MAX];
	/** Tick of departure; {@link #FOREVER} for the immune. */
	private final long[] leaves = new long[MAX];

	public int size() {
		return size;
	}

	public int id(int i) {
		return ids[i];
	}

	public byte trade(int i) {
		return trades[i];
	}

	public int seed(int i) {
		return seeds[i];
	}

	public long join(int i) {
		return joins[i];
	}

	public long leave(int i) {
		return leaves[i];
	}

	public boolean activeAt(int i, long t) {
		return joins[i] <= t && t < leaves[i];
	}

	public int indexOf(int id) {
		// Searches only the first size slots. A miss returns -(insertion point) - 1, following
		// Arrays.binarySearch.
		return Arrays.binarySearch(ids, 0, size, id);
	}

	/**
	 * Insert or replace, keeping the arrays sorted by id.
	 *
	 * @return the slot, or -1 when the id is out of range
	 */
	public int put(int id, int trade, int seed, long join, long leave) {
		if (id < 0 || id >= MAX) {
			return -1;
		}
		int at = indexOf(id);
		if (at < 0) {
			// Decodes the insertion point, then shifts the tail right by one in all five arrays so
			// slots stay aligned.
			at = -at - 1;
			int move = size - at;
			if (move > 0) {
				System.arraycopy(ids, at, ids, at + 1, move);
				System.arraycopy(trades, at, trades, at + 1, move);
				System.arraycopy(seeds, at, seeds, at + 1, move);
				System.arraycopy(joins, at, joins, at + 1, move);
				System.arraycopy(leaves, at, leaves, at + 1, move);
			}
			// Grows only for a new id. Replacing an existing id keeps the size.
			size++;
		}
		ids[at] = id;
		// Trade is narrowed to a byte. Values outside -128..127 wrap.
		trades[at] = (byte) trade;
		seeds[at] = seed;
		joins[at] = join;
		leaves[at] = leave;
		return at;
	}

	/** An original settler: immune, never leaves. */
	public int put(int id, int trade, int seed) {
		return put(id, trade, seed, Long.MIN_VALUE, FOREVER);
	}

	public void setTrade(int i, int trade) {
		trades[i] = (byte) trade;
	}

	public void setLeave(int i, long tick) {
		leaves[i] = tick;
	}

	public void clear() {
		// Only the count is reset. Stale entries past size are never read, because indexOf stops
		// at size.
		size = 0;
	}
}
