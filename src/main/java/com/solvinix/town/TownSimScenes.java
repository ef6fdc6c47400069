package com.solvinix.town;

import com.solvinix.network.town.Intent;
import com.solvinix.network.town.TownScene;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.TownRules;

import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** SimBourg adapter for scenes: runs the shared scene machinery on a
 *  shadow TownState and bridges its plans back into sim intents. */
final class TownSimScenes {
	private TownSimScenes() {}

	/** Radius of the scene grid. */
	static final int MINI_R = 16;
	/** Column scans per tick while a grid is being built. */
	private static final int COLUMNS_PER_TICK = 200;
	/** Idle ticks without scenes before the grid is dropped for a recentre. */
	private static final long IDLE_RECENTRE = 600;

	/** The shadow TownState, created once per SimBourg. */
	private static TownState shadow(SimBourg s, long now) {
		if (s.shadow == null) {
			TownState sh = new TownState(s.b, new TownGrid(s.b.x, s.b.y, s.b.z, MINI_R), now);
			sh.simShadow = true;
			sh.ready = false; // readiness follows SimBourg's grid
			sh.censusDone = true;
			s.shadow = sh;
		}
		return s.shadow;
	}

	/** Forget the shadow and all scene state. */
	static void drop(SimBourg s) {
		// Runtime is reset before the reference is dropped.
		if (s.shadow != null) s.shadow.resetRuntime();
		s.shadow = null;
		s.building = null;
		s.gridReady = false;
		s.sceneIdleSince = -1;
		// Cleared so the next refreshFigs builds fresh scene figures.
		Arrays.fill(s.sceneFigs, null);
	}

	/** Scene wire for the shadow, or empty. */
	static List<TownScene> wire(SimBourg s) {
		return s.shadow == null || !s.gridReady ? List.of() : TownScenes.wire(s.shadow);
	}

	/** SimBourg env -> shadow env. */
	private static void syncEnv(SimBourg s, TownState sh) {
		// The slot is never negative on the shadow.
		sh.slot = Math.max(0, s.slot);
		sh.raining = s.raining;
		sh.thunder = s.thunder;
		sh.hidden = s.hiddenEvent;
		sh.claimLost = s.claimLost;
		sh.hostileNear = false;
		sh.effectivePop = s.effectivePop;
		sh.watchers.clear();
		sh.watchers.addAll(s.watchers);
	}

	// -- once-a-second pass -----------------------------------------------

	/** Once a second: with a ready grid, run the scene pass and decide on
	 *  recentring; otherwise start a grid around the owner, the garrison's
	 *  wanted centre or a due viewer. */
	static void second(SimBourg s, ServerLevel level, long now) {
		if (!(s.figsLive && TownSceneCatalog.SCENES_ENABLED)) return;
		TownState sh = shadow(s, now);
		syncEnv(s, sh);
		if (!s.gridReady) {
			// No grid is started while the hidden event runs or during thunder.
			if (s.building == null && now >= s.nextGridAt && !TownSim.hiddenNow(sh, now) && !sh.thunder) {
				TownScenes.Book bk = TownScenes.book(sh);
				TownSceneViewers.ownerPass(sh, bk, level, now);
				ServerPlayer owner = bk.ownerPending != 0 && now < bk.ownerPendingUntil
					? TownSceneViewers.ownerHere(sh, level) : null;
				if (owner == null && TownGarrisonScenes.wantCentre(s, now, WANT)) {
					startGrid(s, WANT[0], WANT[1], WANT[2]);
					return;
				}
				ServerPlayer centre = owner != null ? owner
					: TownSceneViewers.due(sh, level, now);
				if (centre != null) {
					startGrid(s, centre.getX(), centre.getY(), centre.getZ());
				}
			}
			return;
		}
		refreshFigs(s, sh, now);
		TownScenes.second(sh, now);
		bridge(s, sh, now);
		flush(s, sh);
		TownScenes.Book bk = TownScenes.bookOrNull(sh);
		if (bk != null && !bk.scenes.isEmpty()) { // running scenes keep the grid where it is
			s.sceneIdleSince = -1;
		} else if (TownGarrisonScenes.wantCentre(s, now, WANT)) {
			/* The garrison wants a centre: keep the grid if it covers that
			 *  spot, otherwise rebuild there shortly. */
			if (covers(sh.grid, WANT)) {
				// Restarts the idle clock while the wanted centre stays covered.
				s.sceneIdleSince = now;
			} else {
				s.gridReady = false;
				sh.ready = false;
				// The rebuild waits 40 ticks.
				s.nextGridAt = now + 40;
			}
		} else if (s.sceneIdleSince < 0) s.sceneIdleSince = now; // idle: recentre only after IDLE_RECENTRE
		else if (now - s.sceneIdleSince >= IDLE_RECENTRE) {
			s.gridReady = false;
			sh.ready = false;
		}
	}

