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
 * Giraffe — very long neck, ossicone horns, spotted coat, hooves.
 */
public final class Girafe extends VanillaSpecies {

   /** The recolourable markings of one giraffe variant. */
   public record Coat(Mat line, Mat patch, Mat face, Mat pale, Mat dark, int iris,
         boolean round, boolean stars, int fireflies) {}

   // `flat` builds an EYE-kind Mat, which sc() paints unlit from its 5-tone ramp; the markings themselves are drawn by netC below.
   private static Mat flat(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }
   private static final Mat TONGUE  = Mat.hard("giraffeTongue", 0x1A1428, 0x281E3C, 0x382A52, 0x4A3A6A, 0x62528A);
   private static final Mat HOOF    = Mat.hard("giraffeHoof",   0x1C1614, 0x2A221E, 0x3A302A, 0x4C4038, 0x66584C);
   // Glow behind the netting lines of a starry coat.
   private static final int STAR_LINE = 0xB4C0F0;
   // Golden stars dotted on a starry coat's patches.
   private static final Mat GOLD_STAR = Mat.hard("giraffeStar", 0xB08A2A, 0xD8AE3E, 0xF4CE58, 0xFFE070, 0xFFF4C0);

   /** Savane — classic tawny giraffe with rounded patches. */
   public static final Coat SAVANE = new Coat(
         flat("savTan", 0x8E6230, 0xB4823E, 0xD2A052, 0xE8BE70, 0xF6D896),    // line
         flat("savPatch", 0x4A2410, 0x683418, 0x8A4820, 0xAC642C, 0xC27E40),  // patch
         flat("savFace", 0x8E6230, 0xB4823E, 0xD2A052, 0xE8BE70, 0xF6D896),   // face
         flat("savPale", 0xA8967A, 0xCCBA98, 0xE6D6B8, 0xF6ECD6, 0xFFF8EA),   // pale
         Mat.fur("savDark", 0x1E120A, 0x2C1A10, 0x3C2618, 0x503422, 0x684630),
         0x2A1810, true, false, 0);                                          // iris, round cells, no stars

   /** Réticulée — reticulated: thin pale lines between dark pools. */
   public static final Coat RETICULEE = new Coat(
         flat("retLine", 0xB0A498, 0xD2C6B8, 0xEAE0D2, 0xFAF2E6, 0xFFFFFF),   // lines
         flat("retPatch", 0x4E1C0A, 0x702A10, 0x92401A, 0xB25426, 0xC86C34),  // pools
         flat("retFace", 0x6A2E12, 0x8E421C, 0xAE5A28, 0xC67238, 0xDC8E50),   // face
         flat("retPale", 0xB0A498, 0xD2C6B8, 0xEAE0D2, 0xFAF2E6, 0xFFFFFF),   // pale
         Mat.fur("retDark", 0x1E0E08, 0x2C160C, 0x3C2012, 0x502C1A, 0x683C24),
         0x2A140C, false, false, 0);

   /** Étoilée — starry: navy coat with golden stars and glowing eyes. */
   public static final Coat ETOILEE = new Coat(
         flat("starLine", 0x2C3672, 0x3A4688, 0x4C5AA0, 0x6070B8, 0x8292D0),  // lines
         flat("starPatch", 0x0A0E26, 0x10163A, 0x1A2250, 0x242E64, 0x34407C), // patches
         flat("starFace", 0x141A40, 0x1E2656, 0x2A3468, 0x38447C, 0x4C5A96),  // face
         flat("starPale", 0x5A6498, 0x7480B4, 0x909CCC, 0xA8B4E0, 0xC8D2F2),  // pale
         Mat.fur("starDark", 0x06081A, 0x0C1028, 0x141A38, 0x1E264A, 0x2C365E),
         0xFFE070, false, true, 0xC8D4FF);

   public static final Map<String, Coat> COATS = Map.of("girafe_savane", SAVANE, "girafe_reticulee", RETICULEE,
         "girafe_etoilee", ETOILEE);

   /** @return the variant's preset, or — for a free recolour — one derived from the companion's flat colours. */
   public static Coat coat(String id, int[] palette) {
      // The null check is needed because maps built by Map.of throw on a null key lookup.
      Coat c = id == null ? null : COATS.get(id);
      if (c != null) return c;
      // A free recolour needs at least four palette entries (0..3); anything shorter falls back to
      // the savane preset.
      if (palette == null || palette.length < 4) return SAVANE;
      Mat base = Mat.derived("line", Mat.Kind.EYE, palette[0]);
      // Line and face share palette[0]. The dark mat is palette[2] shaded by 0.45, and the iris is
      // palette[3]. Derived coats always have round cells, no stars and no fireflies.
      return new Coat(base, Mat.derived("patch", Mat.Kind.EYE, palette[2]), base, Mat.derived("pale", Mat.Kind.EYE, palette[1]),
            Mat.derived("dark", Mat.Kind.FUR, Col.shade(palette[2], 0.45f)), palette[3], true, false, 0);
   }

   public Girafe() { super("girafe"); }

   /**
    * Arrays sized by NECK are filled from sz and lean, which have exactly four rows, so changing
    * NECK means extending both.
    */
   private static final int NECK = 4;

   // Long neck leans forward; head pitched down a little.
   private static final float NECK_LEAN  = 22f;
   private static final float HEAD_PITCH = 10f;

   private Part body;
   private Part chest;
   private Part head;
   private Part jaw;
   private Part tongue;
   private Part tongue2;

   private final Part[] neck = new Part[NECK];
   private final Part[] earR = new Part[2];
   private final Part[] earL = new Part[2];
   private final Part[] tail = new Part[3];
   /**
    * ears holds the same arrays as earL and earR, so the slots filled in define are the ones the
    * animation loops over.
    */
   private final Part[][] ears = {earL, earR};

   private Part legFR;
   private Part legFL;
   private Part legBR;
   private Part legBL;
   private Part lowFR;
   private Part lowFL;
   private Part lowBR;
   private Part lowBL;
   private Part hoofFR;
   private Part hoofFL;
   private Part hoofBR;
   private Part hoofBL;
   private Part ossR;
   private Part ossL;
   private Part knobR;

