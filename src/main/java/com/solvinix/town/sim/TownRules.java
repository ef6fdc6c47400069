package com.solvinix.town.sim;

/**
 * What a settler wants to do at a tick, as a pure function of the town at that
 * tick. Knows nothing about a level.
 *
 * @see TradeRules for the job layer this walks through
 */
public final class TownRules {

	/** Length of one town-wide meeting window, in ticks. */
	public static final int MEETING_TICKS = 600;

	// Decision keys folded into SimHash.
	/** Branch-select roll. */
	static final long T_ROLL = 1;
	/** The shared leisure roll. */
	static final long T_GENERIC = 2;
	/** Weighted pick among PoIs. */
	static final long T_PICK = 3;
	/** Formation slot for settlers who stand around a point. */
	static final long T_SLOT = 4;
	static final long T_DUR = 5;
	static final long T_YAW = 6;
	static final long T_SPOT = 7;
	static final long T_SQUARE = 8;
	static final long T_SQKIND = 9;
	/** Which gathering spot this meeting window uses. */
	static final long T_MEET = 10;
	static final long T_HOME = 11;
	static final long T_EDGE = 12;
	static final long T_FAR = 13;
	static final long T_SHOOT = 14;
	static final long T_CAND = 15;
	/** The roll to go home by day. */
	static final long T_GOHOME = 16;
	static final long T_INSIDE = 17;

	private TownRules() {
	}

	/** PoI kinds that count as gathering places. */
	private static final byte[] GATHER_KINDS = { 10, 7, 11, 8, 9, 1 };

	/** A per-settler roll in [0, 100). */
	public static int hash100(int seed, int id) {
		// A plain linear roll, fixed per settler. floorMod keeps it in [0, 100) even when the sum
		// overflows or is negative.
		return Math.floorMod(seed * 31 + id * 37, 100);
	}

	/** The first guard, else the first settler, or -1 when the roster is empty. */
	public static int firstGuard(Roster ro) {
		// The roster is sorted by id, so the scan can stop at the first id of 100 or more. The
		// fallback slot 0 may still hold a larger id.
		for (int i = 0; i < ro.size() && ro.id(i) < 100; i++) {
			if (ro.trade(i) == 6) {
				return i;
			}
		}
		return ro.size() > 0 ? 0 : -1;
	}

	/** Rank among the guards: how many guards come before this slot. */
	public static int guardRank(Roster ro, int ri) {
		int k = 0;
		// Unlike firstGuard, this counts guards at any id.
		for (int i = 0; i < ri && i < ro.size(); i++) {
			if (ro.trade(i) == 6) {
				k++;
			}
		}
		return k;
	}

	/** Dusk's lamplighter: the first lighter, or the first guard when none. */
	public static int lamplighter(Roster ro) {
		for (int i = 0; i < ro.size() && ro.id(i) < 100; i++) {
			if (ro.trade(i) == 7) {
				return i;
			}
		}
		return firstGuard(ro);
	}

	/** Who may be on the street at all under this environment. */
	public static boolean allowedOut(SimTown town, int ri, SimEnv env) {
		Roster ro = town.roster;
		if (env.hidden) {
			return false;
		}
		if (env.thunder) {
			// With no guard at all, firstGuard falls back to slot 0, so that settler goes out
			// whatever its trade.
			return ri == firstGuard(ro); // a lone guard on patrol
		}
		int seed = ro.seed(ri);
		int id = ro.id(ri);
		if (env.slot == SimEnv.SLOT_NIGHT) {
			if (ro.trade(ri) == 6) {
				// Ranks 0 and 1 are the two lowest-id guards.
				return guardRank(ro, ri) < 2; // two guards patrol after dark
			}
			// hash100 ignores the tick, so the same settlers stay late every night.
			return hash100(seed, id) < 30; // a minority staying late
		}
		if (env.raining) {
			return ro.trade(ri) == 6 || hash100(seed, id) < 50;
		}
		return true;
	}

