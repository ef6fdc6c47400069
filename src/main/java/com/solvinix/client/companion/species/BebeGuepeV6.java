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

/** Bébé Guêpe (volant) : miel, acide (dard lumineux) et nuit (dard lumineux, veines d'or qui s'allument, lucioles). */
public final class BebeGuepeV6 extends FlyerV6 {

	/** Pelage, bandes, ailes, couleurs du dard et de l'iris, dard lumineux, veines dorées et couleur des lucioles (0 = aucune). */
	public record Coat(Mat fur, Mat stripe, Mat wing, int sting, int iris, boolean stingGlow,
					   boolean goldVeins, int fireflies) {}

	public static final Coat MIEL = new Coat(Mat.fur("waspYellow", 0x8A5A0E, 0xB87E14, 0xDA9A1A, 0xF2B21E, 0xFFD45E),
			Mat.fur("waspBlack", 0x0C0806, 0x160F0A, 0x1C150E, 0x241B12, 0x3A2E22),
			new Mat("honeyWing", Mat.Kind.EYE, new int[]{0xB0A486, 0xD2C8AA, 0xE8E0C6, 0xF6F0DC, 0xFFFFF6}),
			0xFFD064, 0x3A9AE0, false, false, 0);
	public static final Coat ACIDE = new Coat(Mat.fur("acidGreen", 0x4A7A14, 0x6A9E20, 0x92C82E, 0xB8F040, 0xDAFF8A),
			Mat.fur("acidBlack", 0x0A0E06, 0x12180C, 0x18200E, 0x1E2A12, 0x34422A),
			new Mat("acidWing", Mat.Kind.EYE, new int[]{0x96AA86, 0xBACCA8, 0xD8E8C6, 0xEEF8E0, 0xFCFFF6}),
			0x9CFF2E, 0x50E050, true, false, 0);
	public static final Coat NUIT = new Coat(Mat.fur("nightViolet", 0x1E1230, 0x2C1C48, 0x3C285E, 0x4A3470, 0x684C94),
			Mat.fur("nightBlack", 0x060408, 0x0C0810, 0x100C16, 0x140E1E, 0x2A2236),
			new Mat("goldWing", Mat.Kind.EYE, new int[]{0x8A6A20, 0xB8923A, 0xDCB860, 0xF2D888, 0xFFF4C8}),
			0xFFD24A, 0xFFC830, true, true, 0xFFC030);

	public static final Map<String, Coat> COATS = Map.of("bebe_guepe", MIEL, "bebe_guepe_acide", ACIDE, "bebe_guepe_nuit", NUIT);

	public static Coat coat(String id, int[] pal) {
		// The null check comes first because a Map.of map throws on get(null).
		Coat c = id == null ? null : COATS.get(id);
		if (c != null) return c;
		// A palette needs at least five entries; pal[4] only switches the sting glow, and gold
		// veins and fireflies stay off.
		if (pal != null && pal.length >= 5) {
			int w = Col.mix(pal[2], 0xFFFFFF, 0.65f);
			return new Coat(Mat.derived("fur", Mat.Kind.FUR, pal[0]), Mat.derived("stripe", Mat.Kind.FUR, pal[1]),
					Mat.derived("wing", Mat.Kind.EYE, w), pal[2], pal[3], pal[4] != 0, false, 0);
		}
		// An unknown id with no usable palette falls back to the honey coat.
		return MIEL;
	}

	public BebeGuepeV6() {
		super("bebe_guepe");
		beatRate = 2.2f; spread = 1f;
		beatAmp = 0.45f; bobFly = 0.1f; joyOpen = 0.5f; joyFlap = 0.3f;
	}

	private final Part[] antR = new Part[2], antL = new Part[2];
	private Part abdomen, legBR, legBL;
	private Cube thorax, skull, abd, cap, sting, ant1, ant2, wing, leg;

