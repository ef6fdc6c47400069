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
 * The capybara: a boxy barrel body longer than tall, a blunt head with a flat face,
 * tiny ears, and an orange that shows on its head in the seated and loaf poses.
 * Coats come from {@link #COATS} or are derived from the player's palette.
 */
public final class Capybara extends VanillaSpecies {

	/** The orange's colours, the same for every coat. */
	private static final Mat ORANGE =
		Mat.hard("capyOrange", 0x8A3A08, 0xC2560E, 0xE8781A, 0xF59A24, 0xFFC860);

	private static final int STEM = 0x5A3A1E;

	/**
	 * A capybara coat: fur bands, the dark ears/feet, the iris colour, and the glow
	 * colours for stars, halo ring and fireflies (0 when the coat has none).
	 */
	public record Coat(Mat fur, Mat back, Mat belly, Mat dark, int iris, int stars, int ring, int fireflies) {}

	/**
	 * Also the fallback when coat() gets an unknown id and no usable palette.
	 */
	public static final Coat CLASSIQUE = new Coat(
		Mat.fur("capyFur", 0x4E3420, 0x6E4A2E, 0x8E6440, 0xA67A52, 0xBE9468),
		Mat.fur("capyBack", 0x3E2818, 0x583A24, 0x744E32, 0x8C6242, 0xA27856),
		Mat.fur("capyBelly", 0x7A6048, 0x9A7C5E, 0xB89A78, 0xD0B492, 0xE4CCAA),
		Mat.fur("capyDark", 0x1E1410, 0x2E2018, 0x423024, 0x5A4232, 0x725640),
		0x4A3020, 0, 0, 0);

	/** Matcha: green fur. */
	public static final Coat MATCHA = new Coat(
		Mat.fur("matchaFur", 0x4A6038, 0x6A8450, 0x88A468, 0xA8C890, 0xC4DEAC),
		Mat.fur("matchaBack", 0x3A5030, 0x52703E, 0x6C8C52, 0x86A668, 0xA0BE80),
		Mat.fur("matchaBelly", 0x9AA88A, 0xBCCAA8, 0xD6E2C4, 0xE6F2D4, 0xF6FCEC),
		Mat.fur("matchaDark", 0x1E2C16, 0x2C3E20, 0x3C5430, 0x4E6A3E, 0x64824E),
		0x3A2A1A, 0, 0, 0);

	/**
	 * Cosmique: a dark indigo fur flecked with glowing stars, with a glowing halo ring
	 * and fireflies.
	 */
	public static final Coat COSMIQUE = new Coat(
		Mat.fur("cosmoFur", 0x1A1238, 0x281C52, 0x3A2A6A, 0x4E3C86, 0x6A58A6),
		Mat.fur("cosmoBack", 0x100A26, 0x1A1238, 0x261C4C, 0x342866, 0x483A80),
		Mat.fur("cosmoBelly", 0x8A80B4, 0xA89ED0, 0xC2BAE6, 0xD8D0FF, 0xEEEAFF),
		Mat.fur("cosmoDark", 0x0E0A1E, 0x16102C, 0x201840, 0x2C2254, 0x3C306A),
		0x6A4A24, 0xFFE8A0, 0xFFD86A, 0xB0A0FF);

	public static final Map<String, Coat> COATS = Map.of(
		"capybara_classique", CLASSIQUE,
		"capybara_matcha", MATCHA,
		"capybara_cosmique", COSMIQUE);

	/** A capybara coat by id — derived from the palette when no id matches, else the classic coat. */
	public static Coat coat(String id, int[] palette) {
		// Map.of maps throw NullPointerException when asked for a null key, so a null id must skip
		// the lookup and go straight to the palette.
		Coat c = id == null ? null : COATS.get(id);
		if (c != null) return c;
		// The derived coat reads palette[0] to palette[3], so a missing or shorter palette falls
		// back to the classic coat.
		if (palette == null || palette.length < 4) return CLASSIQUE;
		Mat fur = Mat.derived("fur", Mat.Kind.FUR, palette[0]);
		// Derived coats set stars, ring and fireflies to 0: no star texels on the back, an
		// invisible halo ring, and no fireflies. The back band is palette[0] darkened to 0.84.
		return new Coat(fur,
			Mat.derived("back", Mat.Kind.FUR, Col.shade(palette[0], 0.84f)),
			Mat.derived("belly", Mat.Kind.FUR, palette[1]),
			Mat.derived("dark", Mat.Kind.FUR, palette[2]),
			palette[3], 0, 0, 0);
	}

	public Capybara() { super("capybara"); }

	// rig
	private Part body, chest, neck, head, jaw, orangeP;
	private final Part[] earR = new Part[2], earL = new Part[2];
	/**
	 * Holds the same array objects as earL and earR, so the loop in define fills this too. Loops
	 * over it touch both ears.
	 */
	private final Part[][] ears = { earL, earR };
	private Part legFR, legFL, legBR, legBL;
	private Part lowFR, lowFL, lowBR, lowBL;
	private Eye eyeR, eyeL;

	// cubes that get painted
	private Cube torso, capTop, capRump, capBelly, neckC, skull, snout, jawC;
	private Cube ear1, ear2, upper, lower, thigh, hock, orange, stem, leaf, ring;

	@Override
	protected void define(CompanionModel m) {
		Part root = m.root();
		body = root.child("body", 0, 8, 0);

		chest = body.child("chest", 0, 0, 0);
		torso = chest.cube("torso", -5, -4, -7, 10, 7, 14);
		// thin caps on the top, rump and belly round off the barrel
		Part caps = chest.child("caps", 0, 0, 0).detail(0.5f);
		// Each cap's hidden face lies flush against the torso: top against y 3, rump against z -7,
		// belly against y -4.
		capTop = caps.cube("capTop", -4, 3, -6, 8, 1, 11).hide(Face.BOTTOM);
		capRump = caps.cube("capRump", -4, -3, -8, 8, 5, 1).hide(Face.FRONT);
		capBelly = caps.cube("capBelly", -4, -5, -2, 8, 1, 5).hide(Face.TOP);

		// stubby two-part legs
		legFR = body.child("legFR", -3, -4, 4.5f);
		// The hidden top face sits against the body.
		upper = legFR.cube("upper", -1.5f, -2, -1.5f, 3, 2, 3).hide(Face.TOP);
		lowFR = legFR.child("lowFR", 0, -2, 0);
		lower = lowFR.cube("lower", -1, -2, -1, 2, 2, 3);
		legFL = body.child("legFL", 3, -4, 4.5f); legFL.mirror(upper, -1.5f, -2, -1.5f);
		lowFL = legFL.child("lowFL", 0, -2, 0); lowFL.mirror(lower, -1, -2, -1);

		legBR = body.child("legBR", -3, -4, -4.5f);
		thigh = legBR.cube("thigh", -1.5f, -2, -2, 3, 2, 4).hide(Face.TOP);
		lowBR = legBR.child("lowBR", 0, -2, 0);
		hock = lowBR.cube("hock", -1, -2, -1, 2, 2, 3);
		legBL = body.child("legBL", 3, -4, -4.5f); legBL.mirror(thigh, -1.5f, -2, -2);
		lowBL = legBL.child("lowBL", 0, -2, 0); lowBL.mirror(hock, -1, -2, -1);

		// head: blunt box with a flat-faced snout, ears on top
		neck = body.child("neck", 0, 1, 7);
		neckC = neck.cube("neck", -3, -3, -2, 6, 7, 3);
		gear(neck, 3, -2.5f, -2, 2, 1, false);
		scarfStandoff = 0.5f;
		scarf(neck, 3, 1.5f, -2, 1);
		head = neck.child("head", 0, 1, 1).rot(6, 0, 0);
		skull = head.cube("skull", -4, -3, 0, 8, 6, 6);
		// The snout starts at z 6 where the skull ends, so its back face would be buried.
		snout = head.cube("snout", -3, -2, 6, 6, 3, 3).hide(Face.BACK);
		// jaw: a thin flap under the snout, pivoted at the box seam (y=-2)
		jaw = head.child("jaw", 0, -2, 6);
		jawC = jaw.cube("jaw", -2, -1, 0, 4, 1, 3);

		Part frR = head.child("eyeFrameR", -4, 0, 0).rot(0, -90, 0);   // right eye faces right
		Part frL = head.child("eyeFrameL", 4, 0, 0).rot(0, 90, 0);     // left eye faces left
		// The pupil part stays hidden. The pupil is drawn by the 'P' texel of the skull-side
		// stamps in paintCoat.
		eyeR = eye(frR, "eyeR", 3, 2, 2, 2, -0.2f, 4, 0, 0, 0); eyeR.pupil.hidden();
		eyeL = eye(frL, "eyeL", -5, 2, 2, 2, -0.2f, -5, 0, 0, 0); eyeL.pupil.hidden();

		// little two-part ears, splayed outward from the top of the head
		for (int s = 0; s < 2; s++) {
			Part[] e = (s == 0 ? earR : earL);
			e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -3 : 3, 3, 1).rot(-8, 0, s == 0 ? 14 : -14);
			e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 1, 0).detail();
			// The right ear (s == 0) builds ear1 and ear2 and the left ear mirrors them, so the
			// right ear must come first.
			if (s == 0) {
				ear1 = e[0].cube("ear1", -1, 0, -0.5f, 2, 1, 1).hide(Face.BOTTOM);
				ear2 = e[1].cube("ear2", -1, 0, -0.5f, 2, 1, 1);
			} else {
				e[0].mirror(ear1, -1, 0, -0.5f);
				e[1].mirror(ear2, -1, 0, -0.5f);
			}
		}

		// Hidden until animate shows it via p.show.
		orangeP = head.child("orange", 0.5f, 3, 2.5f).rot(0, 20, 0).hidden();
		orange = orangeP.cube("orange", -1.5f, 0, -1.5f, 3, 3, 3).hide(Face.BOTTOM);
		stem = orangeP.cube("stem", -0.5f, 3, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
		leaf = orangeP.child("leaf", 0.5f, 3.5f, 0).rot(0, 0, -20).cube("leaf", 0, 0, -0.5f, 2, 0, 1);
		ring = orangeP.child("ring", 0, 1.5f, 0).rot(14, 0, 8)
			.cube("ring", -2.5f, 0, -2.5f, 5, 0, 5);
		// the orange, its stem, leaf and ring cast no shadow
		noCast.add(orange); noCast.add(stem); noCast.add(leaf); noCast.add(ring);
	}

	// ---- skin ---------------------------------------------------------------------

	@Override
	protected void paintCoat(Painter p, PixelPainter x, String companionId) {
		Coat c = coat(companionId, p.look.palette());
		Mat fur = c.fur, belly = c.belly, dark = c.dark;

		// barrel body: back band on top, belly below
		p.fill(torso, t -> barrelC(x, c, t));

		// the caps are painted like the barrel they round off
		p.fill(capTop, t -> barrelC(x, c, t));
		p.fill(capRump, t -> barrelC(x, c, t));
		p.fill(capBelly, t -> barrelC(x, c, t));

		// neck: back on top, belly fur on the front and underside
		p.fill(neckC, t -> t.face == Face.TOP ? backC(x, c, t)
			: (t.face == Face.FRONT || t.face == Face.BOTTOM) ? x.c(belly, t, -1)
			: x.c(fur, t, t.ly > 2 ? -1 : 0));

		// legs: fur uppers, shaded on the inner side and near the body; dark lower legs
		for (Cube l : new Cube[] { upper, thigh })
			p.fill(l, t -> x.c(fur, t, (innerLeg(t) || t.ly > -0.6f) ? -1 : 0));
		for (Cube l : new Cube[] { lower, hock }) {
			p.fill(l, t -> x.c(dark, t, t.face == Face.TOP ? 1 : 0));
			x.stamp(l, Face.FRONT, 0, 1, new String[] {
				"cc" }, PixelPainter.pal('c', dark.tone(0)));     // darkest toe line
		}

		p.fill(skull, t -> {
			if (t.face == Face.BOTTOM) return x.c(belly, t, -1);
			if (t.face == Face.TOP) return backC(x, c, t);
			if (t.side() && t.face != Face.FRONT && t.face != Face.BACK
				&& t.j == 5 && t.lz > 2) return x.c(belly, t, -1);    // under-cheek band in belly fur
			return x.c(fur, t);
		});
		p.fill(snout, t -> {
			if (t.face == Face.FRONT) return x.c(fur, t, 1);          // flat face
			if (t.face == Face.BOTTOM)
				return (t.lz > 8 && Math.abs(t.lx) < 1) ? 0xF2EEE4 : x.c(fur, t, -1);
			return x.c(fur, t);                                        // muzzle sides
		});
		p.fill(jawC, t -> t.face == Face.TOP ? 0x4A2424 : x.c(fur, t, -1)); // mouth seen from under the snout

		// nostrils and mouth on the snout face
		Map<Character, Integer> np = PixelPainter.pal('n', dark.tone(0), 'm', fur.tone(1));
		x.stamp(snout, Face.FRONT, 0, 0, new String[] { ".n..n.", "......", ".mmmm." }, np);
		p.fill(ear1, t -> t.face == Face.FRONT ? x.c(dark, t, -1) : x.c(dark, t, 1));
		p.fill(ear2, t -> {
			x.keepXY(t, PixelPainter.mask("_#", "##"));       // ear tip with one corner cut
			return x.c(dark, t, 1);
		});
		for (Eye e : new Eye[] { eyeR, eyeL }) {
			// The face's last row is drawn in the darkest tone, as a lid line.
			p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
				? dark.tone(0) : x.c(fur, t));
			p.fill(e.lowerCube, t -> x.c(fur, t));
			p.fill(e.pupilCube, t -> 0x14101A);
		}
		// eyes stamped on the skull sides: lid line, iris, highlight and pupil
		Map<Character, Integer> pal = PixelPainter.pal(
			'I', c.iris, 'G', 0xFFFFFF, 'P', 0x14101A, 'L', dark.tone(1), 'k', fur.tone(1));
		x.stamp(skull, Face.RIGHT, 0, 0, new String[] { "...LL.", "..kGI.", "...IP." }, pal);
		x.stamp(skull, Face.LEFT, 0, 0, new String[] { ".LL...", ".IGk..", ".PI..." }, pal);

		// the orange, its stem and leaf
		p.fill(orange, t -> {
			// The centre texel of the 3x3 top sits under the stem and is painted darker.
			if (t.face == Face.TOP) return t.i == 1 && t.j == 1 ? ORANGE.tone(2) : ORANGE.tone(4);
			if (t.face == Face.BOTTOM) return ORANGE.tone(1);
			int k = t.j == 0 ? 3 : t.j == 2 ? 2 : 3;
			if (t.face == Face.BACK || t.face == Face.RIGHT) k--;
			return ORANGE.tone(k);
		});
		p.fill(stem, t -> STEM);
		p.fill(leaf, t -> Mat.MOSS.tone(t.face == Face.TOP ? 4 : 2));
		// glowing halo ring in the coat's ring colour; invisible when the coat has none
		p.fill(ring, t -> {
			// The ring is a flat 5x5 cube. Both masks keep only the outline, so it reads as a hoop
			// from above and from the side.
			x.keepXY(t, PixelPainter.mask("_###_", "#___#", "#___#", "#___#", "_###_"));
			x.keepZY(t, PixelPainter.mask("_###_", "#___#", "#___#", "#___#", "_###_"));
			// A coat with ring colour 0 makes every ring texel fully transparent.
			if (c.ring == 0) { t.alpha = 0; return 0; }
			t.glow = c.ring; t.glowA = 0.80f;
			return t.face == Face.TOP ? c.ring : Col.shade(c.ring, 0.80f);
		});
	}

	/** The barrel torso and its caps: back band up top, belly below. */
	private static int barrelC(PixelPainter x, Coat c, Texel t) {
		if (t.face == Face.TOP) return backC(x, c, t);
		if (t.face == Face.BOTTOM) return x.c(c.belly, t, nearLeg(t) ? -2 : -1);  // darker where the legs join
		// The torso spans y -4 to 3: the back band is above ly 2, the belly below -3, and plain
		// fur in between.
		return t.ly > 2 ? x.c(c.back, t) : t.ly < -3 ? x.c(c.belly, t, t.face == Face.BACK ? -1 : 0)
			: x.c(c.fur, t);
	}

	/** True on the underside close to where a leg attaches. */
	private static boolean nearLeg(Texel t) {
		// Legs attach at x = ±3, z = ±4.5. For example, lx = 2, lz = -5 gives dx = 1, dz = 0.5,
		// which counts as near.
		float dx = Math.abs(Math.abs(t.lx) - 3f), dz = Math.abs(Math.abs(t.lz) - 4.5f);
		return dx < 2 && dz < 2.5f;
	}

	/** True on a leg's inner surface, which faces the body center. */
	private static boolean innerLeg(Texel t) {
		// The normal points away from the texel's side of the centre line. For example, x = -3
		// with nx = +1 gives -3, which is inner.
		return t.nx * t.x < -0.5f;
	}

	/**
	 * The back: fur sampled from the back band, with a few texels lit as glowing stars
	 * on coats that have a star colour.
	 */
	private static int backC(PixelPainter x, Coat c, Texel t) {
		// The star test is a hash of the texel's u,v with a fixed seed, so the same back texels
		// light every paint. About one texel in 13 becomes a star.
		if (c.stars != 0 && SkinNoise.hash(t.u, t.v, 27817) % 13 == 0) {
			t.glow = c.stars; t.glowA = 0.9f;
			return c.stars;
		}
		return x.c(c.back, t);
	}

	@Override
	public int fireflyColor(String companionId) {      // 0 when the coat has no fireflies
		// Only coats named in COATS can have fireflies. Palette-derived coats give 0, the same as
		// their own fireflies field. The null check is needed because Map.of rejects null keys.
		Coat c = companionId == null ? null : COATS.get(companionId);
		return c == null ? 0 : c.fireflies;
	}

	// ---- animation ----------------------------------------------------------------

	private final float[] lids = new float[2];

	@Override
	public void animate(Pose p, AnimState s) {
		float t = s.time;
		boolean d = s.detail;
		// With detail off, cur is 0, so no action case and no per-action blink override applies.
		int cur = d ? s.current() : 0;

		// action weights (only read when detail animation is on)
		float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
		float awake = 1f - sleepW;
		float pawA = d ? s.play(14) : 0f;
		float sing = d ? s.play(18) : 0f;
		float zen = d ? Math.min(1f, s.play(26) * 2.5f) : 0f;
		// zen settles into the loaf rather than the sit
		float sitW = Math.max(Rigs.ease(s.sit), Math.max(pawA, sing)) * awake * (1f - zen);
		float loafW = Math.max(sleepW, zen);
		// Clamped because sitW and loafW together can exceed 1.
		float standW = Rigs.clamp(1f - sitW - loafW, 0f, 1f);
		float speed = s.walkSpeed * standW;
		float walk = Rigs.clamp(speed, 0f, 1.6f);
		// Run ramps over walkSpeed 1.2 to 1.7. For example, 1.45 gives 0.5.
		float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
		float happy = s.happy * standW;
		float sway = s.spring[0], bob = s.spring[2], surge = s.spring[3];

		// 1. walk — a four-beat gait that shifts toward paired legs at a run
		float ph = s.walkPhase;
		// Quarter-turn offsets give the four-beat order FL, BL, FR, BR. At run = 1 the offsets
		// become 0, 0.4, π and π+0.4, pairing the fronts and pairing the backs.
		float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + (float) Math.PI, aBR = ph + 4.712389f;
		aFR = Rigs.lerp(aFR, ph + 0.4f, run);
		aBL = Rigs.lerp(aBL, ph + (float) Math.PI, run);
		aBR = Rigs.lerp(aBR, ph + (float) Math.PI + 0.4f, run);
		leg(p, legFL, lowFL, aFL, walk, 0.5f, 0.8f);
		leg(p, legFR, lowFR, aFR, walk, 0.5f, 0.8f);
		leg(p, legBL, lowBL, aBL, walk, 0.45f, 0.7f);
		leg(p, legBR, lowBR, aBR, walk, 0.45f, 0.7f);
		p.move(body, 0, Rigs.strideBob(ph, speed, 0.3f) - run * 0.3f, 0);
		p.rotZ(body, Rigs.sin(ph) * 0.05f * Rigs.clamp(speed, 0f, 1f)
			- Rigs.clamp(s.turn * 1.5f, -0.1f, 0.1f) * standW);
		p.rotX(body, Rigs.sin(ph * 2f) * 0.04f * run + Rigs.clamp(-s.vy * 1.2f, -0.25f, 0.25f) * standW);
		if (s.landing > 0) {
			float l = s.landing * standW;
			// At landing 1 the body squashes to 0.94 height and widens to 1.03.
			p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l);
		}
		// 2. breathing — slower and deeper while asleep
		float breath = Rigs.sin(t * 0.08f) * 0.014f * awake
			+ Rigs.sin(t * 0.05f) * 0.026f * sleepW;
		p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.3f);

		// 3. gaze — neck+head yaw and pitch; slow curious tilt
		float hy = Rigs.clamp(s.headYaw, -1.1f, 1.1f) * awake;
		float hp = Rigs.clamp(s.headPitch, -0.6f, 0.7f) * awake;
		// The neck takes 0.25 and the head 0.5, so the head turns 0.75 of headYaw in total. Pitch
		// splits 0.2 + 0.5.
		p.rotY(neck, hy * 0.25f).rotY(head, hy * 0.5f);
		p.rotX(neck, hp * 0.2f).rotX(head, hp * 0.5f);
		p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.6f : 0f) * standW);
		p.rotX(neck, 0.1f * run);                        // neck stretches out at a run

		// occasional ear flick
		if (d) {
			float fl = Rigs.pulse(t, s.seed, 71, 7f * 20f, 14f) * awake;
			p.rotZ(earL[0], -Rigs.sin(t * 2.8f) * 0.3f * fl).rotZ(earR[0], Rigs.sin(t * 2.8f + 0.6f) * 0.3f * fl);
		}
		// ears — pushed back by bob, surge and running; tips lag the sway
		for (Part[] e : ears) p.rotX(e[0], -bob * 0.25f - surge * 0.2f - 0.2f * run);
		p.rotZ(earL[1], sway * 0.1f).rotZ(earR[1], sway * 0.1f);

		// jaw opens a little at a run
		float jawOpen = run * 0.08f;

		// sit and loaf layers stack on top of the base pose
		if (sitW > 0.001f) sitLayer(p, sitW);
		if (loafW > 0.001f) loafLayer(p, loafW);
		// the orange shows only while sitting, loafing or being petted
		float petA = d ? s.play(12) : 0f;
		// Zen alone shows the orange once its loaf weight passes 0.4.
		p.show(orangeP, sitW > 0.55f || loafW > 0.4f || petA > 0.3f);
		p.rotZ(orangeP, Rigs.sin(t * 0.06f + s.seed) * 0.06f);

		// The run's jaw opening is passed in so chewing adds to it. The sum is clamped to 0..0.7
		// below.
		if (d) jawOpen = actions(p, s, cur, standW, sitW, jawOpen, pawA, sing, zen);
		p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.7f));

		// eyes — blink and squint, with per-action overrides
		expression(s, lids);
		float blink = lids[0], squint = lids[1];
		if (sitW > 0.5f) blink = Math.max(blink, 0.5f);
		if (cur == 12 || cur == 25
			|| cur == 27 || cur == 1
			|| cur == 16 || cur == 26) blink = 1f;
		if (cur == 18) blink = Math.max(blink, 0.5f);
		// This runs after the other blink rules, so a stare opens the eyes even while sitting.
		if (cur == 24 || cur == 20) {  // wide-open stare
			squint = 0f; blink = 0f;
		}
		poseEye(p, eyeR, blink, squint, 0);
		poseEye(p, eyeL, blink, squint, 0);
		poseGear(p, s, sitW, 0.1f * run);
	}

	/** A stubby leg swings front-back; its lower joint bends on the lift. */
	private static void leg(Pose p, Part up, Part low, float phase, float amt, float swingK, float liftK) {
		// At zero walk the leg gets no rotation, leaving the sit and loaf layers to pose it alone.
		if (amt <= 0.001f) return;
		float swing = Rigs.sin(phase) * swingK * amt;
		// Lift is nonzero only while cos(phase) < 0, the half of the cycle with the leg swinging
		// back.
		float lift = Math.max(0, -Rigs.cos(phase)) * amt;
		p.rotX(up, swing);
		// The lower joint counter-swings by half the upper swing, plus the lift bend.
		p.rotX(low, liftK * lift - swing * 0.5f);
	}

	/** Sit on the haunches: body tips back and drops, forelegs forward, hind legs fold. */
	private void sitLayer(Pose p, float w) {
		p.rotX(body, rad(-26f) * w).move(body, 0, -1.6f * w, -1.5f * w);
		p.rotX(neck, rad(16f) * w).rotX(head, rad(10f) * w);
		p.rotX(legFR, rad(26f) * w);
		p.rotX(legFL, rad(26f) * w);
		p.rotX(legBR, rad(-64f) * w);
		p.rotX(legBL, rad(-64f) * w);
		p.rotX(lowBR, rad(80f) * w);
		p.rotX(lowBL, rad(80f) * w);
	}

	/** Fold into a loaf: legs tuck, body drops, head lowered, ears settled. */
	private void loafLayer(Pose p, float w) {
		p.move(body, 0, -3f * w, 0);
		p.rotX(legFR, rad(-80f) * w);
		p.rotX(legFL, rad(-80f) * w);
		p.rotX(lowFR, rad(40f) * w);
		p.rotX(lowFL, rad(40f) * w);
		p.rotX(legBR, rad(80f) * w);
		p.rotX(legBL, rad(80f) * w);
		p.rotX(lowBR, rad(-30f) * w);
		p.rotX(lowBL, rad(-30f) * w);
		p.rotX(neck, rad(10f) * w);
		p.rotX(head, rad(8f) * w);
		for (Part[] e : ears) p.rotX(e[0], rad(-10f) * w);
	}

	/** Per-action keyframes; returns the jaw opening with any action's chew or bite added. */
	private float actions(Pose p, AnimState s, int cur, float standW, float sitW, float jaw,
						  float pawA, float sing, float zen) {
		float t = s.time;
		// Action poses fade out as sit and loaf take over. Cases 14, 18 and 25 skip this weight;
		// 14 and 18 use the paw and sing weights, which themselves drive the sit.
		float w = standW;
		switch (cur) {
			case 1 -> {                                  // lean over, hind leg scratching
				float a = s.play(cur) * w;
				p.rotZ(body, 0.12f * a).rotX(legBR, (-0.8f + Rigs.sin(t * 2.2f) * 0.35f) * a)
					.rotZ(legBR, 0.35f * a);
				p.rotZ(head, 0.35f * a).rotY(neck, -0.25f * a);
			}
			case 2 -> {                                  // look left and right
				float a = s.play(cur) * w;
				p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.35f * a)
					.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a);
			}
			case 3, 13 -> {                              // head down, chewing
				float a = s.play(cur) * w;
				float chew = Rigs.sin(t * 0.9f);
				p.rotX(neck, 0.4f * a).rotX(head, (0.45f + chew * 0.04f) * a).rotX(body, 0.06f * a);
				// this.jaw is the jaw Part. The bare jaw is the float opening being added up and
				// returned.
				p.rotY(this.jaw, chew * 0.12f * a);
				jaw += Math.max(0, chew) * 0.18f * a;
			}
			case 6 -> {                                  // slow sway
				float a = s.play(cur) * w;
				p.rotY(body, Rigs.sin(t * 0.6f) * 0.12f * a).rotZ(body, Rigs.sin(t * 0.6f + 1f) * 0.05f * a);
				p.move(body, 0, Math.abs(Rigs.sin(t * 0.6f)) * 0.6f * a, 0);
			}
			case 7, 10, 22 -> {                          // front crouch, with per-action variations
				float a = s.play(cur) * w;
				p.rotX(body, 0.2f * a).move(body, 0, -1.2f * a, 0);
				p.rotX(legFL, -0.8f * a).rotX(legFR, -0.8f * a).rotX(lowFL, 0.3f * a).rotX(lowFR, 0.3f * a);
				p.rotX(legBL, -0.15f * a).rotX(legBR, -0.15f * a);
				p.rotX(neck, cur == 22 ? 0.3f * a : -0.2f * a);
				if (cur == 10) p.rotZ(head, Rigs.sin(t * 0.5f) * 0.15f * a);
				if (cur == 7) jaw += 0.3f * a;
			}
			case 8 -> {                                  // head turned aside and down, nibbling
				float a = s.play(cur) * w;
				p.rotY(neck, 0.7f * a).rotY(head, 0.5f * a).rotX(head, (0.4f + Rigs.sin(t * 1.2f) * 0.1f) * a);
				jaw += Math.max(0, Rigs.sin(t * 1.2f)) * 0.15f * a;
			}
			case 11 -> {                                 // side-to-side shake
				float a = s.play(cur) * w;
				float sh = Rigs.sin(t * 2.4f) * a;
				p.rotZ(body, sh * 0.18f).rotZ(head, -sh * 0.25f);
				p.rotZ(earL[0], -sh * 0.4f).rotZ(earR[0], -sh * 0.4f);
			}
			case 12 -> {                                 // leaning into a pet
				float a = s.play(cur) * w;
				p.rotZ(head, Rigs.sin(t * 0.25f) * 0.18f * a).rotX(neck, -0.15f * a)
					.rotZ(body, Rigs.sin(t * 0.25f) * 0.04f * a);
				p.move(body, 0, -0.6f * a, 0);
			}
			case 28 -> {                                 // low, stumbly shuffle
				float a = Math.min(1f, s.play(cur) * 3f) * w;
				p.move(body, 0, -1.2f * a, 0).rotX(neck, 0.25f * a).rotX(head, -0.1f * a);
				p.rotX(lowFL, 0.5f * Math.max(0, -Rigs.cos(s.walkPhase)) * a)
					.rotX(lowFR, 0.5f * Math.max(0, Rigs.cos(s.walkPhase)) * a);
				p.rotX(legBL, -0.25f * a).rotX(legBR, -0.25f * a).rotX(lowBL, 0.4f * a).rotX(lowBR, 0.4f * a);
				for (Part[] e : ears) p.rotX(e[0], -0.4f * a);
			}
			case 15 -> {                                 // roll over sideways
				float a = s.play(cur) * w;
				// The roll angle uses w rather than a, so it completes a full 2π turn as actionT
				// eases from 0 to 1.
				p.move(body, 0, -3f * a, 0).rotZ(body, Rigs.ease(s.actionT) * 6.2831855f * w);
				p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a).rotX(legBL, 0.8f * a).rotX(legBR, 0.8f * a);
			}
			case 17 -> {                                 // leap with a full flip
				// The leap peaks at 6 at actionT 0.5.
				float j = Rigs.sin((float) Math.PI * s.actionT) * 6f;
				p.move(p.model.root(), 0, j * w, 0);
				p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
				p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
			}
			case 19 -> {                                 // nose down, front paws digging
				float a = s.play(cur) * w;
				float sniff = Rigs.sin(t * 1.3f);
				p.rotX(body, 0.1f * a).rotX(neck, 0.35f * a);
				p.rotX(legFL, (-0.4f + sniff * 0.5f) * a)
					.rotX(lowFL, Math.max(0, sniff) * 0.6f * a);
				p.rotX(legFR, (-0.4f - sniff * 0.5f) * a)
					.rotX(lowFR, Math.max(0, -sniff) * 0.6f * a);
			}
			case 20 -> {                                 // coiled low crouch
				float a = s.play(cur) * w;
				p.move(body, 0, -1.6f * a, 0);
				p.rotX(legFL, -0.6f * a).rotX(legFR, -0.6f * a).rotX(lowFL, 1.0f * a).rotX(lowFR, 1.0f * a);
				p.rotX(legBL, 0.5f * a).rotX(legBR, 0.5f * a).rotX(lowBL, -0.6f * a).rotX(lowBR, -0.6f * a);
				p.rotX(neck, 0.35f * a);
				for (Part[] e : ears) p.rotX(e[0], -0.6f * a);  // ears back
			}
			case 21 -> {                                 // little hops in place
				float a = s.play(cur) * w;
				float hop = Math.abs(Rigs.sin(t * 0.45f));
				p.move(p.model.root(), 0, hop * 2.5f * a, 0);
				p.rotX(legFL, -0.7f * hop * a).rotX(legFR, -0.7f * hop * a).rotX(legBL, 0.5f * hop * a)
					.rotX(legBR, 0.5f * hop * a);
			}
			case 18 -> {                                 // head back, mouth open, humming
				p.rotX(neck, -0.4f * sing).rotX(head, -0.3f * sing);
				jaw += (0.25f + Math.max(0, Rigs.sin(t * 0.8f)) * 0.15f) * sing;
			}
			case 16 -> {                                 // lie down on the side
				float a = Math.min(1f, s.play(cur) * 2.5f) * w;
				p.move(body, 0, -3.2f * a, 0).rotZ(body, 1.45f * a);
				p.rotZ(legFL, -0.3f * a).rotZ(legFR, 0.3f * a)
					.rotZ(legBL, -0.3f * a).rotZ(legBR, 0.3f * a);
				p.rotX(neck, 0.15f * a);
				jaw += 0.15f * a;
			}
			case 25 -> {                                 // head back, mouth wide open
				float a = s.play(cur);
				p.rotX(neck, -0.3f * a).rotX(head, -0.3f * a);
				jaw += 0.7f * a;
			}
			case 26 -> {                                 // the orange drops onto the head, then a slow sway
				float u = s.actionT;
				// The orange starts 5 above its rest point and lands by actionT 0.3.
				float drop = u < 0.3f ? 1f - Rigs.ease(u / 0.3f) : 0f;
				p.move(orangeP, 0, 5f * drop, 0);
				p.rotZ(head, Rigs.sin(t * 0.06f + s.seed) * 0.08f * zen).rotX(head, -0.1f * zen);
				p.rotZ(orangeP, -Rigs.sin(t * 0.06f + s.seed) * 0.1f * zen);
			}
			case 23 -> {                                 // side-to-side bob
				float a = s.play(cur) * w;
				float beat = Rigs.sin(t * 0.4f);
				p.rotZ(body, beat * 0.12f * a).rotZ(head, -beat * 0.2f * a);
				p.move(body, 0, Math.abs(beat) * 1f * a, 0);
				p.rotX(legFL, Math.max(0, beat) * -0.6f * a)
					.rotX(legFR, Math.max(0, -beat) * -0.6f * a);
			}
			case 14 -> p.rotX(legFR, (-1.1f + Rigs.sin(t * 0.5f) * 0.1f) * pawA)
				.rotX(lowFR, 0.5f * pawA).rotZ(head, -0.15f * pawA);
			case 24 -> {
				float a = s.play(cur) * w;
				p.rotX(neck, -0.25f * a).rotX(head, -0.1f * a);
				for (Part[] e : ears) p.rotX(e[0], 0.3f * a);
			}
			default -> {
			}
		}
		// This sits outside the switch and is not scaled by standW, so the turn also plays while
		// sitting.
		if (cur == 4) {                                  // one full turn
			p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
		}
		// Action 9 also moves forward up to 3 over the action.
		float j = cur == 5 ? Rigs.jump(s, 4f)
			: cur == 9 ? Rigs.sin((float) Math.PI * s.actionT) * 3f
			: 0f;
		if (j > 0) {
			p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3f * w : 0);
			// For example, j = 1.5 gives tuck 0.5; the tuck is full from j = 3 up.
			float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;  // legs tuck at the apex
			p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck)
				.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck);
		}

		return jaw;
	}

	@Override
	public float height() { return 15f; }

	@Override
	public float radius() { return 8f; }
}