	/** Trip flags: 1 from the door, 2 rain, 4 lamplighter at dusk, 8 guard at night. */
	public static byte tripFlags(SimTown town, int ri, SimEnv env, boolean fromDoor) {
		int fl = fromDoor ? 1 : 0;
		if (env.raining) {
			fl |= 2;
		}
		// When there is no lighter, lamplighter falls back to the first guard.
		if (env.slot == SimEnv.SLOT_DUSK && ri == lamplighter(town.roster)) {
			fl |= 4;
		}
		if (env.slot == SimEnv.SLOT_NIGHT && town.roster.trade(ri) == 6) {
			fl |= 8;
		}
		return (byte) fl;
	}

	/** Walking speed by trade. */
	public static int speedOf(int trade) {
		// Trade 8 walks at 11, trade 9 at 6, everyone else at 7.
		return trade == 8 ? 11 : (trade == 9 ? 6 : 7);
	}

	/** The decision hash for one settler at one key. */
	public static long decisionHash(SimTown town, int ri, long key) {
		return SimHash.mix(town.salt, town.roster.seed(ri), town.roster.id(ri), key);
	}

	/**
	 * Decide the next activity at a key tick. Pure: the same inputs always give
	 * the same Choice.
	 */
	public static void next(SimTown town, int ri, SimEnv env, long key, long t, boolean outside, boolean hasFrom, int fromX, int fromZ, Choice out) {
		out.reset();
		long h = decisionHash(town, ri, key);
		boolean allowed = allowedOut(town, ri, env);

		if (!outside) {
			// Inside: stay in while not allowed out.
			if (!allowed) {
				out.type = 5;
				out.duration = SimHash.range(SimHash.mix(h, T_INSIDE), 200, 600);
				return;
			}
			choose(town, ri, env, key, t, hasFrom, fromX, fromZ, out);
			return;
		}
		// Outside: go home when not allowed out, or by day on a 15% roll.
		if (!allowed || (env.slot == SimEnv.SLOT_DAY && SimHash.roll100(SimHash.mix(h, T_GOHOME)) < 15)) {
			home(town, ri, t, out);
			return;
		}
		choose(town, ri, env, key, t, hasFrom, fromX, fromZ, out);
	}

	/** How long a settler stays inside: shorter by day. */
	public static int insideTicks(SimTown town, int ri, SimEnv env, long key) {
		long h = SimHash.mix(decisionHash(town, ri, key), T_INSIDE);
		return env.slot == SimEnv.SLOT_DAY ? SimHash.range(h, 300, 1200) : SimHash.range(h, 600, 1800);
	}

	/** Send a settler home. */
	public static void home(SimTown town, int ri, long t, Choice out) {
		out.reset();
		out.type = 4;
		out.activity = 15;
		out.duration = 10;
		long h = SimHash.mix(town.salt, town.roster.seed(ri), town.roster.id(ri), T_HOME);
		// T_HOME ignores the key, so a settler picks the same home while that PoI stays alive.
		int pi = rendezvous(town.pois, 1, h, t);
		if (pi >= 0) {
			PoiTable p = town.pois;
			out.poiId = p.id(pi);
			out.poiKind = 1;
			out.x = p.x(pi);
			out.z = p.z(pi);
			out.yaw = p.yaw(pi) & 0xFF;
			return;
		}
		// No home: head for the town edge.
		edgePoint(town, h, out);
		out.yaw = SimHash.byte256(SimHash.mix(h, T_YAW));
	}

	/**
	 * Pick a target. From a known spot, on a 60% roll, keep the farthest of up to
	 * four draws.
	 *
	 * @return whether a target was found
	 */
	public static boolean choose(SimTown town, int ri, SimEnv env, long key, long t, boolean hasFrom, int fromX, int fromZ, Choice out) {
		out.reset();
		long h = decisionHash(town, ri, key);
		// Index 0 is the first draw. The extra draws use indices 1..3, so all four differ.
		boolean found = pickTarget(town, ri, env, SimHash.mix(h, T_CAND, 0), t, out);
		if (found && hasFrom && SimHash.roll100(SimHash.mix(h, T_FAR)) < 60) {
			Choice cand = new Choice();
			long bestD = dist2(out, fromX, fromZ);
			for (int k = 1; k <= 3; k++) { // 3 extra draws for the long legs
				if (!pickTarget(town, ri, env, SimHash.mix(h, T_CAND, k), t, cand)) {
					continue;
				}
				long d = dist2(cand, fromX, fromZ);
				// The comparison is strict, so on a tie the earlier draw is kept.
				if (d > bestD) {
					out.copyFrom(cand);
					bestD = d;
				}
			}
		}
		// Reflects only the first draw. The extra draws can replace the target but never change
		// found.
		return found;
	}

