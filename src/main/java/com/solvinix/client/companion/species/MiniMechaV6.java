/*
 * Defines a small biped companion built on BipedV6. It picks a Coat, which holds three metal
 * materials, eye and core colours, a vents flag and a firefly colour. define builds the part and
 * cube tree, paintCoat colours each cube texel by texel, and extras animates the chest core, flag,
 * cannon arm and two smoke puffs every frame. The cube fields are set in define and read by
 * paintCoat, and the Part fields core, flag, puffA and puffB are read by extras, so define must
 * run before either.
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
 * Mini-mécha V6 — 17 cubes, 3 matières (plaque, laiton, fer sombre). Une
 * petite machine-donjon : le cœur de la poitrine palpite, le drapeau claque
 * au vent, et la cheminée fume quand il est joyeux.
 */
public final class MiniMechaV6 extends BipedV6 {

  /**
   * In Coat, eye colours the pupils and the keep's eye slot. core tints the chest core, the port,
   * the cannon cross and the vents. vents enables glowing vents on the hull and keep sides.
   * fireflies is returned as is by fireflyColor.
   */
  public record Coat(Mat plate, Mat brass, Mat dark, int eye, int core, boolean vents, int fireflies) {}

  public static final Coat CLASSIC = new Coat(
      Mat.metal("mechaCopper", 0x4A200E, 0x74381A, 0x9A5228, 0xB8693A, 0xDC9060), // cuivre
      Mat.metal("mechaBrass", 0x5A3E14, 0x8A6420, 0xAE8430, 0xC9A03E, 0xEAC86A),
      Mat.metal("mechaIron", 0x121110, 0x1E1C1B, 0x2C2A28, 0x3A3836, 0x56524E),  // fer sombre
      0x40E8FF, 0x40E8FF, false, 0);

  /*
   * VAPEUR : acier et laiton vif, lueur ambrée.
   * SURCHARGE : fer brûlé, aérations lumineuses sur la carrosserie.
   */
  public static final Coat VAPEUR = new Coat(
      Mat.metal("mechaSteel", 0x34383E, 0x50565E, 0x6E747C, 0x8A9098, 0xB4BAC2), // acier
      Mat.metal("mechaBrassHi", 0x6A4A18, 0x9A7428, 0xBE963A, 0xD8B050, 0xF6DC8A), // laiton vif
      Mat.metal("mechaSteelDark", 0x0C0D0E, 0x16171A, 0x202226, 0x2A2C30, 0x44484E),
      0xFFB030, 0xFF9030, false, 0xFFB030);

  public static final Coat SURCHARGE = new Coat(
      Mat.metal("mechaScorched", 0x140C0C, 0x221414, 0x2E1E1E, 0x3A2A2A, 0x584242), // fer brûlé
      Mat.metal("mechaBurntBrass", 0x5A3410, 0x8A561C, 0xAC702C, 0xC88A40, 0xE8B470),
      Mat.metal("mechaSoot", 0x080505, 0x0E0909, 0x160E0E, 0x1E1414, 0x342626),
      0xFF4020, 0xFF4020, true, 0xFF6030);

  /**
   * Map.of is immutable and throws on a null key lookup, which is why coat and fireflyColor test
   * for a null id first.
   */
  public static final Map<String, Coat> COATS = Map.of(
      "mini_mecha", CLASSIC, "mini_mecha_vapeur", VAPEUR, "mini_mecha_surcharge", SURCHARGE);