	/** Scratch buffer for the garrison's wanted centre. */
	private static final double[] WANT = new double[3];

	/** Whether the point lies within 8 blocks of the grid centre. */
	private static boolean covers(TownGrid g, double[] p) {
		// The centre block is offset by half a block. Comparing squared distances avoids a square
		// root.
		double dx = p[0] - (g.ox + 0.5), dz = p[2] - (g.oz + 0.5);
		double r = 8.0;
		return dx * dx + dz * dz <= r * r;
	}

	/** Refresh the watchers and flush the shadow's scenes. */
	private static void flush(SimBourg s, TownState sh) {
		// Re-copied because tick calls flush without syncEnv.
		sh.watchers.clear();
		sh.watchers.addAll(s.watchers);
		TownScenes.flush(List.of(sh));
	}

	// -- grid demands -----------------------------------------------------

	/** Whether a ready grid covers the banner column; otherwise starts a
	 *  grid at the banner unless scenes are still running. */
	static boolean gridAtBanner(SimBourg s, long now) {
		if (!s.figsLive || !TownSceneCatalog.SCENES_ENABLED) return false;
		TownState sh = shadow(s, now);
		if (s.gridReady) {
			int c = sh.grid.cellAt(s.b.x, s.b.z);
			// A negative cell means the banner lies outside the grid.
			if (c >= 0 && sh.ready) return true;
			TownScenes.Book bk = TownScenes.bookOrNull(sh);
			// Running scenes keep the grid even when it does not reach the banner.
			if (bk != null && !bk.scenes.isEmpty()) return false;
			s.gridReady = false;
			sh.ready = false;
		}
		if (s.building == null && now >= s.nextGridAt) startGrid(s, s.b.x + 0.5, s.b.y, s.b.z + 0.5);
		return false;
	}

	/** Whether a ready grid covers (x, z) within 10 blocks; otherwise may
	 *  recentre there, at most once per 1200 ticks and never while scenes
	 *  run or the garrison wants the centre. */
	static boolean gridAt(SimBourg s, double x, double y, double z, long now) {
		if (!s.figsLive || !TownSceneCatalog.SCENES_ENABLED) return false;
		TownState sh = shadow(s, now);
		if (s.gridReady) {
			double dx = x - (sh.grid.ox + 0.5), dz = z - (sh.grid.oz + 0.5);
			double r = 10.0;
			if (sh.ready && dx * dx + dz * dz <= r * r) return true;
		}
		// Recentring here is rate-limited by evoRecentreAt to once per 1200 ticks.
		if (now - s.evoRecentreAt < 1200 || s.building != null || now < s.nextGridAt) return false;
		TownScenes.Book bk = TownScenes.bookOrNull(sh);
		if (bk != null && !bk.scenes.isEmpty()) return false;
		if (TownGarrisonScenes.wantCentre(s, now, WANT)) return false;
		s.evoRecentreAt = now;
		s.gridReady = false;
		sh.ready = false;
		startGrid(s, x, y, z);
		return false;
	}

	/**
	 * Only queues a grid for tick to scan. gridReady and sh.ready are left as they are.
	 */
	private static void startGrid(SimBourg s, double x, double y, double z) {
		double dx = x - (s.ox + 0.5), dz = z - (s.oz + 0.5);
		double d = Math.sqrt(dx * dx + dz * dz);
		double max = Math.max(0, s.r - 4);
		// Scales the offset onto a circle of radius r - 4. With r = 20 and a target 32 blocks
		// away, dx and dz are halved, putting the centre 16 blocks out. The d > 0 test avoids
		// dividing by zero.
		if (d > max && d > 0) { dx *= max / d; dz *= max / d; } // keep the grid centre inside the bourg radius
		int cx = (int) Math.floor(s.ox + 0.5 + dx);
		int cz = (int) Math.floor(s.oz + 0.5 + dz);
		s.building = new TownGrid(cx, groundY(s, cx, cz, (int) Math.floor(y)), cz, MINI_R);
		s.buildCursor = 0;
	}