	private static long dist2(Choice c, int x, int z) {
		// Computed in long so the squares cannot overflow int.
		long dx = c.x - x, dz = c.z - z;
		return dx * dx + dz * dz;
	}

	public static boolean pickTarget(SimTown town, int ri, SimEnv env, long h, long t, Choice out) {
		out.reset();
		int roll = SimHash.roll100(SimHash.mix(h, T_ROLL));
		byte trade = town.roster.trade(ri);

		if (env.slot == SimEnv.SLOT_NIGHT) {
			if (trade == 6) {
				return patrol(town, h, t, out);
			}
			// For non-guards while the inn is not open: roll < 30 gives activity 8, and 30..54
			// gives activity 10 at kind 4. Otherwise roll < 80 tries kind 11, and everything else
			// goes to the square.
			if (roll < 55 && !town.innOpen) {
				if (atPoi(town, 4, roll < 30 ? (byte) 8 : (byte) 10, 400, 1200, h, t, out)) {
					return true;
				}
			}
			if (roll < 80 && atPoi(town, 11, (byte) 10, 300, 900, h, t, out)) {
				return true;
			}
			return square(town, (byte) 10, h, t, out);
		}
		if (env.slot == SimEnv.SLOT_DUSK && ri == lamplighter(town.roster)) {
			// The lamplighter takes kind 1 on 70% of rolls, otherwise a random spot, for 60..120
			// ticks.
			if (roll < 70 && atPoi(town, 1, (byte) 13, 60, 120, h, t, out)) {
				return true;
			}
			return randomSpot(town, (byte) 13, 60, 120, h, out);
		}
		// A date takes precedence over trade rules and leisure.
		if (date(town, ri, t, out)) {
			return true;
		}
		if (TradeRules.pick(town, ri, roll, town.market(), h, t, out)) {
			return true;
		}
		return generic(town, h, t, out);
	}

	/** A partner's date: both partners meet at the same spot. */
	private static boolean date(SimTown town, int ri, long t, Choice out) {
		int id = town.roster.id(ri);
		int p = town.partnerOf(id);
		if (p < 0 || !EvolutionRules.date(town.salt, id, p, t)) {
			return false;
		}
		long hd = EvolutionRules.dateHash(town.salt, id, p, t);
		int dur = EvolutionRules.dateLeft(t);
		// Derived from the shared date hash, so both partners compute the same slot and the same
		// PoI.
		int slot = SimHash.mod(SimHash.mix(hd, T_SLOT), 16);
		// The lower id stands at the PoI itself. The other stands in a slot around it, facing it.
		boolean first = id < p;
		// The range [dur, dur + 1) always yields exactly dur.
		if (atPoi(town, 9, (byte) 8, dur, dur + 1, hd, t, out)) {
			if (first) {
				return true;
			}
			out.type = 2;
			out.slot = slot;
			out.activity = 10;
			out.yaw = -1;
			out.faceX = out.x;
			out.faceZ = out.z;
			return true;
		}
		// no such PoI: meet near a gathering place instead
		byte kind = GATHER_KINDS[SimHash.mod(SimHash.mix(hd, 9), GATHER_KINDS.length)];
		if (nearPoi(town, kind, (byte) 10, dur, dur + 1, hd, t, out)) {
			// Partners take adjacent slots, with 15 wrapping to 0.
			out.slot = first ? slot : (slot + 1) & 15;
			return true;
		}
		// Same shared hash, so both partners land on the same rolled point.
		return randomSpot(town, (byte) 10, dur, dur + 1, hd, out);
	}

