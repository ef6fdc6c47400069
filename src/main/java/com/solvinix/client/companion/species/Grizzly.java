package com.solvinix.client.companion.species;

import com.solvinix.client.armorskin.SkinNoise;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;
import com.solvinix.client.companion.paint.Texel;

import java.util.Map;

/**
 * The grizzly bear companion.
 */
public final class Grizzly extends VanillaSpecies {

	/** A paint scheme: the materials and colors one coat is painted with. */
	public static record Coat(Mat fur,     // base coat
	                          Mat dark,    // paws, belly, inner ears
	                          Mat frost,   // grizzled fur tips
	                          Mat muzzle,  // snout and jaw
	                          Mat claw,    // claw caps
	                          int iris,    // eye iris
	                          int glint,   // eye catch-light
	                          int clawGlow, // != 0 = claws glow
	                          int runes,   // != 0 = hump carries glowing rune seals
	                          int fireflies) {
	}

	// ── Coat palettes ───────────────────────────────────────────────────────────

	/** Brown bear. */
	public static final Coat BRUN = new Coat(
			Mat.fur("grizFur", 3021328, 4597786, 6174756, 8016436, 9726532),
			Mat.fur("grizDark", 1839114, 2758672, 3809814, 4861470, 6176298),
			Mat.fur("grizFrost", 5914672, 8018496, 10123348, 12097132, 13808778),
			Mat.fur("grizMuzzle", 6177840, 8413256, 10518110, 12360824, 14071954),
			Mat.hard("grizClaw", 9076848, 11576976, 13682350, 15261898, 16315622),
			4860436, 15261910, 0, 0, 0);

	/** Polar bear — pale coat, dark claws. */
	public static final Coat POLAIRE = new Coat(
			Mat.fur("polarBearFur", 10131082, 12499372, 14341576, 15657696, 16447730),
			Mat.fur("polarBearDark", 8815226, 10789014, 12631216, 14078662, 15131352),
			Mat.fur("polarBearFrost", 11052702, 13289664, 15000282, 16052972, 16777215),
			Mat.fur("polarBearMuzzle", 11051152, 13156528, 14604490, 15657180, 16315628),
			Mat.hard("polarClaw", 1710624, 2763314, 3816004, 5131866, 6974072),
			2765896, 15265525, 0, 0, 0);

	/** Cave bear — dark coat with glowing ember claws. */
	public static final Coat CAVERNE = new Coat(
			Mat.fur("caveFur", 1971732, 2892318, 3943978, 5127736, 6706256),
			Mat.fur("caveDark", 1182730, 1840144, 2628630, 3417630, 4600874),
			Mat.fur("caveFrost", 4865592, 6444624, 8155242, 9865858, 11576474),
			Mat.fur("caveMuzzle", 5917244, 7758416, 9468516, 11047032, 12626576),
			Mat.hard("emberClaw", 5904904, 9317900, 13126164, 15759914, 16756832),
			14699050, 16769216, 16742960, 0, 0);

	/** Runic bear — glowing rune seals on the hump, and fireflies. */
	public static final Coat RUNIQUE = new Coat(
			Mat.fur("runeFur", 1447466, 2236988, 3158094, 4079202, 5593210),
			Mat.fur("runeDark", 921116, 1447466, 2105402, 2763338, 3816030),
			Mat.fur("runeFrost", 4869230, 6316682, 8027300, 9737918, 11580118),
			Mat.fur("runeMuzzle", 6184574, 8026780, 9868984, 11711186, 13553386),
			Mat.hard("runeClaw", 6975110, 9343658, 11580618, 13685988, 15659256),
			6344959, 15792895, 0, 7397631, 9103615);

