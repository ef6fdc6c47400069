package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * VFX geometry helpers: colored and textured quads, camera-facing ribbons, billboards, strips,
 * flat rings and discs, plus small color utilities.
 */
public final class FxGeom {
    private FxGeom() {}

    /**
     * Clamps alpha to 0..1 before scaling and truncates, so 0.5 gives 127 and 1.2 gives 255. NaN
     * also ends up as 0 through the int cast.
     */
    private static int a255(float a) { return (int) (Math.max(0f, Math.min(1f, a)) * 255); }

    private static void v(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b, int a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }

    private static void vt(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b, int a, float u, float vv) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, vv).setColor(r, g, b, a);
    }

    /** Flat single-color quad (a, b, c, d in perimeter order). */
    public static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) {
        // Reads rgb as 0xRRGGBB and ignores any bits above the red byte. Alpha comes only from the
        // float argument.
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255, al = a255(alpha);
        v(vc, m, a, r, g, bl, al); v(vc, m, b, r, g, bl, al);
        v(vc, m, c, r, g, bl, al); v(vc, m, d, r, g, bl, al);
    }

    /** Single-color quad with separate alpha for the edge (a,b) and the edge (c,d). */
    public static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            int rgb, float alphaAB, float alphaCD) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255;
        int al1 = a255(alphaAB), al2 = a255(alphaCD);
        // Vertices a and b take alphaAB and c and d take alphaCD, so alpha blends across the quad
        // from the (a,b) edge to the (c,d) edge.
        v(vc, m, a, r, g, bl, al1); v(vc, m, b, r, g, bl, al1);
        v(vc, m, c, r, g, bl, al2); v(vc, m, d, r, g, bl, al2);
    }

    /** Quad with independent color and alpha for the edge (a,b) and the edge (c,d). */
    public static void quad2(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int rgbAB, float alphaAB, int rgbCD, float alphaCD) {
        int al1 = a255(alphaAB), al2 = a255(alphaCD);
        v(vc, m, a, (rgbAB >> 16) & 255, (rgbAB >> 8) & 255, rgbAB & 255, al1);
        v(vc, m, b, (rgbAB >> 16) & 255, (rgbAB >> 8) & 255, rgbAB & 255, al1);
        v(vc, m, c, (rgbCD >> 16) & 255, (rgbCD >> 8) & 255, rgbCD & 255, al2);
        v(vc, m, d, (rgbCD >> 16) & 255, (rgbCD >> 8) & 255, rgbCD & 255, al2);
    }

    // ===== Camera-facing ribbons =====

    /** Reused side vector written by {@link #ribbonSide}. */
    private static double SX, SY, SZ;

    /** Computes the ribbon side direction (world space) for segment p0→p1 facing the camera.
     *  Writes the result into SX/SY/SZ. Returns false for degenerate (zero-length) segments. */
    private static boolean ribbonSide(Vec3 cam, double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double dl = dx * dx + dy * dy + dz * dz;
        // Squared-length test: segments shorter than 1e-4 are skipped, and the ribbon draws
        // nothing.
        if (dl < 1e-8) return false;
        dl = Math.sqrt(dl); dx /= dl; dy /= dl; dz /= dl;
        // Uses the vector from the segment midpoint to the camera, so one side direction serves
        // both ends.
        double tx = cam.x - (x0 + x1) * 0.5, ty = cam.y - (y0 + y1) * 0.5, tz = cam.z - (z0 + z1) * 0.5;
        // dir × toCam is perpendicular to both the segment and the line of sight, which turns the
        // quad face-on to the camera.
        double sx = dy * tz - dz * ty, sy = dz * tx - dx * tz, sz = dx * ty - dy * tx;
        // When the camera lies on the segment's line, this falls back to dir × worldUp, which is
        // (-dz, 0, dx).
        if (sx * sx + sy * sy + sz * sz < 1e-8) { sx = -dz; sy = 0; sz = dx; }
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A vertical segment viewed along its own line leaves even the fallback near zero. It
        // still returns true with a zero side, so the ribbon collapses to a zero-width quad.
        if (l < 1e-5) { SX = SY = SZ = 0; return true; }
        SX = sx / l; SY = sy / l; SZ = sz / l;
        return true;
    }

    private static void v(VertexConsumer vc, Matrix4f m, double x, double y, double z, int r, int g, int b, int a) {
        vc.addVertex(m, (float) x, (float) y, (float) z).setColor(r, g, b, a);
    }

    private static void vt(VertexConsumer vc, Matrix4f m, double x, double y, double z, int r, int g, int b, int a, float u, float vv) {
        vc.addVertex(m, (float) x, (float) y, (float) z).setUv(u, vv).setColor(r, g, b, a);
    }

    /** Camera-facing ribbon quad between p0 and p1 (perpendicular to the view direction). */
    public static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1, double hw,
                              int rgb, float a0, float a1) {
        ribbonTapered(vc, m, cam, p0, p1, hw, hw, rgb, a0, rgb, a1);
    }

    /** Tapered ribbon: half-width hw0 at p0 and hw1 at p1, with per-end color/alpha. */
    public static void ribbonTapered(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1,
                                     double hw0, double hw1, int rgb0, float a0, int rgb1, float a1) {
        ribbonTapered(vc, m, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, hw0, hw1, rgb0, a0, rgb1, a1);
    }

    /** Primitive-coord variant of {@link #ribbonTapered} — avoids Vec3 allocation. */
    public static void ribbonTapered(VertexConsumer vc, Matrix4f m, Vec3 cam,
                                     double x0, double y0, double z0, double x1, double y1, double z1,
                                     double hw0, double hw1, int rgb0, float a0, int rgb1, float a1) {
        // The side vector comes back through the static SX/SY/SZ. Read it right after ribbonSide
        // and only from one thread, since the next call overwrites it.
        if (!ribbonSide(cam, x0, y0, z0, x1, y1, z1)) return;
        double ax = SX * hw0, ay = SY * hw0, az = SZ * hw0;
        double bx = SX * hw1, by = SY * hw1, bz = SZ * hw1;
        int r0 = (rgb0 >> 16) & 255, g0 = (rgb0 >> 8) & 255, b0 = rgb0 & 255, c0 = a255(a0);
        int r1 = (rgb1 >> 16) & 255, g1 = (rgb1 >> 8) & 255, b1 = rgb1 & 255, c1 = a255(a1);
        // Order is +side and -side at p0, then -side and +side at p1. This keeps the four vertices
        // in perimeter order so the quad never folds into a bow-tie.
        v(vc, m, x0 + ax, y0 + ay, z0 + az, r0, g0, b0, c0);
        v(vc, m, x0 - ax, y0 - ay, z0 - az, r0, g0, b0, c0);
        v(vc, m, x1 - bx, y1 - by, z1 - bz, r1, g1, b1, c1);
        v(vc, m, x1 + bx, y1 + by, z1 + bz, r1, g1, b1, c1);
    }

    /** Camera-facing textured ribbon; U runs along the ribbon (u0 → u1), V across its width (0..1). */
    public static void ribbonTex(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1, double hw,
                                 int rgb, float a0, float a1, float u0, float u1) {
        ribbonTexTapered(vc, m, cam, p0, p1, hw, hw, rgb, a0, rgb, a1, u0, u1);
    }

    /** Textured tapered ribbon; u0/u1 = texture U at each end. */
    public static void ribbonTexTapered(VertexConsumer vc, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1,
                                        double hw0, double hw1, int rgb0, float a0, int rgb1, float a1,
                                        float u0, float u1) {
        ribbonTexTapered(vc, m, cam, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, hw0, hw1, rgb0, a0, rgb1, a1, u0, u1);
    }

    /** Primitive-coord variant of {@link #ribbonTexTapered} — avoids Vec3 allocation. */
    public static void ribbonTexTapered(VertexConsumer vc, Matrix4f m, Vec3 cam,
                                        double x0, double y0, double z0, double x1, double y1, double z1,
                                        double hw0, double hw1, int rgb0, float a0, int rgb1, float a1,
                                        float u0, float u1) {
        if (!ribbonSide(cam, x0, y0, z0, x1, y1, z1)) return;
        double ax = SX * hw0, ay = SY * hw0, az = SZ * hw0;
        double bx = SX * hw1, by = SY * hw1, bz = SZ * hw1;
        int r0 = (rgb0 >> 16) & 255, g0 = (rgb0 >> 8) & 255, b0 = rgb0 & 255, c0 = a255(a0);
        int r1 = (rgb1 >> 16) & 255, g1 = (rgb1 >> 8) & 255, b1 = rgb1 & 255, c1 = a255(a1);
        // V is 0 on the +side edge and 1 on the -side edge at both ends.
        vt(vc, m, x0 + ax, y0 + ay, z0 + az, r0, g0, b0, c0, u0, 0f);
        vt(vc, m, x0 - ax, y0 - ay, z0 - az, r0, g0, b0, c0, u0, 1f);
        vt(vc, m, x1 - bx, y1 - by, z1 - bz, r1, g1, b1, c1, u1, 1f);
        vt(vc, m, x1 + bx, y1 + by, z1 + bz, r1, g1, b1, c1, u1, 0f);
    }

    /** Camera-facing textured square with a U range; rotation applied around the view axis. */
    public static void billboardTex(VertexConsumer vc, Matrix4f m, Vec3 camLeft, Vec3 camUp, Vec3 c,
                                    double hs, float rot, int rgb, float alpha, float u0, float u1) {
        billboardTex(vc, m, camLeft, camUp, c.x, c.y, c.z, hs, rot, rgb, alpha, u0, u1);
    }

    /** Primitive-coord variant of {@link #billboardTex} — avoids Vec3 allocation. */
    public static void billboardTex(VertexConsumer vc, Matrix4f m, Vec3 camLeft, Vec3 camUp,
                                    double cx, double cy, double cz, double hs, float rot,
                                    int rgb, float alpha, float u0, float u1) {
        // Rotates the right/up basis by rot radians. Right is -camLeft, so at rot = 0 the
        // half-extents are -camLeft*hs and camUp*hs.
        double cs = Math.cos(rot), sn = Math.sin(rot);
        double rx = (-camLeft.x * cs + camUp.x * sn) * hs, ry = (-camLeft.y * cs + camUp.y * sn) * hs, rz = (-camLeft.z * cs + camUp.z * sn) * hs;
        double ux = (camLeft.x * sn + camUp.x * cs) * hs, uy = (camLeft.y * sn + camUp.y * cs) * hs, uz = (camLeft.z * sn + camUp.z * cs) * hs;
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255, al = a255(alpha);
        // Corners run bottom-left, bottom-right, top-right, top-left. V is 1 on the bottom edge
        // and 0 on the top.
        vt(vc, m, cx - rx - ux, cy - ry - uy, cz - rz - uz, r, g, bl, al, u0, 1f);
        vt(vc, m, cx + rx - ux, cy + ry - uy, cz + rz - uz, r, g, bl, al, u1, 1f);
        vt(vc, m, cx + rx + ux, cy + ry + uy, cz + rz + uz, r, g, bl, al, u1, 0f);
        vt(vc, m, cx - rx + ux, cy - ry + uy, cz - rz + uz, r, g, bl, al, u0, 0f);
    }

    // ===== Arrays-based primitives =====

    /** Per-point side vectors of a camera-facing ribbon, scaled by the half-width hw[i]. */
    public static void camSides(Vec3 cam, Vec3[] pts, int n, double[] hw, Vec3[] outSides) {
        Vec3 last = null;
        for (int i = 0; i < n; i++) {
            // Central difference for inner points and one-sided at the ends. n must not exceed
            // pts, hw or outSides. With n = 1 both ends are the same point, so the side is
            // (1,0,0).
            Vec3 a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
            Vec3 dir = b.subtract(a);
            Vec3 side;
            if (dir.lengthSqr() < 1.0e-8) {
                // A near-zero direction reuses the previous unit side, or falls back to +X at the
                // first point.
                side = last != null ? last.normalize() : new Vec3(1, 0, 0);
            } else {
                Vec3 toCam = cam.subtract(pts[i]);
                side = dir.cross(toCam);
                // When the camera sits on the tangent line, world up is crossed in instead. The +X
                // fallback below covers a vertical tangent as well.
                if (side.lengthSqr() < 1.0e-8) side = dir.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 1.0e-8) side = new Vec3(1, 0, 0);
                side = side.normalize();
                // keep orientation consistent with the previous point to avoid twisting
                if (last != null && side.dot(last) < 0) side = side.scale(-1);
            }
            last = side;
            // last keeps the unit vector so the flip test stays scale-free, while the output is
            // scaled by hw[i].
            outSides[i] = side.scale(hw[i]);
        }
    }

    /** Vertical side vectors (0, hw[i], 0) for each point. */
    public static void upSides(int n, double[] hw, Vec3[] outSides) {
        for (int i = 0; i < n; i++) outSides[i] = new Vec3(0, hw[i], 0);
    }

    /** Vertex-colored strip across an arrays-based polyline (per-vertex rgb/alpha). */
    public static void strip(VertexConsumer vc, Matrix4f m, Vec3[] pts, Vec3[] sides, int n, int[] rgb, float[] alpha) {
        // Emits n - 1 quads and nothing when n < 2. Adjacent quads share the same side offset at
        // each joint, so no gaps open between them.
        for (int i = 0; i + 1 < n; i++) {
            quad2(vc, m, pts[i].add(sides[i]), pts[i].subtract(sides[i]),
                    pts[i + 1].subtract(sides[i + 1]), pts[i + 1].add(sides[i + 1]),
                    rgb[i], alpha[i], rgb[i + 1], alpha[i + 1]);
        }
    }

    /** Textured strip across an arrays-based polyline; precomputed per-vertex texture U. */
    public static void stripTex(VertexConsumer vc, Matrix4f m, Vec3[] pts, Vec3[] sides, int n, int[] rgb, float[] alpha, float[] u) {
        for (int i = 0; i + 1 < n; i++) {
            int c0 = rgb[i], c1 = rgb[i + 1], a0 = a255(alpha[i]), a1 = a255(alpha[i + 1]);
            vt(vc, m, pts[i].add(sides[i]), (c0 >> 16) & 255, (c0 >> 8) & 255, c0 & 255, a0, u[i], 0f);
            vt(vc, m, pts[i].subtract(sides[i]), (c0 >> 16) & 255, (c0 >> 8) & 255, c0 & 255, a0, u[i], 1f);
            vt(vc, m, pts[i + 1].subtract(sides[i + 1]), (c1 >> 16) & 255, (c1 >> 8) & 255, c1 & 255, a1, u[i + 1], 1f);
            vt(vc, m, pts[i + 1].add(sides[i + 1]), (c1 >> 16) & 255, (c1 >> 8) & 255, c1 & 255, a1, u[i + 1], 0f);
        }
    }

    /**
     * Flat ribbon made of 2 crossed quads pointing from p0 to p1, half-width hw.
     */
    public static void ribbonCross(VertexConsumer vc, Matrix4f m, Vec3 p0, Vec3 p1, double hw,
                                   int rgb, float a0, float a1) {
        Vec3 dir = p1.subtract(p0);
        if (dir.lengthSqr() < 1.0e-8) return;
        dir = dir.normalize();
        // Picks a helper axis that is not nearly parallel to dir; above 0.9 the cross product with
        // world up would get too short to normalize reliably.
        Vec3 up = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = dir.cross(up).normalize().scale(hw);
        // s2 is perpendicular to both dir and s1, so the two quads cross at right angles along the
        // segment.
        Vec3 s2 = dir.cross(s1).normalize().scale(hw);
        quad(vc, m, p0.add(s1), p0.subtract(s1), p1.subtract(s1), p1.add(s1), rgb, a0, a1);
        quad(vc, m, p0.add(s2), p0.subtract(s2), p1.subtract(s2), p1.add(s2), rgb, a0, a1);
    }

    /**
     * Camera-facing square (billboard) with half-size hs. camLeft/camUp are the camera's left and
     * up vectors.
     */
    public static void billboard(VertexConsumer vc, Matrix4f m, Vec3 camLeft, Vec3 camUp, Vec3 c,
                                 double hs, float rot, int rgb, float alpha) {
        double cs = Math.cos(rot), sn = Math.sin(rot);
        Vec3 r = camLeft.scale(-cs).add(camUp.scale(sn)).scale(hs);   // world-space right, rotated
        Vec3 u = camLeft.scale(sn).add(camUp.scale(cs)).scale(hs);    // world-space up, rotated
        quad(vc, m, c.subtract(r).subtract(u), c.add(r).subtract(u),
                c.add(r).add(u), c.subtract(r).add(u), rgb, alpha);
    }

    /** Flat horizontal ring around center, given radius and band thickness, at center's height. */
    public static void ringFlat(VertexConsumer vc, Matrix4f m, Vec3 center, double radius, double thick,
                                int rgb, float alpha, int segs) {
        // Inner radius is clamped at 0, so a band thicker than the diameter becomes a filled disc.
        // For example, radius 1 with thick 0.5 gives ri 0.75 and ro 1.25.
        double ri = Math.max(0, radius - thick * 0.5), ro = radius + thick * 0.5;
        for (int i = 0; i < segs; i++) {
            // Angles step by 2π/segs, and the last segment ends at 2π to close the ring. A segs
            // value of 0 or less draws nothing.
            double a0 = 2 * Math.PI * i / segs, a1 = 2 * Math.PI * (i + 1) / segs;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vec3 p0 = new Vec3(center.x + c0 * ri, center.y, center.z + s0 * ri);
            Vec3 p1 = new Vec3(center.x + c0 * ro, center.y, center.z + s0 * ro);
            Vec3 p2 = new Vec3(center.x + c1 * ro, center.y, center.z + s1 * ro);
            Vec3 p3 = new Vec3(center.x + c1 * ri, center.y, center.z + s1 * ri);
            quad(vc, m, p0, p1, p2, p3, rgb, alpha);
        }
    }

    /** Filled flat horizontal disc with a radial alpha gradient from center to edge. */
    public static void discFlat(VertexConsumer vc, Matrix4f m, Vec3 center, double radius,
                                int rgb, float alphaCenter, float alphaEdge, int segs) {
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * i / segs, a1 = 2 * Math.PI * (i + 1) / segs;
            Vec3 p1 = new Vec3(center.x + Math.cos(a0) * radius, center.y, center.z + Math.sin(a0) * radius);
            Vec3 p2 = new Vec3(center.x + Math.cos(a1) * radius, center.y, center.z + Math.sin(a1) * radius);
            // Passing the center twice makes a degenerate quad that renders as a triangle:
            // alphaCenter at the center and alphaEdge on the rim.
            quad(vc, m, center, center, p1, p2, rgb, alphaCenter, alphaEdge);
        }
    }

    /** Lightens a color toward white by t (0..1). */
    public static int lighten(int rgb, float t) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Moves each channel t of the way to 255 and truncates; r = 100 with t = 0.5 gives 177.
        // The result carries no alpha byte.
        r = (int) (r + (255 - r) * t); g = (int) (g + (255 - g) * t); b = (int) (b + (255 - b) * t);
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /** Darkens a color by t (0..1). */
    public static int darken(int rgb, float t) {
        // Scales each channel by 1 - t; 200 with t = 0.25 gives 150. Alpha bits are dropped.
        int r = (int) (((rgb >> 16) & 255) * (1 - t)), g = (int) (((rgb >> 8) & 255) * (1 - t)), b = (int) ((rgb & 255) * (1 - t));
        return (r << 16) | (g << 8) | b;
    }

    /** Mixes two colors by t (0..1). */
    public static int mix(int c1, int c2, float t) {
        // Linear per-channel blend: t = 0 gives c1 and t = 1 gives c2. Channels 0 and 255 at t =
        // 0.5 give 127.
        int r = (int) (((c1 >> 16) & 255) * (1 - t) + ((c2 >> 16) & 255) * t);
        int g = (int) (((c1 >> 8) & 255) * (1 - t) + ((c2 >> 8) & 255) * t);
        int b = (int) ((c1 & 255) * (1 - t) + (c2 & 255) * t);
        return (r << 16) | (g << 8) | b;
    }
}