	@Override
	protected void define(CompanionModel m) {
		Part root = m.root();
		body = root.child("body", 0, 4, 0);
		chest = body.child("chest", 0, 0, 0);

		// ─── corps rayé ─── (4x4x4)
		thorax = chest.cube("thorax", -2, -2, -2, 4, 4, 4);

		head = body.child("head", 0, 2, .5f);
		skull = head.cube("skull", -3, 0, -2.5f, 6, 5, 5);
		eyeR = eye(head, "eyeR", -3f, 4, 2f, 2, 2.5f, -2, 3, -1, 0);
		eyeL = eye(head, "eyeL", 1f, 4, 2f, 2, 2.5f, 1, 3, 0, 1);

		// antennes : brin de base + second article recourbé ; le côté gauche reprend en miroir les cubes du droit
		for (int s = 0; s < 2; s++) {
			Part[] a = s == 0 ? antR : antL;
			float sg = s == 0 ? 1 : -1;
			a[0] = head.child(s == 0 ? "antR" : "antL", -1 * sg, 5f, 1).rot(-15, 0, 18 * sg);
			a[1] = a[0].child(s == 0 ? "antR2" : "antL2", 0f, 2, 0).rot(70, 0, 0);
			if (s == 0) {
				ant1 = a[0].cube("ant1", -.5f, -.5f, -.5f, 1, 3, 1).hide(Face.BOTTOM);
				ant2 = a[1].cube("ant2", -.5f, 0f, -.5f, 1, 2, 1).hide(Face.BOTTOM);
			} else {
				// The left side reuses cubes built while s == 0, so the right side must run first.
				a[0].mirror(ant1, -.5f, -.5f, -.5f);
				a[1].mirror(ant2, -.5f, 0f, -.5f);
			}
		}
		noCast.add(ant1); noCast.add(ant2);

		// abdomen rayé + embout + dard
		abdomen = body.child("abdomen", 0, -.5f, -1.5f).rot(-25, 0, 0);
		abd = abdomen.cube("abd", -2.5f, -2.5f, -5, 5, 5, 5);
		cap = abdomen.cube("cap", -1.5f, -1.5f, -6, 3, 3, 1).hide(Face.FRONT);
		sting = abdomen.cube("sting", -.5f, -.5f, -7, 1, 1, 1).hide(Face.FRONT);
		tail = new Part[]{abdomen};

		// 1 aile par côté -> se replie (spread) ou bat (beat)
		wingR = body.child("wingR", -1, 2, -1.5f).rot(0, -60, 8);
		wing = wingR.cube("wing", -5, 0, -1.5f, 5, .4f, 3);
		wingL = body.child("wingL", 1, 2, -1.5f).rot(0, 60, -8);
		// The mirror needs the wing cube, so it must come after the right wing.
		wingL.mirror(wing, 0, 0, -1.5f);
		noCast.add(wing);

		// pattes : un seul cube, partagé ou mis en miroir
		footR = body.child("legFR", -1.5f, -2, 1).rot(10, 0, 12);
		leg = footR.cube("leg", -.5f, -2, -.5f, 1, 2, 1).hide(Face.TOP);
		footL = body.child("legFL", 1.5f, -2, 1).rot(10, 0, -12);
		footL.mirror(leg, -.5f, -2, -.5f);
		legBR = body.child("legBR", -1.5f, -2, -1).rot(-10, 0, 12);
		// The back right leg shares the front cube, and both left legs mirror it, so all four legs
		// take one paint pass.
		legBR.share(leg, -.5f, -2, -.5f);
		legBL = body.child("legBL", 1.5f, -2, -1).rot(-10, 0, -12);
		legBL.mirror(leg, -.5f, -2, -.5f);

		// accessoire et écharpe accrochés au cou
		Part neckP = body.child("neck", 0, 2, 0);
		gear(neckP, 2f, -1.5f, -2, 2f, 1, true);
		scarfStandoff = .5f;
		scarf(neckP, 2f, -2, -2, 2f);
	}

