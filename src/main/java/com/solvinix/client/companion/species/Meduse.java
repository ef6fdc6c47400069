/*
 * Builds, paints and animates a jellyfish companion on a shared part-and-cube model. define
 * creates the part tree once and keeps the cubes that paintCoat later fills texel by texel; those
 * fields must be set before painting or animating. The coat is picked from the companion id or the
 * look's palette. Each frame, animate blends three pulse cycles by gait to squeeze the bell, bob
 * the body and sway the tentacles, then adds action poses, which set the mouth, and poses the
 * eyes. Several species hooks return fixed sizes and flags.
 */
package com.solvinix.client.companion.species;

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
 * Jellyfish companion: a translucent bell stacked from five shrinking layers, a lip ring, eight
 * three-segment tentacles hanging from the rim and four trailing oral arms under the body.
 */
public final class Meduse extends VanillaSpecies
{
	/**
	 * Four materials plus a glow colour, an iris colour, a flag that makes tentacle beads glow and
	 * stops the unlit lip from glowing, and a firefly colour that fireflyColor returns for the
	 * fixed coats.
	 */
	public record Coat(Mat bell, Mat tent, Mat arm, Mat organ, int glow, int iris, boolean photophores, int fireflies)
	{
	}

	/**
	 * Fixed coats for the known ids; LUNE is also the fallback when neither the id nor the palette
	 * gives a coat.
	 */
	public static final Coat LUNE = new Coat(
			Mat.hard("moonBell", 6979276, 9084646, 11453176, 13689087, 15791871),
			Mat.hard("moonTent", 4609694, 6583490, 8689890, 11058422, 13820159),
			Mat.hard("moonArm", 10135250, 12108518, 13818612, 15265532, 16448767),
			Mat.hard("moonOrgan", 5917344, 7627454, 9732314, 11838190, 14208250), 11062527, 2237006, false, 0);
	public static final Coat ROSE = new Coat(
			Mat.hard("candyBell", 11819656, 14186654, 16030916, 16760538, 16769776),
			Mat.hard("candyTent", 10497642, 13124746, 15492264, 16747712, 16760026),
			Mat.hard("candyArm", 13666992, 15247560, 16435424, 16769262, 16774394),
			Mat.hard("candyOrgan", 9052248, 11416690, 13651086, 15495338, 16752840), 16749268, 5117496, false, 0);
	public static final Coat ABYSSES = new Coat(
			Mat.hard("abyssBell", 529450, 926276, 1455204, 2247816, 3434154),
			Mat.hard("abyssTent", 801882, 1335434, 2134200, 4506848, 10155263),
			Mat.hard("abyssArm", 1194594, 1725058, 2519202, 3838144, 6600410),
			Mat.hard("abyssOrgan", 1071722, 1608342, 2931904, 5694684, 11075572), 4259808, 8454128, true, 4259808);
	/**
	 * Map.of builds an immutable map whose lookups throw on a null key, which is why callers test
	 * the id for null before get.
	 */
	public static final java.util.Map<String, Coat> COATS = java.util.Map.of(
			"meduse_lune", LUNE, "meduse_rose", ROSE, "meduse_abysses", ABYSSES);

	// known ids get their fixed coat; otherwise the look's palette is used, falling back to the moon coat
	public static Coat coat(String id, int[] palette)
	{
		// The null test is needed because COATS.get(null) would throw rather than return null.
		Coat c = id == null ? null : COATS.get(id);
		if (c != null)
			return c;
		if (palette != null && palette.length >= 4) // bell / arm / tentacle / iris, optional glow at 4
		{
			// A zero or missing fifth entry counts as no glow, so the arm colour is reused; for
			// {b, a, t, i, 0} the glow is a.
			int glow = palette.length > 4 && palette[4] != 0 ? palette[4] : palette[1];
			// The same tentacle material doubles as the organ material, so gonad texels take
			// tentacle tones; derived coats never get photophores or fireflies.
			Mat tent = Mat.derived("tent", Mat.Kind.HARD, palette[2]);
			return new Coat(
					Mat.derived("bell", Mat.Kind.HARD, palette[0]), tent,
					Mat.derived("arm", Mat.Kind.HARD, palette[1]), tent, glow, palette[3], false, 0);
		}
		return LUNE;
	}

	/**
	 * Eight tentacles of three segments, four oral arms, five bell layers; the arrays and loops
	 * below are sized by these.
	 */
	private static final int TENTS = 8, SEGS = 3, ARMS = 4, LAYERS = 5;