  /**
   * Pelage connu par son id ; sinon, construit depuis une palette d'au moins
   * 5 couleurs (plaque, laiton, sombre, œil, cœur — le cœur reprend l'œil
   * s'il vaut 0) ; à défaut, CLASSIC.
   */
  public static Coat coat(String id, int[] palette) {
    Coat c = id == null ? null : COATS.get(id);
    if (c != null) return c;
    // An id that is unknown or null together with a palette of fewer than five entries falls back
    // to CLASSIC.
    if (palette == null || palette.length < 5) return CLASSIC;
    // For example, palette {p, b, d, 0x40E8FF, 0} gives core 0x40E8FF, so the chest glows the eye
    // colour.
    int gen = palette[4] != 0 ? palette[4] : palette[3]; // cœur absent → couleur de l'œil
    return new Coat(
        Mat.derived("plate", Mat.Kind.METAL, palette[0]),
        Mat.derived("brass", Mat.Kind.METAL, palette[1]),
        Mat.derived("dark", Mat.Kind.METAL, palette[2]),
        palette[3], gen, false, 0);
  }

  @Override public boolean alwaysGlow() { return true; }
  /**
   * Only the three named coats report a firefly colour; palette-built coats and null ids get 0,
   * the same value CLASSIC carries.
   */
  @Override public int fireflyColor(String id) {
    Coat c = id == null ? null : COATS.get(id);
    return c == null ? 0 : c.fireflies;
  }

  /**
   * These are assigned in define; paintCoat fills the cubes and extras poses the parts.
   */
  private Part core;
  private Part flag;
  private Part puffA, puffB;
  private Cube thigh, foot, hull, port, coreC, neckC, keep, peak, merlon, pipe,
      pole, banner, puffC, shoulder, cannon, fist, claw;

  public MiniMechaV6() {
    super("mini_mecha");
    legSwing = 0.5f;
    armSwing = 0.5f;
    waddle = 0.05f;
    bobAmt = 0.8f;   // rebonds lourds
    joyArms = rad(100f); // bras levés haut
    sitDrop = 3f;
  }