	@Override
	protected void paintCoat(Painter p, PixelPainter x, String companionId) {
		var c = coat(companionId, p.look.palette());
		boolean glow = p.look.glow();
		p.fill(thorax, t -> x.c(t.face == Face.TOP || t.face == Face.BACK ? c.stripe : c.fur, t));
		p.fill(skull, t -> {                       // face en pelage, dessus/arrière et haut des côtés en bandes
			if (t.face == Face.FRONT) return x.c(c.fur, t, 1);
			if (t.face == Face.TOP || t.face == Face.BACK || (t.side() && t.j <= 1)) return x.c(c.stripe, t);
			return x.c(c.fur, t);
		});
		p.fill(abd, t -> {                         // bandes sombres alternées
			// Each unit of depth along the abdomen is one band, e.g. lz = -1.2 gives band 1 and lz
			// = -3.5 gives band 3. Bands 1 and 3 are dark, the back face is always dark and the
			// front is never banded. The .001 keeps a value just above a whole unit from dropping
			// into the band before it.
			int band = (int) Math.floor(-t.lz + .001f);
			boolean dark = t.face == Face.BACK || (t.face != Face.FRONT && (band == 1 || band == 3));
			return x.c(dark ? c.stripe : c.fur, t);
		});
		p.fill(cap, t -> x.c(c.stripe, t));
		p.fill(sting, t -> {
			if (c.stingGlow && glow) { t.glow = c.sting; t.glowA = .8f; }
			return t.face == Face.BACK ? Col.mix(c.sting, 0xFFFFFF, .3f) : c.sting;
		});
		p.fill(ant1, t -> x.c(c.stripe, t, 1));
		p.fill(ant2, t -> x.c(c.stripe, t, 2));
		p.fill(wing, t -> wingC(c, t, glow));
		p.fill(leg, t -> x.c(c.stripe, t, 1));
		for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[]{eyeR, eyeL}) {
			p.fill(e.upperCube, t -> x.c(c.stripe, t, 1));
			p.fill(e.lowerCube, t -> x.c(c.fur, t));
			p.fill(e.pupilCube, t -> 0xFFFFFF);
		}
		// sourcils, yeux (iris) et bouche sur la face
		var pal = PixelPainter.pal('B', c.stripe.tone(2), 'D', Col.shade(c.iris, .35f), 'I', c.iris, 'M', c.stripe.tone(1));
		// Five rows of six characters match the 6x5 front of the skull.
		x.stamp(skull, Face.FRONT, 0, 0, new String[]{
				"BBBBBB",
				"DD..DD",
				"II..II",
				"......",
				"..MM.."}, pal);
	}

	/** Tissu de l'aile : coin de pointe transparent, nervures (dorées et lumineuses pour les veines d'or). */
	private static int wingC(Coat c, Texel t, boolean glow) {
		if (t.face != Face.TOP && t.face != Face.BOTTOM) return c.wing.tone(1);
		// Rounds the face size up to whole texels, e.g. fw 5 gives 5 and the 0.4 thickness gives
		// 1. The .001 stops float noise just above a whole number from adding a column.
		int w = (int) Math.ceil(t.fw - .001f), h = (int) Math.ceil(t.fh - .001f);
		boolean corner = (t.i == 0 || t.i == w - 1) && (t.j == 0 || t.j == h - 1);
		// Only the two corners in column 0 go fully transparent; the corners in the far column
		// stay opaque.
		boolean tipCorner = corner && t.i == 0;
		if (tipCorner) { t.alpha = 0; return 0; }
		// Row 1 and column 2 form the veins; where they cross, the texel counts once through the
		// row test.
		boolean vein = t.j == 1 || (t.i == 2 && t.j != 1);
		if (vein) {
			if (c.goldVeins && glow) { t.glow = c.wing.tone(4); t.glowA = .6f; }
			return c.goldVeins ? c.wing.tone(4) : c.wing.tone(1);
		}
		return c.wing.tone(t.face == Face.TOP ? 3 : 2);
	}

	/**
	 * Only the three named coats can have fireflies; palette-derived or unknown ids return 0.
	 */
	@Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

	/** Battement propre à la guêpe : ailes dépliées selon l'ouverture, repliées sinon, et bourdonnement haut/bas. */
	@Override protected void poseWings(Pose p, AnimState s, Mix m) {
		// The max guards against a zero spread; with spread 1, unfold is just open clamped to
		// 0..1.
		float unfold = Rigs.clamp(m.open / Math.max(0.01f, spread), 0f, 1f);   // 0 replié …1 déplié
		// Each wing turns against its own rest yaw in proportion to unfold, so the left and right
		// wings open symmetrically.
		p.rotY(wingR, -wingR.restY() * unfold).rotY(wingL, -wingL.restY() * unfold);
		// inclinaison selon le dépliage + battement opposé de chaque côté
		float fold = -.25f * unfold, buzz = m.beat * m.flap;
		// Tilt and beat have opposite signs on each side so the two wings move as mirror images.
		p.rotZ(wingR, fold - buzz).rotZ(wingL, .25f * unfold + buzz);
	}

	/** Propre à la guêpe : abdomen, roulis du corps, antennes (ressort), pattes arrière en vol. */
	@Override protected void extras(Pose p, AnimState s, Mix m) {
		float t = s.time;
		// Happy and cheer can add past 1, so the sum is clamped before it scales the motion.
		float up = Rigs.clamp(m.happy + m.cheer, 0f, 1f);
		p.rotY(abdomen, Rigs.sin(t * .9f) * .4f * up)                    // remue l'abdomen joyeux
		 .rotZ(body, Rigs.sin(t * .3f) * .12f * m.happy)                 // petit roulis du corps
		 .move(body, Rigs.sin(t * .3f) * .6f * m.happy, Rigs.sin(t * .6f) * .4f * m.happy, 0); // dodeline en bourdonnant
		float boing = Rigs.sin(t * .8f) * (.08f * m.awake + .3f * up)     // antennes qui oscillent, plus fort quand joyeuse
				- s.spring[3] * .4f + .3f * m.cruise;                     // ressort + tractées vers l'arrière en croisière
		p.rotX(antR[0], boing).rotX(antL[0], boing);
		// second article : rebond du ressort
		p.rotX(antR[1], -s.spring[2] * .5f + .2f * up).rotX(antL[1], -s.spring[2] * .5f + .2f * up);
		p.rotZ(antR[0], .4f * m.sleep).rotZ(antL[0], -.4f * m.sleep);// les antennes pendent au sommeil
		p.rotX(legBR, .7f * m.fly).rotX(legBL, .7f * m.fly);        // décolle ses pattes de derrière
		p.rotX(abdomen, -.15f * m.fly);                             // ramène l'abdomen sous elle en vol
	}

	@Override public float height() { return 13f; }
	@Override public float radius() { return 4.5f; }
	@Override public float hover() { return .5f; }
}
