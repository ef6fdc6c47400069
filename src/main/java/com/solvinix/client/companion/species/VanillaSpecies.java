package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base for species built on the pixel grid: a species defines its parts, then this class fits
 * collar, medal, scarves and bell around them, and paints and poses that gear.
 */
public abstract class VanillaSpecies extends BaseSpecies {

	protected VanillaSpecies(String id) { super(id); }

	@Override protected final int density() { return 1; }
	@Override public float scale() { return 1f / 3f; }

	/**
	 * Every gear and eye cube goes in here. The fitting steps skip these cubes, so gear is never
	 * measured as body, and the list is handed to each PixelPainter.
	 */
	protected final List<Cube> noCast = new ArrayList<>();

	protected Part collarP;
	protected Part medalP;
	protected Part enamelP;
	protected Part bellP;
	protected Cube collar;
	protected Cube medal;
	protected Cube enamel;
	protected Cube bell;

	/**
	 * The order matters. define declares the gear and scarves. finishCollar then rewrites the gear
	 * fields that later steps read. finishMedal needs the refitted neck, finishScarves needs the
	 * collar walls, offsets and medal, and finishBell reads the big scarf's fit so it can seat the
	 * bell on it.
	 */
	@Override protected final void build(CompanionModel m) {
		m.pixelGrid();
		define(m);
		finishCollar(m);
		finishMedal(m);
		finishScarves(m);
		finishBell(m);
	}

	protected abstract void define(CompanionModel m);

	@Override public final void paint(Painter p) {
		PixelPainter x = new PixelPainter(p, noCast);
		paintCoat(p, x, p.look.id());
		paintGear(p, x);
	}

	protected abstract void paintCoat(Painter p, PixelPainter x, String companionId);

	public int fireflyColor(String companionId) { return 0; }

	public Part headPart() { return model().part("head"); }

	// ---- gear ----

	protected int gearK = 1;
	protected boolean neckless;

	protected Boolean scarfNeckless = null;

	/** y offset of the medal seat; NaN searches a free spot in {@link #finishMedal} */
	protected float medalAnchor = Float.NaN;

	/**
	 * forces the collar onto the neck root ({@code true}) or keeps it on the declared neck
	 * ({@code false}); leave {@code null} to derive it from the figure
	 */
	protected Boolean collarAtRoot = null;

	/** the collar ring as four walls: left, right, back, front */
	protected final Cube[] collarWalls = new Cube[4];
	private Part collarRing;
	private Part collarFront;

	// gear geometry declared via gear(), refitted by finishCollar()
	private Part gearNeck;
	private float gearHw, gearY, gearBand, gearZ0, gearZ1;
	/** half width as declared in gear() */
	private float declHw;

	/** how the collar was fitted by finishCollar, kept so the scarves can hang from the same anchor */
	private float colSx, colZb, colZf, colFront, colOx, colOz;
	private boolean collarExposed;
	/** whether the neck root found by finishCollar is long */
	private boolean collarLong;

	/** declares the collar gear in rest coordinates: the neck part it belongs to, half width, band
	 *  height, z range, gear size k and whether the figure is neckless */
	protected void gear(Part neck, float hw, float y, float z0, float z1, int k, boolean neckless) {
		this.gearK = k;
		this.neckless = neckless;
		collarP = neck.child("collar", 0, 0, 0).tint();
		// Neckless figures get a half-pixel band raised half a pixel; the others get a band k tall
		// at y.
		float band = neckless ? 0.5f : k;
		float yb = neckless ? y + 0.5f : y;
		if (neckless) {
			// neckless: a flat band around the whole chest
			collar = collarP.cube("collar", -hw - 0.5f, yb, z0 - 0.5f, hw * 2 + 1, band, z1 - z0 + 1);
			if (translucent()) collar.hide(Face.TOP, Face.BOTTOM);
			noCast.add(collar);
		}
		this.gearNeck = neck;
		this.gearHw = hw;
		this.declHw = hw;
		this.gearY = yb;
		this.gearBand = band;
		this.gearZ0 = z0;
		this.gearZ1 = z1;

		medalP = neck.child("medal", 0, yb + band * 0.5f, z1 + 0.5f);
		// k-dependent offset so the bell doesn't overlap the medal
		bellP = neck.child("bell", 1.5f * k, y, z1 + 0.5f).hidden();
		bellY = y;
		bellZ = z1 + 0.5f;
	}

	/**
	 * A zero rest position counts as not placed by the species, so the fitting picks the spot.
	 */
	private static boolean untouched(Part p) {
		return p.restX() == 0 && p.restY() == 0 && p.restZ() == 0;
	}

	/** fits the collar ring around the neck (or the neck root), then places the medal and bell
	 *  anchors on it */
	private void finishCollar(CompanionModel m) {
		if (collarP == null) return;
		if (neckless) {
			// the band already exists, only the bell needs a spot
			if (untouched(bellP)) {
				float bx = bellX(m, bellY, bellZ);
				bellP = gearNeck.child("bellC", bx, bellY, bellZ).hidden();
			}
			// The bell is a 2k cube hanging down from its anchor, centered on it in x and reaching
			// 2k forward.
			bell = bellP.cube("bell", -gearK, -2 * gearK, 0, 2 * gearK, 2 * gearK, 2 * gearK);
			noCast.add(bell);
			return;
		}
		Set<Cube> skip = new HashSet<>(noCast);
		Part face = faceHead();

		Part bone = gearNeck;
		// Centers a 1-pixel band on the declared band: with k = 2 and y = 5 the declared band
		// spans 5..7, so yb = 5.5 and the band spans 5.5..6.5.
		float yb = gearY + gearBand * 0.5f - 0.5f;
		float hw = gearHw, z0 = gearZ0, z1 = gearZ1;
		Root root = neckRoot(m, skip);
		String via = root == null ? "noRoot " : root.lng ? "" : "short ";
		collarLong = root != null && root.lng;
		if (root != null) {
			float[] rest = ModelWalker.rest(m);
			float[] a = new float[3], b = new float[3];
			ModelWalker.point(rest, gearNeck.index * 16, 0, yb + 0.5f, (z0 + z1) * 0.5f, a);
			ModelWalker.point(rest, root.bone.index * 16, 0, root.yb + 0.5f, (root.z0 + root.z1) * 0.5f, b);
			// far needs the two band centers more than 2 units apart (squared distance over 4) and
			// the declared neck more than 1 unit above the root.
			float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
			// move to the root only when it lies clearly below the declared neck
			boolean far = dx * dx + dy * dy + dz * dz > 4 && dy > 1f;
			// An explicit collarAtRoot wins; otherwise the collar moves only when the root is both
			// far and long.
			if (collarAtRoot != null ? collarAtRoot : far && root.lng) {
				bone = root.bone;
				yb = root.yb;
				hw = root.hw;
				z0 = root.z0;
				z1 = root.z1;
				via = "root ";
			}
		}

		// measure the neck section without the face cubes
		Set<Cube> skipFace = new HashSet<>(skip);
		if (face != null && !under(bone, face)) for (Cube c : m.cubes()) {
			if (under(c.part, face)) skipFace.add(c);
		}
		float[] sec = section(new Fit(m, skipFace), bone, yb + 0.5f, hw, z0, z1, true);
		float sx = sec[0], zb = sec[1], zf = sec[2];

		// pick the band offsets and height that lie flush on the fewest body faces
		Fit all = new Fit(m, Collections.emptySet());
		// Candidates are tried height first, then offsets, in list order. The first one with no
		// flush wall ends the search, and ties keep the earlier one. bestHits starts above the
		// four walls bandHits can count, so best is never null.
		float[][] os = {{.5f, .5f}, {.75f, .5f}, {1f, 1f}, {.5f, 1f}, {1.25f, 1f}};
		float[] ys = {yb, yb + .5f, yb - .5f, yb + .25f, yb - .25f, yb + 1f, yb - 1f};
		BandFit best = null;
		int bestHits = 99;
		search:
		for (float y : ys) for (float[] o : os) {
			BandFit t = new BandFit(o[0], o[1], y, true);
			int hits = bandHits(all, bone, sx, zb, zf, 1f, t, false);
			if (hits < bestHits) { best = t; bestHits = hits; }
			if (hits == 0) break search;
		}
		BandFit bf = best;
		if (bone != gearNeck) collarP = bone.child("collarR", 0, 0, 0).tint();
		collarRing = collarP.child("collarRing", 0, 0, 0);
		collarFront = collarP.child("collarFront", 0, 0, 0);
		float tw = bf.wall();
		float xo = sx + bf.ox, zbo = zb - bf.oz, zfo = zf + bf.oz;
		// The back and front walls fill the gap between the side walls: with sx = 2, ox = .5 and
		// wall 1, xo = 2.5, the side walls span 1.5..2.5 and -2.5..-1.5, and bw = 3.
		float bw = xo * 2 - tw * 2;
		collarWalls[0] = collarRing.cube("collarL", xo - tw, bf.yb, zbo, tw, 1, zfo - zbo).hide(Face.RIGHT);
		collarWalls[1] = collarRing.mirror(collarWalls[0], -xo, bf.yb, zbo);
		collarWalls[2] = collarRing.cube("collarB", -xo + tw, bf.yb, zbo, bw, 1, 1).hide(Face.FRONT, Face.LEFT, Face.RIGHT);
		// The front wall sits on its own part so poseGear can hide it apart from the ring when a
		// scarf with a front wall replaces it.
		collarWalls[3] = collarFront.cube("collarF", -xo + tw, bf.yb, zfo - 1, bw, 1, 1).hide(Face.BACK, Face.LEFT, Face.RIGHT);
		for (Cube w : collarWalls) {
			if (translucent()) w.hide(Face.TOP, Face.BOTTOM);
			noCast.add(w);
		}
		collar = collarWalls[0];
		// the collar is exposed when no cube of the neck trunk covers it on any side
		Part cr = bone;
		while (cr.parent != null && cr.parent.name.toLowerCase(Locale.ROOT).startsWith("neck")) cr = cr.parent;
		// The trunk is every cube outside the topmost neck part and its children.
		Set<Cube> notTrunk = new HashSet<>(skip);
		for (Cube c : m.cubes()) if (under(c.part, cr)) notTrunk.add(c);
		Fit trunk = new Fit(m, notTrunk);
		float yc = bf.yb + 0.5f, zm = (zbo + zfo) * 0.5f;
		collarExposed = !(trunk.buried(bone, 0, yc, zfo + .25f)
				|| trunk.buried(bone, xo + .25f, yc, zm)
				|| trunk.buried(bone, -xo - .25f, yc, zm)
				|| trunk.buried(bone, 0, yc, zbo - .25f));

		colSx = sx; colZb = zb; colZf = zf; colFront = zfo; colOx = bf.ox; colOz = bf.oz;
		// From here on the gear fields hold the fitted collar, not the declared one: a 1-pixel
		// band at bf.yb with half width sx and z range zb..zf, possibly on the neck root instead
		// of the declared neck.
		gearNeck = bone; gearHw = sx; gearY = bf.yb; gearBand = 1f; gearZ0 = zb; gearZ1 = zf;

		// A medal seat made here is named medalC and hangs on the collar's bone; finishScarves
		// recognises exactly that name and parent to move the medal in front of a scarf.
		if (untouched(medalP)) medalP = bone.child("medalC", 0, bf.yb + .5f, zfo);
		// a bell placed by the species is built here
		if (!untouched(bellP)) {
			bell = bellP.cube("bell", -gearK, -2 * gearK, 0, 2 * gearK, 2 * gearK, 2 * gearK);
			noCast.add(bell);
		}
		// The report ends with "ZF" and the hit count only when every candidate lay flush on some
		// face.
		lienReport = String.format(Locale.ROOT,
				"collar %s%sy %.2f hw %.1f z %.1f..%.1f o %.2f/%.2f%s", via,
				collarExposed ? "" : "buried ", bf.yb, sx, zb, zf, bf.ox, bf.oz,
				bestHits > 0 ? " ZF" + bestHits : "");
	}