	/** The shared leisure roll, when no trade rule applies. */
	private static boolean generic(SimTown town, long h, long t, Choice out) {
		long hg = SimHash.mix(h, T_GENERIC);
		int roll = SimHash.roll100(hg);
		boolean found = false;
		// At a fete, 55% of rolls go to the square, 20% to kind 11, and the remaining 25% fall
		// through to a random spot.
		if (town.fete()) {
			if (roll < 55) {
				found = square(town, (byte) 10, hg, t, out);
			} else if (roll < 75) {
				found = atPoi(town, 11, (byte) 10, 300, 800, hg, t, out);
			}
		} else if (roll < 20) {
			found = atPoi(town, 9, (byte) 8, 300, 1000, hg, t, out);
		} else if (roll < 30) {
			found = atPoi(town, 10, (byte) 9, 200, 500, hg, t, out);
		} else if (roll < 45) {
			found = atPoi(town, 11, (byte) 10, 300, 800, hg, t, out);
		} else if (roll < 70) {
			found = square(town, (byte) 10, hg, t, out);
		}
		if (!found) {
			// Activity 14 when roll % 3 is 0, otherwise activity 1.
			found = randomSpot(town, roll % 3 == 0 ? (byte) 14 : (byte) 1, 100, 300, hg, out);
		}
		return found;
	}

	/** The live PoI of a kind with the highest hashed weight, or -1. */
	static int rendezvous(PoiTable p, int kind, long h, long t) {
		int best = -1;
		long bestW = 0;
		for (int i = 0; i < p.size(); i++) {
			if (p.kind(i) != kind || !p.alive(i, t)) {
				continue;
			}
			long w = SimHash.mix(h, T_PICK, p.id(i));
			// Unsigned highest-weight pick; the first candidate is taken through best < 0. Losing
			// a PoI moves only the settlers who had picked it.
			if (best < 0 || Long.compareUnsigned(w, bestW) > 0) {
				best = i;
				bestW = w;
			}
		}
		return best;
	}

	/** Go to a PoI of the given kind. */
	public static boolean atPoi(SimTown town, int kind, byte act, int min, int max, long h, long t, Choice out) {
		int pi = rendezvous(town.pois, kind, h, t);
		if (pi < 0) {
			return false;
		}
		PoiTable p = town.pois;
		out.type = 1;
		out.poiId = p.id(pi);
		out.poiKind = (byte) kind;
		out.x = p.x(pi);
		out.z = p.z(pi);
		out.slot = -1;
		out.activity = act;
		out.yaw = p.yaw(pi) & 0xFF;
		out.duration = SimHash.range(SimHash.mix(h, T_DUR), min, max);
		return true;
	}

	/** Stand around a PoI of the given kind, in one of 16 slots, facing it. */
	public static boolean nearPoi(SimTown town, int kind, byte act, int min, int max, long h, long t, Choice out) {
		if (!atPoi(town, kind, act, min, max, h, t, out)) {
			return false;
		}
		out.type = 2;
		// The slot comes from the same h as the atPoi draw, under T_SLOT.
		out.slot = SimHash.mod(SimHash.mix(h, T_SLOT), 16);
		out.yaw = -1;
		out.faceX = out.x;
		out.faceZ = out.z;
		return true;
	}

	/**
	 * The square: the town-wide meeting, a gathering place, a random spot, or
	 * standing around the town center.
	 */
	public static boolean square(SimTown town, byte act, long h, long t, Choice out) {
		long hs = SimHash.mix(h, T_SQUARE);
		int roll = SimHash.roll100(hs);
		// Roll < 35 tries the meeting, < 75 a gathering place, < 92 a random spot, and the rest
		// stands at the center. A failed meeting falls through to a gathering place.
		if (roll < 35 && meeting(town, act, hs, t, out)) {
			return true;
		}
		if (roll < 75) {
			int kind = GATHER_KINDS[SimHash.mod(SimHash.mix(hs, T_SQKIND), GATHER_KINDS.length)];
			if (nearPoi(town, kind, act, 200, 700, hs, t, out)) {
				return true;
			}
		}
		if (roll < 92) {
			return randomSpot(town, act, 200, 700, hs, out);
		}
		// Clears whatever a failed nearPoi left behind.
		out.reset();
		out.type = 3;
		out.x = town.ox;
		out.z = town.oz;
		out.slot = SimHash.mod(SimHash.mix(hs, T_SLOT), 16);
		out.activity = act;
		out.yaw = -1;
		out.faceX = town.ox;
		out.faceZ = town.oz;
		out.duration = SimHash.range(SimHash.mix(hs, T_DUR), 200, 700);
		return true;
	}

