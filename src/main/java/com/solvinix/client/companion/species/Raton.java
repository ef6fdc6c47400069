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
 * Raton laveur: a small quadruped with a masked face, cheek tufts, two-part ears and a ringed
 * four-segment tail.
 */
public final class Raton extends VanillaSpecies {
  /**
   * The coat materials plus the iris colour, whether the coat carries the frost glow, and the
   * firefly colour (0 for none).
   */
  public record Coat(Mat coat, Mat white, Mat mask, Mat rings, Mat hands, int iris, boolean frost,
      int fireflies) {}

  private static final Mat COLD_WHITE =
      Mat.fur("coonWhite", 10135220, 12240078, 14081252, 15265008, 16054008);
  private static final Mat COON_MASK =
      Mat.fur("coonMask", 1447966, 2040620, 2764602, 3817548, 5396582);
  private static final Mat COON_HANDS =
      Mat.fur("coonHand", 1184022, 1710368, 2368300, 3157818, 4473678);

  /** The grey classic raccoon. */
  public static final Coat CLASSIQUE = new Coat(
      Mat.fur("coonGrey", 4868176, 6184036, 7631482, 9342098, 10921130),
      COLD_WHITE, COON_MASK, COON_MASK, COON_HANDS, 3810840, false, 0);

  // A warm ginger coat with ember-coloured tail rings.
  public static final Coat ROUX = new Coat(
      Mat.fur("coonRed", 6172696, 8274982, 10509878, 12614216, 14063198),
      Mat.fur("coonCream", 11050128, 13418674, 15129808, 16183012, 16775922),
      COON_MASK, Mat.fur("coonEmber", 6951944, 10101260, 13122066, 15623200, 16751168),
      Mat.fur("coonRedHand", 1707014, 2494986, 3414542, 4465684, 5911068), 3810840, false, 0);

  /** White-grey with the dark mask + a frosted tail. */
  public static final Coat NEIGE = new Coat(
      Mat.fur("coonSnow", 10135220, 12240078, 14081252, 15265008, 16054008),
      Mat.fur("coonSnowPure", 11845320, 13555422, 15002094, 15922423, 16777215),
      COON_MASK, Mat.fur("coonFrost", 5933232, 8039120, 10406634, 12903674, 15661311),
      COON_HANDS, 2372686, true, 0);

  /** Companion id -> coat. */
  public static final Map<String, Coat> COATS = Map.of("raton_classique", CLASSIQUE, "raton_roux",
      ROUX, "raton_neige", NEIGE);

  /**
   * Resolves a coat by the companion id first, then from its 4-colour palette, falling back on
   * the classique.
   */
  public static Coat coat(String id, int[] palette) {
    // A known companion id always wins over the palette. A null id skips the lookup.
    Coat c = id == null ? null : COATS.get(id);
    if (c != null) {
      return c;
    }
    // Palettes with fewer than 4 entries fall back to the classique. Entry 0 is the coat, 1 the
    // white, 2 the mask and rings, 3 the iris.
    if (palette != null && palette.length >= 4) {
      // One mask object serves as both mask and rings, so ringC's same-material check lightens the
      // tail rings instead of painting them in mask black.
      Mat mask = Mat.derived("mask", Mat.Kind.FUR, palette[2]);
      return new Coat(Mat.derived("coat", Mat.Kind.FUR, palette[0]),
          Mat.derived("white", Mat.Kind.FUR, palette[1]), mask, mask,
          Mat.derived("hands", Mat.Kind.FUR, Col.shade(palette[2], 0.7f)), palette[3], false, 0);
    }
    return CLASSIQUE;
  }

  public Raton() {
    super("raton");
  }

  // ---- parts --------------------------------------------------------------------------
  private Part body, chest, neck, head, jaw, fluffP;
  /**
   * earL and earR must stay declared before ears, since ears is built from these arrays in its
   * initialiser. ears holds the same arrays, so the parts that define() stores in them are seen
   * through ears too.
   */
  private final Part[] earR = new Part[2], earL = new Part[2], tail = new Part[4];
  // Each ear is two parts: the base and the tip.
  private final Part[][] ears = {earL, earR};
  private Part legFR, legFL, legBR, legBL, lowFR, lowFL, lowBR, lowBL;
  private Part handFR, handFL, footBR, footBL;
  private Eye eyeR, eyeL;

  // Cubes kept for painting.
  private Cube torso, croup, fluff, neckC, skull, cheeks, snout, nose, jawC;
  private Cube ear1, ear2, upper, lower, hand, thigh, hock, foot;
  private Cube t1, t2, t3, t4;
  // Band offset at the root of each tail cube, used to lay the rings along the whole tail.
  private static final float[] TAIL_OFS = {0f, 2f, 5f, 8f};