  @Override
  protected void define(CompanionModel m) {
    Part root = m.root();
    // The body sits 5 above the root so the soles land at root level: legR at 0, thigh down 3,
    // footR at -3, foot down 2, giving 5 - 3 - 2 = 0.
    body = root.child("body", 0f, 5f, 0f);
    chest = body.child("chest", 0f, 0f, 0f);
    hull = chest.cube("hull", -3.5f, 0f, -2.5f, 7, 4, 5);
    // The port spans z 2.5 to 3.5 in front of the hull, which ends at 2.5, so its back face is
    // hidden against the hull.
    port = chest.cube("port", -1.5f, 0.5f, 2.5f, 3, 3, 1).hide(Face.BACK); // le générateur qui luit
    core = chest.child("core", 0f, 2f, 3.5f);
    // The core part's pivot (0, 2, 3.5) is the centre of the port's front face, so scaling core in
    // extras swells the lantern in place.
    coreC = core.cube("core", -0.5f, -0.5f, 0f, 1, 1, 0.5f, 0, 1).only(Face.FRONT); // loge le cœur
    noCast.add(coreC);

    neck = chest.child("neck", 0f, 4f, 0f);
    neckC = neck.cube("neck", -2f, 0f, -2f, 4, 1, 4);
    gear(neck, 2f, 0f, -2f, 2f, 1, false);
    scarf(neck, 2f, 0f, -2f, 2f);

    head = neck.child("head", 0f, 1f, 0f);
    keep = head.cube("keep", -4.5f, 0f, -4f, 9, 7, 8);
    peak = head.cube("peak", -5f, 5f, 4f, 10, 1, 1).hide(Face.BACK);
    eyeR = eye(head, "eyeR", -3.5f, 5f, 2f, 2, 4, -2.5f, 3f, -1, 0);
    eyeL = eye(head, "eyeL", 1.5f, 5f, 2f, 2, 4, 1.5f, 3f, 0, 1);
    // Merlons stand at the four top corners of the keep (x -4.5 or 2.5, z -4 or 2) plus one at the
    // front middle. They all sit on the keep top at y 7, hence the hidden bottoms.
    merlon = head.cube("merlon", -4.5f, 7f, -4f, 2, 2, 2).hide(Face.BOTTOM);
    head.share(merlon, 2.5f, 7f, -4f); head.share(merlon, -4.5f, 7f, 2f); head.share(merlon, 2.5f, 7f, 2f);
    head.share(merlon, -1f, 7f, 2f);
    pipe = head.cube("pipe", -1f, 7f, -3f, 2, 4, 2).hide(Face.BOTTOM);
    pole = head.cube("pole", 3f, 9f, -3.5f, 1, 4, 1).hide(Face.BOTTOM);
    // The flag pivot (4, 13, -3) is the top outer edge of the pole, so rotY swings the banner
    // around the pole.
    flag = head.child("flag", 4f, 13f, -3f).detail(0.5f);
    banner = flag.cube("banner", 0f, -2f, -0.5f, 3, 2, 1);
    // Both puffs start at the top centre of the pipe (y 7 + 4 = 11) and stay hidden until extras
    // shows them. Sharing puffC means one fill paints both.
    puffA = head.child("puffA", 0f, 11f, -2f).hidden(); // panaches de fumée (2), partagent le même cube
    puffC = puffA.cube("puff", -1f, 0f, -1f, 2, 2, 2);
    puffB = head.child("puffB", 0f, 11f, -2f).hidden();
    puffB.share(puffC, -1f, 0f, -1f);

    armR = body.child("armR", -4.5f, 3.5f, 0f);
    shoulder = armR.cube("shoulder", -1.5f, -2f, -1.5f, 3, 3, 3);
    foreR = armR.child("foreR", 0f, -2f, 0f);
    cannon = foreR.cube("cannon", -1.5f, -3f, -1.5f, 3, 3, 5);
    armL = body.child("armL", 4.5f, 3.5f, 0f);
    // The left arm mirrors the shoulder but carries a fist and two claws instead of the cannon.
    armL.mirror(shoulder, -1.5f, -2f, -1.5f);
    foreL = armL.child("foreL", 0f, -2f, 0f);
    fist = foreL.cube("fist", -1.5f, -3f, -1.5f, 3, 3, 3);
    claw = foreL.cube("claw", -1.5f, -4f, -0.5f, 1, 1, 1); foreL.share(claw, 0.5f, -4f, -0.5f);

    legR = body.child("legR", -2f, 0f, 0f);
    thigh = legR.cube("thigh", -1f, -3f, -1f, 2, 3, 2).hide(Face.TOP);
    footR = legR.child("footR", 0f, -3f, 0f);
    foot = footR.cube("foot", -1.5f, -2f, -2f, 3, 2, 5);
    legL = body.child("legL", 2f, 0f, 0f);
    legL.mirror(thigh, -1f, -3f, -1f);
    footL = legL.child("footL", 0f, -3f, 0f);
    footL.mirror(foot, -1.5f, -2f, -2f);
  }

