/*
 * Builds and paints a small winged, horned companion on the shared biped rig. define hangs cubes
 * on a part tree, and paintCoat colours each cube texel by texel from a Coat. extras layers wing,
 * hop, head and tail motion onto a pose. The Coat comes from the companion id, either one of three
 * fixed variants or one built from a five-entry palette. Its glow and fx fields decide whether
 * skin cracks and the tail spade light up.
 */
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
 * Bébé diablotin : corps, petites ailes, cornes et queue a pointe. Selon le
 * pelage, la pointe de queue (et des felures de la peau) peut briller.
 */
public final class BebeDiablotinV6 extends BipedV6 {

  /**
   * Effect codes held in Coat.fx; paintCoat and spadeC branch on them, and a derived coat gets
   * NONE when its glow entry is zero.
   */
  public static final int FX_NONE = 0, FX_EMBERS = 1, FX_FLAME = 2;

  /** Le pelage : mats de peau, ventre et cornes, iris, lueur, effet et lucioles. */
  public record Coat(Mat skin, Mat belly, Mat horn, int iris, int glow, int fx, int fireflies) {
  }

  /** Mat de peau a partir de ses tons. */
  private static Mat skin(String n, int... t) {
    return new Mat(n, Mat.Kind.EYE, t);
  }

  /**
   * ROUGE has glow 0, so its skin cracks and spade never light whatever the look asks; it is also
   * the fallback coat.
   */
  public static final Coat ROUGE = new Coat(
      skin("impRed", 0x5E1414, 0x8A2018, 0xB4301E, 0xD8402E, 0xF0704A),
      skin("impBelly", 0x2E080C, 0x46101A, 0x5E141C, 0x7A1A1E, 0x9E3434),
      Mat.hard("impHorn", 0x141012, 0x221A1C, 0x2E2224, 0x3A2A2C, 0x5A4648), 0xFFC830, 0, FX_NONE, 0x000000);

  public static final Coat CENDRE = new Coat(
      skin("impAsh", 0x2E2A2C, 0x46424A, 0x5E5A5C, 0x7A7470, 0x9C968E),
      skin("impAshBelly", 0x141012, 0x221E20, 0x2E2A2C, 0x3A3436, 0x56504E),
      Mat.hard("impAshHorn", 0x080608, 0x100C0E, 0x181416, 0x1E1A1C, 0x34302E), 0xFF8A30, 0xFF6A1A, FX_EMBERS, 0x000000);

  /**
   * SOUFRE is the only fixed coat with FX_FLAME and a nonzero firefly colour.
   */
  public static final Coat SOUFRE = new Coat(
      skin("impSulphur", 0x7A5A14, 0xA8821E, 0xD0A82E, 0xE8C840, 0xFAE68A),
      skin("impSulphurBelly", 0x3A220A, 0x56360E, 0x704816, 0x8A5A20, 0xAE7E3A),
      Mat.hard("impSulphurHorn", 0x1A0E06, 0x2A160A, 0x3A200C, 0x4A2A10, 0x6A4422), 0x60E040, 0x9AFF40, FX_FLAME, 0x9AFF40);

  public static final Map<String, Coat> COATS = Map.of(
      "bebe_diablotin", ROUGE,
      "bebe_diablotin_cendre", CENDRE,
      "bebe_diablotin_soufre", SOUFRE);

  /**
   * Known ids win; a null id skips the map lookup and falls through to the palette path.
   */
  public static Coat coat(final String id, final int[] pal) {
    final Coat c = id == null ? null : COATS.get(id);
    if (c != null) {
      return c;
    }
    // A palette needs at least five entries, read as skin, belly, horn, iris and glow in that
    // order; shorter or null palettes give ROUGE. Example: pal[4] = 0 gives FX_NONE, while any
    // nonzero glow gives FX_EMBERS, never FX_FLAME. Fireflies stay 0.
    return pal == null || pal.length < 5 ? ROUGE
        : new Coat(Mat.derived("skin", Mat.Kind.EYE, pal[0]),
            Mat.derived("belly", Mat.Kind.EYE, pal[1]),
            Mat.derived("horn", Mat.Kind.HARD, pal[2]),
            pal[3], pal[4], pal[4] != 0 ? FX_EMBERS : FX_NONE, 0);
  }

  private Part wingR;
  private Part wingL;
  private Part spade;
  private Cube thigh;
  private Cube hoof;
  private Cube belly;
  private Cube tummy;
  private Cube neckC;
  private Cube skull;
  private Cube cap1;
  private Cube cap2;
  private Cube horn1;
  private Cube horn2;
  private Cube ear;
  private Cube arm;
  private Cube wing;
  private Cube tailC;
  private Cube spadeC;
  /**
   * Skull plus both caps, passed to dome so those three cubes are shaded against the same set.
   */
  private Cube[] crown;