  @Override
  protected void define(CompanionModel m) {
    Part root = m.root();
    body = root.child("body", 0f, 5f, 0f);
    chest = body.child("chest", 0f, 0, 0f);
    torso = chest.cube("torso", -2.5f, -2f, -4f, 5, 5, 8);
    croup = chest.cube("croup", -2f, 3f, -4f, 4, 1, 4).hide(Face.BOTTOM);
    // Fur skirt around the torso, only drawn at higher detail.
    fluffP = chest.child("fluff", 0f, 0f, 0f).detail(0.5f);
    fluff = fluffP.cube("fluff", -3f, -2.5f, -3.5f, 6, 3, 7).hide(Face.TOP);
    neck = body.child("neck", 0f, 1f, 3.5f);
    neckC = neck.cube("neck", -1.5f, -2f, -1f, 3, 4, 3).hide(Face.BACK);
    gear(neck, 1.5f, -2.5f, -1f, 2f, 1, false);
    scarf(neck, 3f, 0.5f, -1f, 2f);
    head = neck.child("head", 0f, 0.5f, 2f);
    skull = head.cube("skull", -3.5f, -2f, -1f, 7, 5, 4);
    // cheek tufts: a shell just wider than the skull, only drawn at higher detail.
    cheeks = head.child("cheekTufts", 0f, 0f, 0f).detail(0.5f)
        .cube("cheeks", -4f, -2.5f, -0.5f, 8, 3, 3).hide(Face.TOP);
    snout = head.cube("snout", -1.5f, -2f, 3f, 3, 2, 2).hide(Face.BACK);
    nose = head.cube("nose", -1f, -1f, 5f, 2, 1, 1).hide(Face.BACK);
    jaw = head.child("jaw", 0f, -2f, 3f);
    jawC = jaw.cube("jaw", -1f, -1f, 0f, 2, 1, 2);
    eyeR = eye(head, "eyeR", -2.5f, 2f, 2, 2, 3, -2.5f, 1f, 0, 1); // right eye
    eyeL = eye(head, "eyeL", 0.5f, 2f, 2, 2, 3, 1.5f, 1f, -1, 0); // left eye
    for (int s = 0; s < 2; s++) {
      Part[] e = (s == 0) ? earR : earL;
      // base tilted outward, tip stacked on top; the left ear mirrors the right one's cubes.
      e[0] = head.child(s == 0 ? "earR" : "earL", s == 0 ? -2.5f : 2.5f, 2.5f, 0.5f)
          .rot(-6f, 0, s == 0 ? 18f : -18f);
      e[1] = e[0].child(s == 0 ? "earR2" : "earL2", 0f, 1f, 0f);
      // The right ear's cubes must be created first (s == 0), because the left ear mirrors ear1
      // and ear2 on the next pass. Reversing the loop would mirror null cubes.
      if (s == 0) {
        ear1 = e[0].cube("ear1", -1f, 0, -0.5f, 2, 1, 1).hide(Face.BOTTOM);
        ear2 = e[1].cube("ear2", -1f, 0, -0.5f, 2, 1, 1).hide(Face.BOTTOM);
      } else {
        e[0].mirror(ear1, -1f, 0f, -0.5f);
        e[1].mirror(ear2, -1f, 0f, -0.5f);
      }
    }
    // Legs: upper / lower / paw chains; the left legs mirror the right legs' cubes.
    legFR = body.child("legFR", -1.25f, -2f, 2.5f);
    upper = legFR.cube("upper", -1f, -1f, -1f, 2, 2, 2).hide(Face.TOP);
    lowFR = legFR.child("lowFR", 0f, -1f, 0f);
    lower = lowFR.cube("lower", -1f, -1f, -1f, 2, 1, 2).hide(Face.TOP);
    handFR = lowFR.child("handFR", 0f, -1f, 0f);
    hand = handFR.cube("hand", -1f, -1f, -1f, 2, 1, 3);
    legFL = body.child("legFL", 1.25f, -2f, 2.5f);
    // Mirrors the right leg's cubes, so each right cube must be created before its left mirror.
    legFL.mirror(upper, -1f, -1f, -1f);
    lowFL = legFL.child("lowFL", 0f, -1f, 0f);
    lowFL.mirror(lower, -1f, -1f, -1f);
    handFL = lowFL.child("handFL", 0f, -1f, 0f);
    handFL.mirror(hand, -1f, -1f, -1f);
    legBR = body.child("legBR", -1.25f, -1.5f, -2.5f);
    thigh = legBR.cube("thigh", -1.5f, -1.5f, -1.5f, 3, 2, 3).hide(Face.TOP);
    lowBR = legBR.child("lowBR", 0f, -1.5f, 0f);
    hock = lowBR.cube("hock", -1f, -1f, -1f, 2, 1, 2).hide(Face.TOP);
    footBR = lowBR.child("footBR", 0f, -1f, 0f);
    foot = footBR.cube("foot", -1f, -1f, -1.5f, 2, 1, 3);
    legBL = body.child("legBL", 1.25f, -1.5f, -2.5f);
    legBL.mirror(thigh, -1.5f, -1.5f, -1.5f);
    lowBL = legBL.child("lowBL", 0f, -1.5f, 0f);
    lowBL.mirror(hock, -1f, -1f, -1f);
    footBL = lowBL.child("footBL", 0f, -1f, 0f);
    footBL.mirror(foot, -1f, -1f, -1.5f);
    // tail: four chained segments, thicker in the middle, each bent a little further.
    tail[0] = body.child("tail1", 0f, 1.5f, -4f).rot(-28f, 0, 0f);
    t1 = tail[0].cube("t1", -1f, -1f, -2f, 2, 2, 2).hide(Face.FRONT); // root meets the body
    tail[1] = tail[0].child("tail2", 0f, 0f, -2f).rot(6f, 0, 0f);
    t2 = tail[1].cube("t2", -1.5f, -1.5f, -3f, 3, 3, 3);
    tail[2] = tail[1].child("tail3", 0f, 0f, -3f).rot(8f, 0, 0f);
    t3 = tail[2].cube("t3", -1.5f, -1.5f, -3f, 3, 3, 3);
    tail[3] = tail[2].child("tail4", 0f, 0f, -3f).rot(10f, 0, 0f);
    t4 = tail[3].cube("t4", -1f, -1f, -2f, 2, 2, 2);
  }

