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
 * The phoenix: a perching fire bird with beady eyes, a small hooked beak, a nape crest of three
 * flame tufts, wings, and three tail ribbons that each end in an ember drop.
 *
 * <p>Three {@link Coat coats} - flamme (red/gold), azur (blue) and aurore (teal/mint with
 * four-band ribbons and fireflies); any other id derives a coat from its palette. The phoenix is
 * {@link #alwaysGlow}. Its signature flares the body, lights flames on the wings and lets a rain
 * of embers fall.
 */
public final class Phenix extends VanillaSpecies {

  /** A coat: feathers, breast, flame, beak, the ribbon band materials (several on a banded coat), eye colors. */
  public record Coat(Mat feather, Mat breast, Mat flame, Mat beak, Mat[] ribbon,
                     int iris, int liner, int fireflies) {}

  /** A material of the eye kind with the given tones. */
  private static Mat plain(String n, int... t) { return new Mat(n, Mat.Kind.EYE, t); }

  /**
   * BEAK is shared by every coat, derived ones included.
   */
  private static final Mat BEAK = plain("phoenixBeak",
      0x7A4E10, 0xAE7818, 0xD8A228, 0xF0C44A, 0xFFE27A);
  private static final Mat FIRE = plain("phoenixFlame",
      0xA82A10, 0xDC4A18, 0xFF8A2A, 0xFFC24E, 0xFFF0A0);

  /** The red/gold phoenix. */
  public static final Coat FLAMME = new Coat(
      Mat.feather("phoenixRed", 0x4E0E0E, 0x7A1A14, 0xA82A1C, 0xD03E22, 0xEC6A32),
      Mat.feather("phoenixGold", 0x8A4A10, 0xC0701A, 0xE89A28, 0xFFBE48, 0xFFE07A),
      FIRE, BEAK, new Mat[] { FIRE }, 0xFFD040, 0x3A0A0A, 0);

  private static final Mat AZUR_FLAME = plain("azurFlame",
      0x1428A8, 0x2048E0, 0x3C78FF, 0x82B0FF, 0xE4EEFF);
  /** The blue phoenix. */
  public static final Coat AZUR = new Coat(
      Mat.feather("azurBlue", 0x0A1240, 0x121E62, 0x1C2C86, 0x283CA4, 0x3A52BE),
      Mat.feather("azurBreast", 0x1E3494, 0x2A48B8, 0x3E62D6, 0x5A80EA, 0x86A6F6),
      AZUR_FLAME, BEAK, new Mat[] { AZUR_FLAME },
      0xFFE060, 0x060A2A, 0);

  private static final Mat AURORA_FLAME = plain("auroraFlame",
      0x1E8A78, 0x2EB894, 0x5ADDB0, 0x9AF2D0, 0xE8FFF4);
  /** The aurora phoenix: teal/mint feathers, four-band ribbons and fireflies. */
  public static final Coat AURORE = new Coat(
      Mat.feather("auroraTeal", 0x0C3E3A, 0x145A52, 0x22806E, 0x38AA90, 0x6AD0B4),
      Mat.feather("auroraMint", 0x5AAA90, 0x7ACCAE, 0xA0F0D0, 0xC8FAE6, 0xF0FFF8),
      AURORA_FLAME, BEAK,
      new Mat[] {
          plain("auroraGreen", 0x1E8A5A, 0x2EB874, 0x50E096, 0x8AF4BA, 0xD4FFE6),
          plain("auroraCyan", 0x1A7A9A, 0x2AA4C4, 0x4ED0EC, 0x8CEAFA, 0xDAFAFF),
          plain("auroraViolet", 0x5A3AA8, 0x7A56CC, 0xA07EEC, 0xC8A8FA, 0xF0E0FF),
          plain("auroraPink", 0xA8386E, 0xD05A92, 0xF07EB4, 0xFFAAD2, 0xFFE4F0) },
      0xFF70C0, 0x0A2A2A, 0x80FFD0);

  /** Real companion ids mapped onto their phoenix coats. */
  public static final Map<String, Coat> COATS = Map.of(
      "phenix_flamme", FLAMME,
      "phenix_azur", AZUR,
      "phenix_aurore", AURORE);

  /** The coat for a companion id, falling back to a coat derived from the hash palette. */
  public static Coat coat(String id, int[] palette) {
    // Map.of maps throw NullPointerException on get(null), so a null id has to skip the lookup and
    // go straight to the palette fallback.
    Coat c = id == null ? null : COATS.get(id);
    if (c != null) return c;
    // The palette needs at least four entries: [0] feathers and liner, [1] breast and flame base,
    // [2] flame top, [3] iris. A null or shorter palette falls back to FLAMME.
    if (palette != null && palette.length >= 4) {
      // Five-step flame ramp from dark to bright: palette[1] at 60% and 80%, palette[1], a half
      // mix with palette[2], then palette[2].
      Mat f = new Mat("flame", Mat.Kind.EYE,
          new int[] { Col.shade(palette[1], 0.6f), Col.shade(palette[1], 0.8f), palette[1],
              Col.mix(palette[1], palette[2], 0.5f), palette[2] });
      return new Coat(Mat.derived("feather", Mat.Kind.FEATHER, palette[0]),
          Mat.derived("breast", Mat.Kind.FEATHER, palette[1]),
          f, BEAK, new Mat[] { f }, palette[3], Col.shade(palette[0], 0.3f), 0);
    }
    return FLAMME;
  }

  public Phenix() { super("phenix"); }

  @Override
  public boolean alwaysGlow() { return true; }

  @Override
  public int fireflyColor(String companionId) {
    // Only the named coats carry a firefly color, and only AURORE's is non-zero. Derived coats and
    // unknown ids return 0.
    Coat c = companionId == null ? null : COATS.get(companionId);
    return c == null ? 0 : c.fireflies;
  }

  @Override
  protected void portraitTune(Portrait p) { p.margin = 1.0f; }

  // Segments per tail ribbon.
  private static final int[] RIBBON_N = { 4, 5, 4 };
  private static final int FLAMES = 4;
  private static final int FALL = 3;

  // Rig handles set in define(), read in animate().
  private Part body, chest, neckP, head, jaw;
  private Part wingL, wingR, handL, handR;
  private Part footR, footL, legR, legL;
  private final Part[] crest = new Part[3];
  private final Part[] flames = new Part[FLAMES];
  private final Part[] fall = new Part[FALL];
  private Part crestTip;
  private final Part[][] ribbon = new Part[3][];
  private final Part[] drops = new Part[3];
  private Eye eyeR, eyeL;

  // Shared cube handles repainted per coat.
  private Cube trunk, breastC, neckC, skull, beak, hook, jawC;
  private Cube crestSide, crestMid, crestTipC;
  private Cube shin, foot, cov, sec, pcov, prim;
  private Cube segC, drop, flameC, featherC;

  // PERCH: perch pitch in degrees of the body, head and legs.
  private static final float HAND_Y = -0.3f, PERCH = 14f;

  @Override
  protected void define(CompanionModel m) {
    Part root = m.root();
    // The body is tipped forward by PERCH degrees. Head and legs below add +PERCH back so they
    // stay upright.
    body = root.child("body", 0f, 5f, 0f).rot(-PERCH, 0f, 0f);                // bird tip forward
    chest = body.child("chest", 0f, 0f, 0f);
    trunk = chest.cube("trunk", -3f, -2f, -3f, 6f, 5f, 6f);
    breastC = chest.cube("breast", -2f, -2f, 3f, 4f, 4f, 1f).hide(Face.BACK);   // belly panel; back turned inward
    neckP = body.child("neck", 0f, 3f, 0f);
    gear(neckP, 3f, -1.5f, -3f, 4f, 1, true);
    medalAnchor = -1.5f;
    scarfStandoff = 0.5f;
    scarfKnotZ = 2.5f;
    scarf(neckP, 3f, -2.5f, -3f, 4f);
    head = body.child("head", 0f, 4.5f, 1f).rot(PERCH, 0f, 0f);           // carried upright on the tipped trunk
    neckC = head.cube("neck", -1.5f, -2.5f, -1.5f, 3f, 3f, 3f).hide(Face.TOP);  // nape plugs into the body
    skull = head.cube("skull", -2.5f, 0f, -2f, 5f, 4f, 4f);
    beak = head.cube("beak", -1f, 1f, 2f, 2f, 1f, 2f).hide(Face.BACK);          // upper beak juts forward
    hook = head.cube("hook", -1f, 0f, 3f, 2f, 1f, 1f).hide(Face.BACK, Face.TOP);
    jaw = head.child("jaw", 0f, 1f, 2f);
    jawC = jaw.cube("jaw", -0.5f, -1f, 0f, 1f, 1f, 1f).hide(Face.BACK);
    Part sockR = head.child("sockR", -2.5f, 0f, 0f).rot(0f, -90f, 0f);
    Part sockL = head.child("sockL", 2.5f, 0f, 0f).rot(0f, 90f, 0f);
    eyeR = eye(sockR, "eyeR", 0f, 3f, 2f, 2f, 0f, 1f, 1f, 0, 0);
    eyeL = eye(sockL, "eyeL", -2f, 3f, 2f, 2f, 0f, -2f, 1f, 0, 0);
    // Three flame tufts fanned along a nape crest, mirrored.
    for (int i = 0; i < 3; i++) {
      // cx is -1, 0, 1. The middle tuft sits 0.5 further forward and pitches -38 degrees, the side
      // tufts -26, rolled ±16.
      float cx = (i - 1) * 1f;
      crest[i] = head.child("crest" + i, cx, 4f, 0.5f - Math.abs(cx) * 0.5f)
          .rot(-38f + Math.abs(cx) * 12f, 0f, -cx * 16f);
      if (i == 1) {
        crestMid = crest[i].cube("crestMid", -0.5f, -0.5f, -0.5f, 1f, 3f, 1f).hide(Face.BOTTOM);
      } else if (i == 0) {
        crestSide = crest[i].cube("crestSide", -0.5f, -0.5f, -0.5f, 1f, 3f, 1f).hide(Face.BOTTOM);
      } else {
        // crestSide exists by now because i = 0 runs first. Tuft 2 mirrors it.
        crest[i].mirror(crestSide, -0.5f, -0.5f, -0.5f);
      }
    }
    // Tip flare hangs from the middle tuft.
    crestTip = crest[1].child("crestTip", 0f, 2.5f, 0f).rot(-30f, 0f, 0f);
    crestTipC = crestTip.cube("crestTip", -0.5f, 0f, -0.5f, 1f, 2f, 1f).hide(Face.BOTTOM);
    // Legs: shin and slab foot (FRONT shows a two-toe front row).
    legR = body.child("legR", -1.5f, -2f, 0.5f).rot(PERCH, 0f, 0f);
    shin = legR.cube("shin", -0.5f, -2f, -0.5f, 1f, 3f, 1f).hide(Face.TOP);
    footR = legR.child("footR", 0f, -2f, 0f);
    foot = footR.cube("foot", -1f, -1f, -1f, 2f, 1f, 3f);
    legL = body.child("legL", 1.5f, -2f, 0.5f).rot(PERCH, 0f, 0f);
    legL.mirror(shin, -0.5f, -2f, -0.5f);
    footL = legL.child("footL", 0f, -2f, 0f);
    footL.mirror(foot, -1f, -1f, -1f);
    // Wing: coverts and secondaries on the arm, primary coverts and primaries on the hand.
    wingL = body.child("wingL", 3.5f, 2.5f, 1.5f);                              // offset shoulder, tracks the tipped body
    cov = wingL.cube("cov", 0f, -0.5f, -2f, 4f, 1f, 2f);
    sec = wingL.cube("sec", 0f, 0f, -6f, 4f, 0f, 4f);
    handL = wingL.child("handL", 4f, 0f, 0f);
    pcov = handL.cube("pcov", 0f, -0.5f, -2f, 2f, 1f, 2f);
    prim = handL.cube("prim", 0f, -0.3f, -5f, 7f, 0f, 5f);
    wingR = body.child("wingR", -3.5f, 2.5f, 1.5f);                             // offset shoulder, tracks the tipped body
    wingR.mirror(cov, -4f, -0.5f, -2f);
    wingR.mirror(sec, -4f, 0f, -6f);
    handR = wingR.child("handR", -4f, 0f, 0f);
    handR.mirror(pcov, -2f, -0.5f, -2f);
    handR.mirror(prim, -7f, -0.3f, -5f);
    // Four flame tufts on the wings: one per hand and one per arm, mirrored L/R (even = left).
    // Hidden until the signature shows them.
    for (int i = 0; i < FLAMES; i++) {
      // i = 0 handL, 1 handR, 2 wingL, 3 wingR. Odd indices are negated in x, giving ±5 on the
      // hands and ±2 on the arms.
      Part host = i < 2 ? (i == 0 ? handL : handR) : (i == 2 ? wingL : wingR);
      float sx = (i == 1 || i == 3) ? -1f : 1f;
      flames[i] = host.child("flame" + i, sx * (i < 2 ? 5 : 2), 0f, -4f).hidden();
      // All four tufts share flameC, so one fill paints every wing flame.
      if (i == 0) flameC = flames[i].cube("flame", -1f, 0f, -1f, 2f, 3f, 2f);
      else flames[i].share(flameC, -1f, 0f, -1f);
    }
    // Falling embers: three feathers of one shared cube that fall during the signature.
    for (int i = 0; i < FALL; i++) {
      // The embers hang from the root rather than the body, so body pitch, roll and bounce do not
      // carry them.
      fall[i] = root.child("fall" + i, 0f, 8f, 0f).hidden();
      if (i == 0) featherC = fall[i].cube("feather", -0.5f, 0f, -1.5f, 1f, 0f, 3f);
      else fall[i].share(featherC, -0.5f, 0f, -1.5f);
    }
    // Tail: three ribbons of chained segments, each ending in a diamond drop. ribbon[k] is the
    // per-segment part list; drops[k] the tip. Length varies per ribbon (see RIBBON_N).
    for (int k = 0; k < 3; k++) {
      int n = RIBBON_N[k];
      ribbon[k] = new Part[n];
      Part parent = body;
      for (int i = 0; i < n; i++) {
        // The first segment hangs from the hips, fanned out per ribbon; each next trails off the
        // previous one's end.
        float rx = (i == 0) ? -22f : 11f;
        // First segments sit at x -1.5, 0 and 1.5 with yaw -16, 0 and 16 degrees and pitch -22.
        // Each later one hangs at z -3, the end of its 3-deep predecessor, and pitches +11.
        Part seg = (i == 0)
            ? parent.child("ribbon" + k, (k - 1) * 1.5f, -0.5f, -3f).rot(rx, (k - 1) * 16f, 0f)
            : parent.child("ribbon" + k + "_" + i, 0f, 0f, -3f).rot(rx, 0f, 0f);
        // The segment cube is created once, on ribbon 0's first segment, and shared by all
        // thirteen segments (4 + 5 + 4). Painting segC paints them all.
        if (segC == null) segC = seg.cube("seg", -1f, -0.5f, -3f, 2f, 1f, 3f).hide(Face.FRONT, Face.BACK);
        else seg.share(segC, -1f, -0.5f, -3f);
        ribbon[k][i] = seg;
        parent = seg;
      }
      // The drop attaches at the end of the last segment.
      Part tip = parent.child("drop" + k, 0f, 0f, -3f);
      drops[k] = tip;
      if (drop == null) drop = tip.cube("drop", -1.5f, -0.5f, -3f, 3f, 1f, 3f);
      else tip.share(drop, -1.5f, -0.5f, -3f);
    }
  }

  @Override
  protected void paintCoat(Painter p, PixelPainter x, String companionId) {
    Coat c = coat(companionId, p.look.palette());
    Mat fe = c.feather, br = c.breast, fl = c.flame;
    // Trunk: breast on the belly and the middle of the front, feathers elsewhere.
    p.fill(trunk, t -> (t.face == Face.BOTTOM || (t.face == Face.FRONT && t.i >= 1 && t.i <= 4))
        ? x.c(br, t) : x.c(fe, t));
    p.fill(breastC, t -> x.c(br, t, t.face == Face.TOP ? 1 : 0));
    p.fill(skull, t -> x.c(fe, t, t.face == Face.BOTTOM ? -1 : 0));
    p.fill(neckC, t -> t.face == Face.FRONT ? x.c(br, t) : x.c(fe, t, t.face == Face.BOTTOM ? -1 : 0));
    // Beak: bright ridge up top, dark underside.
    p.fill(beak, t -> t.face == Face.BOTTOM ? 0x2A1810
        : c.beak.tone(t.face == Face.TOP ? 4 : (t.face == Face.LEFT || t.face == Face.FRONT ? 3 : 2)));
    p.fill(hook, t -> t.face == Face.BOTTOM ? 0x3A2410
        : c.beak.tone(t.face == Face.LEFT || t.face == Face.FRONT ? 3 : 2));
    // Jaw: a dark throat on top, the darkest beak tone beneath.
    p.fill(jawC, t -> t.face == Face.TOP ? 0x5A2A20 : c.beak.tone(0));
    // Crest tufts: flame up the length, dark at the base.
    p.fill(crestSide, t -> flameC(c, t, 0.35f + t.ly * 0.22f));
    p.fill(crestMid, t -> flameC(c, t, 0.3f + t.ly * 0.15f));
    p.fill(crestTipC, t -> flameC(c, t, 0.75f + t.ly * 0.12f));
    // Legs and toed feet in the beak material.
    p.fill(shin, t -> c.beak.tone(t.face == Face.LEFT || t.face == Face.FRONT ? 2 : 1));
    p.fill(foot, t -> c.beak.tone(t.face == Face.TOP ? 3 : 2));
    x.stamp(foot, Face.FRONT, 0, 0, new String[] { "kk" }, PixelPainter.pal('k', 0x2A1A14));
    // Wings: coverts in the feather color, masked secondaries and primaries with glowing flame tips.
    p.fill(cov, t -> x.c(fe, t, t.face == Face.FRONT ? 1 : (t.face == Face.BOTTOM ? -1 : 0)));
    p.fill(pcov, t -> x.c(fe, t, t.face == Face.BOTTOM ? -1 : 0));
    p.fill(sec, t -> wingC(c, t, SEC_MASK, false));
    p.fill(prim, t -> wingC(c, t, PRIM_MASK, true));
    // Wing flame tufts: bright at the base, a little darker above, corners cut off.
    p.fill(flameC, t -> {
      // Column count of the face. The small epsilon keeps a width like 2.0000001 at 2 columns
      // instead of ceil giving 3.
      int n = (int) Math.ceil(t.fw - 0.001f);
      // On side faces, the bottom row's first and last columns are cleared to round the tuft's
      // base.
      if (t.side() && t.j == 0 && (t.i == 0 || t.i == n - 1)) { t.alpha = 0; return 0; }
      int flame = fl.tone(t.j <= 1 ? 4 : 3);
      t.glow = flame; t.glowA = 0.8f;
      return flame;
    });
    // Falling embers: a feather with a flame-colored end and one corner cut off.
    p.fill(featherC, t -> {
      if (t.i == 0 && t.j == 0) { t.alpha = 0; return 0; }
      return t.j >= 2 ? fl.tone(3) : fe.tone(3);
    });
    p.fill(segC, t -> ribbonC(c, t));
    // Tail drops: a glowing diamond in the last ribbon band, brightest at the core.
    p.fill(drop, t -> {
      keepXZ(t, "_#_", "###", "_#_");
      // The last band is the flame on single-band coats and pink on AURORE.
      Mat m = c.ribbon[c.ribbon.length - 1];
      // The middle texel of the 3×3 diamond: |lx| < 0.6 and lz between -2.2 and -0.8.
      boolean core = Math.abs(t.lx) < 0.6f && t.lz > -2.2f && t.lz < -0.8f;
      int flame = m.tone(core ? 4 : 3);
      t.glow = flame; t.glowA = core ? 0.65f : 0.45f;
      return flame;
    });
    // Eyelids in the feather color; the liner draws the top row of the upper lid's FRONT face.
    for (Eye e : new Eye[] { eyeR, eyeL }) {
      // The liner row is the topmost texel row, ceil(fh) - 1, of the upper lid's front face only.
      p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? c.liner : x.c(fe, t));
      p.fill(e.lowerCube, t -> x.c(fe, t));
      p.fill(e.pupilCube, t -> 0x100808);
    }
    // Iris markings on both skull sides.
    Map<Character, Integer> eh = PixelPainter.pal('I', c.iris, 'h', 0xFFF8F0,
        'd', Col.shade(c.iris, 0.5f), 'k', c.liner, 'f', fl.tone(3));
    // The right side uses the reversed rows and a one-texel shift so the two markings mirror each
    // other.
    x.stamp(skull, Face.LEFT, 0, 1, new String[] { "Ihk", "dIf" }, eh);
    x.stamp(skull, Face.RIGHT, 1, 1, new String[] { "khI", "fId" }, eh);
  }

  // Wing feather masks, one string per texel row ('#' = feather, '_' = clear).
  private static final String[] SEC_MASK = { "#_#_", "####", "####", "####" };
  private static final String[] PRIM_MASK = { "###_____", "#####___", "####____", "######__", "#####_#_" };

  private static int flameC(Coat c, Texel t, float k) {
    // k is clamped to 0..1. Below 0.4 the texel is plain feather with no glow. Above it, glow
    // strength runs linearly from 0.25 at k = 0.4 to 0.7 at k = 1. Example: a side tuft at ly = 2
    // gives k = 0.79, flame tone 3, glowA ≈ 0.54.
    k = Math.max(0f, Math.min(1f, k));
    if (k < 0.4f) return c.feather.tone(3);            // feathered base
    int tone = k < 0.6f ? 2 : (k < 0.8f ? 3 : 4);
    int col = c.flame.tone(tone);
    t.glow = col;
    t.glowA = 0.25f + 0.45f * (k - 0.4f) / 0.6f;
    return col;
  }

  /** Wing feather shading through a mask: {@code hand} feathers glow at each row's tip, arm
   *  feathers glow on their last rows, with a flame band before plain feathers. */
  private static int wingC(Coat c, Texel t, String[] mask, boolean hand) {
    int row = t.j, col = t.i;
    // Texels outside the mask, including columns past the end of a mask row, are made transparent.
    if (row < mask.length && col < mask[row].length() && mask[row].charAt(col) == '#') {
      // Depth counts rows up from the last mask row. With the four-row SEC_MASK, row 0 has depth 3
      // and glows at tone 4, row 1 is the flame band, and rows 2–3 alternate feather tones by
      // column.
      int depth = mask.length - 1 - row;
      if (hand) {
        // Index one past this row's last '#'. Example: for "#####_#_", len = 7. Column 6 is the
        // burning tip, column 4 is ember rim, and column 5 is cleared by the mask. For "###_____",
        // column 2 is the tip but stays ember rim because col < 3.
        int len = mask[row].lastIndexOf('#') + 1;      // this row's feather tip
        int fromTip = len - 1 - col;
        if (fromTip <= 0 && col >= 3) return glowTone(c, t, 4, 0.55f);   // burning tip
        if (fromTip <= 2 && col >= 2) return glowTone(c, t, 3, 0.3f);    // ember rim before the tip
        return (row & 1) == 1 ? c.feather.tone(3) : c.flame.tone(1);     // alternating feather and flame rows
      }
      if (depth >= 3) return row == 0 ? glowTone(c, t, 4, 0.5f) : glowTone(c, t, 3, 0.3f);
      if (depth == 2) return c.flame.tone(2);
      return (col & 1) == 0 ? c.feather.tone(3) : c.feather.tone(2);
    }
    t.alpha = 0;
    return 0;
  }

  /** A flame tone that glows at a fixed strength. */
  private static int glowTone(Coat c, Texel t, int tone, float a) {
    int col = c.flame.tone(tone);
    t.glow = col;
    t.glowA = a;
    return col;
  }

  /** The ribbons: toned by face with a bright dot along the top; banded coats cycle the bands
   *  along the length and glow. */
  private static int ribbonC(Coat c, Texel t) {
    Mat m = c.ribbon[0];
    // More than one ribbon material marks a banded coat. Only those cycle bands and glow;
    // single-band coats use their one flame material unlit.
    boolean aurora = c.ribbon.length > 1;
    int tone = t.face == Face.BOTTOM ? 1 : (t.side() ? 2 : 3);
    if (t.face == Face.TOP && Math.abs(t.lx) < 0.6f && t.i == 1) tone = 4;   // the dot
    if (aurora) {
      // floorMod keeps the band index in range even when -lz is negative. Example with four bands:
      // lz = -2.5 gives floor(2.5) = 2, the violet band, and lz = -0.5 gives band 0.
      int band = Math.floorMod((int) Math.floor(-t.lz), c.ribbon.length);
      m = c.ribbon[band];
      t.glow = m.tone(3);
      t.glowA = 0.3f;
    }
    return m.tone(tone);
  }

  /** Clears texels outside an X/Z mask: rows along Z, columns along X, counted from the cube's
   *  corner and clamped to its size; '#' keeps. */
  private static void keepXZ(Texel t, String... rows) {
    Cube cb = t.cube;
    // Sizes are rounded and kept at least 1, so a zero-thickness cube still maps to one column or
    // row. The +0.001 stops floor dropping a texel that sits just below an integer.
    int w = Math.max(1, Math.round(cb.w)), d = Math.max(1, Math.round(cb.d));
    // Example on the 3×3 drop (x from -1.5): lx = 0 gives col floor(1.5) = 1, the middle column,
    // so "_#_" keeps it.
    int col = Math.max(0, Math.min(w - 1, (int) Math.floor(t.lx - cb.x + 0.001f)));
    int row = Math.max(0, Math.min(d - 1, (int) Math.floor(t.lz - cb.z + 0.001f)));
    // Rows or columns the mask does not reach are cleared as well.
    if (row >= rows.length || col >= rows[row].length() || rows[row].charAt(col) != '#') t.alpha = 0;
  }

  /**
   * Reused output buffer for expression(): [0] blink, [1] squint.
   */
  private final float[] lids = new float[2];
  /** Wing drivers: reset in animate(), raised by the action passes, read by poseWings(). */
  private float wOpen, wRaise, wHand, wBeat;

  @Override
  public void animate(Pose p, AnimState s) {
    float t = s.time;
    final boolean d = s.detail;
    final int cur = d ? s.current() : 0;
    // fly is clamped to 0..1. Every rest-only weight below is multiplied by rest, so a fully
    // flying bird never sits, sleeps or acts.
    final float fly = Rigs.clamp(s.fly, 0f, 1f);          // 0 perching, 1 flying
    final float rest = 1f - fly;
    // A nap reaches full weight at a third of action 27's play weight, via the ×3 capped at 1.
    // Sleep also cancels sitting through sitW.
    final float sleepW = Math.max(Rigs.ease(s.sleep),
        d ? Math.min(1f, s.play(27) * 3f) : 0f) * rest;   // action 27 nap (d) or sleep
    final float sitW = Rigs.ease(s.sit) * rest * (1f - sleepW);         // sitting
    final float awake = 1f - sleepW;
    final float perch = rest * awake;                     // idle life shows when awake AND not flying
    final float happy = s.happy * perch;                  // "show off" lift
    final float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

    // Wing drivers start from flight; the passes below add to them.
    wOpen = fly; wRaise = 0f; wHand = 0f; wBeat = 0f;
    // Flapping weight while flying; the rest of the flight glides.
    final float flapW = d ? RigsFantastique.flapWeight(t, s.seed, s.walkSpeed) * fly : fly;
    // The hand beat trails the arm by 0.9 rad of phase.
    final float beat = Rigs.sin(t * 0.5f), beatH = Rigs.sin(t * 0.5f - 0.9f);   // hand lags
    final float cruise = Rigs.clamp(s.walkSpeed, 0f, 2f) * 0.5f * fly;          // forward lean
    if (fly > 0.001f) {
      // In flight: bob with the beat, drift while gliding, level out, lean into speed, climb and turns.
      final float glide = 1f - flapW / Math.max(0.001f, fly);
      p.move(body, 0f, -beat * 0.5f * flapW + Rigs.sin(t * 0.09f) * 0.4f * glide * fly, 0f);
      // At fly = 1 this adds back the full perch pitch and levels the body. Line 397 removes the
      // head's counter-tilt to match.
      p.rotX(body, rad(PERCH) * fly + 0.15f * cruise - Rigs.clamp(s.vy * 1.5f, -0.3f, 0.3f) * fly);
      p.rotX(head, -rad(PERCH) * fly - 0.1f * cruise);
      p.rotZ(body, -Rigs.clamp(s.turn * 3f, -0.4f, 0.4f) * fly);
      // Legs tuck back.
      p.rotX(legR, 1.1f * fly).rotX(legL, 1.1f * fly);
      wBeat = flapW;
    }

    // Walk: alternating legs, the body rocks and bobs.
    final float walk = Rigs.clamp(s.walkSpeed, 0f, 1.6f) * perch;
    if (walk > 0.001f) {
      float ph = s.walkPhase;
      p.rotX(legR, Rigs.sin(ph) * .5f * walk).rotX(legL, -Rigs.sin(ph) * .5f * walk);
      p.rotZ(body, Rigs.sin(ph) * .08f * walk).move(body, 0, Math.abs(Rigs.sin(ph)) * .5f * walk, 0);
    }

    // Breathing: a chest swell, slower and bigger while asleep.
    float breath = Rigs.sin(t * .11f) * 0.016f * awake + Rigs.sin(t * .06f) * 0.03f * sleepW;
    // Breath scales height fully and width and depth at 60%.
    p.scale(chest, 1 + breath * 0.6f, 1 + breath, 1 + breath * 0.6f);
    // Head follows the look target.
    p.rotY(head, Rigs.clamp(s.headYaw, -1.3f, 1.3f) * 0.9f * awake);
    p.rotX(head, Rigs.clamp(s.headPitch, -0.7f, 0.8f) * 0.6f * awake);
    if (d && rest > 0.01f) {
      p.rotZ(head, Rigs.curiousTilt(t, s.seed) * 1.3f * perch);              // curious head-tilt
      float sh = Rigs.pulse(t, s.seed, 83, 190f, 10f) * perch;               // occasional wing shift
      wOpen += 0.15f * sh;
    }
    if (happy > 0.001f) {
      p.rotX(head, rad(-10f) * happy);
      wOpen += 0.15f * happy; wBeat = Math.max(wBeat, 0.12f * happy);
    }

    // Crest tufts: flicker, follow the springs, lean back with speed and tip over while asleep.
    for (int i = 0; i < 3; i++) {
      float fl = d ? (Rigs.sin(t * 0.55f + i * 2.1f) + 0.5f * Rigs.sin(t * 1.3f + i)) : 0f;   // independent flicker
      p.rotZ(crest[i], fl * 0.05f)
          .rotX(crest[i], -bob * 0.3f - surge * 0.3f - 0.30f * cruise + 0.4f * sleepW + fl * 0.04f);
    }
    // A shared pulse swells the crest tip and the ribbon drops.
    float pulse = Rigs.sin(t * 0.15707964f) * 0.5f + 0.5f;
    if (d) p.scale(crestTip, 1 + 0.12f * pulse, 1 + 0.22f * pulse, 1 + 0.12f * pulse);
    // Tail ribbons: a travelling wave down each one, spring sway and bob, straightening in flight.
    for (int k = 0; k < 3; k++) {
      Part[] rb = ribbon[k];
      for (int i = 0; i < rb.length; i++) {
        float lag = i * 0.7f + k * 1.3f;
        float wave = Rigs.sin(t * .09f - lag) * .07f * (1 + i * .2f)
            + Rigs.sin(t * .21f - lag) * .05f * fly;
        // The first two segments follow the sway spring, the later ones the tip spring.
        p.rotY(rb[i], wave - (i < 2 ? sway * 0.3f : swayTip * 0.3f));
        p.rotX(rb[i], bob * 0.12f + beat * 0.05f * flapW + Rigs.sin(t * .13f - lag) * .04f);
        // In flight each segment cancels most of its rest angle.
        p.rotX(rb[i], -rb[i].restX() * fly * (i == 0 ? 0.75f : 0.9f));
      }
      p.rotX(rb[0], 0.2f * happy);                                              // lifted when happy
      if (d) p.scale(drops[k], 1 + 0.2f * pulse, 1, 1 + 0.25f * pulse);
    }

    // Sit settles the body and tucks the legs. Sleep settles lower and turns the head back over
    // the body.
    if (sitW > 0.001f) {
      // Sitting adds half the perch pitch. Sleep below adds the full pitch and settles lower.
      p.move(body, 0f, -1f * sitW, 0f).rotX(body, rad(PERCH) * 0.5f * sitW);
      p.rotX(legR, -0.6f * sitW).rotX(legL, -0.6f * sitW);
    }
    if (sleepW > 0.001f) {
      p.move(body, 0f, -1.4f * sleepW, 0f).rotX(body, rad(PERCH) * sleepW);
      p.scale(chest, 1 + 0.05f * sleepW, 1 - 0.03f * sleepW, 1 + 0.05f * sleepW);
      // Head turned -120 degrees toward the tail, pitched +25 and lowered onto the body.
      p.rotY(head, rad(-120f) * sleepW).rotX(head, rad(25f) * sleepW)
          .move(head, 0, -0.8f * sleepW, -0.8f * sleepW);
      p.rotX(legR, -0.8f * sleepW).rotX(legL, -0.8f * sleepW);
    }

    // Actions pose the body and return the beak opening; the wings are posed from the drivers.
    float jawOpen = 0f;
    // Actions run only in detail mode. Without detail cur is 0, so the eyelid overrides below
    // never fire either.
    if (d) jawOpen = actions(p, s, cur, perch);
    // Summed beak openings are capped at 0.8 rad.
    p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.8f));
    poseWings(p, t, beat, beatH);

    // Eyelids: the expression, overridden by some actions.
    expression(s, lids);
    float blink = lids[0], squint = lids[1];
    // These actions force the eyes shut, 18 and 20 at least half shut, and 24 and 26 fully open
    // regardless of expression.
    if (cur == 12 || cur == 25 || cur == 27 || cur == 8 || cur == 16) blink = 1f;
    if (cur == 18 || cur == 20) blink = Math.max(blink, 0.5f);
    if (cur == 24 || cur == 26) { squint = 0f; blink = 0f; }
    poseEye(p, eyeR, blink, squint, 0);
    poseEye(p, eyeL, blink, squint, 0);

    // Gear follows the flight lean.
    poseGear(p, s, 0f, 0.3f * cruise);
  }

  /**
   * Wings: folded against the flanks when perched, opened by {@code wOpen}; open wings beat with
   * {@code wBeat} and are held raised while gliding.
   */
  private void poseWings(Pose p, float t, float beat, float beatH) {
    // wOpen can pass 1 once several passes add to it, for example flight plus the signature flare,
    // so it is clamped here.
    final float open = Rigs.clamp(wOpen, 0f, 1f);        // 0 folded, 1 open
    final float k = 1f - open;                     // folded-pose strength

    final float flap = Rigs.clamp(wBeat, 0f, 1f);    // beating share of the open wing
    final float glide = open * (1f - flap);          // held share of the open wing

    // Slow sway while gliding.
    float glideSway = Rigs.sin(t * 0.07f) * 0.05f * glide;
    // Shoulder and wrist: beat while flapping, held raised while gliding.
    float arm = (beat * 0.85f + 0.25f) * flap + (0.12f + wRaise) * glide + wRaise * open * flap * 0.3f;
    float hand = beatH * 0.6f * flap - 0.12f * glide + wHand;
    // With open = 0 the arm sits at FOLD_Z and FOLD_Y, and the beat terms vanish because they are
    // scaled by open.
    float armZ = arm * open + FOLD_Z * k;                 // open: raised; folded: tucked to the flank
    float armY = FOLD_Y * k - beat * 0.1f * flap * open;
    // The right wing is mirrored by negating Z. glideSway keeps the same sign on both sides, so
    // the gliding wings tilt together.
    p.rotZ(wingL, armZ + glideSway).rotZ(wingR, -armZ + glideSway);
    p.rotY(wingL, armY).rotY(wingR, -armY);
    p.rotX(wingL, -0.05f * open).rotX(wingR, -0.05f * open);

    // Hands: follow the beat when open, tucked in when folded.
    float handZ = hand * open + HAND_IN * k;
    p.rotZ(handL, handZ).rotZ(handR, -handZ);
    p.rotY(handL, 0.5f * k).rotY(handR, -0.5f * k);
  }

  // Folded wing angles (FOLD_Y, FOLD_Z, HAND_IN) and further wing and flame timing values.
  private static final float FOLD_Y = 1.1f, FOLD_Z = 1.62f;
  private static final float HAND_FOLD = 0.5f, HAND_IN = 0.28f;
  private static final float BEAT = 0.5f, FLICK_A = 1.7f, FLICK_B = 1.1f, FIRE_PULSE = 0.15707964f;

  /** Poses the current action, adds to the wing drivers and returns the beak opening in radians. */
  private float actions(Pose p, AnimState s, int cur, float w) {
    float t = s.time;
    // Actions are scaled by perch, so they fade out in flight and in sleep.
    float a = s.play(cur) * w;   // action weight, damped by perch
    float jaw = 0f;
    switch (cur) {
      case 1 -> {   // right leg lifts, head tilts
        p.rotX(legR, -1.6f * a).move(legR, 0, 1.5f * a, 0);
        p.rotZ(head, -0.4f * a).rotX(head, 0.2f * a).rotZ(body, 0.1f * a);
      }
      case 2 -> {   // head sweeps side to side
        p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 1.2f * a).rotZ(head, Rigs.sin(6.2831855f * s.actionT * 2) * 0.25f * a);
      }
      case 3 -> {   // head dips and sways
        p.rotX(head, 0.35f * a).move(head, Rigs.sin(t * 0.5f) * 0.6f * a, 0f, 0.3f * a).rotZ(head, -Rigs.sin(t * 0.5f) * 0.3f * a);
      }
      case 6 -> {   // bouncing with beating wings
        p.move(p.model.root(), 0, Math.abs(Rigs.sin(t * 0.9f)) * 1.2f * a, 0);
        wOpen += 0.8f * a; wBeat = Math.max(wBeat, 0.7f * a);
      }
      case 7 -> {   // wings spread and raised
        wOpen += a; wRaise += 0.7f * a; p.rotX(head, -0.2f * a);
      }
      case 8 -> {   // head turned and bowed
        p.rotY(head, 1.0f * a).rotX(head, (0.5f + Rigs.sin(t * 1.6f) * 0.12f) * a).rotZ(head, 0.3f * a);
        wOpen += 0.2f * a;
      }
      case 10, 22 -> {  // body pitches over, ribbons lift
        // Ramps to full strength once the play weight reaches 0.4.
        float k = Math.min(1f, a * 2.5f);
        p.rotX(body, 0.45f * k).move(body, 0, -0.4f * k, 0.5f * k);
        p.rotX(head, -0.4f * k).rotZ(head, 0.3f * k);
        for (Part[] rb : ribbon) p.rotX(rb[0], 0.5f * k);
        wOpen += 0.45f * k;
      }
      case 11 -> {  // body shakes, chest swells
        float sh = Rigs.sin(t * 2.6f) * a;
        p.rotZ(body, sh * 0.15f).rotZ(head, -sh * 0.3f).scale(chest, 1 + 0.05f * a, 1, 1 + 0.05f * a);
        for (Part[] rb : ribbon) p.rotY(rb[0], sh * 0.3f);
        wOpen += 0.3f * a; wBeat = Math.max(wBeat, 0.4f * a);      // light flapping
      }
      case 12 -> {  // head rocks slowly, crest tips
        p.rotZ(head, Rigs.sin(t * 0.22f) * 0.3f * a).rotX(head, -0.1f * a);
        p.scale(chest, 1 + 0.05f * a, 1, 1 + 0.05f * a);
        for (Part cr : crest) p.rotX(cr, 0.4f * a);
      }
      case 13 -> {  // head bobs, beak opening with each bob
        p.rotX(head, (0.6f + Math.max(0f, Rigs.sin(t * 1.2f)) * 0.2f) * a).rotX(body, 0.2f * a);
        jaw += Math.max(0f, Rigs.sin(t * 1.2f)) * 0.5f * a;
      }
      case 14 -> {  // right leg raised forward, head tilts
        p.rotX(legR, -1.3f * a).move(legR, 0, 1.5f * a, 0.8f * a);
        p.rotZ(head, -0.25f * a).rotZ(body, 0.06f * a);
        wOpen += 0.2f * a;
      }
      case 15 -> {  // full roll with a hop
        // The roll angle is not scaled by the weight, so the body always turns a full 2π, ending
        // where it began. Only the hop height is weighted.
        p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f).move(body, 0, Rigs.sin(3.1415927f * s.actionT) * 2f * a, 0);
        wOpen += 0.5f * a;
      }
      case 16 -> {  // body drops and pitches, legs tucked, beak open
        float k = Math.min(1f, a * 2.5f);
        p.move(body, 0, -1f * k, -2f * k).rotX(body, -1.6f * k);
        p.rotX(legR, -1.1f * k).rotX(legL, -1.1f * k);
        wOpen += 0.6f * k;
        jaw += 0.3f * k;
      }
      case 17 -> {  // a big leap with a full flip
        float j = Rigs.sin(3.1415927f * s.actionT) * 7f;
        // Uses the perch weight w rather than the action's play weight, so the flip height is not
        // faded by play.
        p.move(p.model.root(), 0, j * w, 0).rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
        wOpen += w;                                            // wings out for the flip
      }
      case 18 -> {  // sing: chest swells with each note, beak open
        float note = Math.max(0f, Rigs.sin(t * 0.35f));
        p.rotX(head, -0.4f * a).scale(chest, 1 + 0.05f * note * a, 1 + 0.03f * note * a, 1 + 0.05f * note * a);
        for (Part cr : crest) p.rotX(cr, -0.25f * a);
        jaw += (0.3f + note * 0.4f) * a;
      }
      case 19 -> {  // body and head pitched, legs paddling
        p.rotX(body, 0.3f * a).rotX(head, 0.5f * a);
        p.rotX(legR, (-0.3f + Rigs.sin(t * 1.6f) * 0.5f) * a).rotX(legL, (-0.3f - Rigs.sin(t * 1.6f) * 0.5f) * a);
        wOpen += 0.15f * a;
      }
      case 20 -> {  // body and head sink, crest folds
        p.move(body, 0, -0.8f * a, 0).move(head, 0, -0.8f * a, 0.3f * a).rotX(head, 0.3f * a);
        for (Part cr : crest) p.rotX(cr, 0.6f * a);
        wHand += 0.2f * a;
      }
      case 21 -> {  // hopping with beating wings
        float hop = Math.abs(Rigs.sin(t * 0.5f));
        p.move(p.model.root(), 0, hop * 3f * a, 0);
          wOpen += a; wBeat = Math.max(wBeat, 0.8f * a);
        jaw += 0.25f * a;
      }
      case 23 -> {  // side-to-side sway with light flaps
        float beat = Rigs.sin(t * 0.45f);
        p.move(body, beat * 0.8f * a, Math.abs(beat) * 0.8f * a, 0).rotZ(body, beat * 0.15f * a);
        p.rotZ(head, -beat * 0.3f * a);
        wOpen += 0.4f * a; wBeat = Math.max(wBeat, 0.25f * a);
      }
      case 24 -> {  // stands tall, crest raised
        p.scale(chest, 1 - 0.04f * a, 1 + 0.04f * a, 1 - 0.04f * a).move(head, 0, 0.4f * a, 0);
        for (Part cr : crest) p.rotX(cr, -0.35f * a);
        wOpen += 0.1f * a;
      }
      case 25 -> {  // beak wide, wings half raised
        p.rotX(head, -0.35f * a); wOpen += 0.4f * a; wRaise += 0.2f * a; jaw += 0.75f * a;
      }
      // The signature gets only the perch weight and times its phases from actionT itself.
      case 26 -> signature(p, s, w);
      case 28 -> {  // crouch low, head forward, crest folds
        // Reaches full strength at a third of the play weight.
        float k = Math.min(1f, s.play(cur) * 3f) * w;
        p.move(body, 0, -0.8f * k, 0).rotX(body, 0.35f * k).rotX(head, -0.3f * k).move(head, 0, 0, 0.5f * k);
        for (Part cr : crest) p.rotX(cr, 0.3f * k);
      }
      default -> {}
    }
    // Spin: one full turn of the whole model.
    if (cur == 4) p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);
    // Jump (5) and forward leap (9): lift the model, opening and beating the wings while airborne.
    float j = cur == 5 ? Rigs.jump(s, 5f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 4f : 0f;
    if (j > 0f) {
      p.move(p.model.root(), 0, j * w, cur == 9 ? s.actionT * 3f * w : 0f);
      // Wings open only once the lift is above 0 and are fully open from 2.5 up.
      float up = Rigs.clamp(j / 2.5f, 0f, 1f) * w;                 // wings open only mid-air
      wOpen += up; wBeat = Math.max(wBeat, 0.6f * up);
    }
    return jaw;
  }

  /** Signature: the phoenix flares up with raised wings, flames burn on the wings and the crest
   *  tip stretches, then three embers fall as it settles. */
  private void signature(Pose p, AnimState s, float w) {
    float u = s.actionT, t = s.time;
    // Flare eases in over u 0..0.2 and out over u 0.82..0.97.
    float flare = Rigs.ease(Rigs.clamp(u / 0.2f, 0f, 1f))            // the flare-up
        * (1f - Rigs.ease(Rigs.clamp((u - 0.82f) / 0.15f, 0f, 1f))) * w; // settles back at the end
    // Burn ramps linearly over u 0.15..0.27 and down over 0.6..0.72. Example: u = 0.21 gives burn
    // 0.5 before the weight.
    float burn = Rigs.clamp((u - 0.15f) / 0.12f, 0f, 1f)             // flames ignite once the flare opens
        * (1f - Rigs.clamp((u - 0.6f) / 0.12f, 0f, 1f)) * w;         // and die out before the embers fall
    p.rotX(body, -0.2f * flare).scale(chest, 1 + 0.06f * flare);
    p.rotX(head, -0.35f * flare);
    for (Part cr : crest) p.rotX(cr, -0.3f * flare);
    p.scale(crestTip, 1f, 1 + 0.35f * burn, 1f);                     // the crest tip stretches while burning
    for (Part[] rb : ribbon) p.rotX(rb[0], 0.5f * flare);
    p.rotY(ribbon[0][0], -0.3f * flare);                             // the outer ribbons splay wide
    p.rotY(ribbon[2][0], 0.3f * flare);
    wOpen += flare; wRaise += 0.55f * flare;
    wBeat = Math.max(wBeat, 0.3f * burn);                            // the flames stir the wings
    // Flickering wing flames while it burns.
    if (burn > 0.02f) for (int i = 0; i < FLAMES; i++) {
      float fk = burn * (0.8f + 0.2f * Rigs.sin(t * 1.7f + i * 2.3f) + 0.08f * Rigs.sin(t * 1.1f + i));
      p.show(flames[i], true);
      // The 0.1 floor keeps a flame from collapsing to zero or flipping when the flicker dips.
      p.scale(flames[i], Math.max(0.1f, fk),
          Math.max(0.1f, fk * (1f + 0.25f * Rigs.sin(t * 1.1f + i * 1.7f))),
          Math.max(0.1f, fk));
    }
    // Ember rain: three feathers drift down side by side, swaying as they fall.
    if (u > 0.5f) for (int i = 0; i < FALL; i++) {
      // Each feather starts 0.07 later and takes 0.45 of u: feather 0 falls over 0.5..0.95,
      // feather 2 over 0.64..1.09.
      float k = Rigs.clamp((u - 0.5f - i * 0.07f) / 0.45f, 0f, 1f);   // staggered starts
      // Feathers stay unshown before their start and after they land.
      if (k <= 0f || k >= 1f) continue;
      float sx = (i - 1) * 4f;
      p.show(fall[i], true);
      // Side by side at x -4, 0 and 4, falling from y 2 to y -7 while swaying ±1.5.
      p.move(fall[i], sx + Rigs.sin(k * 9f + i) * 1.5f, 2f - k * 9f, -1f + i * 1.5f);
      p.rotZ(fall[i], Rigs.sin(k * 9f + i) * 0.6f).rotY(fall[i], i * 1.1f);
      p.scale(fall[i], 1f - k * 0.3f);                                                  // shrink as they fall
    }
  }

  @Override public float height() { return 17f; }
  @Override public float radius() { return 5f; }
  @Override public float hover() { return 0.6f; }
}