	/** The stand floor nearest py around (x, z), searched in Chebyshev rings
	 *  up to 2; falls back to py when none is within 4 blocks. */
	private static int groundY(SimBourg s, int x, int z, int py) {
		int best = Integer.MIN_VALUE, bestDy = Integer.MAX_VALUE;
		// Stops widening once an exact height match is found. Rings 0 to 2 cover a 5 by 5 area.
		for (int rad = 0; rad <= 2 && bestDy > 0; rad++) {
			for (int j = -rad; j <= rad; j++) for (int i = -rad; i <= rad; i++) {
				if (Math.max(Math.abs(i), Math.abs(j)) != rad) continue;
				int c = s.cellAt(x + i, z + j);
				if (c < 0) continue;
				for (int k = 0; k < s.standCount[c]; k++) {
					// Each cell holds up to four stand entries. The feet height sits above the low
					// four bits.
					int feet = s.stand[c * 4 + k] >> 4;
					int dy = Math.abs(feet - py);
					if (dy < bestDy) { bestDy = dy; best = feet; }
				}
			}
		}
		// With py = 64 and stands at 62 and 70, the result is 62. With only 70 (6 away), py itself
		// is kept.
		return best != Integer.MIN_VALUE && bestDy <= 4 ? best : py;
	}

	// -- server-tick pass -------------------------------------------------

	/** Paced column scan of a pending grid, then the scene tick. */
	static void tick(SimBourg s, ServerLevel level, long now) {
		if (s.shadow == null || !s.figsLive) return;
		TownState sh = s.shadow;
		if (s.building != null) {
			TownGrid g = s.building;
			int done = 0;
			// Cells outside the circle advance the cursor without using the per-tick budget.
			while (done < COLUMNS_PER_TICK && s.buildCursor < g.cells) {
				int c = s.buildCursor++;
				if (!g.inCircle(c)) continue;
				TownScanner.scanColumn(level, g, c,
					sh.allowed(level, g.cellX(c) >> 4, g.cellZ(c) >> 4)); // policy per chunk
				done++;
			}
			if (s.buildCursor < g.cells) return;
			g.build();
			s.building = null;
			sh.grid = g;
			// A grid with no walkable cell never becomes ready, and the next attempt waits 200
			// ticks.
			s.gridReady = g.walkable > 0;
			if (!s.gridReady) s.nextGridAt = now + 200; // no walkable cell: retry later
			sh.ready = s.gridReady;
			// Starts the idle clock, so a fresh grid gets the full IDLE_RECENTRE before it can be
			// dropped.
			s.sceneIdleSince = now;
			if (s.gridReady) refreshFigs(s, sh, now);
			return;
		}
		if (!s.gridReady) return;
		TownScenes.tick(sh, now);
		bridge(s, sh, now);
		flush(s, sh);
	}

	/** Rebuilds the shadow's figure lists from the sim figures; ids 100 and
	 *  up go to the guests. Scene-held figures are kept unchanged. */
	private static void refreshFigs(SimBourg s, TownState sh, long now) {
		sh.figs.clear();
		sh.guests.clear();
		for (int id = 0; id < s.figs.length; id++) {
			SimBourg.SimFig f = s.figs[id];
			TownSim.Fig sf = s.sceneFigs[id];
			boolean held = sf != null && sf.holder == 1 && now < sf.heldUntil;
			if (f == null) {
				// A held scene figure outlives its sim figure until the hold ends.
				if (!held) s.sceneFigs[id] = null; // stale entry dies with its hold
				else (id >= 100 ? sh.guests : sh.figs).add(sf);
				continue;
			}
			// A changed trade or seed means a different figure now uses this id, so the scene
			// figure is rebuilt. Held figures are left alone.
			if (!held && (sf == null || sf.metier != f.trade || sf.seed != f.seed))
				s.sceneFigs[id] = sf = new TownSim.Fig((byte) id, -1, f.seed, f.trade);
			if (!held) place(s, f, sf, sh.grid, now);
			(id >= 100 ? sh.guests : sh.figs).add(sf);
		}
		sh.effectivePop = s.effectivePop;
	}