	/** The town-wide meeting: one gathering place shared by everyone per meeting window. */
	private static boolean meeting(SimTown town, byte act, long h, long t, Choice out) {
		// Every settler in the same window, for example t 1200..1799 giving m = 2, shares hm and
		// therefore the same place. The per-settler h only sets slot and duration.
		long m = Math.floorDiv(t, (long) MEETING_TICKS);
		long hm = SimHash.mix(town.salt, m, T_MEET);
		PoiTable p = town.pois;
		int best = -1;
		long bestW = 0;
		for (int i = 0; i < p.size(); i++) {
			if (!p.alive(i, t) || !gathering(p.kind(i))) {
				continue;
			}
			long w = SimHash.mix(hm, T_PICK, p.id(i));
			if (best < 0 || Long.compareUnsigned(w, bestW) > 0) {
				best = i;
				bestW = w;
			}
		}
		if (best < 0) {
			return false;
		}
		out.reset();
		out.type = 2;
		out.poiId = p.id(best);
		out.poiKind = p.kind(best);
		out.x = out.faceX = p.x(best);
		out.z = out.faceZ = p.z(best);
		out.slot = SimHash.mod(SimHash.mix(h, T_SLOT), 16);
		out.activity = act;
		out.yaw = -1;
		out.duration = SimHash.range(SimHash.mix(h, T_DUR), 200, 700);
		return true;
	}

	private static boolean gathering(int kind) {
		for (byte k : GATHER_KINDS) {
			if (k == kind) {
				return true;
			}
		}
		return false;
	}

	/** A rolled point inside the town disc, or the town center when every roll misses. */
	public static boolean randomSpot(SimTown town, byte act, int min, int max, long h, Choice out) {
		out.reset();
		out.type = 3;
		out.x = town.ox;
		out.z = town.oz;
		int r = town.r;
		int span = 2 * r + 1;
		// Each roll lands in a square of side 2r + 1. If all 8 rolls fall outside the disc, the
		// target stays at the center.
		for (int k = 0; k < 8; k++) { // a few rolls for a point inside the disc
			int dx = SimHash.mod(SimHash.mix(h, T_SPOT, k, 0), span) - r;
			int dz = SimHash.mod(SimHash.mix(h, T_SPOT, k, 1), span) - r;
			if (dx * dx + dz * dz <= r * r) {
				out.x = town.ox + dx;
				out.z = town.oz + dz;
				break;
			}
		}
		out.activity = act;
		out.yaw = SimHash.byte256(SimHash.mix(h, T_YAW));
		out.duration = SimHash.range(SimHash.mix(h, T_DUR), min, max);
		return true;
	}

	/** A guard's patrol: a random spot in town. */
	public static boolean patrol(SimTown town, long h, long t, Choice out) {
		return randomSpot(town, (byte) 12, 60, 160, h, out);
	}

	/** A point on the town's edge, just inside its radius. */
	public static void edgePoint(SimTown town, long h, Choice out) {
		// Keeps the point 2 inside the radius, with a minimum of 1.
		int re = Math.max(1, town.r - 2);
		int dx = SimHash.mod(SimHash.mix(h, T_EDGE, 0), 2 * re + 1) - re;
		// Puts the point on or just inside the circle of radius re. For example, re = 10 and dx =
		// 6 give dz = 8.
		int dz = (int) SimHash.isqrt((long) re * re - (long) dx * dx);
		if ((SimHash.mix(h, T_EDGE, 1) & 1) != 0) {
			dz = -dz;
		}
		// Keeps a type the caller already set, as home sets 4. Only a fresh Choice gets 3.
		out.type = out.type == 0 ? (byte) 3 : out.type;
		out.x = town.ox + dx;
		out.z = town.oz + dz;
	}

}