  public BebeDiablotinV6() {
    super("bebe_diablotin");
    this.legSwing = 0.6f;
    this.waddle = 0.12f;
    this.armRest = rad(14);
    this.joyHop = 1.5f;
    this.sitDrop = 2.0f;
  }

  @Override
  protected void define(final CompanionModel m) {
    final Part root = m.root();
    // Body sits 3 up so the hooves, reaching 3 below it through thigh and foot, end at y 0.
    this.body = root.child("body", 0, 3, 0);
    this.chest = this.body.child("chest", 0, 0, 0);
    this.belly = this.chest.cube("belly", -3, 0, -2.5f, 6, 4, 5);
    // Starts at z 2.5, the front edge of the belly (-2.5 + 5), so its back face would be buried
    // and is hidden.
    this.tummy = this.chest.cube("tummy", -2, 0, 2.5f, 4, 3, 1).hide(Face.BACK);
    this.neck = this.chest.child("neck", 0, 4, 0);
    this.neckC = this.neck.cube("neck", -1.5f, 0, -1.5f, 3, 1, 3);
    // accessoires du cou
    gear(this.neck, 1.5f, 0, -1.5f, 1.5f, 1, false);
    scarf(this.neck, 1.5f, 0, -1.5f, 1.5f);             // echarpe du cou
    this.head = this.neck.child("head", 0, 1, 0);
    this.skull = this.head.cube("skull", -4, 0, -3, 8, 6, 7);
    // Each cap rests on the one below: the skull is 6 tall and cap1 is 1 tall, so cap2 sits at 7.
    // The covered bottoms are hidden.
    this.cap1 = this.head.cube("cap1", -3, 6, -2, 6, 1, 5).hide(Face.BOTTOM);
    this.cap2 = this.head.cube("cap2", -2, 7, -1, 4, 1, 3).hide(Face.BOTTOM);
    this.crown = new Cube[] { this.skull, this.cap1, this.cap2 };
    this.eyeR = eye(this.head, "eyeR", -3, 4, 2, 2, 4, -2, 2, -1, 0);
    this.eyeL = eye(this.head, "eyeL", 1, 4, 2, 2, 4, 1, 2, 0, 1);

    // Two-segment horn; the left side reuses the right cubes through mirror and negates the Y and
    // Z angles.
    final Part hR = this.head.child("hornR", -2.5f, 6, 0.5f).rot(-10, 0, 25).detail(0.5f);
    this.horn1 = hR.cube("horn1", -1, 0, -1, 2, 2, 2).hide(Face.BOTTOM);
    final Part hR2 = hR.child("hornR2", 0, 2, 0).rot(-15, 0, -45);
    this.horn2 = hR2.cube("horn2", -0.5f, 0, -0.5f, 1, 2, 1).hide(Face.BOTTOM);
    final Part hL = this.head.child("hornL", 2.5f, 6, 0.5f).rot(-10, 0, -25).detail(0.5f);
    hL.mirror(this.horn1, -1, 0, -1);
    hL.child("hornL2", 0, 2, 0).rot(-15, 0, 45).mirror(this.horn2, -0.5f, 0, -0.5f);

    final Part eR = this.head.child("earR", -4, 3.5f, 0.5f).rot(0, 10, -18);
    this.ear = eR.cube("ear", -3, -1, -0.5f, 3, 2, 1).hide(Face.LEFT);
    final Part eL = this.head.child("earL", 4, 3.5f, 0.5f).rot(0, -10, 18);
    eL.mirror(this.ear, 0, -1, -0.5f);
    this.earR = new Part[] { eR };
    this.earL = new Part[] { eL };

    // Wings hang from the chest behind the body and are yawed 35 degrees apart in opposite
    // directions; extras rotates them further.
    this.wingR = this.chest.child("wingR", -1, 3.5f, -3).rot(0, -35, 8);
    this.wing = this.wingR.cube("wing", -4, -3, -0.5f, 4, 3, 1);
    this.wingL = this.chest.child("wingL", 1, 3.5f, -3).rot(0, 35, -8);
    this.wingL.mirror(this.wing, 0, -3, -0.5f);

    // Three tail segments share one 1x1x2 cube, each child offset -2 in z, the cube's depth, so
    // they chain end to end. The X tilts of 15, 30, 35 and the spade's 10 add up to 90.
    final Part tp = this.chest.child("tail0", 0, 0.5f, -2.5f).rot(15, 0, 0);
    this.tailC = tp.cube("tail", -0.5f, -0.5f, -2, 1, 1, 2);
    final Part t1 = tp.child("tail1", 0, 0, -2).rot(30, 0, 0);
    t1.share(this.tailC, -0.5f, -0.5f, -2);
    final Part t2 = t1.child("tail2", 0, 0, -2).rot(35, 0, 0);
    t2.share(this.tailC, -0.5f, -0.5f, -2);
    this.spade = t2.child("spade", 0, 0, -2).rot(10, 0, 0);
    this.spadeC = this.spade.cube("spade", -0.5f, -1.5f, -3, 1, 3, 3);
    this.tails = new Part[][] { { tp, t1, t2 } };

    this.armR = this.body.child("armR", -3, 3.5f, 0);
    this.arm = this.armR.cube("arm", -2, -3, -1, 2, 3, 2);
    this.armL = this.body.child("armL", 3, 3.5f, 0);
    this.armL.mirror(this.arm, 0, -3, -1);
    this.legR = this.body.child("legR", -1.5f, 0, 0.5f);
    this.thigh = this.legR.cube("thigh", -1, -1, -1, 2, 1, 2).hide(Face.TOP);
    this.footR = this.legR.child("footR", 0, -1, 0);
    this.hoof = this.footR.cube("hoof", -1, -2, -1.5f, 2, 2, 3);
    this.legL = this.body.child("legL", 1.5f, 0, 0.5f);
    this.legL.mirror(this.thigh, -1, -1, -1);
    this.footL = this.legL.child("footL", 0, -1, 0);
    this.footL.mirror(this.hoof, -1, -2, -1.5f);
  }

