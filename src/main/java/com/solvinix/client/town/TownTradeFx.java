package com.solvinix.client.town;

import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxGeom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Small trade and town props. All cheap: a handful of billboards flying or circling, or a few
 * quads of geometry.
 */
final class TownTradeFx {

  private TownTradeFx() {}

  private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot, int rgb,
                           float a) {
    // Selects one of four equal-width cells along u from the low two bits, so sprite 5 draws the
    // same as sprite 1.
    float u0 = (sprite & 3) * 0.25f;
    FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, at, hs, rot, rgb, a,
        u0, u0 + 0.25f);
  }

  /**
   * Glyphs fly in from a ring around the target and converge on it, one every {@link #STEP}
   * ticks, each taking {@link #FLIGHT} ticks.
   */
  static final class Glyphs extends FxEffect {
    private static final int FLIGHT = 26;
    private static final int STEP = 4;
    private final double[] fx, fy, fz;
    private final int count;

    private static final int[] COLORS = {0xB080FF, 0x80E0FF, 0xE0C0FF};

    Glyphs(Vec3 target, int count, long seed) {
      // Lifetime covers the last glyph's start at (count - 1) * STEP plus its FLIGHT and two spare
      // ticks: 5 glyphs give 16 + 26 + 2 = 44 ticks.
      super(target, (count - 1) * STEP + FLIGHT + 2, seed);
      this.count = count;
      fx = new double[count]; fy = new double[count]; fz = new double[count];
      for (int i = 0; i < count; i++) {
        double a = rng.nextDouble() * Math.PI * 2;
        double r = 1.8 + rng.nextDouble() * 0.8;      // from a ring around the target
        fx[i] = target.x + Math.cos(a) * r;
        fy[i] = target.y + 0.3 + rng.nextDouble() * 1.2;
        fz[i] = target.z + Math.sin(a) * r;
      }
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      // At reduced LOD only the first half, rounded up, is drawn (5 gives 3); the rest are
      // skipped.
      int n = lod > 0.75f ? count : (count + 1) / 2;
      for (int i = 0; i < n; i++) {
        // Glyph i starts i * STEP ticks late; k is its flight fraction.
        float k = (t - i * STEP) / (float) FLIGHT;
        // Outside (0, 1) the glyph has either not launched or already landed, so nothing is drawn.
        if (k <= 0 || k >= 1) continue;
        // Smoothstep: 0 at k = 0, 1 at k = 1, with zero speed at both ends.
        double e = k * k * (3 - 2 * k);                // ease in-out
        double x = fx[i] + (anchor.x - fx[i]) * e;
        double z = fz[i] + (anchor.z - fz[i]) * e;
        // The arc lift is zero at both ends, so the start point and the target stay exact; it
        // peaks at +0.45 mid-flight.
        double y = fy[i] + (anchor.y - fy[i]) * e + Math.sin(k * Math.PI) * 0.45;
        // Fades in over the first 15% of the flight and out over the last 15%.
        float a = k < 0.15f ? k / 0.15f : k > 0.85f ? (1 - k) / 0.15f : 1f;
        // bright spinning star with a softer glow around it
        Vec3 c = new Vec3(x, y, z);
        // Alternates sprites 1 and 2 per glyph; adding i to the spin puts neighbouring glyphs out
        // of step.
        star(ctx, c, 1 + (i & 1), 0.07, t * 0.15f + i, COLORS[i % COLORS.length], a);
        star(ctx, c, 0, 0.16, 0, COLORS[i % COLORS.length], a * 0.3f);
      }
    }
  }

  /**
   * A few bees milling around a point. Stylized, not simulated: looping paths around the
   * centre. At most 8 bees; the LOD halves them at range.
   */
  static final class Bees extends FxEffect {
    private final int count;
    private final float[] ph, ph2, rad;

    Bees(Vec3 center, int count, int life, long seed) {
      super(center, life, seed);
      // Arrays are sized to the capped count, so indices stay below 8.
      this.count = Math.min(8, count);
      ph = new float[this.count]; ph2 = new float[this.count]; rad = new float[this.count];
      for (int i = 0; i < this.count; i++) {
        ph[i] = rng.nextFloat() * 6.28f;
        ph2[i] = rng.nextFloat() * 6.28f;
        rad[i] = 0.30f + rng.nextFloat() * 0.45f;
      }
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      float p = progress(ctx.partial);
      // Fades in over the first 10% of life and out over the last 15%.
      float a = p < 0.10f ? p / 0.10f : p > 0.85f ? (1 - p) / 0.15f : 1f;
      // Halving rounds down here: 5 bees give 2, and 1 gives 0.
      int n = lod > 0.75f ? count : count / 2;
      for (int i = 0; i < n; i++) {
        double ang = t * 0.21 + ph[i];
        // Orbit radius breathes between 0.6 and 1.0 times rad[i].
        double r = rad[i] * (0.8 + 0.2 * Math.sin(t * 0.37 + ph2[i]));
        Vec3 c = anchor.add(Math.cos(ang) * r,
            0.25 * Math.sin(t * 0.29 + ph2[i]) + 0.10 * Math.sin(t * 1.7 + i),
            Math.sin(ang) * r);
        FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c,
            0.026, 0, 0xE8B830, a);                   // body
        FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp,
            c.add(0, 0.03, 0), 0.020, 0.7f, 0xFFFFFF, a * 0.35f); // wing glint
      }
    }
  }

  /**
   * Brass gears turning in the camera plane; at high LOD a smaller second gear turns the
   * other way beside the first.
   */
  static final class Cog extends FxEffect {
    private final double radius;

    Cog(Vec3 center, double radius, int life, long seed) {
      super(center, life, seed);
      this.radius = radius;
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      float p = progress(ctx.partial);
      // The whole fade is scaled to a peak of 0.75.
      float a = (p < 0.12f ? p / 0.12f : p > 0.80f ? (1 - p) / 0.20f : 1f) * 0.75f;
      gear(ctx, anchor, radius, t * 0.06f, 8, a);
      if (lod > 0.75f) {                              // a smaller one meshing at ~1.6 radii
        // Offset is 1.62 radii along -camLeft and 0.55 down, a centre distance of about 1.71
        // radii; the radii add to 1 + 0.6 = 1.6.
        Vec3 c2 = anchor.add(ctx.camLeft.scale(-radius * 1.62)).add(ctx.camUp.scale(-radius * 0.55));
        // Rim speeds match: 1.0 * 0.06 equals 0.6 * 0.10, and the sign reverses the turn.
        gear(ctx, c2, radius * 0.6, -t * 0.10f + 0.2f, 6, a);
      }
    }

    private static void gear(FxContext ctx, Vec3 c, double r, float rot, int teeth, float a) {
      int brass = 0xD8A040, dark = 0x8A6420;
      // teeth: small billboards around the rim
      for (int i = 0; i < teeth; i++) {
        // Teeth are evenly spaced, e.g. 8 teeth sit 45 degrees apart.
        double an = rot + i * Math.PI * 2 / teeth;
        Vec3 q = c.add(ctx.camLeft.scale(Math.cos(an) * r))
            .add(ctx.camUp.scale(Math.sin(an) * r));
        FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, q,
            r * 0.20, (float) an, brass, a);
      }
      // inner ring: twice as many smaller billboards between the teeth
      int ring = teeth * 2;
      for (int i = 0; i < ring; i++) {
        // The half-step offset puts the ring billboards between the tooth angles.
        double an = rot + (i + 0.5) * Math.PI * 2 / ring;
        Vec3 q = c.add(ctx.camLeft.scale(Math.cos(an) * r * 0.72))
            .add(ctx.camUp.scale(Math.sin(an) * r * 0.72));
        FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, q,
            r * 0.16, (float) an, brass, a * 0.8f);
      }
      // centre: hub
      FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c,
          r * 0.24, rot, dark, a);
    }
  }

  /**
   * A line of text drifting upward and fading, facing the camera.
   */
  static final class Note extends FxEffect {
    private final String text;
    private final int color;
    private final float scale;

    Note(Vec3 at, String text, int color, int life, float scale, long seed) {
      super(at, life, seed);
      this.text = text; this.color = color; this.scale = scale;
    }

    @Override public void render(FxContext ctx) {
      float p = progress(ctx.partial);
      // Fades in over the first 15% and out over the last 40%.
      float a = p < 0.15f ? p / 0.15f : p > 0.6f ? (1 - p) / 0.4f : 1f;
      float t = age + ctx.partial;
      // a gentle sideways sway along the camera's left axis
      double sway = 0.08 * Math.sin(t * 0.3 + anchor.x);
      ctx.textUsed = true;
      ctx.pose.pushPose();
      // Rises 0.7 blocks over the life; sway uses only the horizontal parts of camLeft.
      ctx.pose.translate(anchor.x + ctx.camLeft.x * sway, anchor.y + 0.7 * p,
          anchor.z + ctx.camLeft.z * sway);
      ctx.pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
      float s = 0.020f * scale * (0.8f + 0.3f * p);
      // Negative y flips the font's downward-growing glyph rows upright.
      ctx.pose.scale(s, -s, s);
      Matrix4f m = ctx.pose.last().pose();
      // At a = 0 this still gives (int) (0.05 * 255) = 12 as alpha.
      int alpha = (int) (Math.max(0.05f, a) * 255) << 24;
      float w = ctx.font.width(text);
      // centred, no shadow, full brightness; alpha floored so the text never fully vanishes
      ctx.font.drawInBatch(text, -w / 2f, -4, color & 0x00FFFFFF | alpha, false, m,
          ctx.buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
      ctx.pose.popPose();
    }
  }

  /**
   * A few fine specks scattered from a point. Each speck owns a ballistic velocity with
   * gravity until it meets the ground, where it lies fading instead of sinking through the
   * floor.
   */
  static final class Specks extends FxEffect {
    private final int count;
    private final int color, color2;
    private final double groundY, gravity, size;
    private final double[] vx, vy, vz;

    Specks(Vec3 from, double groundY, int color, int count, int life,
           double bx, double by, double bz, double spread, double gravity, double size, long seed) {
      super(from, life, seed);
      // Arrays are sized to the capped count of at most 12.
      this.count = Math.min(12, count);
      this.color = color;
      this.color2 = FxGeom.lighten(color, 0.3f);
      this.groundY = groundY; this.gravity = gravity; this.size = size;
      vx = new double[this.count]; vy = new double[this.count]; vz = new double[this.count];
      for (int i = 0; i < this.count; i++) {
        // Horizontal jitter spans plus or minus spread; the vertical jitter below spans half that.
        vx[i] = bx + (rng.nextDouble() - 0.5) * 2 * spread;
        vy[i] = by + (rng.nextDouble() - 0.5) * spread;
        vz[i] = bz + (rng.nextDouble() - 0.5) * 2 * spread;
      }
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      float p = progress(ctx.partial);
      // Holds at 0.95 until 75% of life, then falls linearly to 0 at the end.
      float a = p < 0.75f ? 0.95f : 0.95f * (1 - p) / 0.25f;
      int n = lod > 0.75f ? count : (count + 1) / 2;
      for (int i = 0; i < n; i++) {
        // Ballistic height y0 + v*t - g*t^2/2.
        double y = anchor.y + vy[i] * t - gravity * t * t * 0.5;
        // Time used for horizontal travel; frozen at the landing time once grounded.
        double k = t;
        if (y < groundY) {                       // the speck finds the ground and stays there
          // Later root of y0 + v*k - g*k^2/2 = groundY, e.g. v 0.1, g 0.02 and 0.5 above ground
          // give disc 0.03 and k of about 13.7 ticks.
          double disc = vy[i] * vy[i] + 2 * gravity * (anchor.y - groundY);
          k = disc > 0 ? (vy[i] + Math.sqrt(disc)) / gravity : t;
          // Never places a grounded speck beyond its current flight time.
          if (k > t) k = t;
          // Lifted 0.01 above groundY so it draws above the floor surface, not in it.
          y = groundY + 0.01;
        }
        Vec3 c = new Vec3(anchor.x + vx[i] * k, y, anchor.z + vz[i] * k);
        FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c,
            size, 0, (i & 1) == 0 ? color : color2, a);
      }
    }
  }

  /**
   * A black bird sitting at its perch until {@code takeoff}, then flying off along
   * ({@code dx}, {@code dz}) in a climbing sideways arc and shrinking out of sight over the
   * last quarter. The body is built from box faces and the wings from quads.
   */
  static final class Crow extends FxEffect {
    private final double dx, dz, side;
    private final int takeoff;
    private static final int BODY = 0x1C1C22, WING = 0x2A2A34, BEAK = 0x4A4038;

    Crow(Vec3 perch, double dx, double dz, int takeoff, int life, long seed) {
      super(perch, life, seed);
      this.dx = dx; this.dz = dz;
      this.takeoff = takeoff;
      // Random sign picks which way the flight curves.
      this.side = rng.nextBoolean() ? 1 : -1;
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      // position / heading / wing pitch / scale
      double px = anchor.x, py = anchor.y, pz = anchor.z, s = 1, flap = 0, pitch = 0;
      double hx = dx, hz = dz;
      if (t < takeoff) {                  // perched: small hops
        // Only the positive half of the sine lifts, so the bird rests between hops.
        py += 0.05 * Math.max(0, Math.sin(t * 0.55));
        hx = -dx; hz = -dz;               // facing away from the flight direction
        if (t > takeoff - 6) { hx = dx; hz = dz; }   // turns toward it just before takeoff
      } else {
        // Flight fraction 0..1; this needs takeoff below life.
        double k = Math.min(1, (t - takeoff) / (life - takeoff));
        // Sideways offset along (-dz, dx) peaks at 1.2 at k = 0.5 and returns to zero by k = 1.
        double lat = Math.sin(Math.PI * k) * 1.2 * side;     // a wide turn to the side
        px += dx * k * 6 + (-dz) * lat;
        pz += dz * k * 6 + dx * lat;
        // At k = 0 this is 0.3 - 0.3 = 0, so takeoff starts from the perch; by k = 1 it has
        // climbed about 3.5.
        py += 0.3 + 3.2 * k - 0.3 * Math.exp(-k * 12);       // launch kick, then climb
        flap = Math.sin(t * 1.9) * 0.9;
        pitch = 0.35;
        // Shrinks linearly over the last quarter, e.g. s = 0.5 at k = 0.875.
        if (k > 0.75) s = Math.max(0, 1 - (k - 0.75) / 0.25);
      }
      // Stops drawing once nearly invisible, before the axes collapse toward zero length.
      if (s <= 0.01) return;
      // All model offsets below are built from f, r and u, so scaling them by s shrinks the whole
      // bird.
      Vec3 f = new Vec3(hx, pitch, hz).normalize().scale(s);  // forward
      // r is not normalised, so body width scales with the length of (dx, dz).
      Vec3 r = new Vec3(-hz, 0, hx).scale(s);                 // right (horizontal)
      // Flipped so up always points upward whatever the cross-product handedness.
      Vec3 u = r.cross(f).normalize().scale(s); if (u.y < 0) u = u.scale(-1);
      Vec3 c = new Vec3(px, py + 0.06 * s, pz);
      // body + head + beak
      box(ctx, c, f, r, u, 0.11, 0.045, 0.045, BODY);
      box(ctx, c.add(f.scale(0.13)).add(u.scale(0.035)), f, r, u, 0.040, 0.035, 0.035, BODY);
      box(ctx, c.add(f.scale(0.19)).add(u.scale(0.03)), f, r, u, 0.025, 0.012, 0.010, BEAK);
      // tail
      box(ctx, c.add(f.scale(-0.15)), f, r, u, 0.050, 0.030, 0.008, WING);
      // wings: quads hinged at the shoulders; folded along the back when perched
      for (int k = -1; k <= 1; k += 2) {
        Vec3 root = c.add(r.scale(k * 0.05)).add(u.scale(0.02));
        Vec3 tip;
        if (t < takeoff) {
          tip = root.subtract(f.scale(0.14)).subtract(u.scale(0.01));
        } else {
          double ang = 0.25 + flap;                    // up/down beat from horizontal
          // Beat angle is 0.25 rad above horizontal plus flap in plus or minus 0.9.
          Vec3 out = r.scale(k * Math.cos(ang)).add(u.scale(Math.sin(ang)));
          tip = root.add(out.scale(0.20));
        }
        Vec3 fw = t < takeoff ? u.scale(0.03) : f.scale(0.07);  // chord depth
        FxGeom.quad(ctx.translucent, ctx.matrix, root.add(fw), root.subtract(fw),
            tip.subtract(fw.scale(0.6)), tip.add(fw.scale(0.3)), WING, 1f);
      }
    }

    // both opposite faces along each of the three axes; the top/bottom pair slightly lighter
    private static void box(FxContext ctx, Vec3 c, Vec3 f, Vec3 r, Vec3 u,
                            double hl, double hw, double hh, int rgb) {
      // Half extents along the forward, right and up axes.
      Vec3 a = f.scale(hl), b = r.scale(hw), d = u.scale(hh);
      for (int i = 0; i < 3; i++) {
        Vec3 n = i == 0 ? a : i == 1 ? b : d;          // face normal
        Vec3 p = i == 0 ? b : i == 1 ? d : a;          // the two in-face axes
        Vec3 q = i == 0 ? d : i == 1 ? a : b;
        int col = i == 2 ? FxGeom.lighten(rgb, 0.12f) : rgb;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
          // Each face sits one half extent out along its normal, on both sides.
          Vec3 o = c.add(n.scale(sgn));
          FxGeom.quad(ctx.translucent, ctx.matrix, o.subtract(p).subtract(q), o.add(p).subtract(q),
              o.add(p).add(q), o.subtract(p).add(q), col, 1f);
        }
      }
    }
  }

  /**
   * A fishing bobber floating at the anchor with a line toward the rod and rings spreading
   * on the water; at {@code biteAge} it dips under briefly.
   */
  static final class Bobber extends FxEffect {
    private final int biteAge;
    private final Vec3 toRod;

    Bobber(Vec3 at, Vec3 rod, int life, int biteAge, long seed) {
      super(at, life, seed);
      this.biteAge = biteAge;
      // The line stops at 90% of the way from the float to the rod.
      this.toRod = rod.subtract(at).scale(0.9);  // the line ends a little short of the rod
    }

    @Override public void render(FxContext ctx) {
      float t = age + ctx.partial;
      float p = progress(ctx.partial);
      float a = p < 0.05f ? p / 0.05f : p > 0.92f ? (1 - p) / 0.08f : 1f;
      // the float: a quick dip over 8 ticks from the bite, on top of a gentle bob
      double dip = t >= biteAge && t < biteAge + 8
          ? -0.09 * Math.sin((t - biteAge) / 8.0 * Math.PI) : 0;
      double bob = 0.015 * Math.sin(t * 0.25) + dip;
      Vec3 c = anchor.add(0, bob, 0);
      // float top (red), float bottom (white), line (from just above the float toward the rod)
      FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp,
          c.add(0, 0.075, 0), 0.035, 0, 0xD83A30, a);
      FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp,
          c.add(0, 0.005, 0), 0.035, 0, 0xF0F0E8, a);
      FxGeom.ribbon(ctx.translucent, ctx.matrix, ctx.cam, c.add(0, 0.10, 0),
          c.add(toRod), 0.006, 0xE8E8E0, a * 0.75f, a * 0.1f);
      // rings: a staggered pair expanding and fading
      if (lod > 0.5f) for (int k = 0; k < 2; k++) {
        // Each ring repeats every 40 ticks; the second runs 20 ticks behind, so its radius moves
        // from 0.08 to 0.43 out of step with the first.
        float rp = ((t + k * 20f) % 40f) / 40f;
        double rr = 0.08 + rp * 0.35;
        FxGeom.ringFlat(ctx.translucent, ctx.matrix, anchor.add(0, 0.01, 0),
            rr, 0.025, 0xDDEEFF, a * 0.45f * (1 - rp), 14);
      }
    }
  }
}