  // ---- painting ------------------------------------------------------------------------
  @Override
  protected void paintCoat(Painter p, PixelPainter x, String companionId) {
    Coat c = coat(companionId, p.look.palette());
    Mat coat = c.coat, white = c.white, mask = c.mask;
    // body: pale belly, spine on top, coat on the sides.
    p.fill(torso, t -> t.face == Face.BOTTOM ? x.c(white, t, -1)
        : t.face == Face.TOP ? spineC(x, c, t) : x.c(coat, t));
    p.fill(croup, t -> t.face == Face.TOP ? spineC(x, c, t) : x.c(coat, t));
    // fur skirt: ragged hem, pale underside, a lighter top row.
    p.fill(fluff, t -> {
      x.jag(t, 2);
      if (t.face == Face.LEFT || t.face == Face.RIGHT) x.jagBack(t, 1);
      // The top row of the side faces is one step lighter than the rest of the skirt.
      return t.face == Face.BOTTOM ? x.c(white, t, -1)
          : t.j >= (int) Math.ceil(t.fh) - 1 ? x.c(coat, t, 1) : x.c(coat, t);
    });
    // pale throat on the neck front.
    p.fill(neckC, t -> x.c(t.face == Face.FRONT ? white : coat, t, -1));
    // legs: dark lower part, coat above.
    p.fill(upper, t -> x.c(t.y < 3f ? c.hands : coat, t, t.y < 3f ? 1 : 0));
    p.fill(lower, t -> x.c(c.hands, t, 1));
    p.fill(hand, t -> handC(x, c, t));
    p.fill(thigh, t -> x.c(t.y < 2.5f ? c.hands : coat, t, t.y < 2.5f ? 1 : 0));
    p.fill(hock, t -> x.c(c.hands, t, 1));
    p.fill(foot, t -> handC(x, c, t));
    // finger marks on the front and top of the paws.
    Map<Character, Integer> fingers = PixelPainter.pal('f', c.hands.tone(3), 'g', c.hands.tone(0));
    for (Cube hc : new Cube[] {hand, foot}) {
      // The stamps match the paw size: "ff" spans the 2-wide front, and the three rows span the
      // 3-deep top.
      x.stamp(hc, Face.FRONT, 0, 0, new String[] {"ff"}, fingers);
      x.stamp(hc, Face.TOP, 0, 0, new String[] {"g.", ".g", "g."}, fingers);
    }
    // skull: pale underside, a dark stripe along the crown, the mask band on the sides and
    // a pale lower band.
    p.fill(skull, t -> t.face == Face.BOTTOM ? x.c(white, t)
        : t.face == Face.TOP ? Math.abs(t.x) < 0.6f ? x.c(mask, t, 1) : x.c(coat, t)
        : t.side() && t.face != Face.FRONT && t.face != Face.BACK && t.lz > 0.5f
            && t.ly > -1f && t.ly < 2f ? x.c(mask, t, 1)
            : t.side() && t.face != Face.BACK && t.ly < -1f ? x.c(white, t) : x.c(coat, t));
    // cheek tufts: keep only the outer corners.
    p.fill(cheeks, t -> {
      // The pattern is 8 wide and 3 tall, matching the 8x3 cheek cube.
      x.keepXY(t, PixelPainter.mask("#______#", "##____##", "_#____#_"));
      return x.c(white, t);
    });
    // snout: pale, with a dark strip along the top.
    p.fill(snout, t -> t.face == Face.TOP ? (t.i == 1 ? x.c(mask, t, 1) : x.c(white, t))
        : x.c(white, t, t.face == Face.BOTTOM ? -1 : 0));
    p.fill(nose, t -> x.c(Mat.NOSE, t));
    x.stamp(nose, Face.FRONT, 0, 0, new String[] {"h."},
        PixelPainter.pal('h', Mat.NOSE.tone(4)));
    p.fill(jawC, t -> x.c(white, t, -1));
    // The 3x2 pattern covers the whole 3x2 snout front.
    x.stamp(snout, Face.FRONT, 0, 0, new String[] {"...", "m.m"},
        PixelPainter.pal('m', white.tone(1)));
    // ears: dark front on the base, pale tip.
    p.fill(ear1, t -> t.face == Face.FRONT ? x.c(mask, t, 1) : x.c(coat, t));
    p.fill(ear2, t -> {
      // Two columns, matching the 2-wide ear tip.
      x.keepXY(t, PixelPainter.mask("_#"));
      return x.c(white, t);
    });
    // tail: bands by distance from the root; even bands and the root band are coat,
    // odd bands from 1 on and everything from band 9 are rings.
    Cube[] tc = {t1, t2, t3, t4};
    for (int k = 0; k < 4; k++) {
      final float ofs = TAIL_OFS[k];
      p.fill(tc[k], t -> {
        // Example: a t2 texel at lz = -1.5 gives dist 2 + 1.5 = 3.5, band 3, which is odd, so it
        // becomes a ring. Texels with positive lz count as the segment root.
        float dist = ofs + Math.max(0f, -t.lz);
        int band = (int) Math.floor(dist);
        // Band 0 is always coat, so the root never starts with a ring. t4 covers bands 8 and 9,
        // which gives a coat band and then a final ring.
        if (band >= 9 || (band >= 1 && (band & 1) == 1))
          return ringC(x, c, t);
        int s = t.face == Face.BOTTOM ? -1 : 0;
        return x.c(coat, t, s);
      });
    }
    // eyes: mask-coloured lids with a light upper edge, shaded iris as pupil.
    for (Eye e : new Eye[] {eyeR, eyeL}) {
      // The top row of the lid front takes the brightest mask tone directly, without shading.
      p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? mask.tone(4) : x.c(mask, t, 1));
      p.fill(e.lowerCube, t -> x.c(mask, t, 1));
      p.fill(e.pupilCube, t -> Col.shade(c.iris, 0.6f));
    }
    // face front: brow, mask, eyes with glints, pale lower band.
    Map<Character, Integer> pal = PixelPainter.pal('w', white.tone(4), 'M', mask.tone(1), 'm',
        mask.tone(2), 'G', 9347772, 'E', c.iris, 'e', Col.shade(c.iris, 0.8f), 'W', white.tone(3));
    // The pattern is 7 columns by 5 rows, matching the 7x5 skull front.
    x.stamp(skull, Face.FRONT, 0, 0,
        new String[] {".wwmww.", "MEGmGEM", "MeEmEeM", "MM...MM", "WW...WW"}, pal);
  }

  /** Paw colour: the hands material, lighter on top. */
  private static int handC(PixelPainter x, Coat c, Texel t) {
    return x.c(c.hands, t, t.face == Face.TOP ? 1 : 0);
  }

  /** Tail ring colour; frosted coats also glow. Rings sharing the mask material are lightened. */
  private static int ringC(PixelPainter x, Coat c, Texel t) {
    // This writes the glow into the texel as a side effect before the colour is returned.
    if (c.frost)
      frost(c, t, 0.35f);
    // The rings == mask comparison checks object identity. It holds for the classique and for
    // palette coats, not for separate materials that happen to share colours.
    return x.c(c.rings, t, c.rings == c.mask ? 1 : (c.frost ? -2 : 0));
  }

  /** Spine colour; frosted coats get a glowing ring-coloured centre line. */
  private static int spineC(PixelPainter x, Coat c, Texel t) {
    // Only texels within 1 of the centre get the glowing line. The rest of a frosted spine uses
    // plain coat.
    if (c.frost && Math.abs(t.x) < 1f) {
      frost(c, t, 0.25f);
      return x.c(c.rings, t, -1);
    }
    return x.c(c.coat, t, -1);
  }

  /** Sets the texel's glow to the bright ring tone. */
  private static void frost(Coat c, Texel t, float a) {
    t.glow = c.rings.tone(3);
    t.glowA = a;
  }

  @Override
  public int fireflyColor(String companionId) {
    // Looks up only by id, not by palette, so palette-derived coats return 0. Every coat in COATS
    // currently also has 0.
    Coat c = companionId == null ? null : COATS.get(companionId);
    return c == null ? 0 : c.fireflies;
  }

  // ---- animation ----------------------------------------------------------------------
  // Blink and squint written by expression().
  private final float[] lids = new float[2];

  @Override
  public void animate(Pose p, AnimState s) {
    float t = s.time;
    boolean d = s.detail;
    int cur = d ? s.current() : 0; // 0 = no discrete action
    float sleepW =
        Math.max(Rigs.ease(s.sleep), d ? Math.min(1f, s.play(27) * 3f) : 0f);
    float awake = 1f - sleepW;
    float wash = d ? Math.max(Math.min(1f, s.play(26) * 2.5f),
        Math.min(1f, s.play(8) * 2.5f)) : 0f;
    float eat = d ? Math.min(1f, s.play(13) * 2.5f) : 0f;
    float hide = d ? Math.min(1f, s.play(20) * 2.5f) : 0f;
    float pawA = d ? s.play(14) : 0f;
    float sing = d ? s.play(18) : 0f;
    // These actions are done sitting, so they share the sit weight.
    float sitW = Math.max(Math.max(Rigs.ease(s.sit), Math.max(wash, eat)),
        Math.max(hide, Math.max(pawA, sing))) * awake;
    // The three weights add up to at most 1, and the clamp keeps standW from going negative when
    // sit and sleep overlap.
    float standW = Rigs.clamp(1f - sitW - sleepW, 0f, 1f);

    float speed = s.walkSpeed * standW;
    float walk = Rigs.clamp(speed, 0f, 1.6f);
    // run ramps from 0 at walkSpeed 1.2 to 1 at 1.7. For example, walkSpeed 1.45 gives 0.5, before
    // scaling by standW.
    float run = Rigs.clamp((s.walkSpeed - 1.2f) / 0.5f, 0f, 1f) * standW;
    float happy = s.happy * standW;
    float sway = s.spring[0], swayTip = s.spring[1], bob = s.spring[2], surge = s.spring[3];

    // walk cycle: legs a quarter phase apart, shifting to a bound when running
    float ph = s.walkPhase;
    // At a walk the legs go FL, BL, FR, BR, each a quarter turn apart.
    float aFL = ph, aBL = ph + 1.5707964f, aFR = ph + 3.1415927f,
        aBR = ph + 4.712389f;
    // At run = 1 the front legs move together (offset 0.3) and the hind pair moves half a cycle
    // later, giving a bound.
    aFR = Rigs.lerp(aFR, ph + 0.3f, run);
    aBL = Rigs.lerp(aBL, ph + 3.1415927f, run);
    aBR = Rigs.lerp(aBR, ph + 3.1415927f + 0.3f, run);
    legStep(p, legFL, lowFL, handFL, aFL, walk, 0.6f);
    legStep(p, legFR, lowFR, handFR, aFR, walk, 0.6f);
    legStep(p, legBL, lowBL, footBL, aBL, walk, 0.55f);
    legStep(p, legBR, lowBR, footBR, aBR, walk, 0.55f);

    float amb = Rigs.clamp(speed, 0f, 1f);
    // The extra bound lift applies only while sin(ph) is positive, and only when running.
    p.move(body, 0f, Rigs.strideBob(ph, speed, 0.3f) + Math.max(0f, Rigs.sin(ph)) * 0.8f * run, 0f);
    p.rotZ(body,
        Rigs.sin(ph) * 0.07f * amb * (1f - run) - Rigs.clamp(s.turn * 2f, -0.2f, 0.2f) * standW);
    p.rotY(body, Rigs.sin(ph) * 0.06f * amb * (1f - run));
    // Vertical speed pitches the body, capped at ±0.35 so fast falls don't tip it over.
    p.rotX(body, Rigs.sin(ph) * 0.1f * run + Rigs.clamp(-s.vy * 1.4f, -0.35f, 0.35f) * standW);
    if (!s.onGround) { // tuck the limbs mid-air
      float tuck = Rigs.clamp(Math.abs(s.vy) * 4f, 0f, 1f) * standW;
      p.rotX(legFL, -0.6f * tuck).rotX(legFR, -0.6f * tuck).rotX(legBL, 0.6f * tuck)
          .rotX(legBR, 0.6f * tuck);
    }
    if (s.landing > 0f) { // landing squash
      float l = s.landing * standW;
      p.scale(body, 1f + 0.03f * l, 1f - 0.06f * l, 1f + 0.03f * l);
    }

    // breathing: quicker and shallower awake, slower and deeper asleep.
    float breath = Rigs.sin(t * 0.13f) * 0.018f * awake + Rigs.sin(t * 0.07f) * 0.032f * sleepW;
    // The chest stretches most vertically, less sideways and least front to back.
    p.scale(chest, 1f + breath * 0.6f, 1f + breath, 1f + breath * 0.3f);

    float hy = Rigs.clamp(s.headYaw, -1.2f, 1.2f) * awake;
    float hp = Rigs.clamp(s.headPitch, -0.7f, 0.8f) * awake;
    // Neck and head share the yaw at 35% and 55%, so the head turns 90% of headYaw in total.
    p.rotY(neck, hy * 0.35f).rotY(head, hy * 0.55f);
    p.rotX(neck, hp * 0.3f).rotX(head, hp * 0.55f);
    p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0f) * standW);
    p.rotX(neck, 0.15f * run).rotX(neck, rad(-8f) * happy);
    if (d)
      Rigs.earTwitch(p, earL[0], earR[0], t, s.seed, awake);
    float earFlop = -bob * 0.4f;
    for (Part[] e : ears) {
      p.rotX(e[0], earFlop * 0.4f - surge * 0.2f - 0.3f * run);
      p.rotX(e[1], earFlop * 0.5f);
    }

    float wagA = d ? Math.max(s.play(6), s.play(12)) : 0f;
    float calm = 0.07f * Rigs.lerp(1f, 0.25f, sleepW);
    float brisk = 0.13f * Rigs.clamp(happy * 0.6f + wagA, 0f, 1f) * awake;
    for (int i = 0; i < 4; i++) { // the wave grows toward the tip
      // Amplitude rises by 0.3 per segment (1, 1.3, 1.6, 1.9), and each segment lags the previous
      // by 0.6 rad.
      float k = 1f + i * 0.3f;
      float wave = Rigs.sin(t * 0.09f - i * 0.6f) * calm + Rigs.sin(t * 0.36f - i * 0.6f) * brisk;
      // The two root segments follow sway; the two outer ones follow swayTip.
      p.rotY(tail[i], wave * k - (i < 2 ? sway * 0.35f : swayTip * 0.3f));
      p.rotX(tail[i], bob * 0.1f * k);
    }
    p.rotX(tail[0], rad(26f) * happy + 0.25f * run - walk * 0.05f);

    float jawOpen = happy * (0.12f + 0.05f * Rigs.sin(t * 0.9f)) + run * 0.12f;

    // Sit is layered before sleep, and both come before the actions, which are applied on top.
    if (sitW > 0.001f)
      sitLayer(p, sitW);
    if (sleepW > 0.001f)
      sleepLayer(p, sleepW);

    // Actions only run at full detail, so cur is 0 otherwise and none of the action cases apply.
    if (d)
      jawOpen = actions(p, s, cur, standW, jawOpen, wash, eat, hide, pawA, sing);

    // The clamp caps the jaw after every contribution is added. Case 25 alone adds 0.8 on top of
    // happy and run.
    p.rotX(jaw, Rigs.clamp(jawOpen, 0f, 0.8f));
    expression(s, lids);
    float blink = lids[0], squint = lids[1];
    // Actions 12, 25, 27 and 16, or a face mostly hidden, close the eyes fully.
    if (cur == 12 || cur == 25 || cur == 27 || cur == 16
        || hide > 0.5f)
      blink = 1f;
    if (wash > 0.5f || eat > 0.5f)
      squint = Math.max(squint, 0.5f); // squint while washing or eating
    if (cur == 18)
      blink = Math.max(blink, 0.6f); // half-closed while singing
    // Action 24 runs last, so it overrides every earlier blink and squint and also centres the
    // gaze.
    if (cur == 24) {
      squint = 0f;
      blink = 0f;
    } // eyes wide open
    int g = cur == 24 ? 0 : gaze(s);
    poseEye(p, eyeR, blink, squint, g);
    poseEye(p, eyeL, blink, squint, g);
    poseGear(p, s, sitW, 0.15f * run);
  }

  private static void legStep(Pose p, Part up, Part low, Part pw, float phase, float amt,
      float swingK) {
    // Near-zero amounts leave the leg unrotated, so idle legs get no pose from the gait.
    if (amt <= 0.001f)
      return;
    float swing = Rigs.sin(phase) * swingK * amt;
    // Lift is non-zero only in the half of the cycle where cos is negative, which is the swing
    // forward.
    float lift = Math.max(0f, -Rigs.cos(phase)) * amt;
    p.rotX(up, swing);
    p.rotX(low, 0.8f * lift);
    p.rotX(pw, -swing - 0.4f * lift);
  }

  private void sitLayer(Pose p, float w) {
    p.rotX(body, rad(-62f) * w).move(body, 0f, 0.6f * w, -2.4f * w);
    p.rotX(neck, rad(40f) * w).rotX(head, rad(18f) * w);
    p.rotX(legBR, rad(-30f) * w).rotX(legBL, rad(-30f) * w).rotZ(legBR, rad(-14f) * w)
        .rotZ(legBL, rad(14f) * w);
    p.rotX(footBR, rad(-30f) * w).rotX(footBL, rad(-30f) * w);
    p.rotX(legFR, rad(30f) * w).rotX(legFL, rad(30f) * w).rotX(lowFR, rad(-50f) * w)
        .rotX(lowFL, rad(-50f) * w);
    p.rotX(tail[0], rad(60f) * w);
    for (int i = 1; i < 4; i++)
      p.rotY(tail[i], rad(22f) * w);
  }

  private void sleepLayer(Pose p, float w) {
    // This lowers the whole body, legs included, so the belly rests on the ground.
    p.move(body, 0f, -2.6f * w, 0f); // settle the belly flat
    p.rotX(legFR, rad(-80f) * w).rotX(legFL, rad(-80f) * w).rotX(legBR, rad(70f) * w)
        .rotX(legBL, rad(70f) * w);
    p.rotX(neck, rad(26f) * w).rotY(neck, rad(-30f) * w).rotZ(head, rad(-14f) * w);
    p.rotX(earR[0], rad(-20f) * w).rotX(earL[0], rad(-20f) * w);
    p.rotX(tail[0], rad(30f) * w).rotY(tail[0], rad(50f) * w);
    // Curl the tail sideways and undo the segments' rest bend so it lies along the body.
    for (int i = 1; i < 4; i++)
      p.rotY(tail[i], rad(48f) * w).rotX(tail[i], -tail[i].restX() * w);
  }

  /** One-shot action layer; returns the (possibly changed) jaw opening. */
  private float actions(Pose p, AnimState s, int cur, float standW, float jaw, float wash,
      float eat, float hide, float pawA, float sing) {
    float t = s.time;
    // Cases 13, 14, 18 and 20 use their own weights unscaled, because those weights already push
    // standW toward 0 and scaling by w would cancel them. Case 25 also ignores standW.
    float w = standW;
    switch (cur) {
      case 1 -> { // hind leg lift
        float a = s.play(cur) * w;
        p.rotX(legBR, (-0.9f + Rigs.sin(t * 2.6f) * 0.4f) * a).rotZ(legBR, 0.4f * a)
            .rotX(lowBR, -0.3f * a);
        p.rotZ(head, 0.3f * a).rotY(neck, -0.3f * a).rotZ(body, -0.08f * a);
      }
      case 2 -> { // head scan from side to side
        float a = s.play(cur) * w;
        p.rotY(neck, Rigs.sin(6.2831855f * s.actionT) * 0.45f * a)
            .rotY(head, Rigs.sin(6.2831855f * s.actionT) * 0.5f * a).rotX(head, -0.15f * a);
      }
      case 3 -> { // look up, soft chew
        float a = s.play(cur) * w;
        p.rotX(neck, 0.45f * a).rotX(head, (0.25f + Rigs.sin(t * 1.9f) * 0.06f) * a);
        p.rotY(head, Rigs.sin(t * 0.18f) * 0.3f * a);
        jaw += Math.max(0f, Rigs.sin(t * 1.9f)) * 0.05f * a;
      }
      case 6 -> { // body bounce
        float a = s.play(cur) * w;
        p.rotY(body, Rigs.sin(t * 0.5f) * 0.12f * a).move(body, 0f, Math.abs(Rigs.sin(t * 0.5f)) * 0.5f * a, 0f);
      }
      case 7, 10, 22 -> { // shared crouch
        float a = s.play(cur) * w;
        p.rotX(body, 0.3f * a).move(body, 0f, -1f * a, 0f);
        p.rotX(legFL, -0.9f * a).rotX(legFR, -0.9f * a).rotX(handFL, 0.6f * a).rotX(handFR, 0.6f * a);
        p.rotX(legBL, -0.25f * a).rotX(legBR, -0.25f * a);
        p.rotX(neck, cur == 22 ? 0.25f * a : -0.25f * a);
        p.rotX(tail[0], 0.5f * a);
        if (cur == 7)
          jaw += 0.45f * a;
      }
      case 8, 26 -> washLayer(p, s, wash, cur == 8);
      case 11 -> { // shake: body, head and ears on a shared sine
        float a = s.play(cur) * w;
        float sh = Rigs.sin(t * 2.6f) * a;
        p.rotZ(body, sh * 0.3f).rotZ(head, -sh * 0.35f);
        p.rotZ(earL[0], -sh * 0.5f).rotZ(earR[0], -sh * 0.5f);
        // puff up the fur skirt
        p.scale(fluffP, 1f + 0.1f * a, 1f + 0.08f * a, 1f);
        for (int i = 0; i < 4; i++)
          p.rotY(tail[i], sh * 0.25f);
      }
      case 12 -> { // swaying head tilt, ears back
        float a = s.play(cur) * w;
        p.rotZ(head, Rigs.sin(t * 0.45f) * 0.28f * a).rotX(neck, -0.18f * a);
        for (Part[] e : ears)
          p.rotX(e[0], -0.4f * a);
      }
      case 13 -> { // eat: forepaws up to the mouth, chewing
        float chew = Rigs.sin(t * 1.2f);
        p.rotX(legFR, -1.0f * eat).rotX(legFL, -1.0f * eat).rotZ(legFR, -0.35f * eat).rotZ(legFL, 0.35f * eat);
        p.rotX(lowFR, -0.8f * eat).rotX(lowFL, -0.8f * eat);
        p.rotX(head, (0.25f + chew * 0.04f) * eat);
        jaw += Math.max(0f, chew) * 0.3f * eat;
      }
      case 14 -> { // right paw raised
        p.rotX(legFR, (-2.3f + Rigs.sin(t * 0.6f) * 0.15f) * pawA).rotZ(legFR, -0.3f * pawA).rotZ(handFR, Rigs.sin(t * 0.9f) * 0.3f * pawA);
        p.rotZ(head, 0.2f * pawA); // tilt into the raise
        jaw += 0.15f * pawA;
      }
      case 15 -> { // roll: one full turn with tucked legs
        float a = s.play(cur) * w;
        p.move(body, 0f, -1.6f * a, 0f);
        p.rotX(legFL, -1.0f * a).rotX(legFR, -1.0f * a).rotX(legBL, 0.8f * a).rotX(legBR, 0.8f * a);
        // One eased full turn of 2π across the action.
        p.rotZ(body, Rigs.ease(s.actionT) * 6.2831855f);
      }
      case 16 -> { // keel over onto the side
        // Ramps to full weight once play reaches 0.4, then holds.
        float k = Math.min(1f, s.play(cur) * 2.5f) * w;
        p.move(body, 0f, -0.8f * k, 0f).rotZ(body, 2.9f * k);
        p.rotX(legFL, -0.6f * k).rotX(legFR, -0.6f * k).rotX(lowFL, 0.8f * k).rotX(lowFR, 0.8f * k);
        p.rotX(legBL, 0.4f * k).rotX(legBR, 0.4f * k);
        p.rotX(head, 0.4f * k);
        jaw += 0.3f * k;
      }
      case 17 -> { // leap with a full flip
        // The arc peaks at height 6 halfway through the action and returns to 0 at both ends.
        float j = Rigs.sin(3.1415927f * s.actionT) * 6f;
        p.move(p.model.root(), 0f, j * w, 0f);
        p.rotX(body, -6.2831855f * Rigs.ease(s.actionT) * w);
        p.rotX(legFL, -0.7f * w).rotX(legFR, -0.7f * w).rotX(legBL, 0.7f * w).rotX(legBR, 0.7f * w);
      }
      case 18 -> { // sing: head back, forepaws raised
        p.rotX(neck, -0.5f * sing).rotX(head, -0.35f * sing);
        p.rotX(legFR, -0.35f * sing).rotX(legFL, -0.35f * sing);
        jaw += (0.3f + Math.max(0f, Rigs.sin(t * 0.9f)) * 0.3f) * sing;
      }
      case 19 -> { // head down, forepaws working alternately
        float a = s.play(cur) * w;
        float r = Rigs.sin(t * 2.2f);
        p.rotX(body, 0.15f * a).rotX(neck, 0.5f * a).rotY(head, Rigs.sin(t * 0.3f) * 0.2f * a);
        p.rotX(legFL, (-0.6f + r * 0.4f) * a).rotX(lowFL, Math.max(0f, r) * 0.7f * a);
        p.rotX(legFR, (-0.6f - r * 0.4f) * a).rotX(lowFR, Math.max(0f, -r) * 0.7f * a);
        p.rotX(tail[0], 0.4f * a);
      }
      case 20 -> { // hide the face behind the forepaws
        p.rotX(neck, 0.55f * hide).rotX(head, 0.4f * hide);
        p.rotX(legFR, -2f * hide).rotX(legFL, -2f * hide).rotZ(legFR, -0.38f * hide).rotZ(legFL, 0.38f * hide);
        p.rotX(lowFR, -0.5f * hide).rotX(lowFL, -0.5f * hide).rotX(handFR, -0.6f * hide)
            .rotX(handFL, -0.6f * hide);
        for (Part[] e : ears)
          p.rotX(e[0], -0.5f * hide);
      }
      case 21 -> { // hopping with forepaws up
        float a = s.play(cur) * w;
        float hop = Math.abs(Rigs.sin(t * 0.5f));
        p.move(p.model.root(), 0f, hop * 3f * a, 0f);
        p.rotX(legFL, -0.9f * hop * a).rotX(legFR, -0.9f * hop * a);
        jaw += 0.3f * a;
      }
      case 23 -> { // swaying dance
        float a = s.play(cur) * w;
        float beat = Rigs.sin(t * 0.45f);
        p.rotZ(body, beat * 0.2f * a).rotZ(head, -beat * 0.3f * a);
        p.move(body, 0f, Math.abs(beat) * 1.2f * a, 0f);
        p.rotX(legFL, Math.max(0f, beat) * -0.8f * a).rotX(legFR, Math.max(0f, -beat) * -0.8f * a);
        for (int i = 0; i < 4; i++)
          p.rotY(tail[i], beat * 0.3f * a); // tail swings with the beat
        jaw += 0.2f * a;
      }
      case 24 -> { // head up, ears forward
        float a = s.play(cur) * w;
        p.rotX(neck, -0.25f * a).rotX(head, -0.1f * a);
        for (Part[] e : ears)
          p.rotX(e[0], 0.25f * a);
      }
      case 25 -> { // head back, ears back, mouth wide open
        float a = s.play(cur);
        p.rotX(neck, -0.3f * a).rotX(head, -0.3f * a);
        for (Part[] e : ears)
          p.rotX(e[0], -0.35f * a);
        jaw += 0.8f * a;
      }
      case 28 -> { // low crouched walk
        float a = Math.min(1f, s.play(cur) * 3f) * w;
        float step = Math.max(0f, -Rigs.cos(s.walkPhase));
        p.move(body, 0f, -0.8f * a, 0f).rotX(neck, 0.25f * a).rotX(head, -0.15f * a);
        p.rotX(lowFL, (0.3f + 0.5f * step) * a)
            .rotX(lowFR, (0.3f + 0.5f * Math.max(0f, Rigs.cos(s.walkPhase))) * a);
        p.rotX(legBL, -0.3f * a).rotX(legBR, -0.3f * a).rotX(lowBL, 0.5f * a).rotX(lowBR, 0.5f * a);
        for (Part[] e : ears)
          p.rotX(e[0], 0.25f * a);
        p.rotX(tail[0], 0.2f * a);
      }
      default -> {
      }
    }

    // Actions 4, 5 and 9 are applied after the switch, so they also combine with any case above.
    if (cur == 4)
      p.rotY(p.model.root(), Rigs.ease(s.actionT) * 6.2831855f);

    // Only a positive height lifts the model. Action 9 arcs up to 3.5, peaking halfway.
    float j = cur == 5 ? Rigs.jump(s, 4f) : cur == 9 ? Rigs.sin(3.1415927f * s.actionT) * 3.5f : 0f;
    if (j > 0f) {
      // Action 9 also moves forward by up to 3 over the action and pitches the body from +0.4 down
      // to -0.4.
      p.move(p.model.root(), 0f, j * w, cur == 9 ? s.actionT * 3f * w : 0f);
      float tuck = Rigs.clamp(j / 3f, 0f, 1f) * w;
      p.rotX(legFL, -0.7f * tuck).rotX(legFR, -0.7f * tuck).rotX(legBL, 0.7f * tuck)
          .rotX(legBR, 0.7f * tuck);
      if (cur == 9)
        p.rotX(body, (0.4f - 0.8f * s.actionT) * w);
    }
    return jaw;
  }

  /** Washing with the forepaws; {@code face} raises the head further with a rubbing motion. */
  private void washLayer(Pose p, AnimState s, float a, boolean face) {
    float r = Rigs.sin(s.time * 1.1f);
    // The forepaws rub in opposite phase, each ±0.12 around -1.05.
    p.rotX(legFR, (-1.05f + r * 0.12f) * a).rotX(legFL, (-1.05f - r * 0.12f) * a);
    p.rotZ(legFR, -0.42f * a).rotZ(legFL, 0.42f * a);
    p.rotX(lowFR, -0.7f * a).rotX(lowFL, -0.7f * a);
    p.rotY(handFR, r * 0.35f * a).rotY(handFL, r * 0.35f * a);
    p.rotX(head, (face ? 0.35f + Math.max(0f, r) * 0.1f : 0.22f) * a)
        .rotZ(head, (face ? r * 0.12f : 0.08f) * a);
    p.rotY(tail[2], Rigs.sin(s.time * 0.2f) * 0.1f * a); // slow lazy swish
  }

  @Override
  public float height() {
    return 11f;
  }

  @Override
  public float radius() {
    return 6f;
  }
}