  @Override
  protected void paintCoat(final Painter p, final PixelPainter x, final String companionId) {
    // The palette from the look only matters when the id is not one of the fixed coats.
    final Coat c = coat(companionId, p.look.palette());
    final Mat sk = c.skin;
    final Mat bl = c.belly;
    final Mat hn = c.horn;
    // Lighting needs both a nonzero coat glow and the look's glow flag; either one off gives plain
    // horn-coloured spades and no cracks.
    final boolean glow = c.glow != 0 && p.look.glow();

    // Embers only appear on the belly's back and top faces, and only on texels crack selects.
    p.fill(this.belly, t -> t.face == Face.BOTTOM ? x.c(bl, t, -1)
        : c.fx == FX_EMBERS && glow && (t.face == Face.BACK || t.face == Face.TOP) && crack(t)
            ? ember(c, t) : x.c(sk, t));
    p.fill(this.tummy, t -> x.c(sk, t, 1));
    p.fill(this.neckC, t -> x.c(sk, t, -1));
    p.fill(this.skull, t -> {
      if (t.face == Face.BOTTOM) {
        return x.c(sk, t, -1);
      }
      // Cracks on the back of the skull are limited to rows j 0 to 2.
      if (c.fx == FX_EMBERS && glow && t.face == Face.BACK && t.j <= 2 && crack(t)) {
        return ember(c, t);
      }
      return t.face == Face.FRONT ? x.flat(sk, t, 0) : x.dome(sk, t, this.crown);
    });
    p.fill(this.cap1, t -> x.dome(sk, t, this.crown));
    p.fill(this.cap2, t -> x.dome(sk, t, this.crown));
    // Key letters for the stamps below; each maps to a coat tone or a fixed colour.
    final java.util.Map<Character, Integer> pal = PixelPainter.pal('b', hn.tone(2), 'L', hn.tone(1), 'I', c.iris,
        'm', 0x2A0A0C, 'F', 0xF4EEE0, 'k', sk.tone(2));
    // Six rows of eight characters, matching the skull's 8-wide, 6-tall front face.
    x.stamp(this.skull, Face.FRONT, 0, 0, new String[] { "........", "........", ".L....L.",
        ".II..II.", "........", "..mmFm.." }, pal);

    p.fill(this.horn1, t -> x.c(hn, t, t.face == Face.TOP ? 1 : 0));
    p.fill(this.horn2, t -> x.c(hn, t, 1));
    p.fill(this.ear, t -> {
      // The 3x2 mask matches the ear cube's 3-wide, 2-tall side.
      x.keepXY(t, PixelPainter.mask("_##", "###"));
      return t.face == Face.FRONT && t.j == 1 && t.i >= 1 ? x.c(bl, t, 1) : x.c(sk, t);
    });
    p.fill(this.wing, t -> {
      x.keepXY(t, PixelPainter.mask("####", "####", "#_#_"));
      // Row 0 on the side faces takes the horn tone, edging the wing.
      if (t.j == 0 && t.side()) {
        return x.c(hn, t, 1);
      }
      return t.face == Face.TOP ? x.c(hn, t, 1) : x.c(bl, t, t.face == Face.BACK ? 0 : -1);
    });
    p.fill(this.tailC, t -> x.c(sk, t, t.face == Face.TOP ? 0 : -1));
    p.fill(this.spadeC, t -> {
      // The 3x3 mask is applied in Z and Y, the spade's 3-deep, 3-tall profile.
      x.keepZY(t, PixelPainter.mask("_##", "###", "_##"));
      return spadeC(x, c, t, glow);
    });
    p.fill(this.arm, t -> x.c(sk, t, t.face == Face.BOTTOM ? -1 : 0));
    x.stamp(this.arm, Face.FRONT, 0, 2, new String[] { "kk" }, pal);
    p.fill(this.thigh, t -> x.c(sk, t));
    // The hoof's row 0 on non-bottom faces is skin, the rest horn.
    p.fill(this.hoof, t -> t.j < 1 && t.face != Face.BOTTOM ? x.c(sk, t, -1) : x.c(hn, t));
    x.stamp(this.hoof, Face.FRONT, 1, 1, new String[] { "m" }, pal);
    for (final Eye e : new Eye[] { this.eyeR, this.eyeL }) {
      // ceil(fh) - 1 is the last row index, e.g. 1 when fh is 1.5 or 2, so only that front row
      // gets the horn tone.
      p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1
          ? hn.tone(1) : x.c(sk, t));
      p.fill(e.lowerCube, t -> x.c(sk, t));
      p.fill(e.pupilCube, t -> 0x1A0A08);
    }
  }

  /** Texel de felure qui s'allume en braise. */
  private static boolean crack(final Texel t) {
    // Halving i and j gives each 2x2 block one hash. A block lights only when its hash has the low
    // three bits clear, and within it only the texels with an even i + j, two of four on a
    // diagonal. Example: texel (3,5) hashes block (1,2), and 3 + 5 = 8 is even.
    final int h = SkinNoise.hash(t.i / 2, t.j / 2, 0xC4A);
    return (h & 7) == 0 && ((t.i + t.j) & 1) == 0;
  }

  /**
   * Sets the texel's glow colour and alpha as a side effect; the returned colour is the glow
   * blended 0.30 toward a fixed tone.
   */
  private static int ember(final Coat c, final Texel t) {
    t.glow = c.glow;
    t.glowA = 0.80f;
    return Col.mix(c.glow, 0xFFE0A0, 0.30f);
  }

  /** Texel de la pointe de queue : le mecanisme propre a l'espece. */
  private static int spadeC(final PixelPainter x, final Coat c, final Texel t, final boolean glow) {
    // Without lighting the spade uses the horn material one step up.
    if (!glow || c.fx == FX_NONE) {
      return x.c(c.horn, t, 1);
    }
    t.glow = c.glow;
    t.glowA = 0.90f;
    final int core = Col.mix(c.glow, 0xFFFFFF, 0.45f);
    // Flame grades by row: j 0 is the glow shaded by 0.80, j 1 is the plain glow, and higher rows
    // get the core blended 0.45 toward white.
    if (c.fx == FX_FLAME) {
      return t.j == 0 ? Col.shade(c.glow, 0.80f) : t.j == 1 ? c.glow : core;
    }
    // Embers keep the plain glow except row 1 of the side faces, which gets the core.
    return t.side() && t.j == 1 ? core : c.glow;
  }

  @Override
  public int fireflyColor(final String companionId) {
    // Only fixed coats have a firefly colour, so derived or unknown ids give 0, and so do ROUGE
    // and CENDRE.
    final Coat c = companionId == null ? null : COATS.get(companionId);
    return c == null ? 0 : c.fireflies;
  }

  @Override
  protected float extras(final Pose p, final AnimState s, final Mix m, final float jaw) {
    final float t = s.time;
    final float awake = 1 - m.sleep;
    // Slow idle sway fades with sleep, fast flutter and lift grow with happiness, and sleep folds
    // the wings. Example: sleep 1, happy 0 gives a fixed -0.25.
    final float buzz = Rigs.sin(t * 0.25f) * 0.12f * awake
        + Rigs.sin(t * 1.9f) * 0.55f * m.happy + 0.30f * m.happy - 0.25f * m.sleep;
    // Opposite signs make the two wings move symmetrically.
    p.rotY(this.wingR, -buzz).rotY(this.wingL, buzz);
    p.rotZ(this.wingR, -0.20f * m.happy).rotZ(this.wingL, 0.20f * m.happy);
    p.move(p.model.root(), 0, 1.0f * m.happy, 0);        // gambade
    p.rotZ(this.head, Rigs.sin(t * 0.20f) * 0.10f * m.happy);
    p.rotX(this.spade, Rigs.sin(t * 0.30f) * 0.30f * m.happy
        + Rigs.sin(t * 0.08f) * 0.10f * awake);
    // Jaw is passed through unchanged.
    return jaw;
  }

  @Override
  public float height() {
    // Equals the unposed top of cap2: 3 + 4 + 1 + 8, over hooves at 0.
    return 16;
  }

  @Override
  public float radius() {
    return 4.5f;
  }
}