	/**
	 * Keys are companion ids. Map.of makes the map immutable and rejects get(null).
	 */
	public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
			"grizzly_brun", BRUN, "grizzly_polaire", POLAIRE,
			"grizzly_caverne", CAVERNE, "grizzly_runique", RUNIQUE);

	/**
	 * HIP_Z anchors the legs and tail. The front legs sit at HIP_Z + 20 = 10, the hind legs at -10
	 * and the tail at -19.
	 */
	private static final float BODY_Y = 38f, HIP_Y = -5f, HIP_Z = -10f, TILT = 5f;

	/**
	 * The coat a companion wears. Resolution: the named scheme for {@code id} →
	 * failing that, the four palette colors wrapped into derived mats {@code
	 * [0]=fur [1]=muzzle [2]=dark [3]=iris} → and only then the brown default.
	 */
	public static Coat coat(String id, int[] palette) {
		// The null check is needed because Map.of maps throw NullPointerException on get(null).
		Coat mapped = id == null ? null : COATS.get(id);
		if (mapped != null) {
			return mapped;
		}
		// The palette order differs from the record's: [0] fur, [1] muzzle, [2] dark, [3] iris.
		// Frost is fur mixed 0.45 toward muzzle. A palette with fewer than four entries falls
		// through to BRUN. Derived coats never glow, carry no runes and have no fireflies.
		if (palette != null && palette.length >= 4) {
			return new Coat(
					Mat.derived("fur", Mat.Kind.FUR, palette[0]),
					Mat.derived("dark", Mat.Kind.FUR, palette[2]),
					Mat.derived("frost", Mat.Kind.FUR, Col.mix(palette[0], palette[1], 0.45f)),
					Mat.derived("muzzle", Mat.Kind.FUR, palette[1]),
					Mat.CLAW,
					Col.shade(palette[3], 0.6f),
					0xE8E0D6, 0, 0, 0);
		}
		return BRUN;
	}

	public Grizzly() {
		super("grizzly");
	}

	// ── Groups ───────────────────────────────────────────────────────────────────

	// Coords: +y up, +z toward the snout.
	private Part body, chest, neck, head, jaw, tail;
	private Part maneP, flankP;

	private final Part[] earR = new Part[2];
	private final Part[] earL = new Part[2];
	private final Part[][] ears = { earL, earR };
	private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL, pawFR, pawFL, pawBR, pawBL;
	private VanillaSpecies.Eye eyeR, eyeL;

	// Cubes.
	private Cube[] hump;
	private Cube torso, back, rump, mane, humpFur, flank, belly, neckC;
	private Cube skull, forehead, cheeks, snout, snout2, nose, jawC, ear1, ear2, tailC;
	private Cube upper, lower, paw, claws, elbowFur;
	private Cube thigh, hock, pawB;

	@Override
	protected void define(CompanionModel m) {
		final float headZ = 5f, headTilt = 6f;

		Part root = m.root();
		// The body is pitched by -TILT and every leg by +TILT, so the legs hang vertical.
		// pitchAbout starts from the same TILT.
		body = root.child("body", 0, BODY_Y, 0).rot(-TILT, 0, 0);
		chest = body.child("chest", 0, 0, 0);

		// ── Body ─────────────────────────────────────────────────────────────────
		torso = chest.cube("torso", -11, -11, -17, 22, 21, 34);
		// The torso's top is at y = -11 + 21 = 10, where the hump and the back roof start. That is
		// why the bottom ring's bottom face is hidden.
		hump = dome(chest, "hump", -9, 10, 2, 18, 16, new float[]{4, 3, 1, 1, 1}, 0, 0.5f);
		hump[0].hide(Face.BOTTOM);

		// Thin roof over the back of the torso, behind the hump.
		back = chest.cube("back", -10, 10, -14, 20, 1, 16).hide(Face.BOTTOM, Face.FRONT);

		// The rump spans z -19..-17 and butts onto the torso's back face at z = -17, so its front
		// face is hidden.
		rump = chest.cube("rump", -10, -9, -19, 20, 17, 2).hide(Face.FRONT);
		maneP = chest.child("mane", 0, 0, 0).detail(0.5f);
		mane = maneP.cube("mane", -9.5f, 5, 11, 19, 11, 8).hide(Face.BOTTOM, Face.BACK);

		// Shoulder fur over the hump, sides only.
		humpFur = maneP.cube("humpFur", -9.5f, 9, 0, 19, 4, 11)
				.only(Face.LEFT, Face.RIGHT);

		flankP = chest.child("flankFur", 0, 0, 0).detail(0.5f);
		flank = flankP.cube("flank", -11.5f, -14, -14, 23, 10, 20).only(Face.LEFT, Face.RIGHT);
		belly = flankP.cube("belly", -10, -13, -12, 20, 2, 22).hide(Face.TOP);

		neck = body.child("neck", 0, 1, 16);
		neckC = neck.cube("neck", -7, -11, -2, 14, 16, 9).hide(Face.BACK);
		gear(neck, 7, -10, -2, 7, 2, false);
		scarf(neck, 7, -7, -2, 7);

		// ── Head ─────────────────────────────────────────────────────────────────
		head = neck.child("head", 0, 0, headZ).rot(headTilt, 0, 0);
		skull = head.cube("skull", -9, -6, -6, 18, 14, 14);
		forehead = head.cube("forehead", -7, 3, 8, 14, 5, 2)
				.hide(Face.BACK);

		// Cheek ruff on the sides and underside of the head.
		cheeks = head.child("cheekRuff", 0, 0, 0).detail(0.5f)
				.cube("cheeks", -10, -7, -3, 20, 10, 9)
				.only(Face.LEFT, Face.RIGHT, Face.BOTTOM);

		snout = head.cube("snout", -5, -6, 8, 10, 7, 6)
				.hide(Face.BACK);
		snout2 = head.cube("snout2", -4, -6, 14, 8, 6, 4)
				.hide(Face.BACK);
		nose = head.cube("nose", -2, -1, 18, 4, 3, 2)
				.hide(Face.BACK);
		jaw = head.child("jaw", 0, -6, 8);
		jawC = jaw.cube("jaw", -4, -3, 0, 8, 3, 9);

		eyeR = eye(head, "eyeR", -7, 3, 2, 2, 8, -6, 2, -1, 0);
		eyeL = eye(head, "eyeL", 5, 3, 2, 2, 8, 5, 2, 0, 1);

		// Round-eared bear.
		for (int s = 0; s < 2; s++) {
			// The right ear is built first because the left ear mirrors ear1 and ear2, which must
			// already exist. The legs follow the same rule: each right leg is defined before its
			// mirrored left leg.
			Part[] e = s == 0 ? earR : earL;
			e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -7 : 7, 7, -1)
					.rot(-6, s == 0 ? -15 : 15, s == 0 ? 20 : -20);
			e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 3, 0).detail(0.5f);
			if (s == 0) {
				ear1 = e[0].cube("ear1", -2, 0, -1, 4, 3, 2).hide(Face.BOTTOM);
				ear2 = e[1].cube("ear2", -1.5f, 0, -1, 3, 1, 2).hide(Face.BOTTOM);
			} else {
				e[0].mirror(ear1, -2, 0, -1);
				e[1].mirror(ear2, -1.5f, 0, -1);
			}
		}

		// ── Legs ─────────────────────────────────────────────────────────────────
		legFR = body.child("legFR", -7.5f, -10, HIP_Z + 20).rot(TILT, 0, 0);
		upper = legFR.cube("upper", -5, -13, -5, 10, 15, 10).hide(Face.TOP);
		elbowFur = legFR.child("elbowFurR", 0, 0, 0).detail(0.5f)
				.cube("elbowFur", -5.5f, -11, -5.5f, 11, 9, 6)
				.only(Face.LEFT, Face.RIGHT, Face.BACK);
		lowFR = legFR.child("lowFR", 0, -13, 0);
		lower = lowFR.cube("lower", -4.5f, -12, -4.5f, 9, 12, 9).hide(Face.TOP, Face.BOTTOM);
		pawFR = lowFR.child("pawFR", 0, -12, 0);
		paw = pawFR.cube("paw", -5.5f, -4, -4, 11, 4, 11);
		claws = pawFR.child("clawsR", 0, 0, 0).detail(0.5f)
				.cube("claws", -4, -4, 7, 8, 2, 3)
				.hide(Face.BACK);

		legFL = body.child("legFL", 7.5f, -10, HIP_Z + 20).rot(TILT, 0, 0);
		legFL.mirror(upper, -5, -13, -5);
		legFL.child("elbowFurL", 0, 0, 0).detail(0.5f).mirror(elbowFur, -5.5f, -11, -5.5f);
		lowFL = legFL.child("lowFL", 0, -13, 0);
		lowFL.mirror(lower, -4.5f, -12, -4.5f);
		pawFL = lowFL.child("pawFL", 0, -12, 0);
		pawFL.mirror(paw, -5.5f, -4, -4);
		pawFL.child("clawsL", 0, 0, 0).detail(0.5f).mirror(claws, -4, -4, 7);

		legBR = body.child("legBR", -7.5f, HIP_Y, HIP_Z).rot(TILT, 0, 0);
		thigh = legBR.cube("thigh", -5.5f, -15, -6, 11, 18, 12).hide(Face.TOP);
		lowBR = legBR.child("lowBR", 0, -15, -1);
		hock = lowBR.cube("hock", -4.5f, -13, -4.5f, 9, 13, 9).hide(Face.TOP, Face.BOTTOM);
		pawBR = lowBR.child("pawBR", 0, -13, 0);
		pawB = pawBR.cube("pawB", -5.5f, -4, -4, 11, 4, 12);

		legBL = body.child("legBL", 7.5f, HIP_Y, HIP_Z).rot(TILT, 0, 0);
		legBL.mirror(thigh, -5.5f, -15, -6);
		lowBL = legBL.child("lowBL", 0, -15, -1);
		lowBL.mirror(hock, -4.5f, -13, -4.5f);
		pawBL = lowBL.child("pawBL", 0, -13, 0);
		pawBL.mirror(pawB, -5.5f, -4, -4);

		// HIP_Z - 9 = -19 places the tail at the rump's back face.
		tail = body.child("tail", 0, 5, HIP_Z - 9).rot(-30, 0, 0).detail(0.5f);
		tailC = tail.cube("tail", -2, -2, -4, 4, 4, 4).hide(Face.FRONT);
	}

	// ── Textures ─────────────────────────────────────────────────────────────────

	@Override
	protected void paintCoat(Painter p, PixelPainter x, String companionId) {
		Coat c = coat(companionId, p.look.palette());
		Mat fur = c.fur, dark = c.dark, muz = c.muzzle;

		// Barrel — dark belly, grizzled back and upper flanks.
		p.fill(torso, t -> {
			if (t.face == Face.BOTTOM) {
				return x.c(dark, t, 1);
			}
			if (t.face == Face.TOP) {
				return t.lz > -6 ? grizzle(x, c, t, 3) : x.c(fur, t);
			}
			if (t.side() && t.ly > 5 && t.lz > -4) {
				return grizzle(x, c, t, 5);
			}
			return x.c(fur, t);
		});
		// Dome — grizzled rings.
		for (int i = 0; i < hump.length; i++) {
			final int k = i;
			p.fill(hump[i], t -> humpL(x, c, t, k));
		}
		p.fill(back, t -> grizzle(x, c, t, 6));
		p.fill(rump, t -> x.c(fur, t, t.face == Face.BACK && t.j > 10 ? -1 : 0));
		// Mane — jagged locks, grizzled on top.
		p.fill(mane, t -> {
			x.jag(t, 3);
			if (t.face == Face.TOP) {
				x.jagBack(t, 2);
				return grizzle(x, c, t, 2);
			}
			return t.j < 2 ? grizzle(x, c, t, 3) : x.c(fur, t, lock(t));
		});
		p.fill(humpFur, t -> {
			x.jag(t, 3);
			return x.c(fur, t, lock(t));
		});
		p.fill(flank, t -> {
			x.jag(t, 3);
			return x.c(fur, t, lock(t) - (t.j > 6 ? 1 : 0));
		});
		p.fill(belly, t -> {
			if (t.side()) {
				x.jag(t, 2);
			}
			return x.c(dark, t, t.face == Face.BOTTOM ? 0 : 1);
		});

		p.fill(neckC, t -> x.c(fur, t, t.face == Face.FRONT || t.face == Face.BOTTOM ? -1 : 0));
		p.fill(tailC, t -> x.c(fur, t, t.face == Face.BOTTOM ? -1 : 0));

		p.fill(upper, t -> x.c(t.y < 9.5f ? dark : fur, t));
		p.fill(elbowFur, t -> {
			x.jag(t, 3);
			return x.c(fur, t, lock(t));
		});
		p.fill(lower, t -> x.c(dark, t, 1));
		p.fill(paw, t -> x.c(dark, t, t.face == Face.TOP ? 1 : 0));
		p.fill(thigh, t -> x.c(t.y < 12.5f ? dark : fur, t));
		p.fill(hock, t -> x.c(dark, t, 1));
		p.fill(pawB, t -> x.c(dark, t, t.face == Face.TOP ? 1 : 0));

		// Claw caps; the keep-masks cut the strip into separate claws.
		Mat cl = c.claw;
		p.fill(claws, t -> {
			// Mask widths follow the claw cube. Eight columns match its width of 8 and three match
			// its depth of 3, and each mask has two rows for its height of 2. Changing the cube
			// means changing the masks.
			x.keepXY(t, PixelPainter.mask("#_#__#_#", "#_#__#_#"));
			x.keepZY(t, PixelPainter.mask("##_", "_##"));
			if (c.clawGlow != 0) {
				t.glow = c.clawGlow;
				t.glowA = t.face == Face.TOP ? 0.55f : 0.85f;
			}
			return x.flat(cl, t, t.face == Face.TOP ? 1 : 0, 1.5f);
		});
		// Claw marks on the front of the hind paws.
		x.stamp(pawB, Face.FRONT, 0, 2, new String[]{
				".c.c..c.c.",
				".c.c..c.c.",
		}, PixelPainter.pal('c', cl.tone(3)));
		if (c.clawGlow != 0) {
			// These columns are the 'c' columns of the stamp above, and row 3 is its second row
			// (offset 2). The stamp and the glow must move together.
			for (int i : new int[]{1, 3, 6, 8}) {
				x.glow(pawB, Face.FRONT, i, 3, c.clawGlow, 0.6f);
			}
		}
		// Toe lines, a tick darker than the paw.
		x.stamp(paw, Face.FRONT, 0, 2, new String[]{
				"..........",
				".d.d..d.d.",
		}, PixelPainter.pal('d', dark.tone(0)));

		// ── Head faces ───────────────────────────────────────────────────────────

		// Grizzled crown, darker underside.
		p.fill(skull, t -> {
			if (t.face == Face.TOP) {
				return grizzle(x, c, t, 3);
			}
			if (t.face == Face.BOTTOM) {
				return x.c(fur, t, -1);
			}
			return x.c(fur, t);
		});
		p.fill(forehead, t -> {
			if (t.face == Face.BOTTOM) {
				return x.c(dark, t, -1);
			}
			if (t.face == Face.TOP) {
				return grizzle(x, c, t, 3);
			}
			// A darker row across the front of the brow.
			return x.c(fur, t, t.face == Face.FRONT && t.j == 4 ? -1 : 0);
		});
		p.fill(cheeks, t -> {
			x.jag(t, 2);
			if (t.face == Face.LEFT || t.face == Face.RIGHT) {
				x.jagBack(t, 2);
			}
			return x.c(fur, t, lock(t));
		});
		p.fill(snout, t -> {
			if (t.face == Face.TOP && t.lz < 10) {
				return x.c(fur, t);
			}
			if (t.side() && t.j == 0 && t.lz < 10) {
				return x.c(fur, t);
			}
			return x.c(muz, t);
		});
		p.fill(snout2, t -> x.c(muz, t, t.face == Face.TOP ? 1 : 0));
		p.fill(nose, t -> x.flat(Mat.NOSE, t, 0, 1.5f));
		// Highlight on top, dark nostrils on the bottom row.
		x.stamp(nose, Face.FRONT, 0, 0, new String[]{
				".hh.",
				"....",
				"d..d",
		}, PixelPainter.pal('h', Mat.NOSE.tone(4), 'd', 0x060406));
		x.stamp(nose, Face.TOP, 0, 0, new String[]{
				"....",
				".hh.",
		}, PixelPainter.pal('h', Mat.NOSE.tone(3)));
		p.fill(jawC, t -> x.c(muz, t, -1));
		// Mouth line above the jaw.
		x.stamp(snout2, Face.FRONT, 0, 3, new String[]{
				"........",
				"...mm...",
				"..m..m..",
		}, PixelPainter.pal('m', muz.tone(0)));

		// Round ears, dark inside.
		p.fill(ear1, t -> t.face == Face.FRONT && t.i > 0 && t.i < 3 && t.j > 0
				? x.c(dark, t, -1) : x.c(fur, t));
		p.fill(ear2, t -> t.face == Face.TOP ? grizzle(x, c, t, 2) : x.c(fur, t));

		for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
			// Dark lid line along the bottom row of the upper lid's front.
			p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
					? dark.tone(0) : x.c(fur, t));
			p.fill(e.lowerCube, t -> x.c(fur, t));
			p.fill(e.pupilCube, t -> Col.shade(c.iris, 0.45f));
		}
		// Eye surrounds with iris and catch-light.
		Map<Character, Integer> pal = PixelPainter.pal(
				's', fur.tone(1),
				'G', c.glint, 'E', c.iris, 'e', Col.shade(c.iris, 0.75f));
		// 18 columns match the skull's width of 18. The two eye patterns sit at columns 1..4 and
		// 13..16.
		x.stamp(skull, Face.FRONT, 0, 5, new String[]{
				".sGEs........sEGs.",
				".sEes........seEs.",
				"..ss..........ss..",
		}, pal);
	}

	/** Fur with frost tips on a hashed diagonal lattice, roughly one cell in
	 *  {@code every}. */
	private static int grizzle(PixelPainter x, Coat c, Texel t, int every) {
		return grizzle(x, c, t, every, 0);
	}

	private static int grizzle(PixelPainter x, Coat c, Texel t, int every, int shift) {
		// Sparse silver tips override everything else.
		if (silverTip(t)) {
			return silver(c);
		}
		// Columns are taken in pairs (i >> 1), and j + (i >> 1) runs along a diagonal. Dividing it
		// by 3 gives one hash per three-texel stretch of each diagonal thread.
		int h = SkinNoise.hash(t.i >> 1, (t.j + (t.i >> 1)) / 3, 1697);
		// Diagonal lattice, broken by a hash — regular threads, not scatter.
		boolean tip = Math.floorMod(h, every) == 0
				&& Math.floorMod(t.j + (t.i >> 1), 3) == 0
				&& (t.i & 1) == ((h >>> 5) & 1);
		return tip ? x.c(c.frost, t, 1 + shift) : x.c(c.fur, t, shift);
	}

	/** True on a checkerboard texel that also hits a 1-in-12 hash; the seed
	 *  varies by face. */
	private static boolean silverTip(Texel t) {
		// Java binds + tighter than &, so this tests (i + j) & 1, a checkerboard. floorMod keeps a
		// negative hash in 0..11, so about one texel in 12 of those passes.
		return (t.i + t.j & 1) == 0
				&& Math.floorMod(SkinNoise.hash(t.i, t.j, 1308 + t.face.ordinal()), 12) == 0;
	}

	/** The silver tip color: the brightest frost tone mixed toward near-white. */
	private static int silver(Coat c) {
		return Col.mix(c.frost.tone(4), 0xECECEA, 0.7f);
	}

	/** Shades the hump ring {@code k}: lower rings darker, and the top face of the
	 *  last ring carries the crown. */
	private int humpL(PixelPainter x, Coat c, Texel t, int k) {
		int n = hump.length;
		// Maps ring k across 0..n-1 onto a tone shift of -1..1. For example, with n = 5: k = 0
		// gives -1, k = 2 gives 0, k = 4 gives +1.
		int g = Math.round(2f * k / (n - 1) - 1f);
		if (t.face == Face.TOP) {
			if (k == n - 1) {
				return humpC(x, c, t);
			}
			Cube cb = t.cube;
			boolean flankLip = t.lx < cb.x + 1.01f || t.lx > cb.x + cb.w - 1.01f;
			// The top step of ring k takes the shade of the ring above it, lowered by 1. Along the
			// side lips and the back edge it is lowered by 2 instead. The 1.01 margin takes in the
			// first texel row despite float error.
			int gUp = Math.round(2f * (k + 1) / (n - 1) - 1f);
			return grizzle(x, c, t, 3, gUp - (flankLip || t.lz < cb.z + 1.01f ? 2 : 1));
		}
		return grizzle(x, c, t, 3, g);
	}

	/** A darker lock on about one in four column pairs. */
	private static int lock(Texel t) {
		// The row is fixed at 3, so a column pair gets the same result on every row, which gives
		// vertical locks. (hash & 3) == 0 hits about one pair in four.
		return (SkinNoise.hash(t.i >> 1, 3, 268) & 3) == 0 ? -1 : 0;
	}

	/** The crown of the hump: glowing rune seals when the coat has them,
	 *  otherwise grizzled fur. */
	private static int humpC(PixelPainter x, Coat c, Texel t) {
		if (c.runes != 0) {
			// Glyphs sit on a 4x4 texel grid. li shifts the column by one, so column 0 of each
			// cell and row 3 stay blank as gutters, and columns 1..3 map to glyph columns 0..2. A
			// negative texel index gives li or lj below 0 and is skipped.
			int ci = t.i / 4, cj = t.j / 4;
			int li = t.i % 4 - 1, lj = t.j % 4;
			int h = SkinNoise.hash(ci, cj, 2021);
			// (h & 3) != 0 leaves about one cell in four empty. (h >>> 4) & 3 picks one of the
			// four glyphs, and lj * 3 + li indexes its 9-character row-major string.
			if ((h & 3) != 0 && li >= 0 && li < 3 && lj >= 0 && lj < 3
					&& RUNES[(h >>> 4) & 3].charAt(lj * 3 + li) == '#') {
				t.glow = c.runes;
				t.glowA = 0.85f;
				return Col.mix(c.runes, 0xFFFFFF, 0.25f);
			}
			return x.c(c.fur, t, -1);
		}
		return grizzle(x, c, t, 2, 0);
	}

	/** 3x3 rune glyphs, row by row, placed on a 4-texel grid. */
	private static final String[] RUNES = {
			"#.#" + "###" + "#.#", ".#." + "##." + ".##",
			"##." + ".#." + ".##", "#.." + "##." + "#.#",
	};

	@Override
	public int fireflyColor(String companionId) {
		// Only named schemes have fireflies. Palette-derived coats, unknown ids and null all
		// return 0, and null is kept away from Map.of's get.
		Coat c = companionId == null ? null : COATS.get(companionId);
		return c == null ? 0 : c.fireflies;
	}

	// ── Pose ─────────────────────────────────────────────────────────────────────

	private final float[] lids = new float[2];

	@Override
	public void animate(Pose p, AnimState s) {
		float t = s.time;
		boolean d = s.detail;
		int cur = d ? s.current() : 0;

		// Action 27 counts as sleep, ramping in three times faster than its play weight and capped
		// at 1.
		float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0);
		float awake = 1 - sleepW;
		float pawA = d ? s.play(14) : 0;
		float sing = d ? s.play(18) : 0;
		float eat = d ? Math.min(1, s.play(13) * 2.5f) : 0;
		float groom = d ? Math.min(1, s.play(8) * 2.5f) : 0;
		// Pawing, singing, eating and grooming are seated actions, so they add to the sit weight.
		// Multiplying by awake lets sleep override sitting.
		float sitW = Math.max(Math.max(Rigs.ease(s.sit), Math.max(pawA, sing)),
				Math.max(eat, groom)) * awake;
		float rear = d ? Math.max(Math.min(1, s.play(26) * 2.4f),
				Math.min(1, s.play(1) * 2.2f)) : 0;
		// Sitting suppresses rearing, and sleep suppresses both.
		rear = Rigs.ease(rear) * awake * (1 - sitW);
		// The clamp is needed because sitW + sleepW can exceed 1.
		float standW = Rigs.clamp(1 - sitW - sleepW, 0, 1);
		// The four-legged gait yields to rearing up.
		float fourW = standW * (1 - rear);
		float speed = s.walkSpeed * fourW;
		float walk = Rigs.clamp(speed, 0, 1.6f);
		// The run weight ramps from walkSpeed 1.2 to 1.7. For example, walkSpeed 1.45 gives run =
		// 0.5.
		float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0, 1) * fourW;
		float happy = s.happy * standW;
		float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];
		float ph = s.walkPhase;

		// Four-beat walk: FL, BL, FR, BR a quarter cycle apart.
		float aFL = ph, aBL = ph + (float) (Math.PI / 2), aFR = ph + (float) Math.PI,
				aBR = ph + (float) (Math.PI * 1.5);
		// At a run the fronts pair up and the hinds pair up (gallop).
		aFR = Rigs.lerp(aFR, ph + 0.4f, run);
		aBL = Rigs.lerp(aBL, ph + (float) Math.PI, run);
		aBR = Rigs.lerp(aBR, ph + (float) Math.PI + 0.4f, run);
		float swingK = 0.42f, liftK = 0.7f;
		legStep(p, legFL, lowFL, pawFL, aFL, walk, swingK, liftK);
		legStep(p, legFR, lowFR, pawFR, aFR, walk, swingK, liftK);
		legStep(p, legBL, lowBL, pawBL, aBL, walk, 0.38f, 0.6f); // hinds step shorter
		legStep(p, legBR, lowBR, pawBR, aBR, walk, 0.38f, 0.6f);

		float amb = Rigs.clamp(speed, 0, 1);
		p.move(body, 0, Rigs.strideBob(ph, speed, 0.6f) - run * 0.6f, 0);
		// Roll with the stride and lean into turns.
		p.rotZ(body, Rigs.sin(ph) * 0.05f * amb - Rigs.clamp(s.turn * 1.3f, -0.1f, 0.1f)
				* fourW);
		p.rotZ(chest, Rigs.sin(ph + 0.6f) * 0.03f * amb);
		// Walk: hips sway against the neck. Gallop: the body pitches.
		p.rotY(body, Rigs.sin(ph) * 0.035f * amb * (1 - run));
		p.rotX(body, Rigs.sin(ph * 2) * 0.05f * run
				+ Rigs.clamp(-s.vy * 1.0f, -0.2f, 0.2f) * fourW);
		p.rotY(neck, -Rigs.sin(ph) * 0.12f * amb * (1 - run));
		p.rotX(neck, 0.04f * amb + 0.10f * run);

		// Airborne: legs tuck by vertical speed.
		if (!s.onGround) {
			// Leg tuck is full once |vy| reaches 0.25.
			float tuck = Rigs.clamp(Math.abs(s.vy) * 4.0f, 0, 1) * fourW;
			p.rotX(legFL, -0.45f * tuck).rotX(legFR, -0.45f * tuck)
					.rotX(legBL, 0.45f * tuck).rotX(legBR, 0.45f * tuck);
		}
		if (s.landing > 0) {
			float l = s.landing * standW;
			// Landing squash widens x and z by 2.5% and flattens y by 5%.
			p.scale(body, 1 + 0.025f * l, 1 - 0.05f * l, 1 + 0.025f * l);
		}

		// Flank fur follows the body's springs.
		p.rotX(flankP, Rigs.clamp(bob * 0.05f + Rigs.sin(ph * 2) * 0.02f * amb, -0.08f, 0.08f));
		p.rotZ(flankP, Rigs.clamp(sway * 0.04f, -0.05f, 0.05f));
		Rigs.breatheBlend(p, chest, t, 0.075f, 0.012f, 0.045f, 0.026f, sleepW);

		// Head follows the look target, split between neck and head.
		float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake, hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
		p.rotY(neck, hy * 0.3f).rotY(head, hy * 0.5f);
		p.rotX(neck, hp * 0.25f).rotX(head, hp * 0.45f);
		// Curious head-tilt glance now and then, standing only.
		p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.6f : 0) * standW);
		p.rotX(neck, rad(-6) * happy).rotX(head, rad(-4) * happy);
		if (d) {
			Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake * 0.6f);
		}
		// Ears flop with the bob and sweep back at a run.
		float earFlop = -bob * 0.3f;
		for (Part[] e : ears) {
			p.rotX(e[0], earFlop * 0.4f - surge * 0.12f - 0.3f * run);
			p.rotX(e[1], earFlop * 0.5f);
		}
		p.rotZ(earL[1], sway * 0.1f).rotZ(earR[1], sway * 0.1f);

		// Tail: a slow sway, brisker when happy or wagging.
		float wagA = d ? Math.max(s.play(6), s.play(12)) : 0;
		float calm = 0.05f * awake, brisk = 0.14f * Rigs.clamp(happy * 0.7f + wagA, 0, 1) * awake;
		p.rotY(tail, Rigs.sin(t * 0.07f) * calm + Rigs.sin(t * 0.28f) * brisk - sway * 0.25f);
		p.rotX(tail, bob * 0.1f);

		float jawOpen = happy * (0.1f + 0.04f * Rigs.sin(t * 0.6f)) + run * 0.14f;

		// ── Layers — each blends in by weight ────────────────────────────────────
		if (sitW > 0.001f) {
			sitLayer(p, sitW);
		}
		if (sleepW > 0.001f) {
			sleepLayer(p, sleepW);
		}
		if (rear > 0.001f) {
			rearLayer(p, rear);
		}
		if (d) {
			// Actions run after the layers so their offsets stack on the sit, sleep or rear pose.
			// jawOpen is only clamped afterwards, at 0..0.85.
			jawOpen = actions(p, s, cur, standW, jawOpen, pawA, sing, eat, groom, rear);
		}

		p.rotX(jaw, Rigs.clamp(jawOpen, 0, 0.85f));

		// ── Expression ───────────────────────────────────────────────────────────
		expression(s, lids);
		float blink = lids[0], squint = lids[1];
		// Action 1 closes the eyes only once the rear is more than half in.
		if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || (cur == 1 && rear > 0.5f)) {
			blink = 1;
		}
		// Squint while grooming or eating.
		if (groom > 0.5f || eat > 0.5f) {
			squint = Math.max(squint, 0.5f);
		}
		if (cur == 18) {
			blink = Math.max(blink, 0.6f);
		}
		// Eyes wide open for these.
		if (cur == 24 || cur == 26) {
			squint = 0;
			blink = 0;
		}
		int g = cur == 24 ? 0 : gaze(s);
		poseEye(p, eyeR, blink, squint, g);
		poseEye(p, eyeL, blink, squint, g);
		// Rearing counts 1.6 times its weight toward the gear pose.
		poseGear(p, s, Math.max(sitW, rear * 1.6f), 0.15f * run);
	}

	// ── Layer kernels ────────────────────────────────────────────────────────────

	/** One leg's walk cycle, weighted by {@code amt}: a swing share always, and a
	 *  cosine-shaped lift while this leg's phase is in its upward half. */
	private static void legStep(Pose p, Part up, Part low, Part pw,
			float phase, float amt, float swingK, float liftK) {
		if (amt <= 0.001f) {
			return;
		}
		float swing = Rigs.sin(phase) * swingK * amt;
		// Lift is nonzero only while cos(phase) < 0, that is, phase in (π/2, 3π/2) modulo 2π.
		float lift = Math.max(0, -Rigs.cos(phase)) * amt;
		p.rotX(up, swing);
		p.rotX(low, liftK * lift);
		// The paw undoes the leg's swing and half the lift, so it stays roughly level.
		p.rotX(pw, -swing - 0.5f * liftK * lift);
	}

	/** Pitches the body back by {@code a} about the body-space point ({@code y},
	 *  {@code z}) so that point stays in place, plus {@code dy}; {@code dzK}
	 *  scales the z correction. */
	private void pitchAbout(Pose p, float a, float y, float z, float dy, float dzK) {
		// Rotating a point (y, z) by angle r gives (y cos r + z sin r, -y sin r + z cos r). The
		// body already sits at TILT, so the point is computed at r0 and at r0 + a. Moving the body
		// by the difference keeps that point where it was.
		float r0 = rad(TILT), r1 = r0 + a;
		float y0 = y * Rigs.cos(r0) + z * Rigs.sin(r0);
		float z0 = -y * Rigs.sin(r0) + z * Rigs.cos(r0);
		float y1 = y * Rigs.cos(r1) + z * Rigs.sin(r1);
		float z1 = -y * Rigs.sin(r1) + z * Rigs.cos(r1);
		p.rotX(body, -a).move(body, 0, y0 - y1 + dy, (z0 - z1) * dzK);
	}

	private void sitLayer(Pose p, float w) {
		// Pitch back about the rear bottom edge of the torso and lower the haunches.
		float a = rad(48) * w;
		// (-11, -17) is the torso's bottom-back edge: the torso cube's minimum y and minimum z.
		// Unlike pitchAbout, y is driven toward -37 scaled by w rather than held still, which
		// lowers the haunches. The z correction is damped to 0.55.
		float y = -11, z = -17;
		float r0 = rad(TILT), r1 = r0 + a;
		float y1 = y * Rigs.cos(r1) + z * Rigs.sin(r1);
		float z0 = -y * Rigs.sin(r0) + z * Rigs.cos(r0);
		float z1 = -y * Rigs.sin(r1) + z * Rigs.cos(r1);
		p.rotX(body, -a).move(body, 0, (-37 - y1) * w, (z0 - z1) * 0.55f);
		p.rotX(neck, rad(26) * w).rotX(head, rad(4) * w);
		// Hind legs fold out (splay), haunches down.
		p.rotX(legBR, rad(-38) * w).rotX(legBL, rad(-38) * w)
				.rotZ(legBR, rad(-14) * w).rotZ(legBL, rad(14) * w);
		p.rotX(lowBR, rad(-6) * w).rotX(lowBL, rad(-6) * w)
				.rotX(pawBR, rad(-44) * w).rotX(pawBL, rad(-44) * w);
		// Front legs braced forward.
		p.rotX(legFR, rad(22) * w).rotX(legFL, rad(22) * w)
				.rotZ(legFR, rad(-6) * w).rotZ(legFL, rad(6) * w);
		p.rotX(lowFR, rad(-24) * w).rotX(lowFL, rad(-24) * w)
				.rotX(pawFR, rad(18) * w).rotX(pawFL, rad(18) * w);
		p.rotX(tail, rad(40) * w);
	}

	private void sleepLayer(Pose p, float w) {
		// Drop the body to the ground.
		p.move(body, 0, -21 * w, 0);
		// Front legs stretched forward.
		p.rotX(legFR, rad(-80) * w).rotX(legFL, rad(-80) * w)
				.rotZ(legFR, rad(-6) * w).rotZ(legFL, rad(6) * w);
		p.rotX(lowFR, rad(8) * w).rotX(lowFL, rad(8) * w)
				.rotX(pawFR, rad(72) * w).rotX(pawFL, rad(72) * w);
		// Hind legs stretched back.
		p.rotX(legBR, rad(78) * w).rotX(legBL, rad(78) * w)
				.rotZ(legBR, rad(-8) * w).rotZ(legBL, rad(8) * w);
		p.rotX(pawBR, rad(-78) * w).rotX(pawBL, rad(-78) * w);
		// Head resting, rolled a little to one side.
		p.rotX(neck, rad(26) * w).rotX(head, rad(4) * w);
		p.rotZ(head, rad(-10) * w);
		for (Part[] e : ears) {
			p.rotX(e[0], rad(-14) * w);
		}
	}

	/** Rears up on the hind legs: the torso pitches up about the hips. */
	private void rearLayer(Pose p, float w) {
		float a = rad(68) * w;
		// (-5, -10) is the hind hip, HIP_Y and HIP_Z. The hind legs then rotate by +a, cancelling
		// the body's -a so they stay upright under the reared torso.
		pitchAbout(p, a, -5, -10, 0, 1);
		p.rotX(legBR, a).rotX(legBL, a).rotX(lowBR, rad(6) * w).rotX(lowBL, rad(6) * w)
				.rotX(pawBR, rad(-6) * w).rotX(pawBL, rad(-6) * w);
		// Front legs follow part of the pitch, forearms bent.
		p.rotX(legFR, a * 0.62f).rotX(legFL, a * 0.62f)
				.rotX(lowFR, rad(-46) * w).rotX(lowFL, rad(-46) * w);
		p.rotX(pawFR, rad(-24) * w).rotX(pawFL, rad(-24) * w);
		// Elbows out.
		p.rotZ(legFR, rad(-8) * w).rotZ(legFL, rad(8) * w);
		p.rotX(neck, a * 0.6f).rotX(head, a * 0.12f);
		p.rotX(tail, rad(40) * w);
	}

	/** Applies the current one-shot action; returns the adjusted jaw opening. */
	private float actions(Pose p, AnimState s, int cur, float standW,
			float jaw, float pawA, float sing, float eat, float groom, float rear) {
		float t = s.time;
		float w = standW; // stand-weighted ones scaled here
		switch (cur) {
			// This action is weighted by rear, not by play(cur).
			case 1: { // rearing sway, forelegs out
				float r = Rigs.sin(t * 0.5f) * rear;
				p.rotZ(body, r * 0.12f).rotY(body, r * 0.07f).move(body, r * 1.2f, Math.abs(r) * 0.8f, 0);
				p.rotZ(head, -r * 0.18f).rotX(neck, -0.3f * rear).rotX(head, -0.2f * rear);
				p.rotZ(legFR, -0.35f * rear).rotZ(legFL, 0.35f * rear);
				jaw += 0.18f * rear;
				break;
			}
			case 2: { // head shake side to side
				float a = s.play(cur) * w;
				p.rotY(neck, Rigs.sin((float) (2 * Math.PI) * s.actionT) * 0.4f * a)
						.rotY(head, Rigs.sin((float) (2 * Math.PI) * s.actionT) * 0.35f * a)
						.rotX(head, -0.1f * a);
				break;
			}
			case 3: { // nose down, sniffing
				float a = s.play(cur) * w;
				p.rotX(neck, 0.45f * a).rotX(head, (0.2f + Rigs.sin(t * 1.5f) * 0.05f) * a)
						.rotY(neck, Rigs.sin(t * 0.12f) * 0.3f * a);
				jaw += Math.max(0, Rigs.sin(t * 1.5f)) * 0.05f * a;
				break;
			}
			case 6: { // slow sway, front paws lifting in turn
				float a = s.play(cur) * w;
				float r = Rigs.sin(t * 0.3f);
				p.rotZ(body, r * 0.06f * a).move(body, 0, Math.abs(r) * 0.8f * a, 0);
				p.rotX(legFL, -Math.max(0, r) * 0.4f * a).rotX(legFR, -Math.max(0, -r) * 0.4f * a);
				p.rotZ(head, r * 0.12f * a);
				break;
			}
			case 7: case 10: case 22: { // crouch forward on the front legs
				float a = s.play(cur) * w;
				p.rotX(body, 0.2f * a).move(body, 0, -2.5f * a, 0);
				p.rotX(legFL, -0.8f * a).rotX(legFR, -0.8f * a)
						.rotX(pawFL, 0.6f * a).rotX(pawFR, 0.6f * a);
				p.rotX(legBL, -0.2f * a).rotX(legBR, -0.2f * a);
				p.rotX(neck, cur == 22 ? 0.3f * a : -0.2f * a);
				if (cur == 7) {
					jaw += 0.6f * a;
					p.rotX(head, -0.25f * a);
				}
				break;
			}
			// Cases 8, 13, 14 and 18 use the weights computed in animate, which already blend
			// through sitW, rather than standW.
			case 8: { // groom — front paw raised to the face
				float l = Rigs.sin(t * 0.8f);
				p.rotX(legFR, (-1.25f + l * 0.08f) * groom).rotZ(legFR, -0.4f * groom)
						.rotY(legFR, -0.3f * groom).rotX(lowFR, -0.7f * groom);
				p.rotX(head, (0.3f + l * 0.08f) * groom).rotY(head, 0.3f * groom);
				jaw += Math.max(0, l) * 0.25f * groom;
				break;
			}
			case 11: { // shake off
				float a = s.play(cur) * w;
				float sh = Rigs.sin(t * 2.0f) * a;
				p.rotZ(body, sh * 0.16f).rotZ(head, -sh * 0.28f);
				p.rotZ(earL[0], -sh * 0.3f).rotZ(earR[0], -sh * 0.3f);
				p.rotZ(flankP, sh * 0.12f).rotZ(maneP, -sh * 0.06f);
				break;
			}
			case 12: { // slow head roll, ears back
				float a = s.play(cur) * w;
				p.rotZ(head, Rigs.sin(t * 0.25f) * 0.22f * a).rotX(neck, -0.18f * a)
						.rotZ(body, Rigs.sin(t * 0.25f) * 0.04f * a);
				for (Part[] e : ears) {
					p.rotX(e[0], -0.3f * a);
				}
				jaw += 0.08f * a;
				break;
			}
			case 13: { // eat — both front paws raised, chewing
				float chew = Rigs.sin(t * 0.7f);
				p.rotX(legFR, -1.1f * eat).rotX(legFL, -1.1f * eat)
						.rotZ(legFR, -0.3f * eat).rotZ(legFL, 0.3f * eat)
						.rotX(lowFR, -0.85f * eat).rotX(lowFL, -0.85f * eat);
				p.rotX(head, (0.2f + chew * 0.04f) * eat);
				jaw += Math.max(0, chew) * 0.3f * eat;
				break;
			}
			case 14: { // one front paw raised
				p.rotX(legFR, (-1.35f + Rigs.sin(t * 0.4f) * 0.1f) * pawA)
						.rotZ(legFR, -0.25f * pawA).rotX(lowFR, 0.25f * pawA);
				p.rotX(pawFR, -0.5f * pawA);
				p.rotZ(head, 0.16f * pawA);
				jaw += 0.1f * pawA;
				break;
			}
			case 15: { // full roll over
				float a = s.play(cur) * w;
				p.move(body, 0, -14.0f * a, 0);
				p.rotX(legFL, -0.8f * a).rotX(legFR, -0.8f * a)
						.rotX(legBL, 0.6f * a).rotX(legBR, 0.6f * a);
				p.rotZ(body, Rigs.ease(s.actionT) * (float) (2 * Math.PI));
				break;
			}
			case 16: { // belly-up, legs splayed
				float k = Math.min(1, s.play(cur) * 2.5f) * w;
				p.move(body, 0, -10.0f * k, 0).rotZ(body, 2.9f * k);
				p.rotX(legFL, -0.4f * k).rotX(legFR, -0.4f * k)
						.rotX(legBL, 0.4f * k).rotX(legBR, 0.4f * k);
				p.rotZ(legFL, -0.3f * k).rotZ(legFR, 0.3f * k)
						.rotZ(legBL, -0.3f * k).rotZ(legBR, 0.3f * k);
				p.rotX(head, 0.5f * k);
				jaw += 0.25f * k;
				break;
			}
			case 17: { // leap with a full flip
				float j = Rigs.sin((float) Math.PI * s.actionT) * 8.0f;
				// The root is moved rather than the body, so the flip rotates about the body's own
				// pivot.
				p.move(p.model.root(), 0, j * w, 0);
				p.rotX(body, -(float) (2 * Math.PI) * Rigs.ease(s.actionT) * w);
				p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w)
						.rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
				break;
			}
			case 18: { // sing — head up, jaw open
				p.rotX(neck, -0.5f * sing).rotX(head, -0.35f * sing);
				p.rotX(legFR, -0.25f * sing).rotX(legFL, -0.25f * sing);
				jaw += (0.45f + Rigs.sin(t * 0.3f) * 0.1f) * sing;
				break;
			}
			case 19: { // front paws paddling in turn
				float a = s.play(cur) * w;
				float r = Rigs.sin(t * 1.2f);
				p.rotX(body, 0.12f * a).rotX(neck, 0.4f * a);
				p.rotX(legFL, (-0.45f + r * 0.5f) * a).rotX(lowFL, Math.max(0, r) * 0.8f * a);
				p.rotX(legFR, (-0.45f - r * 0.5f) * a).rotX(lowFR, Math.max(0, -r) * 0.8f * a);
				p.rotY(tail, r * 0.2f * a);
				break;
			}
			case 20: { // crouched low, ears back
				float a = s.play(cur) * w;
				p.move(body, 0, -5.0f * a, 0).rotX(body, 0.05f * a);
				p.rotX(legFL, -0.7f * a).rotX(legFR, -0.7f * a)
						.rotX(lowFL, 0.8f * a).rotX(lowFR, 0.8f * a);
				p.rotX(legBL, -0.4f * a).rotX(legBR, -0.4f * a)
						.rotX(lowBL, 0.8f * a).rotX(lowBR, 0.8f * a);
				p.rotX(neck, 0.5f * a).rotX(head, 0.15f * a);
				for (Part[] e : ears) {
					p.rotX(e[0], -0.6f * a);
				}
				break;
			}
			case 21: { // heavy hops
				float a = s.play(cur) * w;
				float hop = Math.abs(Rigs.sin(t * 0.4f));
				p.move(p.model.root(), 0, hop * 3.0f * a, 0);
				p.rotX(legFL, -0.8f * hop * a).rotX(legFR, -0.8f * hop * a);
				jaw += 0.3f * a;
				break;
			}
			case 23: { // swaying to a beat
				float a = s.play(cur) * w;
				float beat = Rigs.sin(t * 0.36f);
				p.rotZ(body, beat * 0.12f * a).rotZ(head, -beat * 0.18f * a);
				p.move(body, 0, Math.abs(beat) * 1.4f * a, 0);
				p.rotX(legFL, Math.max(0, beat) * -0.7f * a).rotX(legFR, Math.max(0, -beat) * -0.7f * a);
				jaw += 0.15f * a;
				break;
			}
			case 24: { // head raised, ears forward, small jaw flutter
				float a = s.play(cur) * w;
				p.rotX(neck, -0.3f * a).rotX(head, -0.12f * a);
				for (Part[] e : ears) {
					p.rotX(e[0], 0.3f * a);
				}
				jaw += Math.max(0, Rigs.sin(t * 1.6f)) * 0.04f * a;
				break;
			}
			// This action is not stand-weighted, so it plays at full strength while sitting or
			// lying.
			case 25: { // head thrown back, jaw wide
				float a = s.play(cur);
				p.rotX(neck, -0.3f * a).rotX(head, -0.35f * a);
				for (Part[] e : ears) {
					p.rotX(e[0], -0.3f * a);
				}
				jaw += 0.85f * a;
				break;
			}
			case 26: { // roar: rear up, inhale, roar, then slam back down
				// Timeline over actionT 0..1: inhale eases in from 0.1 to 0.3 and drops back by
				// 0.4. Roar rises from 0.35 to 0.45, holds until 0.78 and eases out by 0.92.
				float u = s.actionT;
				float inhale = u < 0.3f ? Rigs.ease((u - 0.1f) / 0.2f)
						: (u < 0.4f ? 1 - (u - 0.3f) / 0.1f : 0);
				float roar = u < 0.35f ? 0 : u < 0.45f
						? Rigs.ease((u - 0.35f) / 0.1f)
						: (u < 0.78f ? 1 : 1 - Rigs.ease((u - 0.78f) / 0.14f));
				p.rotX(neck, (-0.35f * inhale + 0.28f * roar) * rear)
						.rotX(head, (-0.3f * inhale + 0.10f * roar) * rear);
				// Front legs spread out.
				p.rotZ(legFR, -0.5f * roar * rear).rotZ(legFL, 0.5f * roar * rear);
				p.rotX(legFR, -0.35f * roar * rear).rotX(legFL, -0.35f * roar * rear)
						.rotX(pawFR, -0.6f * roar * rear).rotX(pawFL, -0.6f * roar * rear);
				// Head shake, ears back, and the mane fans out.
				for (Part[] e : ears) {
					p.rotX(e[0], -0.5f * roar * rear);
				}
				float shiver = Rigs.sin(t * 2.4f) * 0.05f * roar * rear;
				p.rotZ(head, shiver).rotZ(flankP, shiver * 1.5f).rotZ(maneP, -shiver);
				p.scale(maneP, 1 + 0.06f * roar * rear, 1 + 0.06f * roar * rear, 1);
				jaw += (0.15f * inhale + 0.85f * roar) * rear;
				// Squash on landing at the end.
				if (u > 0.9f) {
					// l runs 0..1 over the last 10% of the action. sin(πl) peaks at u = 0.95 and
					// is back to 0 at u = 1.
					float l = (u - 0.9f) / 0.1f;
					p.scale(body, 1 + 0.025f * Rigs.sin((float) Math.PI * l),
							1 - 0.05f * Rigs.sin((float) Math.PI * l), 1 + 0.025f * Rigs.sin((float) Math.PI * l));
				}
				break;
			}
			case 28: { // head lowered, front paws pawing the ground
				float a = Math.min(1, s.play(cur) * 3) * w;
				p.move(body, 0, -2.5f * a, 0).rotX(neck, 0.3f * a).rotX(head, -0.12f * a);
				p.rotX(lowFL, 0.5f * Math.max(0, -Rigs.cos(s.walkPhase)) * a)
						.rotX(lowFR, 0.5f * Math.max(0, Rigs.cos(s.walkPhase)) * a);
				p.rotX(legBL, -0.22f * a).rotX(legBR, -0.22f * a)
						.rotX(lowBL, 0.4f * a).rotX(lowBR, 0.4f * a);
				for (Part[] e : ears) {
					p.rotX(e[0], 0.2f * a);
				}
				break;
			}
		}

		// Full turn in place.
		if (cur == 4) {
			p.rotY(p.model.root(), Rigs.ease(s.actionT) * (float) (2 * Math.PI));
		}
		// Action 5 uses Rigs.jump. Action 9 is a sine arc peaking at 5 at mid-action and also
		// drifts forward 6 over the action. Only heights above 0 move anything.
		float j = cur == 5 ? Rigs.jump(s, 6.0f)
				: (cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 5.0f : 0);
		if (j > 0) {
			p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 6.0f * w : 0);
			// Tuck the legs with the height of the jump.
			float tuck = Rigs.clamp(j / 4, 0, 1) * w;
			p.rotX(legFL, -0.55f * tuck).rotX(legFR, -0.55f * tuck)
					.rotX(legBL, 0.55f * tuck).rotX(legBR, 0.55f * tuck);
			if (cur == 9) {
				// Nose up on takeoff, leveling out toward the landing.
				p.rotX(body, (0.3f - 0.6f * s.actionT) * w);
			}
		}
		return jaw;
	}

	// ── Portrait ─────────────────────────────────────────────────────────────────

	@Override
	protected void portraitTune(VanillaSpecies.Portrait p) {
		p.yaw = 30;
	}

	// ── Metrics ──────────────────────────────────────────────────────────────────

	@Override
	public float height() {
		return 59;
	}

	@Override
	public float radius() {
		return 26;
	}
}
