package com.solvinix.town.sim;

/**
 * Station placement data (which PoI kinds a settler stands still INSIDE) and the
 * little facing-yaw / walking-step math the behaviors reuse.
 */
public final class StationRules {

	private StationRules() {
	}

	/** The PoI kinds a settler stands still INSIDE. */
	public static boolean station(int kind) {
		switch (kind) {
			case 3: case 5: case 14: case 16: case 18: case 19: case 22:
			case 23: case 24: case 26: case 34: case 40:
				return true;
			default:
				return false;
		}
	}

	/** The yaw byte of a direction (facing +Z is yaw 0). */
	public static int yawByte(int dx, int dz) {
		// atan2(-dx, dz) puts +Z at 0°. +X comes out at -90° and -X at +90°.
		double deg = StrictMath.toDegrees(StrictMath.atan2(-dx, dz));
		// Rounds to 256 steps and folds negatives, so (1, 0) gives -64, which becomes 192, and
		// (-1, 0) gives 64.
		return (int) Math.floorMod(Math.round(deg * 256.0 / 360.0), 256L);
	}

	/** The single-axis walk step a quantized yaw byte heads in (X for east/west, else Z). */
	public static int stepX(int yawByte) {
		// Quarters 0..3, where 4 wraps to 0. Yaw 64 (-X) steps -1 and yaw 192 (+X) steps +1.
		// Z-facing quarters step 0 on X.
		int k = Math.floorMod(Math.round((yawByte & 0xFF) / 64.0f), 4);
		return k == 1 ? -1 : (k == 3 ? 1 : 0);
	}

	public static int stepZ(int yawByte) {
		int k = Math.floorMod(Math.round((yawByte & 0xFF) / 64.0f), 4);
		return k == 0 ? 1 : (k == 2 ? -1 : 0);
	}
}