  @Override
  protected void paintCoat(Painter p, PixelPainter x, String id) {
    // The coat is resolved once per paint and captured by every fill lambda below.
    final Coat c = coat(id, p.look.palette());
    Mat pl = c.plate, br = c.brass, dk = c.dark;
    final int rivet = br.tone(4);
    final int coreHi = Col.mix(c.core, 0xFFFFFF, 0.55f);
    p.fill(hull, t -> {
      // The brass strip is tested first, so it wins over vents and rivets on row 0.
      if (t.side() && t.j == 0) return x.c(br, t, -1); // virure laiton au socle
      if (c.vents && t.side() && t.face != Face.FRONT && t.j == 2 && (t.i & 1) == 1)
        return vent(c, t); // aérations — seulement pour les pelages qui en ont
      // ceil(fw) - 1 is the last column, for example 6 on a seven-wide face, so the rivets sit at
      // both ends of row 1.
      if (t.side() && (t.i == 0 || t.i == (int) Math.ceil(t.fw) - 1) && t.j == 1) return rivet;
      return x.c(pl, t);
    });
    p.fill(port, t -> { // port du réacteur
      // On the 3×3 port front, (1, 1) is the single centre texel that glows.
      if (t.face == Face.FRONT && t.i == 1 && t.j == 1) { t.glow = c.core; t.glowA = 0.8f; return c.core; }
      return x.c(br, t);
    });
    p.fill(coreC, t -> { t.glow = c.core; t.glowA = 1.0f; return coreHi; }); // le cœur : lanterne
    p.fill(neckC, t -> x.c(dk, t));

    p.fill(keep, t -> { // donjon
      if (t.face == Face.FRONT) return keepFront(x, c, t);
      if (t.face == Face.BOTTOM) return x.c(dk, t);
      if (t.face == Face.TOP) return x.c(pl, t, -1);
      // Earlier returns handle the front, bottom and top faces, so vents only reach the keep's
      // sides and back, at row 4, columns 2 to 5.
      if (c.vents && t.j == 4 && t.i >= 2 && t.i <= 5) return vent(c, t); // aérations
      if ((t.i == 0 || t.i == (int) Math.ceil(t.fw) - 1) && (t.j == 0 || t.j == 6)) return rivet;
      return x.c(pl, t, t.j == 6 ? -1 : 0);
    });
    // The peak is ten wide, so columns 0 and 9 are its two end rivets.
    p.fill(peak, t -> t.face == Face.FRONT && (t.i == 0 || t.i == 9) ? rivet
        : x.c(br, t, t.face == Face.TOP ? 1 : 0));
    p.fill(merlon, t -> x.c(pl, t, t.face == Face.TOP ? 1 : 0));
    p.fill(pipe, t -> t.face == Face.TOP ? 0x0E0A0A : x.c(dk, t, t.j == 0 ? 1 : 0)); // cheminée à noir
    p.fill(pole, t -> x.c(Mat.IRON, t));
    p.fill(banner, t -> (t.face == Face.FRONT || t.face == Face.BACK) && t.i == 1 && t.j == 0
        ? br.tone(4) : x.c(Mat.POPPY, t, t.j == 1 ? -1 : 0)); // drapeau, écusson en haut

    p.fill(puffC, t -> x.c(Mat.SNOW, t, t.face == Face.BOTTOM ? -1 : 0)); // fumée
    p.fill(shoulder, t -> t.side() && t.j == 0 ? x.c(br, t) : x.c(dk, t, 1));
    p.fill(cannon, t -> {
      if (t.face == Face.FRONT) {
        if (t.i == 1 && t.j == 1) return 0x0A0808; // bouche du canon
        // On the 3×3 muzzle face, the centre is dark and the rest of the middle row and column
        // form a faintly glowing cross; the corners stay brass.
        if (t.i == 1 || t.j == 1) { t.glow = c.core; t.glowA = 0.4f; return Col.mix(br.tone(3), c.core, 0.3f); }
        return x.c(br, t, -1);
      }
      if (t.face == Face.LEFT || t.face == Face.RIGHT) return t.i == 3 ? x.c(br, t, -1) : x.c(dk, t, 1);
      return x.c(dk, t, 1);
    });
    p.fill(fist, t -> x.c(pl, t));
    p.fill(claw, t -> x.c(Mat.IRON, t, 1));
    p.fill(thigh, t -> t.side() && t.j == 1 ? x.c(br, t) : x.c(Mat.IRON, t, -1));
    // The foot is dark except its front face and the top rows from j 4 onward, which are brass.
    p.fill(foot, t -> (t.face != Face.FRONT && !(t.face == Face.TOP && t.j >= 4))
        ? x.c(dk, t, 1) : x.c(br, t, t.face == Face.FRONT && t.j == 1 ? -1 : 0));
    for (VanillaSpecies.Eye e : new VanillaSpecies.Eye[] { eyeR, eyeL }) {
      p.fill(e.upperCube, t -> t.face == Face.FRONT && t.j == (int) Math.ceil(t.fh) - 1 ? dk.tone(1) : pl.tone(3));
      p.fill(e.lowerCube, t -> pl.tone(2));
      p.fill(e.pupilCube, t -> { t.glow = c.eye; t.glowA = 0.95f; return Col.mix(c.eye, 0xFFFFFF, 0.55f); });
    }
  }

