package com.solvinix.town.sim;

import java.util.Arrays;

/**
 * Everything that is true of a town at a given tick: the place, the points of
 * interest, the population.
 */
public final class SimTown {

	public final long salt;
	public final int ox, oy, oz;
	public final int r;

	/** The ambiance of the town. Starts paisible. */
	public int ambiance = AMBIANCE_PAISIBLE;

	public static final int AMBIANCE_PAISIBLE = 0;
	public static final int AMBIANCE_MARCHE = 1;
	public static final int AMBIANCE_FETE = 2;

	/** Workday phase. */
	public int phase = 10;

	public final PoiTable pois = new PoiTable();
	public final Roster roster = new Roster();

	/**
	 * Garrison order; -1 means no order is currently active. {@link #soldier}
	 * holds each settler's garrison state, -1 when untracked.
	 */
	public int garrisonOrder = -1;
	/**
	 * Indexed by settler id, not by roster slot. The constructor fills it with -1.
	 */
	public final byte[] soldier = new byte[Roster.MAX];

	/** Production data, filled by the engine. */
	public int[] prodTrees = new int[0];
	public int[] prodMine = new int[0];
	public int prodTreeCount, prodMineCount;
	public int[] prodOres = new int[0];
	/** The way of each prodOres entry. */
	public byte[] prodOreWays = new byte[0];
	public int prodOreCount;
	/** Street spots of the town. */
	public int[] streetSpots = new int[0];

	/** Whether the inn and the forge are open, filled by the engine. */
	public boolean innOpen, forgeOpen;
	/** How many street spots are in use. */
	public int streetCount;
	/** Pen species that actually got built (a sheep pen or a chicken pen). */
	public boolean penSheep, penChickens;
	/** The spouse (id, or -1). */
	public final byte[] partner = new byte[Roster.MAX];

	public SimTown(long salt, int ox, int oy, int oz, int r) {
		this.salt = salt;
		this.ox = ox;
		this.oy = oy;
		this.oz = oz;
		// Radius is at least 1, so the disc and edge math always has a nonzero span.
		this.r = Math.max(1, r);
		// Both arrays start at -1, meaning untracked and no spouse, because 0 is a valid id.
		Arrays.fill(soldier, (byte) -1);
		Arrays.fill(partner, (byte) -1);
	}

	/** The spouse id, or -1. */
	public int partnerOf(int id) {
		// Only ids below 100 can have a spouse here, even though the array holds Roster.MAX
		// entries. The stored byte caps a spouse id at 127.
		return id >= 0 && id < 100 && id < partner.length ? partner[id] : -1;
	}

	/** This settler's garrison state, or -1 when no order is on or the id is out of range. */
	public int soldierState(int id) {
		// While no order is active, every settler reads -1 whatever state is stored.
		return garrisonOrder < 0 || id < 0 || id >= soldier.length ? -1 : soldier[id];
	}

	public boolean market() {
		return ambiance == AMBIANCE_MARCHE;
	}

	public boolean fete() {
		return ambiance == AMBIANCE_FETE;
	}

}
