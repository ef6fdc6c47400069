package com.solvinix.town.sim;

/** The physical world one evaluation reads. Stateless by construction. */
public final class SimEnv {

	public static final int SLOT_DAY = 0;
	public static final int SLOT_DUSK = 1;
	public static final int SLOT_NIGHT = 2;

	/** The three coarse slots, derived from the day-time. */
	public static int slotOf(long dayTime) {
		// floorMod keeps negative day-times in [0, 24000). For example, -1000 maps to 23000, which
		// is day.
		long t = Math.floorMod(dayTime, 24000L);
		// Dusk is [12000, 13800), night is [13800, 23000), and every other tick is day.
		if (t >= 12000 && t < 13800) {
			return SLOT_DUSK;
		}
		if (t >= 13800 && t < 23000) {
			return SLOT_NIGHT;
		}
		return SLOT_DAY;
	}

	public final int slot;
	public final boolean raining;
	public final boolean thunder;
	/** When set, no settler is allowed out. */
	public final boolean hidden;

	public SimEnv(int slot, boolean raining, boolean thunder, boolean hidden) {
		this.slot = slot;
		this.raining = raining;
		this.thunder = thunder;
		this.hidden = hidden;
	}
}