   private Eye eyeR;
   private Eye eyeL;

   private Cube torso;
   private Cube withers;
   private Cube belly;
   private Cube skull;
   private Cube muzzle;
   private Cube jawC;
   private Cube ear1;
   private Cube ear2;
   private Cube shaft;
   private Cube knob;
   private Cube tongueC;
   private Cube tongue2C;
   private Cube upper;
   private Cube cannonF;
   private Cube hoof;
   private Cube thigh;
   private Cube cannonB;
   private Cube hoofB;
   private Cube tail1;
   private Cube tail2;
   private Cube tuft;
   private final Cube[] neckC = new Cube[NECK];
   private final Cube[] maneC = new Cube[NECK];

   @Override
   protected void define(CompanionModel m) {
      Part root = m.root();

      // Torso, chest pitched slightly.
      body = root.child("body", 0, 11, 0);
      chest = body.child("chest", 0, 0, 0).rot(-7, 0, 0);
      torso = chest.cube("torso", -3, -2, -4, 6, 5, 8);
      withers = chest.cube("withers", -2, 3, 0, 4, 1, 4).hide(Face.BOTTOM);
      belly = chest.cube("belly", -2, -3, -2.5f, 4, 1, 5).hide(Face.TOP);

     // ── Long neck: 4 segments stacked (5,4,3,3 tall) ────────────────────────────────────────────────────
      int[][] sz = { { 4, 5, 5 }, { 3, 4, 4 }, { 3, 3, 3 }, { 3, 3, 3 } };
      // Rotations accumulate down the chain. The first segment takes the whole forward lean and
      // the upper ones tip back 1–2° each.
      float[] lean = { NECK_LEAN, -2f, -2f, -1f };
      Part parent = body; float top = 0;
      for (int i = 0; i < NECK; i++) {
         neck[i] = (i == 0) ? body.child("neck1", 0, 3, 2.5f)
               : parent.child("neck" + (i + 1), 0, top, 0);
         neck[i].rot(lean[i], 0, 0);
         int w = sz[i][0], l = sz[i][1], d = sz[i][2];
         // The first cube starts 2 below its pivot and the rest 1 below. Each segment pivots at y0
         // + l of the one before (3, 3, 2), so consecutive cubes overlap by one unit at each
         // joint.
         float y0 = (i == 0) ? -2f : -1f;
         neckC[i] = neck[i].cube("neck" + (i + 1), -w / 2f, y0, -d / 2f, w, l, d).hide(Face.BOTTOM);
         // Dark mane strip along the neck.
         maneC[i] = neck[i].cube("mane" + (i + 1), -0.5f, i == 0 ? -1f : 0, -d / 2f - 1, 1, i == 0 ? 4 : l - 1, 1).hide(Face.FRONT);
         parent = neck[i];
         top = y0 + l;
      }

     // Scarf and collar on the upper neck.
      scarf(neck[1], 1.5f, 0.5f, -3, 2);
     gear(neck[2], 1.5f, 0.5f, -2.5f, 1.5f, 1, false);

     // ── Head ────────────────────────────────────────────────────────────────────────────────────────────
      head = neck[3].child("head", 0, 1.5f, 0).rot(HEAD_PITCH, 0, 0);
      skull = head.cube("skull", -2, -1.5f, -1, 4, 4, 4);
      // Muzzle pokes out in front of the skull; under it the jaw carries the tongue.
      muzzle = head.cube("muzzle", -1.5f, -1.5f, 3, 3, 3, 3).hide(Face.BACK);
      jaw = head.child("jaw", 0, -1.5f, 3);
      jawC = jaw.cube("chin", -1, -1, 0, 2, 1, 2);

     // Eyes on the sides of the skull; eyelids blink.
      Part sockR = head.child("sockR", -2, 0, 0).rot(0, -90, 0);
      Part sockL = head.child("sockL", 2, 0, 0).rot(0, 90, 0);
      eyeR = eye(sockR, "eyeR", 0, 1.5f, 2, 2, 0, 1, -0.5f, 0, 0);
      eyeL = eye(sockL, "eyeL", -2, 1.5f, 2, 2, 0, -2, -0.5f, 0, 0);

     // Tongue (hidden until a lick shows it).
      tongue = jaw.child("tongue", 0, 0.5f, 1).hidden();
      tongueC = tongue.cube("tongue", -0.5f, -0.5f, 0, 1, 1, 3);
      // tongue2 pivots at the tongue's 3-long tip and starts bent down 25°, giving the tongue a
      // curl.
      tongue2 = tongue.child("tongue2", 0, 0, 3).rot(-25, 0, 0);
      tongue2C = tongue2.cube("tongue2", -0.5f, -0.5f, 0, 1, 1, 3);

     // Ossicones (the two horns, knobbed at the tip) and the ears.
      float upright = -27f;
      ossR = head.child("ossR", -1, 2.5f, 0.5f).rot(upright, 0, 9);
      shaft = ossR.cube("ossicone", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.TOP);
      knobR = ossR.child("knobR", 0, 2, 0);
      knob = knobR.cube("knob", -1, 0, -1, 2, 1, 2);
      ossL = head.child("ossL", 1, 2.5f, 0.5f).rot(upright, 0, -9);
      // The left ossicone only mirrors the right one's cubes, so shaft and knob must be built
      // first, and painting them covers both sides.
      ossL.mirror(shaft, -0.5f, 0, -0.5f); ossL.child("knobL", 0, 2, 0).mirror(knob, -1, 0, -1);
      for (int s = 0; s < 2; s++) {
         Part[] e = (s == 0) ? earR : earL;
         e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2 : 2, 1.5f, -0.5f)
               .rot(0, s == 0 ? -18 : 18, s == 0 ? 100 : -100);
         e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0, 2, 0).rot(0, 0, s == 0 ? 6 : -6);
         // The right ear (s == 0) must be built before the left, because the left mirrors ear1 and
         // ear2.
         if (s == 0) {
            ear1 = e[0].cube("ear1", -0.5f, 0, -1, 1, 2, 2).hide(Face.BOTTOM);
            ear2 = e[1].cube("ear2", -0.5f, 0, -0.5f, 1, 1, 1).hide(Face.BOTTOM);
         } else { e[0].mirror(ear1, -0.5f, 0, -1); e[1].mirror(ear2, -0.5f, 0, -0.5f); }
      }

     // ── Legs: long quadruped legs under the body's corners ──────────────────────────────────────────────
      legFR = body.child("legFR", -1.5f, -2, 2); upper = legFR.cube("upper", -1, -3, -1.5f, 2, 4, 3).hide(Face.TOP);
      lowFR = legFR.child("lowFR", 0, -3, 0); cannonF = lowFR.cube("cannonF", -1, -4, -1, 2, 4, 2).hide(Face.TOP);
      hoofFR = lowFR.child("hoofFR", 0, -4, 0); hoof = hoofFR.cube("hoof", -1, -2, -1, 2, 2, 2);
      // Left legs mirror the right legs' cubes, so each right leg has to be defined before its
      // mirror.
      legFL = body.child("legFL", 1.5f, -2, 2); legFL.mirror(upper, -1, -3, -1.5f);
      lowFL = legFL.child("lowFL", 0, -3, 0); lowFL.mirror(cannonF, -1, -4, -1);
      hoofFL = lowFL.child("hoofFL", 0, -4, 0); hoofFL.mirror(hoof, -1, -2, -1);
      // Hind legs set a touch wider than the fronts.
      legBR = body.child("legBR", -1.75f, -2, -2.5f); thigh = legBR.cube("thigh", -1, -3, -2, 2, 4, 4).hide(Face.TOP);
      lowBR = legBR.child("lowBR", 0, -3, -0.5f); cannonB = lowBR.cube("cannonB", -1, -4, -1, 2, 4, 2).hide(Face.TOP);
      hoofBR = lowBR.child("hoofBR", 0, -4, 0); hoofB = hoofBR.cube("hoofB", -1, -2, -1, 2, 2, 2);
      legBL = body.child("legBL", 1.75f, -2, -2.5f); legBL.mirror(thigh, -1, -3, -2);
      lowBL = legBL.child("lowBL", 0, -3, -0.5f); lowBL.mirror(cannonB, -1, -4, -1);
      hoofBL = lowBL.child("hoofBL", 0, -4, 0); hoofBL.mirror(hoofB, -1, -2, -1);

     // Long tail with a dark tuft at the tip.
      tail[0] = body.child("tail1", 0, 2, -4).rot(14, 0, 0);
      tail1 = tail[0].cube("tail1", -0.5f, -4, -0.5f, 1, 4, 1).hide(Face.TOP);
      tail[1] = tail[0].child("tail2", 0, -4, 0).rot(4, 0, 0);
      tail2 = tail[1].cube("tail2", -0.5f, -2, -0.5f, 1, 2, 1).hide(Face.TOP);
      tail[2] = tail[1].child("tail3", 0, -2, 0).rot(2, 0, 0);
      tuft = tail[2].cube("tuft", -1, -3, -1, 2, 3, 2);
   }

  // ── coat ────────────────────────────────────────────────────────────────────────────────────────────
   @Override
   protected void paintCoat(Painter p, PixelPainter x, String companionId) {
      int[] pal = p.look.palette();
      Coat c = coat(companionId, pal);
     // Body: netted coat with a pale underside.
      p.fill(torso, t -> t.face == Face.BOTTOM ? sc(x, c.pale, t, 0) : netC(x, c, t, 6, 11, true));
      p.fill(withers, t -> netC(x, c, t, 6, 11, true));
      p.fill(belly, t -> sc(x, c.pale, t, t.face == Face.BOTTOM ? 0 : -1));
      for (int i = 0; i < NECK; i++) {
         // k copies i because a lambda can only capture an effectively final local. Each neck
         // segment gets its own salt (20..23), so no two segments repeat the pattern.
         int k = i; p.fill(neckC[i], t -> netC(x, c, t, 5, 20 + k, true));
         p.fill(maneC[i], t -> { x.jagBack(t, 1); return x.c(c.dark, t, 1); });
      }
      // The bottom unit of the upper leg (ly below -2) is painted pale, carrying the cannon's
      // colour up past the joint.
      p.fill(upper, t -> t.ly < -2 ? sc(x, c.pale, t, 0) : netC(x, c, t, 4, 31, false));
      p.fill(thigh, t -> t.ly < -2 ? sc(x, c.pale, t, 0) : netC(x, c, t, 4, 32, false));
      p.fill(cannonF, t -> sc(x, c.pale, t, t.face == Face.BACK ? -1 : 0));
      p.fill(cannonB, t -> sc(x, c.pale, t, t.face == Face.BACK ? -1 : 0));
      p.fill(hoof, t -> x.c(HOOF, t));
      p.fill(hoofB, t -> x.c(HOOF, t));
      for (Cube hc : new Cube[] { hoof, hoofB }) x.stamp(hc, Face.FRONT, 0, 0, new String[] { ".h" }, PixelPainter.pal('h', HOOF.tone(1)));

     // Head: pale underside, a darker stripe along the top.
      p.fill(skull, t -> {
         if (t.face == Face.BOTTOM) return sc(x, c.pale, t, -1);
         if (t.face == Face.TOP && Math.abs(t.lx) < 1 && t.lz > 1) return sc(x, c.face, t, -1);
         return sc(x, c.face, t, 0);
      });
      // On the muzzle's sides the bottom row (j == 2) is pale. The front and the texels past lz 5
      // are painted one tone darker.
      p.fill(muzzle, t -> (t.face == Face.BOTTOM || (t.side() && t.j == 2))
            ? sc(x, c.pale, t, t.face == Face.BOTTOM ? -1 : 0) : sc(x, c.face, t, (t.face == Face.FRONT || t.lz > 5) ? -1 : 0));
      x.stamp(muzzle, Face.FRONT, 0, 1, new String[] { "n.n" }, PixelPainter.pal('n', c.dark.tone(2)));
      p.fill(jawC, t -> sc(x, c.pale, t, -1));
      p.fill(tongueC, t -> x.c(TONGUE, t));
      p.fill(tongue2C, t -> x.c(TONGUE, t, t.lz > 2 ? 1 : 0));
      p.fill(shaft, t -> sc(x, c.face, t, -1));
      p.fill(knob, t -> x.c(c.dark, t, t.face == Face.TOP ? 1 : 0));
      p.fill(ear1, t -> sc(x, t.ny < -0.5f ? c.pale : c.face, t, (t.ny < -0.5f && t.ly < 1) ? -1 : 0));
      p.fill(ear2, t -> sc(x, t.ny < -0.5f ? c.pale : c.face, t, -1));
      p.fill(tail1, t -> sc(x, c.face, t, 0));
      p.fill(tail2, t -> sc(x, c.face, t, -1));
      p.fill(tuft, t -> { x.jag(t, 1); return x.c(c.dark, t); });
      for (Eye e : new Eye[] { eyeR, eyeL }) {
         // The bottom row of the front face of each upper lid is a dark lid line; the rest is face
         // colour.
         p.fill(e.upperCube, t -> (t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1)
               ? c.dark.tone(0) : sc(x, c.face, t, 0));
         p.fill(e.lowerCube, t -> sc(x, c.face, t, 0));
         p.fill(e.pupilCube, t -> 0x0A0808);
      }
      Map<Character, Integer> eyes = PixelPainter.pal('I', c.iris, 'h', 0xF4F0EC, 'd', Col.shade(c.iris, 0.55f),
            'L', c.dark.tone(0));
      x.stamp(skull, Face.RIGHT, 1, 0, new String[] { "LL", "hI", "Id" }, eyes);
      x.stamp(skull, Face.LEFT, 1, 0, new String[] { "LL", "Ih", "dI" }, eyes);
      // Only starry coats glow the eyes, in the iris colour.
      if (c.stars) { x.glow(skull, Face.LEFT, 1, 1, c.iris, 0.35f); x.glow(skull, Face.RIGHT, 2, 1, c.iris, 0.35f); }
   }

   /** Paints EYE-kind mats flat (unlit), any other mat with normal shading. */
   private static int sc(PixelPainter x, Mat m, Texel t, int shift) {
      // EYE-kind mats are the coat markings; they are painted flat so the netting reads evenly.
      if (m.kind() != Mat.Kind.EYE) return x.c(m, t, shift);
      return x.flat(m, t, shift, 2.5f);
   }

   /** A reticulation cell: Voronoi-style netting — each cell is a patch, the cell edges form the lines. {@code starry} lets a coat
    *  with {@code stars} also glow its lines and dot golden stars on the patches; it is off for the legs. */
   private static int netC(PixelPainter x, Coat c, Texel t, int cell, int salt, boolean starry) {
      float a, b;
      // Each face is netted in its own plane (z/y on the sides, x/y front and back, x/z top and
      // bottom), so patterns line up across edges that share an axis.
      switch (t.face) {
         case LEFT, RIGHT -> { a = t.lz; b = t.ly; }
         case FRONT, BACK -> { a = t.lx; b = t.ly; }
         default          -> { a = t.lx; b = t.lz; }
      }
      // Math.floor rather than an int cast, so texels at negative coordinates don't share a column
      // with those at 0.
      int ia = (int) Math.floor(a), ib = (int) Math.floor(b);
      float pa = ia + 0.5f, pb = ib + 0.5f; // the painted cell, as a point
      // floorDiv (not /) keeps negative texel coordinates in the right grid cell: -1 with cell 6
      // gives cell -1, not 0.
      int gx0 = Math.floorDiv(ia, cell), gy0 = Math.floorDiv(ib, cell);
      // The two NEAREST feature points (this cell's + neighbours'): the network runs where they're tied.
      float d1 = 1e9f, d2 = 1e9f; int best = 0;
      for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
         int gx = gx0 + dx, gy = gy0 + dy;
         // Masking the sign bit keeps h non-negative, so the modulos here and the shifted modulo
         // for the stars never go negative.
         int h = SkinNoise.hash(gx, gy, salt) & 0x7fffffff;
         // Each feature point sits at an offset of 1 to cell-1 inside its grid cell, so cell must
         // be at least 2 or the modulo divides by zero. With cell 6 the offset runs 1..5, which
         // keeps points off the shared cell borders. The low bits of h set x and the bits from 8
         // up set y, so the two offsets vary independently.
         float fx = gx * cell + 1 + h % (cell - 1), fy = gy * cell + 1 + (h >>> 8) % (cell - 1);
         float dd = (float) Math.sqrt((pa - fx) * (pa - fx) + (pb - fy) * (pb - fy));
         // Keeps the nearest and second-nearest distances. best holds the nearest point's hash, so
         // every texel of one patch reads the same hash for the star test.
         if (dd < d1) { d2 = d1; d1 = dd; best = h; } else if (dd < d2) d2 = dd;
      }
      // A texel is netting when it is almost as close to its second point as to its first. Round
      // coats use a 1.5 band and the others 0.9, so reticulated lines come out thinner. On a
      // starry surface the line texel also carries a faint blue glow.
      if (d2 - d1 < (c.round ? 1.5f : 0.9f)) { if (c.stars && starry) { t.glow = STAR_LINE; t.glowA = 0.35f; } return sc(x, c.line, t, 0); }
      // Starry coats: about a third of the patches get a glowing golden dot at their core.
      if (c.stars && starry && d1 < 0.75f && (best >>> 16) % 3 == 0) { t.glow = GOLD_STAR.tone(4); t.glowA = 0.9f; return GOLD_STAR.tone(3); }
      return sc(x, c.patch, t, 0);
   }

  /**
   * Only presets can have fireflies; a null id, an unknown id or a free recolour gives 0, and of
   * the presets only ETOILEE sets a colour.
   */
  @Override public int fireflyColor(String companionId) { Coat c = companionId == null ? null : COATS.get(companionId); return c == null ? 0 : c.fireflies; }

  // ── animation ────────────────────────────────────────────────────────────────────────────────────────
  private final float[] lids = new float[2];

  @Override
  public void animate(Pose p, AnimState s) {
   float t = s.time;
   boolean d = s.detail;
   int cur = d ? s.current() : 0;

   // Blend weights: asleep, lying down (sit, hide, groom) and standing.
   float sleepW = Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
   float awake = 1f - sleepW;
   float hide = d ? Math.min(1f, s.play(20) * 2.5f) : 0f;
   float groom = d ? Math.min(1f, s.play(8) * 2.5f) : 0f;
   // Lying is scaled by awake so sleep takes over from it. standW is what is left, clamped to
   // 0..1.
   float lieW = Math.max(Math.max(Rigs.ease(s.sit), hide), groom) * awake;
   float standW = Rigs.clamp(1f - lieW - sleepW, 0f, 1f);

   float speed = s.walkSpeed * standW;
   float walk = Rigs.clamp(speed, 0f, 1.6f);
   // run climbs from 0 at walk speed 1.2 to 1 at 1.7. gallop uses speed, which is already scaled
   // by standW, so a lying giraffe never gallops.
   float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
   float happy = s.happy * standW;
   float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

     // ── Gait: a lateral pace (both left legs together, both right legs together); as it runs it blends into a
     //    gallop — the two front legs together, then the two hind legs, the body pitching with the stride.
   float ph = s.walkPhase;
   float gallop = Rigs.clamp((speed - 1.2f) / 0.5f, 0f, 1f);
   // For the pace, the left legs share ph and the right legs are half a cycle (π) later. Each hind
   // leg lags its front by 0.15. The gallop blend moves FR next to FL (ph+0.3) and both hinds to
   // π, so the front pair and the hind pair land together.
   float aFL = ph, aBL = ph + 0.15f, aFR = ph + 3.1415927f, aBR = ph + 3.1415927f + 0.15f;
   aFR = Rigs.lerp(aFR, ph + 0.3f, gallop); aBL = Rigs.lerp(aBL, ph + 3.1415927f, gallop); aBR = Rigs.lerp(aBR, ph + 3.1415927f + 0.3f, gallop);
   legFront(p, legFL, lowFL, hoofFL, aFL, walk);
   legFront(p, legFR, lowFR, hoofFR, aFR, walk);
   legHind(p, legBL, lowBL, hoofBL, aBL, walk);
   legHind(p, legBR, lowBR, hoofBR, aBR, walk);
   // The extra gallop lift uses only the positive half of the sine, so the body rises but never
   // sinks below its walking height.
   p.move(body, 0, Rigs.strideBob(ph, speed, 0.35f) + Math.max(0f, Rigs.sin(ph)) * 1.2f * gallop, 0);
   p.rotX(body, Rigs.sin(ph) * 0.10f * gallop + Rigs.clamp(-s.vy * 1.2f, -0.3f, 0.3f) * standW);
   p.rotZ(body, Rigs.sin(ph) * 0.05f * Rigs.clamp(speed, 0f, 1f) * (1f - gallop) - Rigs.clamp(s.turn * 2.0f, -0.18f, 0.18f) * standW);
   if (!s.onGround) {
      // Full tuck is reached at a vertical speed of 0.25.
      float tuck = Rigs.clamp(Math.abs(s.vy) * 4, 0f, 1f) * standW;
      p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(lowFL, 1.1f * tuck).rotX(lowFR, 1.1f * tuck);
      p.rotX(legBL, 0.5f * tuck).rotX(legBR, 0.5f * tuck);
   }
   // With landing at 1 the body squashes to 1.03 × 0.94 × 1.03.
   if (s.landing > 0) { float l = s.landing * standW; p.scale(body, 1 + 0.03f * l, 1 - 0.06f * l, 1 + 0.03f * l); }

   Rigs.breatheBlend(p, chest, t, 0.10f, 0.016f, 0.055f, 0.03f, sleepW);

   // ── Long neck: head yaw and pitch spread over the segments, plus a slow idle sway and the walking pump. ──
   float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
   float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
   float pump = Rigs.sin(ph * 2f) * 0.04f * Rigs.clamp(speed, 0f, 1f) * (1f - gallop) + Rigs.sin(ph) * 0.14f * gallop;
   for (int i = 0; i < NECK; i++) {
      // k runs 0.7..1.15, so the upper segments bob and sway more.
      float k = 0.7f + i * 0.15f;
      // Yaw adds up to 4 × 0.11 = 0.44 of hy over the neck plus 0.5 on the head, 0.94 in all.
      // Pitch adds 4 × 0.06 + 0.45 = 0.69.
      p.rotY(neck[i], hy * 0.11f);
      // The first segment takes the pump and the others counter it at -0.3, so the head stays
      // steadier than the base.
      p.rotX(neck[i], hp * 0.06f + (i == 0 ? pump : -pump * 0.3f) + bob * 0.05f * k);
      // The lower two segments follow spring 0 and the upper two spring 1, so the tip lags the
      // base.
      p.rotZ(neck[i], (Rigs.sin(t * 0.05f - i * 0.55f) * 0.025f * k + Rigs.sin(t * 0.11f - i * 0.7f) * 0.012f) * awake - (i < 2 ? sway : swayTip) * 0.10f);
   }
   p.rotX(neck[0], 0.45f * gallop - surge * 0.08f).rotX(head, -0.25f * gallop);
   p.rotY(head, hy * 0.5f).rotX(head, hp * 0.45f + Rigs.clamp(s.vy, -0.25f, 0.25f) * standW);
   p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) * 0.8f : 0f) * standW);
   p.rotX(neck[0], rad(-6f) * happy).rotX(head, rad(-6f) * happy);

   // Ear twitches and an occasional swivel.
   if (d) Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
   float swivel = d ? Rigs.pulse(t, s.seed, 41, 110, 28) * Rigs.pulseSign(t, s.seed, 41, 110) * awake : 0f;
   p.rotY(earL[0], swivel * 0.5f).rotY(earR[0], swivel * 0.5f);

   // Ears: fold back when running and bounce with the body.
   float earBack = -0.35f * run - surge * 0.25f;
   for (Part[] e : ears) { p.rotX(e[0], earBack - bob * 0.15f); p.rotX(e[1], -bob * 0.25f); }

   // ── Tail: slow idle swish, brisker when happy, wagging or flicking. ──
   float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
   float flick = d ? Rigs.pulse(t, s.seed, 43, 80, 14) : 0f;
   float calm = 0.10f * awake, brisk = 0.30f * Rigs.clamp(happy * 0.6f + wagA + flick, 0f, 1f) * awake;
   for (int i = 0; i < 3; i++) {
      p.rotZ(tail[i], Rigs.sin(t * 0.09f - i * 0.7f) * calm + Rigs.sin(t * 0.45f - i * 0.7f) * brisk - sway * 0.3f);
      p.rotX(tail[i], bob * 0.1f);
   }
   p.rotX(tail[0], -0.7f * gallop); // the tail lifts when galloping
   float jawOpen = run * 0.08f + happy * 0.05f;

   // Both layers can apply in the same frame. Their moves and rotations add, so resting and sleep
   // blend instead of replacing each other.
   if (lieW > 0.001f) lieLayer(p, lieW, 0f);
   if (sleepW > 0.001f) lieLayer(p, sleepW, 1f);

   // Actions only run in detail mode. Without it cur is 0, so none of the blink overrides below
   // fire either.
   if (d) jawOpen = actions(p, s, cur, standW, jawOpen, hide, groom);

   // The clamp comes after every action has added to the jaw, so stacked openings stop at 0.8.
   p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.8f));
   expression(s, lids);
   float blink = lids[0], squint = lids[1];
   if (cur == 12 || cur == 25 || cur == 27 || cur == 16) blink = 1;
   if (cur == 18) blink = Math.max(blink, 0.5f);
   if (groom > 0.5f) blink = Math.max(blink, 0.6f);
   // Eyes shut through the middle of action 26.
   if (cur == 26 && s.actionT > 0.20f && s.actionT < 0.60f) blink = 1;
   // Action 24 forces the eyes fully open, overriding every blink set above.
   if (cur == 24) { squint = 0; blink = 0; }
   poseEye(p, eyeR, blink, squint, 0);
   poseEye(p, eyeL, blink, squint, 0);

   // ── Gear follows the forward-leaning neck.
   poseGear(p, s, 0.0f, rad(22f) + 0.3f * gallop);
  }

  /** Walk legs: swing plus a knee bend while the foot lifts. */
   private static void legFront(Pose p, Part up, Part low, Part hf, float phase, float amt) {
      // Below this weight the leg gets no pose from this method.
      if (amt <= 0.001f) return;
      float swing = Rigs.sin(phase) * 0.45f * amt;
      // Lift is non-zero only while the cosine is negative, so each foot bends up during half of
      // its cycle.
      float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
      p.rotX(up, swing - 0.2f * lift);
      p.rotX(low, 0.9f * lift);
      p.rotX(hf, -swing * 0.5f - 0.3f * lift);
   }

   private static void legHind(Pose p, Part up, Part low, Part hf, float phase, float amt) {
      if (amt <= 0.001f) return;
      float swing = Rigs.sin(phase) * 0.40f * amt;
      float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
      p.rotX(up, swing);
      p.rotX(low, 0.7f * lift);
      p.rotX(hf, -swing * 0.5f - 0.35f * lift);
   }

  /** Lie down with the legs folded under; {@code asleep} 0 = resting … 1 = asleep with the neck curled aside. */
  private void lieLayer(Pose p, float w, float asleep) {
   // lieLayer can run twice in a frame, so these offsets stack when resting and sleep weights
   // overlap.
   p.move(body, 0, -6.5f * w, 0);
   p.rotX(legFR, rad(-80f) * w).rotX(legFL, rad(-80f) * w).rotX(lowFR, rad(165f) * w).rotX(lowFL, rad(165f) * w);
   p.rotZ(legFR, rad(-6f) * w).rotZ(legFL, rad(6f) * w);
   p.rotX(legBR, rad(-84f) * w).rotX(legBL, rad(-84f) * w).rotX(lowBR, rad(165f) * w).rotX(lowBL, rad(165f) * w);
   p.rotZ(legBR, rad(-14f) * w).rotZ(legBL, rad(14f) * w);
   p.rotX(tail[0], rad(30f) * w);
   // Neck + head (asleep: tucked more and turned to one side).
   p.rotX(neck[0], rad(-12f) * w * (1f - asleep));
   float a = asleep * w;
   p.rotX(neck[0], rad(-45f) * a).rotY(neck[0], rad(38f) * a);
   for (int i = 1; i < NECK; i++) p.rotX(neck[i], rad(-16f) * a);
   p.rotX(head, rad(55f) * a).rotZ(head, rad(15f) * a);
   for (Part[] e : ears) p.rotX(e[0], rad(-30f) * a);
  }

  /** Per-action poses (one branch each); returns the jaw opening. */
  private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float hide, float groom) {
   float t = s.time;
   float w = standW;
   switch (cur) {
    case 1:                                  // neck turned aside, head tilting
      float a = s.play(cur) * w;
      p.rotX(neck[0], -0.15f * a);
      for (int i = 0; i < NECK; i++) p.rotY(neck[i], 0.38f * a).rotZ(neck[i], Rigs.sin(t * 1.8f) * 0.04f * a);
      p.rotZ(head, (0.3f + Rigs.sin(t * 1.8f) * 0.15f) * a); break;
    case 2: a = s.play(cur) * w;             // look from side to side
      for (int i = 0; i < NECK; i++) p.rotY(neck[i], Rigs.sin(6.2831855f * s.actionT) * 0.16f * a);
      p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.4f * a).rotX(neck[0], -0.1f * a); break;
    case 3: a = s.play(cur) * w;             // neck down, jaw mouthing
      p.rotX(neck[0], 0.85f * a).rotX(neck[1], 0.2f * a).rotX(head, (0.3f + Rigs.sin(t * 1.7f) * 0.06f) * a);
      jaw += Math.max(0f, Rigs.sin(t * 1.7f)) * 0.05f * a; break;
    case 6: a = s.play(cur) * w;             // little hops
      float hop = Math.abs(Rigs.sin(t * 0.45f)); p.move(p.model.root(), 0, hop * 1.8f * a, 0);
      p.rotX(neck[0], -hop * 0.15f * a).rotX(lowFL, 0.4f * hop * a).rotX(lowFR, 0.4f * hop * a); break;
    case 7: a = s.play(cur) * w;             // neck bowed, forelegs braced, mouth open
      p.rotX(neck[0], 0.9f * a).rotX(neck[1], 0.1f * a).rotX(head, -0.5f * a); p.rotX(legFL, -0.4f * a).rotX(legFR, -0.4f * a).rotX(body, 0.06f * a); jaw += 0.3f * a; break;
    // Groom and hide (case 20) are driven by their own ramps, not play × standW. Those ramps
    // already lower standW through lieW.
    case 8:                                  // groom: long tongue licks while the neck bends round
      p.rotX(neck[0], 0.9f * groom).rotX(neck[1], 0.4f * groom).rotY(neck[2], 0.3f * groom); p.rotX(head, (0.6f + Rigs.sin(t * 1.3f) * 0.1f) * groom);
      lick(p, groom, t); jaw += 0.25f * groom; break;
    case 10: a = s.play(cur) * w;            // forelegs splayed, neck reaching down
      p.rotZ(legFL, -0.3f * a).rotZ(legFR, 0.3f * a).move(body, 0, -1.2f * a, 0).rotX(body, 0.1f * a);
      p.rotX(neck[0], 1.05f * a).rotX(neck[1], 0.25f * a).rotX(head, 0.2f * a); p.rotX(tail[0], -0.8f * a); break;
    case 11: a = s.play(cur) * w;            // shake
      float sh = Rigs.sin(t * 2.4f) * a; p.rotZ(body, sh * 0.1f); for (int i = 0; i < NECK; i++) p.rotZ(neck[i], -sh * 0.12f);
      p.rotZ(head, -sh * 0.3f).rotZ(earL[0], -sh * 0.5f).rotZ(earR[0], -sh * 0.5f); break;
    case 12: a = s.play(cur) * w;
      p.rotX(neck[0], 0.75f * a).rotX(neck[1], 0.15f * a).rotX(head, -0.1f * a); p.rotZ(head, Rigs.sin(t * 0.35f) * 0.25f * a);
      for (Part[] e : ears) p.rotX(e[0], -0.3f * a); break;
    case 13: a = s.play(cur) * w;            // long slow tongue out
      p.rotX(neck[0], -0.2f * a).rotX(neck[1], -0.1f * a).rotX(head, -0.4f * a); lick(p, a, t);
      jaw += (0.15f + Math.max(0f, Rigs.sin(t * 1.1f)) * 0.2f) * a; break;
    case 14: a = s.play(cur) * w;            // one foreleg pawing
      float st = Math.max(0f, Rigs.sin(t * 0.7f)); p.rotX(legFR, -0.8f * st * a).rotX(lowFR, 1.2f * st * a).rotX(hoofFR, -0.2f * a); p.rotZ(head, -0.15f * a); break;
    case 15: a = s.play(cur) * w;            // lie down and roll over once
      p.move(body, 0, -6.5f * a, 0);
      p.rotX(legFL, -1.2f * a).rotX(legFR, -1.2f * a).rotX(legBL, 0.9f * a).rotX(legBR, 0.9f * a);
      p.rotX(lowFL, 1.4f * a).rotX(lowFR, 1.4f * a).rotX(lowBL, 1.2f * a).rotX(lowBR, 1.2f * a);
      p.rotX(neck[0], 1.2f * a);
      // One full eased turn over the action, ending upright.
      p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f); break;
    case 16: a = Math.min(1f, s.play(cur) * 2.5f) * w;  // flop onto its side
      p.move(body, 0, -7.5f * a, 0).rotZ(body, 1.5f * a); p.rotZ(legFL, -0.2f * a).rotZ(legFR, 0.2f * a).rotZ(legBL, -0.2f * a).rotZ(legBR, 0.2f * a);
      p.rotX(neck[0], 1.2f * a); jaw += 0.2f * a; break;
    case 17: {                               // a full flip in the air
      float j = Rigs.sin(3.1415927f * s.actionT) * 9f;
      p.move(p.model.root(), 0, j * w, 0);
      p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
      p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(lowFL, 1.4f * w).rotX(lowFR, 1.4f * w);
      p.rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
      p.rotX(neck[0], 0.6f * w); break;
    }
    case 18: a = s.play(cur) * w;            // head raised, ears back, mouth open
      p.rotX(neck[0], -0.25f * a).rotX(neck[1], 0.05f * a).rotX(head, -0.45f * a);
      for (int i = 0; i < NECK; i++) p.rotZ(neck[i], Rigs.sin(t * 0.3f) * 0.03f * a);
      for (Part[] e : ears) p.rotX(e[0], -0.3f * a); jaw += (0.4f + Rigs.sin(t * 0.6f) * 0.08f) * a; break;
    case 19: a = s.play(cur) * w;            // forelegs splayed wide, long neck down to the ground
      p.rotZ(legFL, -0.42f * a).rotZ(legFR, 0.42f * a).move(body, 0, -2.2f * a, 0).rotX(body, 0.1f * a);
      p.rotX(neck[0], 1.75f * a).rotX(neck[1], 0.25f * a).rotX(neck[2], 0.15f * a).rotX(head, 0.15f * a);
      jaw += Math.max(0f, Rigs.sin(t * 1.4f)) * 0.15f * a; break;
    case 20:                                 // hide: neck and head tucked down, ears back
      p.rotX(neck[0], 1.5f * hide).rotX(neck[1], 0.15f * hide).rotX(head, -0.6f * hide);
      for (Part[] e : ears) p.rotX(e[0], -0.6f * hide); break;
    case 21: a = s.play(cur) * w;            // bouncy hops, tail up
      float dep = Math.abs(Rigs.sin(t * 0.5f)); p.move(p.model.root(), 0, dep * 3f * a, 0);
      p.rotX(legFL, -0.6f * dep * a).rotX(legFR, -0.6f * dep * a).rotX(lowFL, 1.1f * dep * a).rotX(lowFR, 1.1f * dep * a);
      p.rotX(neck[0], -0.3f * a); p.rotX(tail[0], -0.8f * a); jaw += 0.3f * a; break;
    case 22: a = s.play(cur) * w;            // neck swaying side to side
      float sw = Rigs.sin(t * 0.4f);
      for (int i = 0; i < NECK; i++) p.rotZ(neck[i], sw * 0.1f * a);
      p.rotX(neck[0], 0.45f * a).rotX(head, 0.3f * a); break;
    case 23: a = s.play(cur) * w;            // swaying dance, forelegs stepping in turn
      float beat = Rigs.sin(t * 0.45f);
      for (int i = 0; i < NECK; i++) p.rotZ(neck[i], beat * 0.10f * a);
      p.rotZ(head, -beat * 0.25f * a).rotZ(body, beat * 0.05f * a);
      p.rotX(legFL, Math.max(0f, beat) * -0.6f * a).rotX(lowFL, Math.max(0f, beat) * 1.0f * a);
      p.rotX(legFR, Math.max(0f, -beat) * -0.6f * a).rotX(lowFR, Math.max(0f, -beat) * 1.0f * a); break;
    case 24: a = s.play(cur) * w;            // head up, ears forward, tail raised
      p.rotX(neck[0], -0.2f * a).rotX(head, -0.1f * a);
      for (Part[] e : ears) p.rotX(e[0], 0.4f * a);
      p.rotX(tail[0], -0.5f * a); break;
    // Unlike its neighbours, this case is not scaled by standW.
    case 25: a = s.play(cur);                // head tipped back, mouth wide open
      p.rotX(neck[0], -0.12f * a).rotX(head, -0.5f * a); jaw += 0.75f * a; break;
    case 26: {                               // rise, a hug with the neck wrapped aside, then a lick
      float u = s.actionT;
      // Rise eases up over the first 12% and drops back by 20%. The hug ramps in from 15% to 30%,
      // holds to 58% and fades by 68%. The lick ramps in from 60% to 70%, holds to 92% and fades
      // out by the end. Blinking keeps the eyes shut from 20% to 60%.
      float rise = u < 0.12f ? Rigs.ease(u / 0.12f) : u < 0.2f ? 1f - (u - 0.12f) / 0.08f : 0f;
      float hug = u < 0.15f ? 0f
            : u < 0.3f ? Rigs.ease((u - 0.15f) / 0.15f)
            : u < 0.58f ? 1f : u < 0.68f ? 1f - (u - 0.58f) / 0.1f : 0f;
      float lk = u < 0.6f ? 0f
            : u < 0.7f ? Rigs.ease((u - 0.6f) / 0.1f) : u < 0.92f ? 1f : 1f - (u - 0.92f) / 0.08f;
      p.rotX(neck[0], -0.3f * rise * w).rotX(head, -0.2f * rise * w);
      p.rotX(neck[0], 0.8f * hug * w);
      for (int i = 0; i < NECK; i++) p.rotY(neck[i], (0.3f + Rigs.sin(t * 0.3f) * 0.03f) * hug * w).rotX(neck[i], 0.08f * hug * w);
      p.rotY(head, 0.5f * hug * w).rotZ(head, 0.35f * hug * w).rotX(head, 0.2f * hug * w);
      for (Part[] e : ears) p.rotX(e[0], -0.35f * hug * w);
      p.rotX(neck[0], 0.2f * lk * w).rotX(head, (-0.35f + Rigs.sin(t * 1.2f) * 0.12f) * lk * w);
      lick(p, lk * w, t);
      jaw += 0.4f * lk * w;
      p.rotX(tail[0], -0.4f * (hug + lk) * w); break;
    }
    case 28: a = Math.min(1f, s.play(cur) * 3f) * w; // neck down, forelegs stepping with the walk
      float st4 = Math.max(0f, -Rigs.cos(s.walkPhase)), st5 = Math.max(0f, Rigs.cos(s.walkPhase));
      p.rotX(neck[0], 0.8f * a).rotX(neck[1], 0.15f * a).rotX(head, -0.3f * a);
      p.rotX(legFL, -0.45f * st4 * a).rotX(lowFL, 1.1f * st4 * a).rotX(legFR, -0.45f * st5 * a).rotX(lowFR, 1.1f * st5 * a);
      for (Part[] e : ears) p.rotX(e[0], 0.3f * a); break;
    default: break;
   }
   // Spin and leaps — compose the jump curve onto the rig and tuck the legs.
   if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
   // Action 9 arcs to a height of 5 at mid-action and also carries the rig forward up to 5 units
   // in z.
   float j = cur == 5 ? Rigs.jump(s, 6f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 5f : 0f;
   if (j > 0) {
      p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 5f * w : 0);
      // The legs are fully tucked once the jump height reaches 3.
      float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;
      p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(lowFL, 1.3f * tuck).rotX(lowFR, 1.3f * tuck);
      p.rotX(legBL, 0.6f * tuck).rotX(legBR, 0.6f * tuck); p.rotX(neck[0], -0.2f * tuck);
      if (cur == 9) p.rotX(body, (0.25f - 0.5f * s.actionT) * w);
   }
   return jaw;
  }

  /** Stick the long tongue out and flick it (only when strong enough to show). */
  private void lick(Pose p, float a, float t) {
   // Below 0.05 the tongue isn't shown, so a barely started lick stays hidden.
   if (a < 0.05f) return;
   p.show(tongue, true);
   p.rotX(tongue, (-0.25f + Rigs.sin(t * 1.2f) * 0.2f) * a);
   p.rotX(tongue2, (-0.3f + Rigs.sin(t * 1.2f - 0.8f) * 0.35f) * a);
   // The tongue stretches from 0.4 to full length as a goes from 0 to 1.
   float sc = 0.4f + 0.6f * a;
   p.scale(tongue, 1, 1, sc);
  }

  @Override protected void portraitTune(Portrait p) { p.yaw = 30f; p.level = 0.6f; p.zoom = 0.85f; }
  @Override public float height() { return 28f; }
  @Override public float radius() { return 7f; }
}