	public Meduse()
	{
		super("meduse");
	}

	/**
	 * Each LAYER_Y is the sum of the heights below it (0, 3, 5, 6, 7), so the layers stack without
	 * gaps and the bell top sits at 8.
	 */
	private static final float[] LAYER_H = {3, 2, 1, 1, 1}, LAYER_Y = {0, 3, 5, 6, 7};
	private Part body, head, rim, domeP, domeLitP, crownP, crownLitP, lipP, lipLitP, mouth;
	/**
	 * Indexed [tentacle][segment]; each segment is a child of the one above, so rotating segment 0
	 * swings the whole tentacle.
	 */
	private final Part[][] tentacles = new Part[TENTS][SEGS];
	/**
	 * The rim angle of each tentacle, kept so animate, fan and the actions can tilt them radially.
	 */
	private final float[] tentAngle = new float[TENTS];
	/**
	 * Indexed [arm][0 upper, 1 lower].
	 */
	private final Part[][] arms = new Part[ARMS][2];
	private Eye eyeR, eyeL;
	private final Cube[] bell = new Cube[LAYERS]; // bell layers, bottom to top
	private final Cube[] bellLit = new Cube[LAYERS]; // lit copies of the layers for the light wave
	private Cube lip, lipLit, mouthC, arm0, arm1;
	private final Cube[] seg = new Cube[SEGS]; // tentacle segments, shared by every tentacle

	@Override
	protected void define(CompanionModel m)
	{
		Part root = m.root();
		body = root.child("body", 0, 6, 0);

		head = body.child("head", 0, 0, 0);
		// layers 1-2 sit on the crown part, 3-4 on the dome part, so each can be swapped for its lit copy
		crownP = head.child("crown", 0, 0, 0);
		domeP = head.child("dome", 0, 0, 0);
		// The lit parts start hidden; only lightWave shows them in place of their plain twins.
		crownLitP = head.child("crownLit", 0, 0, 0).hidden().detail(0.5f);
		domeLitP = head.child("domeLit", 0, 0, 0).hidden().detail(0.5f);
		for (int i = 0; i < LAYERS; i++)
		{
			// layer 0 stays on the head and has no lit copy
			bell[i] = layer(i == 0 ? head : i < 3 ? crownP : domeP, "jelly" + i, i);
			// bellLit[0] is the same cube as bell[0], which is why paintCoat fills lit copies only
			// from layer 1 up.
			bellLit[i] = i == 0 ? bell[0] : layer(i < 3 ? crownLitP : domeLitP, "jellyLit" + i, i);
		}
		rim = head.child("rim", 0, 0, 0);
		lipP = rim.child("lip", 0, 0, 0);
		// The lip is 14 wide against the 12-wide bottom layer, so one unit sticks out on each
		// side; lipC clears the inner 12 by 12.
		lip = lipP.cube("lip", -7, -1, -7, 14, 1, 14);
		lipLitP = rim.child("lipLit", 0, 0, 0).hidden().detail(0.5f);
		lipLit = lipLitP.cube("lipLit", -7, -1, -7, 14, 1, 14);

		eyeR = eye(head, "eyeR", -4, 3, 2, 2, 6, -3f, 1f, -1, 0);
		eyeL = eye(head, "eyeL", 2, 3, 2, 2, 6, 2f, 1f, 0, 1);
		mouth = head.child("mouth", 0, 0, 6).hidden();
		mouthC = mouth.cube("mouth", -1, 0, 0.05f, 2, 1, 0.2f, 0f, 1).only(Face.FRONT);
		noCast.add(mouthC);
		Part neckP = head.child("neck", 0, 0, 0);
		gear(neckP, 6, -0.5f, -6, 6, 1, true);
		collar.hide(Face.TOP, Face.BOTTOM);
		medalAnchor = -1f;
		scarfStandoff = 1f;
		scarf(neckP, 6, -1.5f, -6, 6);

		// tentacles evenly around the rim: odd ones at the corners, even ones at the side midpoints
		for (int k = 0; k < TENTS; k++)
		{
			float a = k * 6.2831855f / TENTS;
			tentAngle[k] = a;
			boolean corner = (k & 1) == 1;
			// Corners use signum, giving ±4.5 on both axes; side tentacles round to -1, 0 or 1
			// times 5, so when Rigs.sin(a) is 1 and Rigs.cos(a) is near 0 the tentacle sits at (5,
			// 0).
			float x = corner ? Math.signum(Rigs.sin(a)) * 4.5f : Math.round(Rigs.sin(a)) * 5f;
			float z = corner ? Math.signum(Rigs.cos(a)) * 4.5f : Math.round(Rigs.cos(a)) * 5f;
			Part parent = rim;
			for (int i = 0; i < SEGS; i++)
			{
				// The first segment hangs from the rim, tilted by its angle; later ones start 2
				// below their parent, the height of a segment cube.
				Part sg = i == 0
						? parent.child("tent" + k, x, 0, z).rot(-Rigs.cos(a) * 9, 0, Rigs.sin(a) * 9)
						: parent.child("tent" + k + "_" + i, 0, -2, 0);
				// Only tentacle 0 creates the segment cubes and the rest share them, so painting
				// seg[i] once colours that segment on all eight tentacles.
				if (k == 0)
					seg[i] = sg.cube("tent" + i, -.5f, -2, -.5f, 1, 2, 1).hide(Face.TOP);
				else
					sg.share(seg[i], -.5f, -2, -.5f);
				tentacles[k][i] = sg;
				parent = sg;
			}
		}
		// oral arms: two flat segments each, turned to face outward between the tentacles
		for (int k = 0; k < ARMS; k++)
		{
			// The half step offsets the arms by half a quarter turn so they fall between the side
			// tentacles.
			float a = (k + .5f) * 6.2831855f / ARMS;
			Part a0 = body.child("arm" + k, Rigs.sin(a) * 1, 0, Rigs.cos(a) * 1).rot(0, (float) Math.toDegrees(a), 0)
					.detail(0.5f);
			Part a1 = a0.child("arm" + k + "b", 0, -3, 0);
			if (k == 0)
			{
				// Zero-depth cubes make flat ribbons; the lower arm part starts 3 down, the length
				// of the upper ribbon.
				arm0 = a0.cube("arm0", -1, -3, 0, 2, 3, 0);
				arm1 = a1.cube("arm1", -1, -2, 0, 2, 2, 0);
			}
			else
			{
				a0.share(arm0, -1, -3, 0);
				a1.share(arm1, -1, -2, 0);
			}
			arms[k][0] = a0;
			arms[k][1] = a1;
		}
	}