	private float bellY, bellZ;

	/**
	 * Tries x = 1.5k, then shifted by +.25k, -.25k and +.5k (for k = 2: 3, 3.5, 2.5, 4). When all
	 * of them lie flush, it falls back to 1.5k.
	 */
	private float bellX(CompanionModel m, float top, float z) {
		int k = gearK;
		Fit all = new Fit(m, Collections.emptySet());
		for (float dx : new float[]{0f, .25f, -.25f, .5f}) {
			float cx = (1.5f + dx) * k;
			// the bell cube spans [cx-k, cx+k] x [top-2k, top] x [z, z+2k]
			if (!all.coplanar(gearNeck, cx - k, top - 2 * k, z, cx + k, top, z + 2 * k)) {
				return cx;
			}
		}
		return 1.5f * k;
	}

	/** a neck root: the part, the band height on it, its footprint and whether it is long compared
	 *  to its footprint */
	private record Root(Part bone, float yb, float hw, float z0, float z1, boolean lng) {}

	/** the topmost neck part above gearNeck and the lowest height on it where a collar stays clear
	 *  of the trunk, or null */
	private Root neckRoot(CompanionModel m, Set<Cube> skip) {
		Part r = gearNeck;
		while (r.parent != null && r.parent.name.toLowerCase(Locale.ROOT).startsWith("neck")) r = r.parent;
		float[] rb = ownBox(r, skip), gb = ownBox(gearNeck, skip);
		if (rb == null || gb == null) return null;
		// Half width from the wider side, so an off-center root still gets a symmetric footprint.
		float hw = Math.max(-rb[0], rb[3]);
		float z0 = rb[2], z1 = rb[5];
		// length: the span from the root to the top of the declared neck
		float[] rest = ModelWalker.rest(m);
		float[] a = new float[3], b = new float[3];
		ModelWalker.point(rest, r.index * 16, 0, rb[1], (z0 + z1) * 0.5f, a);
		ModelWalker.point(rest, gearNeck.index * 16, 0, gb[4], (gb[2] + gb[5]) * 0.5f, b);
		float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
		// Long means the span from root to neck reaches 1.5 times the larger of footprint width
		// and depth: a root 4 wide and 3 deep needs a span of at least 6.
		boolean lng = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) >= 1.5f * Math.max(hw * 2, z1 - z0);
		Set<Cube> notTrunk = new HashSet<>(skip);
		for (Cube c : m.cubes()) if (under(c.part, r)) notTrunk.add(c);
		Fit trunk = new Fit(m, notTrunk);
		Fit body = new Fit(m, skip);
		// scan up in half steps through the lower three quarters of the root
		float top = rb[1] + (rb[4] - rb[1]) * .75f;
		// Starts at the root's bottom, snapped down to a half pixel. The first height whose four
		// probes, half a pixel outside the section, sit in no trunk cube wins, so the lowest clear
		// spot is returned.
		for (float y = (float) Math.floor(rb[1] * 2) / 2; y <= top; y += .5f) {
			float[] sec = section(body, r, y + .5f, hw, z0, z1);
			float yc = y + .5f, zm = (sec[1] + sec[2]) * 0.5f;
			if (!(trunk.buried(r, 0, yc, sec[2] + .5f) || trunk.buried(r, sec[0] + .5f, yc, zm)
					|| trunk.buried(r, -sec[0] - .5f, yc, zm) || trunk.buried(r, 0, yc, sec[1] - .5f)))
				return new Root(r, y, hw, z0, z1, lng);
		}
		return null;
	}

	/** footprint and y-range of the cubes the part carries itself, nested parts excluded, or null */
	private static float[] ownBox(Part p, Set<Cube> skip) {
		// Layout is min x, y, z, then max x, y, z. The 9e9 sentinels stay crossed when no cube
		// counts, which gives null.
		float[] b = {9e9f, 9e9f, 9e9f, -9e9f, -9e9f, -9e9f};
		for (Cube c : p.cubes()) {
			if (skip.contains(c)) continue;
			b[0] = Math.min(b[0], c.x); b[1] = Math.min(b[1], c.y); b[2] = Math.min(b[2], c.z);
			b[3] = Math.max(b[3], c.x + c.w); b[4] = Math.max(b[4], c.y + c.h); b[5] = Math.max(b[5], c.z + c.d);
		}
		return b[0] > b[3] ? null : b;
	}

	private void finishBell(CompanionModel m) {
		// A bell built in finishCollar is kept as is. This must run after finishScarves, since it
		// reads scarf5.
		if (bellP == null || bell != null) return;
		int k = gearK;
		if (untouched(bellP)) {
			// on the collar front, or on the big scarf's front when that sits on the collar
			float top = gearY;
			float z = colFront;
			if (scarf5 != null && scarf5.onCollar && scarf5.front) {
				top = scarf5.yb;
				z = scarf5.zFront;
			}
			bellP = gearNeck.child("bellC", bellX(m, top, z), top, z).hidden();
		}
		bell = bellP.cube("bell", -k, -2 * k, 0, 2 * k, 2 * k, 2 * k);
		noCast.add(bell);
	}

	/** the medal and its enamel inlay, seated below the medal anchor. medals placed by the species
	 *  (non-zero rest position) are not tilted */
	private void finishMedal(CompanionModel m) {
		if (medalP == null) return;
		int k = gearK;
		if (untouched(medalP)) {
			// counter the neck's rest pitch so the medal hangs upright
			float pitch = restPitch(ModelWalker.rest(m), gearNeck);
			// Only pitches over 10 degrees are countered, and only for medals this class places.
			if (Math.abs(pitch) > rad(10f)) medalP.rot(-(float) Math.toDegrees(pitch), 0, 0);
		}
		float off = medalAnchor;
		if (Float.isNaN(off)) {
			// step down until the medal's center and upper corners are clear of the body
			Fit fit = new Fit(m, new HashSet<>(noCast));
			off = 0;
			// Probes at z = 1.3 in front of the seat, stepping down half a pixel to at most 1.5k
			// below (k = 1: 0, -.5, -1, -1.5); if none is clear, the last step is kept.
			for (float d = 0; d >= -1.5f * k; d -= .5f) {
				off = d;
				if (!fit.buried(medalP, 0, d, 1.3f) && !fit.buried(medalP, -.5f * k, d + .5f * k, 1.3f)
						&& !fit.buried(medalP, .5f * k, d + .5f * k, 1.3f)) break;
			}
		}
		// The clamp to -1.5k..k applies to a medalAnchor set by a species as well.
		off = Rigs.clamp(off, -1.5f * k, k);
		Part seat = medalP.child("medalSeat", 0, off, 0);
		medal = seat.cube("medal", -k, -k, 0, 2 * k, 2 * k, 1).hide(Face.BACK);
		noCast.add(medal);
		// The enamel sits 0.1 in front of the medal's front face: with k = 2 it is the central
		// 2x2, with k = 1 a single pixel at x, y -1..0.
		enamelP = seat.child("enamel", -1, -1, 1.1f).tint();
		float es = k >= 2 ? 2f : 1f;
		enamel = enamelP.cube("enamel", 0, 0, 0, es, es, 0.2f, 0, 1).only(Face.FRONT);
		noCast.add(enamel);
	}

	// ---- scarf ----

	private Part scarfNeck;
	private float scarfHw, scarfY, scarfZ0, scarfZ1, scarfFront;

	/** a scarf at the collar: ring walls, a knot at the side and two hanging ends */
	protected static final class Scarf {
		public Part root;
		public Part knotP;
		public Part endA, endA2, endB, endB2;
		public Cube ring;
		public Cube knot;
		public Cube endA1c, endA2c, endB1c, endB2c;
		public final Cube[] walls = new Cube[4];
		boolean embroidered;

		/** side of the knot: +1 at +x, -1 at -x */
		int side = 1;

		/** whether the scarf sits on the collar ring, and whether it has a front wall */
		boolean onCollar, front;
		float yb, zFront;
		/** z shift of the medal so it sits in front of the scarf */
		float medalDz;
	}

	protected Scarf scarf3, scarf5;

	/** gap between the neck and the scarf ring, at least 0.5 */
	protected float scarfStandoff = 1f;
	/** knot side: negative for -x, otherwise +x */
	protected int scarfSide = -1;
	/** rest z of the knot; NaN searches a free spot */
	protected float scarfKnotZ = Float.NaN;
	/** forces the scarf front wall on or off; null tests for room in front */
	protected Boolean scarfFrontOpen = null;

	// gap between the scarf ring and the knot
	private static final float KNOT_GAP = .05f;

	/** declares the scarves at the collar, in rest coordinates: the neck part, half width, height
	 *  and z range */
	protected void scarf(Part neck, float hw, float y, float z0, float z1) {
		scarf(neck, hw, y, z0, z1, 0f);
	}

	/** like above, with the front pushed out by {@code front} */
	protected void scarf(Part neck, float hw, float y, float z0, float z1, float front) {
		scarfNeck = neck;
		scarfHw = hw;
		scarfY = y;
		scarfZ0 = z0;
		scarfZ1 = z1;
		scarfFront = front;
		scarf3 = new Scarf();
		scarf3.root = neck.child("scarf3", 0, 0, 0).hidden();
		// the big scarf is always embroidered
		scarf5 = new Scarf();
		scarf5.embroidered = true;
		scarf5.root = neck.child("scarf5", 0, 0, 0).hidden();
	}

	/**
	 * a stepped dome: each layer shrinks by one pixel per side, the top layer may be shifted.
	 * needs four layers or more
	 */
	protected static Cube[] dome(Part part, String name, float x, float y, float z,
			float w, float d, float[] heights, float shiftX, float shiftZ) {
		int n = heights.length;
		// Each layer is inset one pixel per side, so the bottom footprint must leave at least 1
		// pixel at the top: 4 layers need w and d of 7 or more.
		if (n < 4 || w - 2 * (n - 1) < 1 || d - 2 * (n - 1) < 1) {
			throw new IllegalArgumentException("dome " + name + ": 4+ layers, footprint >= 2 * (layers - 1) + 1 px");
		}
		Cube[] out = new Cube[n];
		float yy = y;
		for (int i = 0; i < n; i++) {
			boolean top = i == n - 1;
			out[i] = part.cube(name + i, x + i + (top ? shiftX : 0), yy, z + i + (top ? shiftZ : 0),
					w - 2 * i, heights[i], d - 2 * i);
			// The bottom faces above the first layer rest on the layer below.
			if (i > 0) out[i].hide(Face.BOTTOM);
			yy += heights[i];
		}
		return out;
	}

	/** a summary of how collar and scarves were fitted; builds the model first */
	public final String lienReport() { model(); return lienReport; }
	/**
	 * Filled during build by finishCollar and extended by finishScarves; it stays empty when
	 * neither ran.
	 */
	private String lienReport = "";

	/** band offsets from the neck section, bottom height and whether it has a front wall */
	private record BandFit(float ox, float oz, float yb, boolean front) {

		/** wall thickness: 0.75 when the offsets differ by a quarter pixel step, else 1 */
		float wall() {
			// ox .75 with oz .5 differ by .25 and give .75; ox .5 with oz 1 differ by .5 and give
			// 1.
			return Math.abs((ox - oz) * 2 - Math.round((ox - oz) * 2)) > .01f ? .75f : 1f;
		}
	}

	/** fits both scarves around the neck, or onto the collar when it is exposed */
	private void finishScarves(CompanionModel m) {
		if (scarfNeck == null) return;
		// gear and collar don't count as body
		Set<Cube> skip = new HashSet<>(noCast);
		if (collar != null) skip.add(collar);
		for (Cube w : collarWalls) if (w != null) skip.add(w);
		Fit fit = new Fit(m, skip);
		Part neck = scarfNeck;
		float hw = scarfHw, y = scarfY, z0 = scarfZ0;
		// front pushes only the front edge out; the back edge stays.
		float z1 = scarfZ1 + scarfFront;
		float yc = y + 1;                    // ring band center

		// the species built its own scarf cubes
		boolean custom = !scarf3.root.cubes().isEmpty() || !scarf5.root.cubes().isEmpty();
		Part face = faceHead();
		Set<Cube> skipFace = new HashSet<>(skip);
		if (face != null && !under(neck, face)) for (Cube c : m.cubes()) {
			if (under(c.part, face)) skipFace.add(c);
		}
		Fit body = new Fit(m, skipFace);
		float[] sec = section(body, neck, yc, hw, z0, z1);
		float pitch = restPitch(ModelWalker.rest(m), neck);
		// A long exposed collar is measured with pitch 0, so a steep neck alone doesn't turn its
		// scarf into a U.
		boolean nl = scarfNeckless != null ? scarfNeckless
				: autoNeckless(body, neck, yc, sec[0], sec[1], sec[2],
						collarLong && collarExposed ? 0f : pitch);
		// an exposed collar ring carries the scarf in its place
		boolean onCollar = !nl && !custom && collarWalls[0] != null && collarExposed;
		// A custom scarf or a neckless U stays where it was declared, even over an exposed collar.
		if (onCollar) {
			if (neck != gearNeck) {
				// move the scarves to the part the collar ended up on
				neck = gearNeck;
				for (Scarf s : new Scarf[]{scarf3, scarf5}) {
					s.root = neck.child(s.root.name + "C", 0, 0, 0).hidden();
				}
				skipFace = new HashSet<>(skip);
				if (face != null && !under(neck, face)) for (Cube c : m.cubes()) {
					if (under(c.part, face)) skipFace.add(c);
				}
				body = new Fit(m, skipFace);
			}
			// On the collar, the scarf box is the collar's neck section and yc is its band center.
			hw = colSx; z0 = colZb; z1 = colZf + scarfFront; yc = gearY + .5f;
			sec = section(body, neck, yc, hw, z0, z1);
			pitch = restPitch(ModelWalker.rest(m), neck);
		}
		// on the collar, its walls are hidden under the scarf and don't count
		Set<Cube> hiddenUnder = new HashSet<>();
		if (onCollar) for (Cube w : collarWalls) if (w != null) hiddenUnder.add(w);
		// The collar walls are left out when the scarf covers them. The bell counts even though
		// its part is hidden by default.
		Fit all = new Fit(m, hiddenUnder, bell);
		boolean untouchedMedal = medalP != null && medalP.parent == neck && medalP.name.equals("medalC");
		// the medal alone, to keep the scarf front clear of it
		Fit medalFit = null;
		// medalFit holds only the medal. It is skipped when the scarf sits on the collar with the
		// fitted medal, because medalDz then moves that medal in front of the scarf.
		if (medal != null && (!onCollar || !untouchedMedal)) {
			Set<Cube> notMedal = new HashSet<>(m.cubes());
			notMedal.remove(medal);
			medalFit = new Fit(m, notMedal);
		}
		float sx = sec[0], zb = sec[1], zf = sec[2];
		// The standoff is raised to 0.5 when set lower.
		float o0 = Math.max(.5f, scarfStandoff);
		int sg = scarfSide >= 0 ? 1 : -1;
		// Small figures get shorter ends, 3.5 instead of 4.5, and first segments of 1 instead of
		// 2.
		boolean small = sx < 2 || height() <= 14f;
		StringBuilder rep = new StringBuilder(lienReport.isEmpty() ? "" : lienReport + " | ");
		rep.append(String.format(Locale.ROOT,
				"%s%s box hw %.1f z %.1f..%.1f -> hw %.1f z %.1f..%.1f pitch %.0f",
				onCollar ? "on the collar, " : "", nl ? "U" : "ring", hw,
				z0, z1, sx, zb, zf, Math.toDegrees(pitch)));
		for (Scarf s : new Scarf[]{scarf3, scarf5}) {
			float h = s.embroidered ? 2f : 1f;
			// yc is the band center that fitBand's first candidate centers on: the 3-heart scarf
			// on the collar's center, the 2-tall scarf on the collar's bottom edge.
			if (onCollar) yc = s.embroidered ? gearY : gearY + .5f;
			BandFit bf = fitBand(fit, all, medalFit, neck, sx, zb, zf, yc, h, o0, nl, custom, onCollar);
			if (nl && bf.front && !s.embroidered) yc = bf.yb + .5f;
			float xo = sx + bf.ox, xs = sg * xo, zfo = zf + bf.oz, zbo = zb - bf.oz;
			// Neckless side walls reach at most 3 pixels back from the front.
			float ret = Math.min(3, zfo - zbo);
			float kc = nl && bf.front ? bf.yb + h * .5f : yc;
			float zk = scarfKnotZ, ky = kc;
			if (Float.isNaN(zk)) {
				// knot: the frontmost spot clear of the body that lies flush on no face, else the
				// frontmost spot clear of the body
				float zMin = nl && bf.front ? zfo - ret + 1 : zbo + 1;
				zk = nl && bf.front ? zfo - ret + 1 : (zb + zf) * 0.5f;
				float free = Float.NaN;
				// Steps back from 1.5 behind the front in half pixels. A spot is clear when no
				// probe beside the wall, at the knot center and 2 below it, is buried. The first
				// clear spot that isn't flush wins, else the first clear one, else the default zk.
				for (float z = zfo - 1.5f; z >= zMin; z -= .5f) {
					if (fit.buried(neck, xs + sg * .5f, kc, z) || fit.buried(neck, xs + sg * 1.5f, kc, z)
							|| fit.buried(neck, xs + sg * .5f, kc - 2, z)) continue;
					if (Float.isNaN(free)) free = z;
					if (!knotHits(all, neck, xo, sg, kc, z)) { zk = z; free = Float.NaN; break; }
				}
				if (!Float.isNaN(free)) zk = free;
			}
			// nudge a flush knot back or down by a quarter
			if (knotHits(all, neck, xo, sg, ky, zk)) {
				if (!knotHits(all, neck, xo, sg, ky, zk - .25f)) {
					zk -= .25f;
				} else if (!knotHits(all, neck, xo, sg, ky - .25f, zk)) {
					ky -= .25f;
				} else {
					zk -= .25f; ky -= .25f;
				}
			}
			// smallest tilt of the ends, from 8 degrees up, whose tips clear the body
			float len = small ? 3.5f : 4.5f, tilt = 8f;
			float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
			// Tries tilts 8, 12, ..., 28 with the end tip len from the knot; if no tilt clears the
			// body, 28 is kept.
			for (float a = 8f; a <= 28f; a += 4f) { tilt = a;
				float r = (float) Math.toRadians(a), ca = (float) Math.cos(r);
				float ex = xs + sg * (.5f + len * (float) Math.sin(r));
				float ey = ky - 1 - len * ca * cp, ez = zk + len * ca * sp;
				if (!fit.buried(neck, ex, ey, ez - 1) && !fit.buried(neck, ex, ey, ez + 1)) break;
			}
			buildScarf(s, neck, sx, zb, zf, h, bf, nl, sg, ky, zk, tilt, small);
			s.onCollar = onCollar;
			s.front = bf.front;
			s.yb = bf.yb;
			s.zFront = zfo;
			// Only a fitted medal on a collar scarf with a front wall is pushed forward, by the
			// gap from the collar front to the scarf front.
			s.medalDz = onCollar && bf.front && untouchedMedal ? zfo - colFront : 0;
			rep.append(String.format(Locale.ROOT,
					" | %dh o %.2f y %.2f%s knot z %.1f tilt %.0f",
					s.embroidered ? 5 : 3, bf.ox, bf.yb, bf.front ? "" : " noFront", zk, tilt));
		}
		lienReport = rep.toString();
	}

	/** the neck cross section at height yc: half width and z range, snapped to whole pixels */
	private static float[] section(Fit body, Part neck, float yc, float hw, float z0, float z1) {
		return section(body, neck, yc, hw, z0, z1, false);
	}

	/** with crest set, the middle columns are left out when measuring the depth */
	private static float[] section(Fit body, Part neck, float yc, float hw, float z0, float z1,
			boolean crest) {
		float ex = 0, ezf = -9e9f, ezb = 9e9f;
		boolean any = false;
		// Samples a quarter above and below yc: width every quarter pixel on both sides, depth in
		// columns half a pixel apart.
		for (float yy : new float[]{yc - .25f, yc + .25f}) {
			for (float z = z0 + .25f; z < z1; z += .5f) for (float x = .25f; x < hw; x += .25f) {
				if (body.buried(neck, x, yy, z) || body.buried(neck, -x, yy, z)) { ex = Math.max(ex, x); any = true; }
			}
			for (float x = -hw + .25f; x < hw; x += .5f) {
				if (crest && Math.abs(x) <= .75f && hw > 1.5f) continue;
				for (float z = z0 + .25f; z < z1; z += .25f) if (body.buried(neck, x, yy, z)) {
					ezf = Math.max(ezf, z); ezb = Math.min(ezb, z); any = true;
				}
			}
		}
		// When nothing is measured, the declared box is returned unchanged.
		if (!any) return new float[]{hw, z0, z1};
		// Shrinks only by whole pixels, so results stay on the declared grid: hw 3 with ex 1.75
		// gives 3 - floor(1) = 2. Depth is snapped the same way at both ends.
		float sx = hw - (float) Math.floor(Math.max(0, hw - (ex + .25f)));
		float zf = z1 - (float) Math.floor(Math.max(0, z1 - (ezf + .25f)));
		float zb = z0 + (float) Math.floor(Math.max(0, ezb - .25f - z0));
		// Never narrower than 1 pixel, or than hw when hw is smaller.
		sx = Math.max(Math.min(hw, 1f), sx);
		// A depth under one pixel falls back to the declared z range.
		if (zf - zb < 1) { zb = z0; zf = z1; }
		return new float[]{sx, zb, zf};
	}

	/** whether the scarf hangs as an open U instead of a ring: neckless figures, steep necks, and
	 *  scarves declared wider than the gear where the body below is no wider than the neck */
	private boolean autoNeckless(Fit body, Part neck, float yc, float sx, float zb, float zf, float pitch) {
		if (neckless) return true;
		if (Math.abs(pitch) > rad(45f)) return true;
		// Only when the scarf was declared at least a pixel wider than the gear and the body 3
		// below is at most half a pixel wider than the neck section.
		return declHw > 0 && scarfHw >= declHw + 1 && bodyWidth(body, neck, yc - 3, sx, zb, zf) <= sx + .5f;
	}

	/** half width of the body at height yy, searched out to sx + 3 */
	private static float bodyWidth(Fit body, Part neck, float yy, float sx, float zb, float zf) {
		float ex = 0;
		for (float z = zb + .25f; z < zf; z += .5f) for (float x = .25f; x < sx + 3; x += .25f) {
			if (body.buried(neck, x, yy, z) || body.buried(neck, -x, yy, z)) ex = Math.max(ex, x);
		}
		// With nothing found this returns 0.25.
		return ex + .25f;
	}

	/**
	 * tries band offsets and heights and returns the band lying flush on the fewest body faces;
	 * a neckless band without a front wall scores slightly worse
	 */
	private BandFit fitBand(Fit fit, Fit all, Fit medalFit, Part neck, float sx, float zb, float zf,
			float yc, float h, float o0, boolean nl, boolean custom, boolean onCollarFit) {
		// Offsets are tried first and heights second, unlike the collar search.
		float[][] os = {{o0, o0}, {o0 + .5f, o0 + .5f}, {o0 + .25f, o0}, {o0 + .75f, o0 + .5f},
				{o0 + 1, o0 + 1}};
		// on the collar, try the collar's own offsets first
		if (onCollarFit) os = new float[][]{{colOx, colOz}, {colOx + .25f, colOz}, os[0], os[1],
				os[2], os[3], os[4]};
		// yc is the band center: the first candidate for h 1 spans yc-.5..yc+.5, for h 2 it spans
		// yc-1..yc+1.
		float[] ys = h < 1.5f
				? new float[]{yc - .5f, yc, yc - 1f, yc + .5f, yc - 1.5f, yc - .25f, yc - .75f, yc + .25f}
				: new float[]{yc - 1f, yc - .5f, yc - 1.5f, yc, yc - 2f, yc - .75f, yc - 1.25f,
						yc - .25f};
		// neckless: keep only heights that don't reach above the band center, plus some lower ones
		if (nl) {
			java.util.List<Float> lo = new java.util.ArrayList<>();
			// Keeps bands whose top is at most a quarter above the centered band's top (.01 for
			// float error). With h = 1 and yc = 5 the lower extras start at 4, 3.5, 3 and 3.75.
			for (float v : ys) if (v + h <= yc + h * .5f + .25f + .01f) lo.add(v);
			for (int i = 0; i < 4; i++) lo.add(yc - h * .5f - (i == 3 ? .75f : .5f + i * .5f));
			ys = new float[lo.size()];
			for (int i = 0; i < ys.length; i++) ys[i] = lo.get(i);
		}
		BandFit best = null;
		int bestHits = 99;
		for (float[] o : os) for (float yb : ys) {
			BandFit t = new BandFit(o[0], o[1], yb, false);
			// A forced front setting is obeyed, except that a forced-off front on the collar is
			// tested as if it were null.
			float zfo = zf + t.oz;
			// front wall only where the front is clear of the body and of the medal
			boolean fr = scarfFrontOpen != null && (!onCollarFit || scarfFrontOpen)
					? scarfFrontOpen
					: !custom && !fit.buried(neck, 0, yb + h * .5f, zfo + .3f)
					&& !fit.buried(neck, 0, yb + .25f, zfo + .3f)
					&& (medalFit == null
					|| !medalFit.buried(neck, 0, yb + h * .5f, zfo - .5f)
					&& !medalFit.buried(neck, .5f, yb + .25f, zfo - .5f)
					&& !medalFit.buried(neck, -.5f, yb + h - .25f, zfo - .5f));
			t = new BandFit(t.ox, t.oz, yb, fr);
			int hits = bandHits(all, neck, sx, zb, zf, h, t, nl);
			// Each flush wall costs 2 and a neckless band without a front costs 1, so a missing
			// front only breaks ties.
			int score = hits * 2 + (nl && !fr ? 1 : 0);
			if (score < bestHits) { best = t; bestHits = score; }
			// Returns at the first candidate scoring 0.
			if (score == 0) return best;
		}
		return best;
	}

	/** whether the knot would lie flush on a body face */
	private static boolean knotHits(Fit all, Part neck, float xo, int sg, float ky, float kz) {
		float xa = xo + KNOT_GAP, xb = xa + 1;
		return sg > 0
				? all.coplanar(neck, xa, ky - 1, kz - 1, xb, ky + 1, kz + 1, Face.RIGHT)
				: all.coplanar(neck, -xb, ky - 1, kz - 1, -xa, ky + 1, kz + 1, Face.LEFT);
	}

	/** number of band walls lying flush on a body face */
	private static int bandHits(Fit all, Part neck, float sx, float zb, float zf, float h,
			BandFit f, boolean nl) {
		float tw = f.wall();
		float yb = f.yb, xo = sx + f.ox;
		float zbo = zb - f.oz, zfo = zf + f.oz, y1 = yb + h;
		// a neckless band without a front wall builds no walls
		if (nl && !f.front) return 0;
		float zs = nl ? zfo - Math.min(3f, zfo - zbo) : zbo;
		int n = 0;
		if (all.coplanar(neck, xo - tw, yb, zs, xo, y1, zfo, Face.RIGHT)) n++;
		if (all.coplanar(neck, -xo, yb, zs, -xo + tw, y1, zfo, Face.LEFT)) n++;
		if (!nl && all.coplanar(neck, -xo + tw, yb, zbo, xo - tw, y1, zbo + 1, Face.FRONT, Face.LEFT, Face.RIGHT)) n++;
		if (f.front && all.coplanar(neck, -xo + tw, yb, zfo - 1, xo - tw, y1, zfo, Face.BACK, Face.LEFT, Face.RIGHT)) n++;
		return n;
	}

	private void buildScarf(Scarf s, Part neck, float sx, float zb, float zf, float h,
			BandFit bf, boolean nl, int sg, float yc, float zk, float tilt, boolean small) {
		String n = s.root.name;
		s.side = sg;
		float tw = bf.wall();
		float yb = bf.yb, xo = sx + bf.ox;
		float zbo = zb - bf.oz, zfo = zf + bf.oz;
		// neckless: the side walls only reach three pixels back from the front
		float zs = nl && bf.front ? zfo - Math.min(3, zfo - zbo) : zbo;
		if (!nl || bf.front) {
			s.walls[0] = s.root.cube(n + "RingL", xo - tw, yb, zs, tw, h, zfo - zs).hide(Face.RIGHT);
			s.walls[1] = s.root.mirror(s.walls[0], -xo, yb, zs);
			float bw = xo * 2 - tw * 2;
			if (!nl) s.walls[2] = s.root.cube(n + "RingB", -xo + tw, yb, zbo, bw, h, 1).hide(Face.FRONT, Face.LEFT, Face.RIGHT);
			if (bf.front) s.walls[3] = s.root.cube(n + "RingF", -xo + tw, yb, zfo - 1, bw, h, 1)
					.hide(Face.BACK, Face.LEFT, Face.RIGHT);
		}
		s.ring = s.walls[0];
		// knot on the side wall, turned to face outward
		s.knotP = s.root.child(n + "Knot", sg * (xo + KNOT_GAP), yc, zk).rot(0, sg * 90, 0);
		s.knot = s.knotP.cube(n + "Knot", -1, -1, 0, 2, 2, 1).hide(Face.BACK);
		// two ends hanging from the knot, each in two segments
		s.endA = s.knotP.child(n + "EndA", -1, -1, 0).rot(-tilt, 0, -8);
		float l1 = small ? 1 : 2;
		s.endA1c = s.endA.cube(n + "EndA1", -1, -l1, .1f, 2, l1, .8f);
		s.endA2 = s.endA.child(n + "EndA2", 0, -l1, 0).rot(-6, 0, -4);
		s.endA2c = s.endA2.cube(n + "EndA2", -1, -2, .1f, 2, 2, .8f);
		// End B leans 4 degrees further and mirrors end A's cubes.
		s.endB = s.knotP.child(n + "EndB", 1, -1, 0).rot(-tilt - 4, 0, 12);
		s.endB1c = s.endB.mirror(s.endA1c, -1, -l1, .1f);
		s.endB2 = s.endB.child(n + "EndB2", 0, -l1, 0).rot(-6, 0, 6);
		s.endB2c = s.endB2.mirror(s.endA2c, -1, -2, .1f);
		for (Cube w : s.walls) if (w != null) noCast.add(w);
		noCast.add(s.knot);
		noCast.add(s.endA1c); noCast.add(s.endA2c);
		noCast.add(s.endB1c); noCast.add(s.endB2c);
	}

	protected void paintGear(Painter p, PixelPainter x) {
		if (neckless && collar != null) p.fill(collar, t -> x.c(Mat.TINT, t, -1));
		// On side faces other than the front, every third column (i % 3 == 1) gets tone 4.
		for (Cube w : collarWalls) if (w != null) p.fill(w, t -> t.side() && t.face != Face.FRONT && t.i % 3 == 1
				? Mat.TINT.tone(4) : x.c(Mat.TINT, t));
		if (medal != null) {
			p.fill(medal, t -> x.c(Mat.GOLD, t));
			// highlight pattern on the front, larger for the bigger medal
			boolean big = medal.w > 2.5f;
			// The larger stamp is used when the medal is wider than 2.5, which means k >= 2.
			x.stamp(medal, Face.FRONT, 0, 0, big
					? new String[]{"HGGg", "GddG", "GddG", "gddd"}
					: new String[]{"HG", "dd"},
					PixelPainter.pal('H', Mat.GOLD.tone(4), 'G', Mat.GOLD.tone(3),
							'g', Mat.GOLD.tone(2), 'd', Mat.GOLD.tone(1)));
		}
		if (enamel != null) {
			p.fill(enamel, t -> Mat.TINT.tone(t.i == 0 && t.j == 0 ? 4 : 3));
		}
		if (bell != null) {
			p.fill(bell, t -> x.c(Mat.BRASS, t));
			x.stamp(bell, Face.FRONT, 0, 0, gearK >= 2
					? new String[]{"HH..", "H...", "....", "dddd"}
					: new String[]{"H.", "dd"},
					PixelPainter.pal('H', Mat.BRASS.tone(4), 'd', Mat.BRASS.tone(0)));
		}
		for (Scarf s : new Scarf[]{scarf3, scarf5}) {
			if (s == null || s.knot == null) continue;
			paintScarf(p, x, s);
		}
	}

	/** scarf paint; the embroidered scarf gets trim on edges, knot and end tips */
	private static void paintScarf(Painter p, PixelPainter x, Scarf s) {
		boolean emb = s.embroidered;
		for (Cube w : s.walls) if (w != null) p.fill(w, t -> {
			if (emb && (t.face == Face.BOTTOM || (t.side() && t.j >= 1))) return x.c(Mat.TRIM, t, t.i % 2 == 0 ? 0 : 1);
			return x.c(Mat.SCARF, t);
		});
		p.fill(s.knot, t -> {
			if (emb) return t.face == Face.FRONT && t.i == 0 && t.j == 0 ? Mat.TRIM.tone(4) : x.c(Mat.TRIM, t);
			return x.c(Mat.SCARF, t, -1);
		});
		p.fill(s.endA1c, t -> {
			if (emb && (t.face == Face.RIGHT || (t.face == Face.FRONT && t.i == 0))) return Mat.TRIM.tone(3);
			return x.c(Mat.SCARF, t);
		});
		p.fill(s.endA2c, t -> {
			boolean tip = t.face == Face.BOTTOM ? t.j == 0 : t.j == 1;
			boolean outer = t.face == Face.RIGHT || (t.face != Face.LEFT && t.i == 0);
			// the outer tip corner is cut away
			if (tip && outer) t.alpha = 0;
			if (emb && (outer || tip)) return Mat.TRIM.tone(tip ? 4 : 3);
			return x.c(Mat.SCARF, t);
		});
	}

	// ---- animation ----

	protected void poseGear(Pose p, AnimState s, float sitW) { poseGear(p, s, sitW, 0f); }

	/** poses the gear: medal and bell swing with the springs, the scarf for the heart level is
	 *  shown and its ends hang down and flutter */
	protected void poseGear(Pose p, AnimState s, float sitW, float neckPitch) {
		int hearts = s.hearts;
		float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
		// Five hearts shows the big scarf, three or four the small one, fewer shows none.
		Scarf sc = hearts >= 5 ? scarf5 : hearts >= 3 ? scarf3 : null;
		// a scarf on the collar replaces the collar ring
		if (sc != null && sc.onCollar) {
			// The ring is hidden whenever the shown scarf sits on the collar; the front is hidden
			// only when the scarf has a front wall of its own.
			p.show(collarRing, false);
			if (sc.front) p.show(collarFront, false);
		}
		if (medalP != null) {
			float dz = sc != null ? sc.medalDz : 0f;
			// At five hearts the medal moves k toward -x.
			if (hearts >= 5 || dz != 0) p.move(medalP, hearts >= 5 ? -gearK : 0, 0, dz);
			p.rotX(medalP, (surge * .5f - bob * .4f) * .3f);
			p.rotZ(medalP, sway * .1f);
		}
		if (bellP != null && hearts >= 5) {
			p.show(bellP, true);
			p.rotX(bellP, surge * .6f - bob * .5f);
			p.rotZ(bellP, sway * .4f + (float) Math.sin(s.time * .21f) * .05f);
		}
		if (sc == null) return;
		p.show(sc.root, true);
		if (sc.knotP == null) return;

		int sg = sc.side;
		// accumulated pitch of the chain, so the ends can hang straight down
		float pitch = 0;
		// Sums restX and the pose's x rotation of every part up the chain; the negated sum,
		// clamped to ±1.75, turns the ends toward straight down.
		for (Part q = sc.root; q != null; q = q.parent) pitch += q.restX() + p.rx[q.index];
		float grav = Rigs.clamp(-pitch, -1.75f, 1.75f);
		float back = Rigs.clamp((surge - .15f) * 1.2f, 0f, .42f);
		float flutter = (float) Math.sin(s.time * .35f) * .05f * Math.min(1f, s.walkSpeed);
		float dyn = Rigs.clamp(back - bob * .35f + flutter, -.4f, .42f);
		float out = Rigs.clamp(sg * sway * .5f + back * .3f - bob * .2f, -.1f, .3f);

		float swing = grav + dyn;
		p.rotZ(sc.endA, sg * swing).rotX(sc.endA, -out);
		p.rotZ(sc.endB, sg * (swing + flutter)).rotX(sc.endB, -out * .8f);
		float tip = Rigs.clamp(dyn * .35f - s.spring[1] * sg * .2f, -.15f, .15f);
		p.rotZ(sc.endA2, sg * tip).rotX(sc.endA2, -out * .3f);
		p.rotZ(sc.endB2, sg * (tip - flutter)).rotX(sc.endB2, -out * .3f);
	}

	// forward lean of the part's up axis in the rest pose
	private static float restPitch(float[] rest, Part part) {
		if (part == null) return 0;
		float[] n = new float[3];
		ModelWalker.normal(rest, part.index * 16, 0, 1, 0, n);
		// Angle of the up axis toward +z: 0 when upright; an up axis tilted to (0, 1, 1) gives 45
		// degrees.
		return (float) Math.atan2(n[2], n[1]);
	}

	private static boolean under(Part p, Part anc) {
		for (Part q = p; q != null; q = q.parent) if (q == anc) return true;
		return false;
	}

	/** the lowest common ancestor of the eye hosts; without eyes the head part */
	protected Part faceHead() {
		Part lca = null;
		for (Eye e : eyes) {
			if (e.host == null) continue;
			if (lca == null) lca = e.host;
			else {
				// Climbs from the current ancestor until it also holds the new host. With no
				// common ancestor this yields null, and the head part is returned.
				Part a = lca;
				while (a != null && !under(e.host, a)) a = a.parent;
				lca = a;
			}
		}
		return lca != null ? lca : headPart();
	}

	/** the model's cubes in rest pose, for containment and flush-face tests of candidate placements */
	private static final class Fit {
		private final float[] rest;
		private final List<Cube> cubes = new ArrayList<>();
		private final List<float[]> inv = new ArrayList<>();
		private final float[] a = new float[3], b = new float[3], n = new float[3];

		Fit(CompanionModel m, Set<Cube> skip) { this(m, skip, null); }

		/** like above, but {@code shown} counts even when it is hidden by default */
		Fit(CompanionModel m, Set<Cube> skip, Cube shown) {
			rest = ModelWalker.rest(m);
			Map<Part, float[]> cache = new HashMap<>();
			for (Cube c : m.cubes()) {
				// Cubes under 0.01 in any axis are ignored.
				if (skip.contains(c) || c.w < .01f || c.h < .01f || c.d < .01f) continue;
				if (hiddenChain(c.part) && c != shown) continue;
				cubes.add(c);
				// One inverse per part, shared by all its cubes.
				inv.add(cache.computeIfAbsent(c.part, q -> invert(rest, q.index * 16)));
			}
		}

		/** strictly inside any cube in rest pose? */
		boolean buried(Part part, float x, float y, float z) {
			ModelWalker.point(rest, part.index * 16, x, y, z, a);
			for (int i = 0; i < cubes.size(); i++) {
				Cube c = cubes.get(i);
				local(inv.get(i), a, b, true);
				// Strict bounds: a point lying on a cube face is not buried.
				if (b[0] > c.x && b[0] < c.x + c.w && b[1] > c.y && b[1] < c.y + c.h
						&& b[2] > c.z && b[2] < c.z + c.d) return true;
			}
			return false;
		}

		/**
		 * does a face of the box, other than the hidden ones, lie flush on a facing cube face and
		 * overlap it? all four corners must lie on the plane, within half a pixel
		 */
		boolean coplanar(Part part, float x0, float y0, float z0, float x1, float y1, float z1, Face... hidden) {
			float[] pt = new float[3];
			for (Face f : Face.values()) {
				if (Arrays.asList(hidden).contains(f)) continue;
				float fw = f.width(x1 - x0, y1 - y0, z1 - z0), fh = f.height(x1 - x0, y1 - y0, z1 - z0);
				ModelWalker.normal(rest, part.index * 16, f.nx, f.ny, f.nz, n);
				// corners of the face in rest coordinates
				float[] wc = new float[12];
				for (int k = 0; k < 4; k++) {
					f.point(x0, y0, z0, x1, y1, z1, (k & 1) == 0 ? 0 : fw, k < 2 ? 0 : fh, pt);
					ModelWalker.point(rest, part.index * 16, pt[0], pt[1], pt[2], a);
					wc[k * 3] = a[0];
					wc[k * 3 + 1] = a[1];
					wc[k * 3 + 2] = a[2];
				}
				for (int i = 0; i < cubes.size(); i++) {
					Cube c = cubes.get(i);
					float[] iv = inv.get(i);
					local(iv, n, b, false);
					// only cubes with an axis parallel to the face normal
					int ax = Math.abs(b[0]) > .999f ? 0 : Math.abs(b[1]) > .999f ? 1
							: Math.abs(b[2]) > .999f ? 2 : -1;
					if (ax < 0) continue;
					boolean pos = b[ax] > 0;
					Face cf = ax == 0 ? pos ? Face.LEFT : Face.RIGHT
							: ax == 1 ? pos ? Face.TOP : Face.BOTTOM
							: pos ? Face.FRONT : Face.BACK;
					if (!c.hasFace(cf)) continue;
					float[] lo = {c.x, c.y, c.z}, hi = {c.x + c.w, c.y + c.h, c.z + c.d};
					float plane = pos ? hi[ax] : lo[ax];
					float mn0 = 9e9f, mx0 = -9e9f, mn1 = 9e9f, mx1 = -9e9f, mn2 = 9e9f, mx2 = -9e9f;
					boolean on = true;
					float dLo = 9e9f, dHi = -9e9f;
					for (int k = 0; k < 4; k++) {
						a[0] = wc[k * 3];
						a[1] = wc[k * 3 + 1];
						a[2] = wc[k * 3 + 2];
						local(iv, a, b, true);
						float dd = b[ax] - plane;
						dLo = Math.min(dLo, dd);
						dHi = Math.max(dHi, dd);
						// A corner more than half a pixel off the plane rules this cube out.
						if (Math.abs(dd) > .5f) { on = false; break; }
						mn0 = Math.min(mn0, b[0]); mx0 = Math.max(mx0, b[0]);
						mn1 = Math.min(mn1, b[1]); mx1 = Math.max(mx1, b[1]);
						mn2 = Math.min(mn2, b[2]); mx2 = Math.max(mx2, b[2]);
					}
					// the corners must straddle or touch the plane
					if (!on || dLo > .02f || dHi < -.02f) continue;
					// and overlap the cube face by more than .05 in the other two axes
					boolean o0 = ax == 0 || Math.min(mx0, hi[0]) - Math.max(mn0, lo[0]) > .05f;
					boolean o1 = ax == 1 || Math.min(mx1, hi[1]) - Math.max(mn1, lo[1]) > .05f;
					boolean o2 = ax == 2 || Math.min(mx2, hi[2]) - Math.max(mn2, lo[2]) > .05f;
					if (o0 && o1 && o2) return true;
				}
			}
			return false;
		}

		private static void local(float[] m, float[] p, float[] out, boolean point) {
			// With point false the translation is dropped, for directions such as normals.
			float tx = point ? m[9] : 0, ty = point ? m[10] : 0, tz = point ? m[11] : 0;
			out[0] = m[0] * p[0] + m[3] * p[1] + m[6] * p[2] + tx;
			out[1] = m[1] * p[0] + m[4] * p[1] + m[7] * p[2] + ty;
			out[2] = m[2] * p[0] + m[5] * p[1] + m[8] * p[2] + tz;
		}
	}

	/** whether the part or one of its parents is hidden by default */
	private static boolean hiddenChain(Part p) {
		for (Part q = p; q != null; q = q.parent) if (q.hiddenByDefault()) return true;
		return false;
	}

	/** inverse of the affine part matrix at offset o, as a 3x3 block plus translation */
	private static float[] invert(float[] a, int o) {
		// Reads a column-major 4x4 at offset o, with the translation at 12..14. Returns the 3x3
		// inverse column-major in 0..8 and the translation in 9..11.
		float a00 = a[o], a10 = a[o + 1], a20 = a[o + 2], a01 = a[o + 4], a11 = a[o + 5], a21 = a[o + 6], a02 = a[o + 8], a12 = a[o + 9], a22 = a[o + 10],
				tx = a[o + 12], ty = a[o + 13], tz = a[o + 14];
		float det = a00 * (a11 * a22 - a12 * a21) - a01 * (a10 * a22 - a12 * a20) + a02 * (a10 * a21 - a11 * a20);
		// A near-singular matrix (|det| < 1e-8) yields all zeros, which maps every point to the
		// origin.
		float id = Math.abs(det) < 1e-8f ? 0 : 1 / det;
		float b00 = (a11 * a22 - a12 * a21) * id, b01 = (a02 * a21 - a01 * a22) * id, b02 = (a01 * a12 - a02 * a11) * id;
		float b10 = (a12 * a20 - a10 * a22) * id, b11 = (a00 * a22 - a02 * a20) * id, b12 = (a02 * a10 - a00 * a12) * id;
		float b20 = (a10 * a21 - a11 * a20) * id, b21 = (a01 * a20 - a00 * a21) * id, b22 = (a00 * a11 - a01 * a10) * id;
		return new float[]{b00, b10, b20, b01, b11, b21, b02, b12, b22,
				-(b00 * tx + b01 * ty + b02 * tz), -(b10 * tx + b11 * ty + b12 * tz), -(b20 * tx + b21 * ty + b22 * tz)};
	}

	// ==================== portrait ====================

	/** camera setup for the head portrait */
	public static final class Portrait {

		/** face center: the eye centroid, or the center of the head bounds */
		public float ax, ay, az;
		/** view angles in degrees */
		public float yaw = 35, pitch = 10;
		/** how much of the head pitch is leveled out */
		public float level = .5f;

		public float margin = 0;
		/** extra magnification, clamped to 0.8..1.25 */
		public float zoom = 1;
		/** share of the frame the head fills */
		public float headShare = .6f;
		/** height of the eye line in the frame, as a fraction from the bottom */
		public float eyeLine = .4f;
		/** pitch of the face's forward axis in the rest pose */
		public float headPitch;

		/** column-major 4x4: roll about x by levelRad, with the anchor moved to the origin */
		public final float[] frame = new float[16];
		public float levelRad;
		/** half the frame width in world units, and the frame offsets */
		public float half = 8, ox, oy;

		/** the head part, its rest matrix and the parts under it */
		int headIndex = -1;
		final float[] headRest = new float[16];
		boolean[] parts;
	}

	/** hook for a species to adjust the portrait defaults */
	protected void portraitTune(Portrait p) {}

	/** computed once on first use */
	private volatile Portrait portrait;

	public final Portrait portrait() {
		Portrait pr = portrait;
		if (pr != null) return pr;
		CompanionModel m = model();
		// model() is called before the lock is taken. The volatile field makes the finished
		// Portrait visible to other threads, and the recheck keeps it computed once.
		synchronized (this) {
			if (portrait == null) portrait = computePortrait(m);
			return portrait;
		}
	}

	private Portrait computePortrait(CompanionModel m) {
		float[] rest = ModelWalker.rest(m);
		Part head = headPart();
		Part face = faceHead();
		Portrait pr = new Portrait();

		// anchor: the centroid of the eyes on the head
		float[] t = new float[3];
		float sx = 0, sy = 0, sz = 0, lat = 0; int n = 0;
		for (Eye e : eyes) {
			if (e.host == null || (head != null && !under(e.host, head))) continue;
			ModelWalker.point(rest, e.host.index * 16, e.cx, e.cy, e.cz, t);
			sx += t[0]; sy += t[1]; sz += t[2];
			// a large x component of the eye normal means the eyes face sideways
			ModelWalker.normal(rest, e.host.index * 16, 0, 0, 1, t);
			lat += Math.abs(t[0]); n++;
		}

		// bounds of the face part, or of everything under it when it has no cubes of its own
		boolean[] own = new boolean[m.partCount()];
		boolean anyOwn = false;
		// Bounds come from the face part alone when it has cubes. Otherwise they come from every
		// part under it that is not hidden by default, or from all such parts when there is no
		// face.
		if (face != null) { own[face.index] = true; anyOwn = !face.cubes().isEmpty(); }
		if (!anyOwn) for (Part q : m.parts()) own[q.index] = !hiddenChain(q)
				&& (face == null || under(q, face));
		float[] hb = {9e9f, 9e9f, 9e9f, -9e9f, -9e9f, -9e9f};
		for (CompanionModel.Quad q : m.quads()) {
			if (!own[q.part]) continue;
			for (int k = 0; k < 4; k++) {
				ModelWalker.point(rest, q.part * 16, q.pos[k * 3], q.pos[k * 3 + 1], q.pos[k * 3 + 2], t);
				for (int c = 0; c < 3; c++) { hb[c] = Math.min(hb[c], t[c]); hb[c + 3] = Math.max(hb[c + 3], t[c]); }
			}
		}
		if (hb[0] > hb[3]) hb = new float[]{-4, 0, -4, 4, 8, 4}; // no quads: generic head box

		if (n > 0) { pr.ax = sx / n; pr.ay = sy / n; pr.az = sz / n;
			// An average sideways component above 0.6 sets yaw to 42 before portraitTune runs.
			if (lat / n > .6f) pr.yaw = 42; } // sideways eyes: turn further
		else { pr.ax = (hb[0] + hb[3]) * .5f; pr.ay = (hb[1] + hb[4]) * .5f; pr.az = (hb[2] + hb[5]) * .5f; }
		// pitch of the face's forward axis
		Part tilt = face != null ? face : head;
		if (tilt != null) {
			ModelWalker.normal(rest, tilt.index * 16, 0, 0, 1, t);
			// Positive when the forward axis points down.
			pr.headPitch = (float) Math.atan2(-t[1], Math.sqrt(t[0] * t[0] + t[2] * t[2]));
		}

		// Values set by the hook are clamped afterwards: yaw to 12..42 with its sign kept, zoom to
		// 0.8..1.25.
		portraitTune(pr);
		// keep the yaw sign, clamp its size
		float ay = Rigs.clamp(Math.abs(pr.yaw), 12f, 42f);
		pr.yaw = pr.yaw < 0 ? -ay : ay;
		pr.zoom = Rigs.clamp(pr.zoom, .8f, 1.25f);
		// A level of 0.5 undoes half the head pitch.
		pr.levelRad = -pr.level * pr.headPitch;

		// camera: roll about x, then move the anchor to the origin
		float c = (float) Math.cos(pr.levelRad), s = (float) Math.sin(pr.levelRad);
		float[] f = pr.frame;
		java.util.Arrays.fill(f, 0);
		f[0] = 1;
		f[5] = c; f[6] = s;
		f[9] = -s; f[10] = c;
		f[15] = 1;
		// The translation is the rotated anchor negated, so the anchor lands on the origin.
		f[12] = -pr.ax;
		f[13] = -(c * pr.ay - s * pr.az);
		f[14] = -(s * pr.ay + c * pr.az);

		// framing: horizontal extent of the face in the yawed view
		float yr = (float) Math.toRadians(pr.yaw), cyw = (float) Math.cos(yr), syw = (float) Math.sin(yr);
		float minX = 9e9f, maxX = -9e9f;
		float[] u = new float[3];
		for (CompanionModel.Quad q : m.quads()) {
			if (!own[q.part]) continue;
			for (int k = 0; k < 4; k++) {
				ModelWalker.point(rest, q.part * 16, q.pos[k * 3], q.pos[k * 3 + 1], q.pos[k * 3 + 2], t);
				ModelWalker.point(f, 0, t[0], t[1], t[2], u);
				float vx = u[0] * cyw + u[2] * syw;
				minX = Math.min(minX, vx); maxX = Math.max(maxX, vx);
			}
		}
		if (minX > maxX) { minX = -4; maxX = 4; } // no quads: generic extent
		// An extent of 6 with headShare .6 and zoom 1 gives half 5; headShare is floored at .2 and
		// half at 2.
		float half = Math.max(2f, (maxX - minX) / Math.max(.2f, pr.headShare) * .5f / pr.zoom);

		pr.half = half;
		// The face offset is limited to 30% of half.
		pr.ox = Rigs.clamp((maxX + minX) * .5f, -.3f * half, .3f * half);
		// An eyeLine of .4 gives oy = -.2 * half.
		pr.oy = half * (2f * pr.eyeLine - 1f);

		// the head and the parts under it, for portraitPose
		if (head != null) {
			pr.headIndex = head.index;
			pr.parts = new boolean[m.partCount()];
			for (Part q : m.parts()) pr.parts[q.index] = under(q, head);
			System.arraycopy(rest, head.index * 16, pr.headRest, 0, 16);
		}
		return pr;
	}

	/**
	 * pose for the portrait render: moves the head and every part under it back to the head's
	 * rest matrix, undoing the live head transform
	 */
	public final void portraitPose(float[] mats, float[] tmp) {
		Portrait pr = portrait();
		// Without a head part the pose is left alone.
		if (pr.parts == null) return;
		// tmp must hold 32 floats: the inverse at 0 and the correction at 16.
		int h = pr.headIndex * 16;
		float a00 = mats[h], a10 = mats[h + 1], a20 = mats[h + 2];
		float a01 = mats[h + 4], a11 = mats[h + 5], a21 = mats[h + 6];
		float a02 = mats[h + 8], a12 = mats[h + 9], a22 = mats[h + 10];
		float tx = mats[h + 12], ty = mats[h + 13], tz = mats[h + 14];
		// inverse of the live head matrix
		float det = a00 * (a11 * a22 - a12 * a21) - a01 * (a10 * a22 - a12 * a20)
				+ a02 * (a10 * a21 - a11 * a20);
		// A singular live head leaves the pose unchanged.
		if (Math.abs(det) < 1e-8f) return;
		float id = 1 / det;
		float b00 = (a11 * a22 - a12 * a21) * id, b01 = (a02 * a21 - a01 * a22) * id, b02 = (a01 * a12 - a02 * a11) * id;
		float b10 = (a12 * a20 - a10 * a22) * id, b11 = (a00 * a22 - a02 * a20) * id, b12 = (a02 * a10 - a00 * a12) * id;
		float b20 = (a10 * a21 - a11 * a20) * id, b21 = (a01 * a20 - a00 * a21) * id, b22 = (a00 * a11 - a01 * a10) * id;
		tmp[0] = b00; tmp[1] = b10; tmp[2] = b20; tmp[3] = 0;
		tmp[4] = b01; tmp[5] = b11; tmp[6] = b21; tmp[7] = 0;
		tmp[8] = b02; tmp[9] = b12; tmp[10] = b22; tmp[11] = 0;
		tmp[12] = -(b00 * tx + b01 * ty + b02 * tz);
		tmp[13] = -(b10 * tx + b11 * ty + b12 * tz);
		tmp[14] = -(b20 * tx + b21 * ty + b22 * tz);
		tmp[15] = 1;
		ModelWalker.mul(pr.headRest, 0, tmp, 0, tmp, 16); // rest * inverse(live)
		boolean[] in = pr.parts;
		for (int i = 0; i < in.length; i++) {
			if (!in[i]) continue;
			// Each part under the head is multiplied by the correction, with tmp[0..15] as
			// scratch.
			ModelWalker.mul(tmp, 16, mats, i * 16, tmp, 0);
			System.arraycopy(tmp, 0, mats, i * 16, 16);
		}
	}

	// ---- eyes and expression ----

	/** one eye: upper and lower lid, hidden until posed, and a pupil that shifts sideways */
	public static final class Eye {
		public Part upper, lower, pupil;
		public Cube upperCube, lowerCube, pupilCube;
		public int minShift, maxShift;
		/** host part and eye center in its rest coordinates, for the portrait anchor */
		public Part host;
		public float cx, cy, cz;
	}

	private final List<Eye> eyes = new ArrayList<>();

	/** adds a w x h eye to the head, with lids just in front of the face and a pupil at (px, py) */
	protected Eye eye(Part head, String name, float x0, float yTop, float w, float h,
			float zFace, float px, float py, int minShift, int maxShift) {
		Eye e = new Eye();
		// The lids sit .18 and .12 in front of the face and stay hidden until poseEye shows them.
		e.upper = head.child(name + "Up", x0, yTop, zFace + .18f).hidden();
		e.upperCube = e.upper.cube(name + "Up", 0, -h, 0, w, h, .25f, 0, 1);
		e.lower = head.child(name + "Lo", x0, yTop - h, zFace + .12f).hidden();
		// The lower lid is half the eye's height, and at least 1.
		e.lowerCube = e.lower.cube(name + "Lo", 0, 0, 0, w, Math.max(1, h / 2), .2f, 0, 1);
		e.pupil = head.child(name + "Pupil", px, py, zFace).detail(.5f);
		e.pupilCube = e.pupil.cube(name + "Pupil", 0, 0, .02f, 1, 1, .08f, 0, 1).only(Face.FRONT);
		e.minShift = minShift;
		e.maxShift = maxShift;
		e.host = head;
		// Center for the portrait anchor: x0 1, yTop 6, w 2 and h 2 give (2, 5).
		e.cx = x0 + w * .5f;
		e.cy = yTop - h * .5f;
		e.cz = zFace;
		eyes.add(e);
		noCast.add(e.upperCube);
		noCast.add(e.lowerCube);
		noCast.add(e.pupilCube);
		return e;
	}

	/** blink and squint scale the lids, shift moves the pupil within its limits */
	protected static void poseEye(Pose p, Eye e, float blink, float squint, int shift) {
		if (e == null) return;
		if (blink > .02f) {
			p.show(e.upper, true);
			p.scale(e.upper, 1, Math.min(1f, blink), 1);
		}
		// The lower lid is skipped while the upper lid is nearly closed.
		if (squint > .02f && blink < .98f) {
			p.show(e.lower, true);
			p.scale(e.lower, 1, Math.min(1f, squint), 1);
		}
		int sh = Math.max(e.minShift, Math.min(e.maxShift, shift));
		if (sh != 0) p.move(e.pupil, sh, 0, 0);
	}

	/** pupil shift: follows the head yaw, otherwise occasional random glances to the side */
	protected static int gaze(AnimState s) {
		float y = s.headYaw;
		if (y > .32f) return 1;
		if (y < -.32f) return -1;
		if (!s.detail) return 0;
		float g = Rigs.pulse(s.time, s.seed, 31, 170f, 26f);
		// The glance side comes from one random value per 170-unit time bucket, so it stays the
		// same within a bucket.
		if (g > .3f) return Rigs.rand(s.seed, (int) (s.time / 170f)) < .5f ? -1 : 1;
		return 0;
	}

	/** blink and squint for the expression; 0 picks 4 when sleepy, 2 when happy, otherwise 1 */
	protected static void expression(AnimState s, float[] out) {
		int ex = s.expression;
		// An explicit expression overrides; 0 checks sleep over 0.5 first, then happy over 0.5.
		if (ex == 0) ex = s.sleep > .5f ? 4 : s.happy > .5f ? 2 : 1;
		float blink = s.detail ? s.blink : 0;
		float squint = 0;
		switch (ex) {
			case 2 -> squint = .5f;
			case 3 -> blink = 0;
			case 4 -> blink = 1;
			case 5, 7 -> blink = Math.max(blink, .5f);
			case 6 -> { blink = Math.max(blink, .45f); squint = .4f; }
			case 8 -> { blink = Math.max(blink, .5f); squint = .5f; }
			default -> {}
		}
		out[0] = blink;
		out[1] = squint;
	}

	protected static float rad(float deg) {
		return (float) Math.toRadians(deg);
	}
}