	/** Seeds a scene figure from its sim figure: standing on the walkable
	 *  cell nearest its current position (interpolated along a walk), or
	 *  parked with no cell when it is not outside or no cell is near. */
	private static void place(SimBourg s, SimBourg.SimFig f, TownSim.Fig sf, TownGrid g, long now) {
		sf.fading = false;
		sf.goingHome = f.cur != null && f.cur.kind() == 4;
		sf.waiting = false;
		sf.partner = -1;
		sf.homeCell = -1;
		sf.nextDecision = f.nextAt;
		int cell = -1;
		double x = f.px + 0.5, z = f.pz + 0.5;
		if (TownIntents.outside(f, now) && !f.leaving) {
			Intent c = f.cur;
			long arrive = c.depart() + f.travel;
			if (now < arrive && f.travel > 0) {
				if (now <= c.depart()) { x = f.fx + 0.5; z = f.fz + 0.5; }
				else { double t = (double)(now - c.depart()) / f.travel;
					x = f.fx + 0.5 + (f.px - f.fx) * t;
					z = f.fz + 0.5 + (f.pz - f.fz) * t; }
			}
			cell = nearestWalkable(g, (int) Math.floor(x), (int) Math.floor(z));
		}
		// Parked: no cell and an empty path.
		if (cell < 0) {
			sf.state = 0;
			sf.corners = EMPTY; sf.cum = EMPTY_F; sf.length = 0;
			sf.destCell = -1;
			sf.activity = 0;
			return;
		}
		sf.state = 2;
		sf.corners = new int[] { cell };
		sf.cum = new float[] { 0 };
		sf.length = 0;
		sf.startTick = now;
		sf.arrivalTick = now;
		sf.activity = f.cur != null && f.cur.activity() == 10 ? (byte) 10 : (byte) 1;
		sf.facing = f.cur != null ? f.cur.facing() : (byte) 0;
		// The activity lasts at least 20 ticks.
		sf.activityEndTick = Math.max(now + 20, f.nextAt);
		sf.destCell = cell;
	}

	private static final int[] EMPTY = new int[0];
	private static final float[] EMPTY_F = new float[0];

	/** The figure's own cell when it is walkable, else the nearest walkable
	 *  cell within 2 Chebyshev rings. */
	private static int nearestWalkable(TownGrid g, int wx, int wz) {
		int c0 = g.cellAt(wx, wz);
		if (c0 >= 0 && g.walkable(c0)) return c0;
		for (int rad = 1; rad <= 2; rad++)
			for (int j = -rad; j <= rad; j++) for (int i = -rad; i <= rad; i++) {
				if (Math.max(Math.abs(i), Math.abs(j)) != rad) continue;
				int c = g.cellAt(wx + i, wz + j);
				if (c >= 0 && g.walkable(c)) return c;
			}
		return -1;
	}