	// bell layer i: one unit narrower on each side per step up
	private static Cube layer(Part part, String name, int i)
	{
		// Example i = 2: x and z run from -4 over 8 units, y from 5 over 1; layer 4 is only 4
		// wide, from y 7 to 8.
		Cube c = part.cube(name, -6 + i, LAYER_Y[i], -6 + i, 12 - 2 * i, LAYER_H[i], 12 - 2 * i);
		// Upper layers rest on the layer below, so their bottom face is hidden.
		if (i > 0)
			c.hide(Face.BOTTOM);
		return c;
	}

	@Override
	protected void paintCoat(Painter p, PixelPainter x, String companionId)
	{
		Coat c = coat(companionId, p.look.palette());
		final Mat bm = c.bell;
		for (int i = 0; i < LAYERS; i++)
		{
			final int k = i;
			// Layer i+1 has half-width 6 - (i + 1) = 5 - i, so inner marks exactly the area it
			// covers.
			final float inner = 5 - i; // half-width of the next layer up, cleared on this layer's top
			p.fill(bell[i], t -> bellC(x, c, t, k, inner, false));
			if (i > 0)
				p.fill(bellLit[i], t -> bellC(x, c, t, k, inner, true));
		}
		p.fill(lip, t -> lipC(x, c, t, false));
		p.fill(lipLit, t -> lipC(x, c, t, true));
		for (int i = 0; i < SEGS; i++)
		{
			final int k = i;
			p.fill(seg[i], t ->
			{
				// A bead is the upper of the two rows on side faces, or the bottom face.
				boolean bead = t.side() && t.j == 1 || t.face == Face.BOTTOM;
				// Example: segment 0, bead texel on a RIGHT face gives 3 + 1 - 1 = 3; clampI keeps
				// the tone index within 0 to 4.
				int tone = (k % 2 == 0 ? 3 : 2) + (bead ? 1 : 0); // alternating bands, brighter beads
				int col = c.tent.tone(clampI(tone + (t.face == Face.LEFT || t.face == Face.FRONT ? 0 : -1)));
				if (c.photophores)
				{
					// Photophore coats make every texel glow faintly and beads strongly, brightest
					// on the last segment, and paint beads with the brightest tone.
					t.glow = c.tent.tone(bead ? 4 : 3);
					t.glowA = bead ? (k == 2 ? .95f : .7f) : .3f;
					if (bead)
						return c.tent.tone(4);
				}
				return col;
			});
		}
		p.fill(arm0, t -> armC(c, t));
		p.fill(arm1, t -> armC(c, t));
		for (Eye e : new Eye[]
		{ eyeR, eyeL })
		{
			// The top row of the front face of the upper lid is darker, giving the lid an edge.
			p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? bm.tone(0)
					: bm.tone(2));
			p.fill(e.lowerCube, t -> bm.tone(2));
			p.fill(e.pupilCube, t -> Col.shade(c.iris, .35f));
		}
		p.fill(mouthC, t -> Col.shade(c.iris, .5f));
		// face stamped on the lowest layer: eyes with highlights and a small mouth
		java.util.Map<Character, Integer> pal = PixelPainter.pal('I', c.iris, 'h', 0xF6FAFF, 'm',
				Col.mix(bm.tone(0), c.iris, .4f));
		// The three 12-character rows match the 12-unit width of the bottom layer's front face.
		x.stamp(bell[0], Face.FRONT, 0, 0, new String[]
		{ "..Ih....Ih..", "..II....II..", ".....mm....." }, pal);
	}

	private static int bellC(PixelPainter x, Coat c, Texel t, int k, float inner, boolean lit)
	{
		// the part of a top face covered by the next layer stays clear
		if (t.face == Face.TOP && k < 4 && Math.abs(t.x) < inner && Math.abs(t.z) < inner)
		{
			t.alpha = 0;
			return 0;
		}
		// shading rises with the layer index
		int g = Math.round(2f * k / (LAYERS - 1) - 1);
		int sh = t.face == Face.BOTTOM ? -1 : t.face == Face.TOP && k == 4 ? 0 : g;
		// Right and back faces get one step more shading than left and front.
		if (t.face == Face.RIGHT || t.face == Face.BACK)
			sh++;
		int col = x.flat(c.bell, t, sh, 1.5f);
		boolean lip = t.face == Face.TOP && k < 4;
		// The exposed ring of a lower layer's top takes tone 4 + g, clamped to 0 to 4, then is
		// darkened; layer 0 gets tone 3.
		if (lip)
			col = Col.shade(c.bell.tone(Math.max(0, Math.min(4, 4 + g))), .64f);
		int a = lip ? 238 : k == 0 ? 185 : k == 1 ? 222 : 238;
		if (t.face == Face.BOTTOM)
			a = 160;
		// On layers 1 to 3 the test runs after the covered centre has already returned, so only
		// texels outside the next layer reach it.
		if (k > 0 && gonad(t))
		{
			col = c.organ.tone(t.face == Face.TOP ? 3 : 2);
			a = 235;
		}
		if (lit)
		{
			col = Col.mix(col, c.glow, .45f);
			t.glow = c.glow;
			t.glowA = .75f;
			// Lit texels add 25 alpha, capped at 255, so 238 becomes 255.
			a = Math.min(255, a + 25);
		}
		t.alpha = a;
		return col;
	}

	// the four-leaf gonad pattern on top faces
	private static boolean gonad(Texel t)
	{
		if (t.face != Face.TOP)
			return false;
		// Each axis is 0 when |coordinate| is 1.5 and 1 when it is 0.5 or 2.5; the sum of 1 keeps
		// texels with one axis on 1.5 and the other one step off, such as x 1.5, z 0.5, and
		// rejects x 1.5, z 1.5.
		int dx = Math.round(Math.abs(Math.abs(t.x) - 1.5f));
		int dz = Math.round(Math.abs(Math.abs(t.z) - 1.5f));
		return dx + dz == 1;
	}

	private static int lipC(PixelPainter x, Coat c, Texel t, boolean lit)
	{
		if (!t.side())
		{
			// top and bottom only show as a ring outside the bell
			if (Math.abs(t.x) < 6 && Math.abs(t.z) < 6)
			{
				t.alpha = 0;
				return 0;
			}
			t.alpha = t.face == Face.TOP ? 200 : 220;
			return Col.shade(c.bell.tone(3), t.face == Face.TOP ? 0.64f : 0.5f);
		}
		// side faces: every other column is open, leaving a row of beads
		if ((t.i & 1) == 1)
		{
			t.alpha = 0;
			return 0;
		}
		// Every fourth column is a bright bead; in the lit copy all beads are bright.
		boolean bright = lit || (t.i & 3) == 0;
		// Photophore coats keep their unlit lip beads from glowing, so their glow shows on the
		// tentacles.
		if (!c.photophores || lit)
		{
			t.glow = c.glow;
			t.glowA = bright ? .9f : .35f;
		}
		return bright ? Col.mix(c.glow, 0xFFFFFF, .15f) : c.bell.tone(3);
	}

	private static int armC(Coat c, Texel t)
	{
		// notched edges along the ribbon
		if (t.i == 0 && (t.j & 1) == 1 || t.i == 1 && (t.j & 1) == 0 && t.j == (int) Math.ceil(t.fh) - 1)
		{
			t.alpha = 0;
			return 0;
		}
		// Row 0 takes tone 2, then rows alternate between tones 3 and 4.
		return c.arm.tone(t.j == 0 ? 2 : (t.j & 1) == 0 ? 3 : 4);
	}

	@Override
	protected void paintGear(Painter p, PixelPainter x)
	{
		// The parent paints the gear first; cutInner then reads those pixels back, so this order
		// is required.
		super.paintGear(p, x);
		for (Cube w : collarWalls)
			cutInner(p, w);
		for (Scarf sc : new Scarf[]
		{ scarf3, scarf5 })
			if (sc != null)
				for (Cube w : sc.walls)
					cutInner(p, w);
	}

	// clears the inward-facing half of a gear wall's side faces, keeping the already painted colour elsewhere
	private static void cutInner(Painter p, Cube w)
	{
		if (w == null)
			return;
		for (Face f : new Face[]
		{ Face.LEFT, Face.RIGHT, Face.FRONT, Face.BACK })
			p.fillFace(w, f, t ->
			{
				// A negative dot product of normal and position means the texel faces the centre,
				// so it is cleared.
				if (t.nx * t.x + t.nz * t.z < 0)
				{
					t.alpha = 0;
					return 0;
				}
				// Reads the colour already painted at this texel and drops its alpha byte, so
				// outward texels keep their look.
				return p.argb[t.v * p.width + t.u] & 0xFFFFFF;
			});
	}

	private static int clampI(int i)
	{
		// Bounds a tone index to 0 to 4, reusing the layer count as the tone count.
		return Math.max(0, Math.min(LAYERS - 1, i));
	}

	@Override
	public int fireflyColor(String companionId)
	{
		// Only the fixed coats have a firefly colour; ids not in COATS give 0.
		Coat c = companionId == null ? null : COATS.get(companionId);
		return c == null ? 0 : c.fireflies;
	}

	// pulse phases and weights for the idle, fast and sleeping gaits
	private final float[] ph = new float[3], pw = new float[3];
	/**
	 * Filled by expression each frame: [0] blink, [1] squint.
	 */
	private final float[] lids = new float[2];

	@Override
	public void animate(Pose p, AnimState s)
	{
		float t = s.time;
		boolean d = s.detail;
		// Without detail cur is 0, so no action runs and every action test below falls through.
		int cur = d ? s.current() : 0;
		Part root = p.model.root();
		// Action 27 also counts as sleep, reaching full weight after a third of its play value.
		float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0);
		float sitW = Rigs.ease(s.sit) * (1f - sleepW);
		float rest = Math.max(sitW, sleepW), standW = Rigs.clamp(1f - rest, 0, 1), awake = 1f - sleepW;
		float speed = Rigs.clamp(s.walkSpeed, 0, 2);
		float off = Rigs.rand(s.seed, 3);
		// Example: walk speed 1 while awake gives 0.5; speed 2 gives 1.
		float wFast = Rigs.clamp(speed * 0.5f, 0, 1) * awake;
		ph[0] = t * .022f + off;
		ph[1] = t * .046f + off;
		ph[2] = t * .011f + off;
		pw[1] = wFast;
		pw[2] = sleepW;
		// Because wFast is at most 1 - sleepW, the three weights always sum to 1; speed 1 awake
		// gives idle and fast 0.5 each.
		pw[0] = Math.max(0, 1f - wFast - sleepW);
		// blend the three pulse cycles: quick contraction, slow release
		float c = 0, jet = 0;
		for (int k = 0; k < 3; k++)
		{
			float f = ph[k] - (float) Math.floor(ph[k]);
			// Each cycle contracts over its first 28 percent and releases over the remaining 72;
			// jet is a sine moved to the 0 to 1 range and offset by 0.15 of a cycle.
			c += pw[k] * (f < .28f ? Rigs.ease(f / .28f) : 1 - Rigs.ease((f - .28f) / .72f));
			jet += pw[k] * (Rigs.sin(6.2831855f * (f - .15f)) * .5f + .5f);
		}
		float squeeze = c * Rigs.lerp(1f, .6f, rest);
		float wave = d && cur == 26 ? signatureSqueeze(s.actionT) : 0;
		squeeze = Math.max(squeeze, wave);
		// At full squeeze the head narrows to 0.87 and grows to 1.12 tall; the rim widens while
		// squeeze is under 0.4 and narrows above it.
		p.scale(head, 1 - .13f * squeeze, 1 + .12f * squeeze, 1 - .13f * squeeze);
		p.scale(rim, 1 + .08f * (.4f - squeeze), 1, 1 + .08f * (.4f - squeeze));
		// jet - 0.5 lies in ±0.5, giving a bob of up to ±0.8, halved at rest, with a slow drift,
		// while resting sinks the body 1.5.
		p.move(root, 0, (jet - .5f) * 1.6f * Rigs.lerp(1, .5f, rest) + Rigs.sin(t * .05f) * .5f - 1.5f * rest, 0);
		p.rotX(body, speed * .2f * standW);
		p.rotZ(body, Rigs.sin(t * .045f + 1) * .05f - Rigs.clamp(s.turn * 2.5f, -.25f, .25f));
		Rigs.headLook(p, head, s, 0.35f * awake, 0.25f * awake,
				d ? Rigs.curiousTilt(t, s.seed) * .6f * awake : 0);
		for (int k = 0; k < TENTS; k++)
		{
			Part[] tl = tentacles[k];
			float a = tentAngle[k];
			// Example: squeeze 1 gives 0.2925 and squeeze 0 gives -0.1575, so tentacles open out
			// between pulses.
			float in = (squeeze - .35f) * .45f;
			p.rotX(tl[0], Rigs.cos(a) * in).rotZ(tl[0], -Rigs.sin(a) * in); // tilt inward with the pulse
			RigsFantastique.waveHanging(p, tl, t, .1f + .01f * (k % 3), .11f * Rigs.lerp(1, .4f, rest), .09f * Rigs.lerp(1, .4f, rest), .7f, .25f,
					k * .9f);
			RigsFantastique.trailHanging(p, tl, s, .9f, 2f);
			for (int i = 1; i < SEGS; i++)
			{
				float dd = 0; // the pulse travels down the segments with a lag
				for (int q = 0; q < 3; q++)
					dd += pw[q] * Rigs.sin(6.2831855f * (ph[q] - .12f * i)) * .08f;
				p.rotX(tl[i], Rigs.cos(a) * dd).rotZ(tl[i], -Rigs.sin(a) * dd);
			}
		}
		for (int k = 0; k < ARMS; k++)
		{
			RigsFantastique.waveHanging(p, arms[k], t, .07f, .06f, .1f, .9f, .3f, k * 1.6f);
			RigsFantastique.trailHanging(p, arms[k], s, .6f, 1.5f);
		}

		boolean open = false;
		if (d)
			open = actions(p, s, cur, standW);
		expression(s, lids);
		float blink = lids[0];
		float squint = lids[1];
		// These actions close the eyes fully.
		if (cur == 12 || cur == 25 || cur == 27 || cur == 16 || cur == 7 || cur == 8)
			blink = 1f;
		if (cur == 18)
			blink = Math.max(blink, .5f);
		if (cur == 20)
		{
			blink = Math.max(blink, .5f);
			squint = Math.max(squint, .5f);
		}
		if (cur == 26)
			squint = Math.max(squint, .5f);
		// Action 24 opens the eyes fully and fixes the gaze at 0.
		if (cur == 24)
			blink = squint = 0;
		int g = cur == 24 ? 0 : gaze(s);
		poseEye(p, eyeR, blink, squint, g);
		poseEye(p, eyeL, blink, squint, g);
		p.show(mouth, open);
		poseGear(p, s, 0);
	}

	// twice per action: a quick squeeze, a slower release, then a pause
	private static float signatureSqueeze(float u)
	{
		// Doubling u runs the cycle twice per action; for u = 0.3, k is 0.6 and the result is 0,
		// the pause.
		float k = u * 2 % 1;
		return k < .12f ? Rigs.ease(k / .12f) : k < .45f ? 1 - Rigs.ease((k - .12f) / .33f) : 0;
	}

	private boolean actions(Pose p, AnimState s, int cur, float w)
	{
		float t = s.time;
		Part root = p.model.root();
		// Scaling by the standing weight fades every action out while sitting or sleeping.
		float a = s.play(cur) * w;
		boolean open = false;
		switch (cur)
		{
		case 12:
			p.scale(head, 1 + .06f * a, 1 - .1f * a, 1 + .06f * a).rotZ(head, Rigs.sin(t * .45f) * .08f * a);
			for (Part[] tl : tentacles)
				p.rotX(tl[1], -.25f * a).rotX(tl[2], -.35f * a);
			break;
		case 8:
		case 1: // front tentacle raised
			p.rotX(tentacles[0][0], (-1.6f + Rigs.sin(t * 1.8f) * .25f) * a).rotX(tentacles[0][1], -.9f * a)
					.rotX(tentacles[0][2], -.6f * a);
			p.rotZ(head, .12f * a);
			break;
		case 13: // oral arms curl in, mouth opens on each bite
			{
				float bite = Math.max(0, Rigs.sin(t * 1.2f));
				for (Part[] al : arms)
					p.rotX(al[0], -.5f * a).rotX(al[1], (-.8f - bite * .3f) * a);
				p.rotX(head, .12f * a);
				open = bite > .3f && a > .2f;
			}
			break;
		case 11:
		{
			float sh = Rigs.sin(t * 2.6f) * a;
			p.rotZ(head, sh * .2f);
			for (Part[] tl : tentacles)
				p.rotZ(tl[0], -sh * .3f);
			break;
		}
		case 2:
			p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * .7f * a);
			break;
		case 3:
			p.rotX(body, .3f * a).move(root, 0, -1.2f * a, 0);
			break;
		case 6:
		case 23: // 6 spins in place, 23 sways and bobs
		{
			float beat = Rigs.sin(t * .45f);
			if (cur == 6)
				p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f * w);
			else
				p.rotZ(body, beat * .2f * a).move(root, 0, Math.abs(beat) * 1.5f * a, 0);
			fan(p, .6f * a);
			break;
		}
		case 7:
			p.scale(head, 1 - .08f * a, 1 + .18f * a, 1 - .08f * a);
			for (Part[] tl : tentacles)
				p.scale(tl[0], 1, 1 + .25f * a, 1);
			break;
		case 10:
		case 22:
			p.rotX(body, .4f * a);
			if (cur == 22)
				p.rotX(tentacles[0][0], (-1.2f + Rigs.sin(t * .9f) * .3f) * a);
			else
				fan(p, .3f * a);
			break;
		case 14:
			{
				Part[] tl = tentacles[0];
				p.rotX(tl[0], -1.35f * a).rotX(tl[1], .3f * a).rotX(tl[2], .5f * a);
				p.rotZ(head, .15f * a);
				break;
			}
		case 15:
			p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f).move(root, 0, 3f * a, 0);
			break;
		case 28:
		{
			// Ramps to full after a third of the play value, scaled by the standing weight.
			float k = Math.min(1f, s.play(cur) * 3f) * w;
			p.move(root, 0, -2 * k, 0).rotX(body, .18f * k);
			for (Part[] tl : tentacles)
				p.rotX(tl[2], .3f * k);
			break;
		}
		case 16:
		{
			float k = Math.min(1f, a * 2);
			p.rotZ(body, 2.6f * k).move(root, 0, 2f * k, 0);
			break;
		}
		case 17: // leap with a full backward flip
			p.move(root, 0, Rigs.sin(3.1415927f * s.actionT) * 6f * w, 0).rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
			break;
		case 18:
		{
			float beat = Rigs.sin(t * .3f);
			p.scale(head, 1 - .05f * beat * a, 1 + .08f * (.5f + .5f * beat) * a, 1 - .05f * beat * a)
					.rotX(head, -.15f * a);
			for (int k = 0; k < TENTS; k++)
				p.rotZ(tentacles[k][0], Rigs.sin(t * .3f + k) * .15f * a);
			open = a > .15f;
			break;
		}
		case 19:
		{
			p.rotX(body, .45f * a).move(root, 0, -2 * a, 0);
			float sw = Rigs.sin(t * 1.6f);
			p.rotX(tentacles[0][0], (-.4f + sw * .5f) * a).rotX(tentacles[1][0], (-.4f - sw * .5f) * a)
					.rotX(tentacles[TENTS - 1][0], (-.4f - sw * .5f) * a);
			break;
		}
		case 20:
			p.scale(head, 1 - .12f * a, 1 - .08f * a, 1 - .12f * a).move(root, 0, -2.5f * a, 0);
			for (Part[] tl : tentacles)
				p.rotX(tl[1], -.4f * a).rotX(tl[2], -.6f * a);
			break;
		case 21:
			{
				float hop = Math.abs(Rigs.sin(t * .5f));
				p.move(root, 0, hop * 4 * a, 0);
				fan(p, .5f * (1 - hop) * a);
				open = a > .2f;
				break;
			}
		case 24:
			p.scale(head, 1 - .1f * a, 1 + .08f * a, 1 - .1f * a);
			fan(p, .25f * a);
			break;
		case 25:
			p.scale(head, 1 - .06f * a, 1 + .14f * a, 1 - .06f * a).rotX(head, -.1f * a);
			open = a > .2f;
			break;
		case 26:
			lightWave(p, s.actionT, w);
			break;
		default:
			break;
		}
		// Spins are applied outside the switch; case 4 uses the raw eased time, with no play or
		// standing weight.
		if (cur == 4)
			p.rotY(root, Rigs.ease(s.actionT) * 6.2831855f);
		float j = cur == 5 ? Rigs.jump(s, 6) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5 : 0;
		if (j > 0)
		{
			// Action 9 also drifts forward in z by up to 3 over the action.
			p.move(root, 0, j * w, cur == 9 ? s.actionT * 3 * w : 0);
			fan(p, -.3f * Rigs.clamp(j / 3, 0, 1) * w); // tentacles trail inward while airborne
		}
		return open;
	}

	// spreads all tentacles outward (negative amounts pull them in)
	private void fan(Pose p, float amt)
	{
		for (int k = 0; k < TENTS; k++)
		{
			float a = tentAngle[k];
			// The signs are opposite to the pulse tilt in animate, so positive amounts spread the
			// tentacles.
			p.rotX(tentacles[k][0], -Rigs.cos(a) * amt).rotZ(tentacles[k][0], Rigs.sin(a) * amt);
		}
	}

	// light runs down the bell (dome, crown, lip) by swapping in the lit parts, then down the tentacles as a swelling
	private void lightWave(Pose p, float u, float w)
	{
		// Two light waves per action.
		float k = u * 2 % 1;
		// The windows overlap (dome 0 to 0.2, crown 0.1 to 0.32, lip 0.22 to 0.5), so the light
		// slides down the bell.
		boolean domeOn = k < .2f, crownOn = k >= .1f && k < .32f, lipOn = k >= .22f && k < .5f;
		p.show(domeP, !domeOn).show(domeLitP, domeOn);
		p.show(crownP, !crownOn).show(crownLitP, crownOn);
		p.show(lipP, !lipOn).show(lipLitP, lipOn);
		// The body lifts along a half sine up to 3 during the first half of each wave and stays
		// level after.
		p.move(p.model.root(), 0, Rigs.sin(3.1415927f * Rigs.clamp(k / .5f, 0, 1)) * 3 * w, 0);
		float b = (k - .35f) / .5f;
		if (b > 0 && b < 1)
			for (int i = 0; i < SEGS; i++)
			{
				// Segment i peaks where b * 3 = i + 0.5; at b = 0.5 segment 1 scales by 1 + 0.8w
				// while segment 0 reaches 0 and is skipped.
				float e = 1 - Math.abs(b * SEGS - i - .5f);
				if (e <= 0)
					continue;
				float sc = 1 + .8f * e * w;
				for (int n = 0; n < TENTS; n++)
					p.scale(tentacles[n][i], sc, 1, sc);
			}
	}

	@Override
	public boolean translucent()
	{
		return true;
	}

	@Override
	public float height()
	{
		// The body sits 6 above the root and the bell top reaches 8 above that, giving 14.
		return 14;
	}

	@Override
	public float radius()
	{
		// Matches the half-width of the lip ring, the widest part of the bell.
		return 7;
	}

	@Override
	public float hover()
	{
		return .55f;
	}
}