  /** Face avant du donjon — rivets, visière, fente des yeux. */
  private static int keepFront(PixelPainter x, Coat c, Texel t) {
    Mat pl = c.plate;
    // The keep front is nine wide; columns 1 to 7 form the visor slot, and columns 0 and 8 carry
    // the rivets.
    boolean slot = t.i >= 1 && t.i <= 7;
    switch (t.j) {
      case 0:
        return t.i == 0 || t.i == 8 ? c.brass.tone(4) : pl.tone(2); // boutons rivetés
      case 1:
        return slot ? c.brass.tone(2) : pl.tone(3);
      case 2, 3:
        if (!slot) return pl.tone(3);
        // Columns 1–2 and 6–7 of row 3 are the lit eyes; the rest of rows 2–3 inside the slot
        // stays near-black.
        boolean eye = t.i == 1 || t.i == 2 || t.i == 6 || t.i == 7;
        if (eye && t.j == 3) { t.glow = c.eye; t.glowA = 0.7f; return c.eye; }
        return t.j == 2 ? 0x0C0E12 : 0x161A20;
      case 4:
        return slot ? c.brass.tone(1) : pl.tone(3);
      case 5:
        return t.i >= 3 && t.i <= 5 ? c.dark.tone(1) : pl.tone(3);
      default:
        // Rows 6 and above take this branch on the seven-high keep.
        return t.i == 0 || t.i == 8 ? c.brass.tone(4) : x.c(pl, t, -1);
    }
  }

  /** Aération lumineuse, teintée du cœur. */
  private static int vent(Coat c, Texel t) {
    t.glow = c.core;
    t.glowA = 0.8f;
    // The vent colour is the core colour mixed 25% toward a warm pale tone.
    return Col.mix(c.core, 0xFFD0A0, 0.25f);
  }

  @Override
  protected float extras(Pose pose, AnimState s, Mix m, float jaw) {
    float t = s.time, fn = 1f - m.sleep, happy = m.happy;
    // Réacteur : palpite lentement, plus fort avec la joie, s'apaise au sommeil.
    float hz = (0.25f + 0.5f * happy) * Math.max(0f, Rigs.sin(t * 0.3f));
    pose.scale(core, 1f + hz * fn);
    // Drapeau : langueur + claquements de vent, et un frétillement gai quand il est joyeux.
    pose.rotY(flag, Rigs.sin(t * 0.15f) * 0.3f * fn + Rigs.sin(t * 0.7f) * 0.35f * happy - 0.25f);
    // The cannon arm is raised by 0.2 only when awake and not happy; joy or sleep brings it back
    // to 0.
    pose.rotX(armR, -0.2f * fn * (1f - happy)); // bras-canon un peu levé, relâché par la joie
    // Cheminée : panaches de fumée qui montent, gonflent puis s'estompent.
    boolean steam = happy > 0.2f && s.detail;
    pose.show(puffA, steam).show(puffB, steam);
    if (steam) for (int i = 0; i < 2; i++) {
      Part pu = i == 0 ? puffA : puffB;
      // z is each puff's phase in 0–1, and puffB runs half a cycle behind. At t = 10, z is 0.35
      // and 0.85. Each puff rises up to 5 units and drifts back 1.5, and its scale peaks mid-cycle
      // at 0.7 + 0.5·happy, never dropping below 0.05.
      float z = (t * 0.035f + i * 0.5f) % 1f;
      pose.move(pu, Rigs.sin(z * 5f + i) * 0.5f, z * 5f, -z * 1.5f);
      pose.scale(pu, Math.max(0.05f, Rigs.sin(z * 3.1415927f) * (0.7f + 0.5f * happy)));
    }
    // The jaw value passes through unchanged; this species adds no mouth motion.
    return jaw;
  }

  @Override public float height() { return 20f; }
  @Override public float radius() { return 5.5f; }
}