	/** Commits the shadow's pending plans as sim intents, then syncs scene
	 *  holds back onto the sim figures. */
	static void bridge(SimBourg s, TownState sh, long now) {
		TownGrid g = sh.grid;
		SimEnv env = new SimEnv(Math.max(0, s.slot), s.raining, s.thunder, s.hidden);
		long handledLo = 0, handledHi = 0;
		for (TownSim.Fig f : sh.pending) {
			// Cleared so the figure can be queued again.
			f.queued = false;
			// Masking undoes the sign of the byte id, so ids 128 to 255 stay positive.
			int id = f.id & 0xff;
			// Ids 0 to 63 go in handledLo and 64 to 127 in handledHi. The release step below reads
			// these bits to tell which figures got an intent in this pass.
			if (id < 64) handledLo |= 1L << id; else if (id < 128) handledHi |= 1L << (id - 64); // bitset of ids handled here
			SimBourg.SimFig sim = id < s.figs.length ? s.figs[id] : null;
			if (sim == null) continue;
			int ri = TownIntents.ri(s, sim);
			if (ri < 0) continue;
			if (f.outside() && !f.fading) {
				if (f.goingHome || f.activity == 15) { // heading home: bank the walk home and the stay inside
					Choice c = new Choice();
					TownRules.home(s.town, ri, now, c);
					int travel = TownIntents.allowance(sim, c.x, c.z);
					long dep = Math.max(now, f.startTick);
					// Ten ticks of slack follow the computed travel time.
					long end = dep + travel + 10;
					// Clears flag 32, the scene-hold mark set on outdoor intents, because a walk
					// home is never held.
					Intent in = new Intent((byte) id, (byte) 4, c.poiId, (byte) -1,
						(short) clamp(c.x - s.ox), (short) clamp(c.z - s.oz),
						dep, end, (byte) 15, (byte) (f.flags & ~0x20),
						c.yaw >= 0 ? (byte) c.yaw : TownIntents.yawToward(sim.px, sim.pz, c.x, c.z),
						(byte) TownRules.speedOf(sim.trade));
					TownIntents.send(s, sim, in, travel);
					// The sim position jumps to the destination, so the next plan starts from
					// there.
					sim.px = c.x; sim.pz = c.z;
					sim.nextAt = end + TownRules.insideTicks(s.town, ri, env, now);
				} else { // outdoor plan: bank the walk to its last cell
					int cell = f.corners.length > 0 ? f.corners[f.corners.length - 1] : f.destCell;
					if (cell < 0) continue;
					int x = g.cellX(cell), z = g.cellZ(cell);
					// a scene hold extends the activity and is flagged on the intent
					boolean held = f.holder == 1 && now < f.heldUntil;
					long actEnd = Math.max(f.activityEndTick, held ? f.heldUntil : 0L);
					byte flags = (byte) (f.flags | (held ? 32 : 0));
					Intent in = new Intent((byte) id, (byte) 3, -1, (byte) -1,
						(short) clamp(x - s.ox), (short) clamp(z - s.oz),
						f.startTick, actEnd, f.activity, flags, f.facing,
						(byte) Math.max(1, f.speed));
					// Travel time is arrival minus start, never negative.
					TownIntents.send(s, sim, in, (int) Math.max(0, f.arrivalTick - f.startTick));
					sim.px = x; sim.pz = z;
					// For a held figure, the mirror loop below sets the next decision.
					if (!held) sim.nextAt = Math.max(now + 1, f.nextDecision);
				}
			} else { // not outside or fading: bank an idle stay
				long dep = Math.max(now, f.startTick);
				TownIntents.send(s, sim, new Intent((byte) id, (byte) 0, -1, (byte) -1,
					(short) 0, (short) 0, dep, Math.max(dep, f.activityEndTick), (byte) 0, (byte) 0,
					(byte) 0, (byte) TownRules.speedOf(sim.trade)), 0);
				sim.nextAt = Math.max(now + 20, f.nextDecision);
			}
		}
		// Every pending plan is committed exactly once.
		sh.pending.clear();
		// mirror scene holds onto the sim figures; a released hold hands the
		// next decision back to the sim
		for (int id = 0; id < s.figs.length; id++) {
			SimBourg.SimFig sim = s.figs[id];
			TownSim.Fig sf = s.sceneFigs[id];
			if (sim == null || sf == null) continue;
			boolean held = sf.holder == 1 && now < sf.heldUntil;
			if (held) {
				sim.sceneHeld = true;
				sim.heldUntil = Math.max(sim.heldUntil, sf.heldUntil);
				sim.nextAt = Math.max(sim.nextAt, sim.heldUntil);
			} else if (sim.sceneHeld) {
				sim.sceneHeld = false;
				sim.heldUntil = now;
				// A handled figure already got a fresh nextAt from its banked intent, so it is
				// only pushed to at least now + 1. An unhandled one takes the scene's next
				// decision instead.
				boolean handled = id < 64 ? (handledLo & 1L << id) != 0 : (handledHi & 1L << id - 64) != 0;
				sim.nextAt = handled ? Math.max(sim.nextAt, now + 1) : Math.max(now + 1, sf.nextDecision);
			}
		}
		// Called after nextAt values change, whether through send or the hold mirroring.
		TownIntents.recomputeMin(s);
	}

	/**
	 * Keeps offsets in short range; 40000 becomes 32767.
	 */
	private static int clamp(int v) { return Math.max(-32768, Math.min(32767, v)); }

	// -- departure notices ------------------------------------------------

	/** Releases a scene-held figure that left, bridges and flushes, and
	 *  clears the hold on its sim figure. */
	static void onFigureLeft(SimBourg s, int figId, long now) {
		TownState sh = s.shadow;
		int id = figId & 0xff;
		// Ignored without a ready grid or a scene figure for this id.
		if (sh == null || !s.gridReady || id >= s.sceneFigs.length || s.sceneFigs[id] == null) return;
		TownSim.Fig sf = s.sceneFigs[id];
		if (sf.holder != 1) return;
		TownScenes.onFigureLeft(sh, sf, now);
		// The hold is cleared before bridge, so bridge's mirror loop sees the figure as released
		// and hands its next decision back to the sim.
		sf.holder = 0;
		sf.heldUntil = 0L;
		bridge(s, sh, now);
		flush(s, sh);
		SimBourg.SimFig sim = s.figs[id];
		if (sim != null) { sim.sceneHeld = false; sim.heldUntil = now; }
	}
}
