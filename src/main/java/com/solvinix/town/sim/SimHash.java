package com.solvinix.town.sim;

/**
 * Pure integer hashing for the activity engine: SplitMix64-style mixing, no
 * wall-clock, no unseeded randomness.
 */
public final class SimHash {

	private SimHash() {
	}

	private static final long GOLDEN = 0x9E3779B97F4A7C15L;

	/** SplitMix64 finalizer. */
	public static long fmix(long z) {
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/** Order-sensitive fold: mix a key with a repeatable chain of integers. */
	public static long mix(long a) {
		// Each later argument is scaled by GOLDEN and refinalized, so argument order matters:
		// mix(a, b) differs from mix(b, a).
		return fmix(a * GOLDEN + 0x632BE59BD9B4E019L);
	}

	public static long mix(long a, long b) {
		return fmix(mix(a) + b * GOLDEN);
	}

	public static long mix(long a, long b, long c) {
		return fmix(mix(a, b) + c * GOLDEN);
	}

	public static long mix(long a, long b, long c, long d) {
		return fmix(mix(a, b, c) + d * GOLDEN);
	}

	public static long mix(long a, long b, long c, long d, long e) {
		return fmix(mix(a, b, c, d) + e * GOLDEN);
	}

	public static long mix(long a, long b, long c, long d, long e, long f) {
		return fmix(mix(a, b, c, d, e) + f * GOLDEN);
	}

	/** A uniform integer in [0, n). Unsigned remainder: no negative wraparound. */
	public static int mod(long h, int n) {
		if (n <= 1) {
			return 0;
		}
		// Unsigned remainder keeps negative hashes in [0, n). When n <= 1 the result is always 0.
		return (int) Long.remainderUnsigned(h, n);
	}

	/** A roll in [0, 100). */
	public static int roll100(long h) {
		return mod(h, 100);
	}

	/** A uniform integer in [min, max), clamped so a degenerate range is safe. */
	public static int range(long h, int min, int max) {
		// If max <= min the span becomes 1, so the result is min. For example, range(h, 200, 600)
		// gives [200, 600).
		return min + mod(h, Math.max(1, max - min));
	}

	/** One hashed byte, for encoded bearings. */
	public static int byte256(long h) {
		// The top 8 bits, so 0..255.
		return (int) (h >>> 56);
	}

	/** Integer square root, corrected around the floating-point estimate. */
	public static long isqrt(long v) {
		if (v <= 0) {
			return 0;
		}
		// The double estimate can be one off for large v. The loops correct it to the floor root,
		// so v = 24 gives 4.
		long r = (long) StrictMath.sqrt(v);
		while (r * r > v) {
			r--;
		}
		while ((r + 1) * (r + 1) <= v) {
			r++;
		}
		return r;
	}
}
