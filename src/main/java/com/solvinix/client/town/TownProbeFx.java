/*
 * Builds a short-lived world overlay from a town probe packet. `of` turns each packet point into a
 * coloured marker stored in parallel arrays and picks out the special points for the block frame
 * and the zone ring. It also centres the effect on the markers' bounding box. `render` then draws
 * everything each frame as flat coloured quads, with one shared fade and twinkle.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.network.town.BourgProbePacket;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Translucent scan diagram with data tags at the probed points. */
final class TownProbeFx extends FxEffect {
	private static final int RED = 0xFF4A3A, ORANGE = 0xFF9A2E, VIOLET = 0xB070FF, BLUE = 0x5AA8FF,
	        AMBER = 0xFFD24A, GREEN = 0x6CFF8A, GREY = 0xB0B0B0, YELLOW = 0xFFF070;
	private static final int K_COLUMN = 0, K_FRAME = 1, K_DIAMOND = 2;

	/**
	 * Parallel per-marker arrays; only indices below n are filled, and the rest stay unused.
	 */
	private final float[] px, py, pz;
	private final int[] rgb, kind;
	private final int n;
	private float bx0 = 1, bz0, bx1 = 0, bz1, by; // block (x1<=x0 = none)
	private float ringX, ringZ, ringY, ringR;     // detection zone
	private boolean water;

	private TownProbeFx(Vec3 anchor, float[] px, float[] py, float[] pz, int[] rgb, int[] kind, int n) {
		super(anchor, 600, 0L);
		this.px = px;
		this.py = py;
		this.pz = pz;
		this.rgb = rgb;
		this.kind = kind;
		this.n = n;
	}

	/** Map a scan packet to the diagram. */
	static TownProbeFx of(BourgProbePacket msg) {
		// The extra slot leaves room for the green door column added after the loop.
		int max = msg.points().size() + 1;
		float[] x = new float[max], y = new float[max], z = new float[max];
		int[] c = new int[max], k = new int[max];
		int n = 0, missing = 0;
		BourgProbePacket.Point lo = null, hi = null, zone = null;
		for (BourgProbePacket.Point p : msg.points()) {
			if (p == null || p.pos() == null) continue;
			// Kinds 60, 61 and 63 are not drawn as markers; they only set the block corners and
			// the zone, and a later duplicate replaces an earlier one.
			if (p.kind() == 60) { lo = p; continue; }
			if (p.kind() == 61) { hi = p; continue; }
			if (p.kind() == 63) { zone = p; continue; }
			float bx = p.pos().getX() + 0.5f, by = p.pos().getY(), bz = p.pos().getZ() + 0.5f;
			int col, kd;
			switch (p.kind()) {
				case 1:  col = RED; kd = K_COLUMN; break;
				case 2:  col = ORANGE; kd = K_FRAME; break;
				case 3:  col = VIOLET; kd = K_COLUMN; break;
				case 6: case 10: // small tags stacked above the door, one per entry
					col = AMBER; kd = K_DIAMOND;
					by = msg.door().getY() + 2.6f + 0.5f * missing++;
					bx = msg.door().getX() + 0.5f; bz = msg.door().getZ() + 0.5f;
					break;
				case 7:  col = BLUE; kd = K_COLUMN; break;
				case 8:  col = YELLOW; kd = K_COLUMN; break;
				case 11: case 19: col = GREY; kd = K_DIAMOND; by += 2.2f; break;
				case 12: col = AMBER; kd = K_DIAMOND; by += 2.0f; break;
				case 13: col = AMBER; kd = K_DIAMOND; by += 2.0f; break;
				case 14: col = BLUE; kd = K_DIAMOND; by += 1.6f; break;
				case 15: col = AMBER; kd = K_COLUMN; break;
				case 16: col = AMBER; kd = K_DIAMOND; by += 2.0f; break;
				case 17: col = RED; kd = K_COLUMN; break;
				case 18: col = AMBER; kd = K_DIAMOND; by += 2.0f; break;
				case 62: col = GREEN; kd = K_DIAMOND; by += 1.9f; break;
				default: col = RED; kd = K_DIAMOND; by += 2.4f; break;
			}
			x[n] = bx;
			y[n] = by;
			z[n] = bz;
			c[n] = col;
			k[n] = kd;
			n++;
		}
		if (msg.status() == 0 && msg.door() != null) {
			x[n] = msg.door().getX() + 0.5f;
			y[n] = msg.door().getY();
			z[n] = msg.door().getZ() + 0.5f;
			c[n] = GREEN;
			k[n] = K_COLUMN;
			n++;
		}
		Vec3 anchor = msg.door() == null ? Vec3.ZERO : Vec3.atCenterOf(msg.door());
		if (n > 0) {
			float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE,
			        z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				x0 = Math.min(x0, x[i]);
				x1 = Math.max(x1, x[i]);
				y0 = Math.min(y0, y[i]);
				// The top bound includes the 3.2-block column height. A single marker at y 64
				// gives bounds 64 to 67.2 and an anchor Y of 65.6.
				y1 = Math.max(y1, y[i] + 3.2f);
				z0 = Math.min(z0, z[i]);
				z1 = Math.max(z1, z[i]);
			}
			anchor = new Vec3((x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2);
		}
		TownProbeFx fx = new TownProbeFx(anchor, x, y, z, c, k, n);
		if (lo != null && hi != null) {                    // the scanned block under its frame
			// Min and max plus one make the frame cover whole blocks; corners at x 10 and 12 give
			// x from 10 to 13.
			fx.bx0 = Math.min(lo.pos().getX(), hi.pos().getX());
			fx.bx1 = Math.max(lo.pos().getX(), hi.pos().getX()) + 1;
			fx.bz0 = Math.min(lo.pos().getZ(), hi.pos().getZ());
			fx.bz1 = Math.max(lo.pos().getZ(), hi.pos().getZ()) + 1;
			// An item value of 1 or more raises the frame onto the top of the block; the 0.06 lift
			// keeps it just above the surface.
			fx.by = lo.pos().getY() + (lo.item() >= 1 ? 1.06f : 0.06f);
			fx.water = lo.item() == 1;
		}
		if (zone != null && zone.have() > 0) {             // detection zone, grounded at the door
			fx.ringX = zone.pos().getX() + 0.5f;
			fx.ringZ = zone.pos().getZ() + 0.5f;
			fx.ringY = msg.door() != null ? msg.door().getY() : zone.pos().getY();
			// The zone's have value is used directly as the ring radius in blocks.
			fx.ringR = zone.have();
		}
		return fx;
	}

	void finish() {
		// Moves the age straight to the end of its life instead of waiting out the full duration.
		age = life;
	}

	@Override
	public void render(FxContext ctx) {
		float p = progress(ctx.partial);
		// The fade rises over the first 5% of progress and falls over the last 10%; at p = 0.02 it
		// is 0.4. The pulse swings between 0.4 and 1.0.
		float fade = Math.min(1f, p * 20f) * Math.min(1f, (1f - p) * 10f); // fast in/out
		float pulse = 0.7f + 0.3f * (float) Math.sin(ctx.time * 0.3);      // soft twinkle
		VertexConsumer vc = ctx.additive;
		Matrix4f m = ctx.matrix;
		int oa = (int) (170 * fade);
		if (bx1 > bx0) {                                   // the scanned block
			outline(vc, m, bx0, bz0, bx1, bz1, by, 0.09f, 108, 255, 138, oa);
			if (water) // wider outer margin on water
				outline(vc, m, bx0 - 4, bz0 - 4, bx1 + 4, bz1 + 4, by + 0.02f, 0.06f, 90, 168, 255,
				        (int) (oa * 0.8f));
		}
		if (ringR > 0) { // zone radius, ringed from the floor
			// Seventy-two short columns, one every 5 degrees, approximate the circle.
			for (int i = 0; i < 72; i++) {
				double an = i * (Math.PI * 2 / 72);
				float x = ringX + (float) (Math.cos(an) * ringR), z = ringZ + (float) (Math.sin(an) * ringR);
				column(vc, m, x, ringY, z, 0.08f, 1.6f, 255, 200, 64, oa);
			}
		}
		for (int i = 0; i < n; i++) {
			// Unpacks the 0xRRGGBB colour into separate channels.
			int r = (rgb[i] >> 16) & 0xFF, g = (rgb[i] >> 8) & 0xFF, b = rgb[i] & 0xFF;
			int a = (int) (200 * fade * pulse);
			float x = px[i], y = py[i], z = pz[i];
			switch (kind[i]) {
				case K_COLUMN -> {
					// A wide tinted glow at half alpha sits behind a narrow near-white core of the
					// same height.
					column(vc, m, x, y, z, 0.32f, 3.2f, r, g, b, a / 2);
					column(vc, m, x, y, z, 0.1f, 3.2f, 255, 245, 235, a);
				}
				case K_FRAME -> {
					// Draws a 1 × 1 square ring of 0.08-thick bars, 2.6 blocks up, held on a thin
					// stem.
					float h = y + 2.6f, d = 0.5f, t = 0.08f;
					bar(vc, m, x - d, h, z - d, x + d, z - d + t, r, g, b, a);
					bar(vc, m, x - d, h, z + d - t, x + d, z + d, r, g, b, a);
					bar(vc, m, x - d, h, z - d, x - d + t, z + d, r, g, b, a);
					bar(vc, m, x + d - t, h, z - d, x + d, z + d, r, g, b, a);
					column(vc, m, x, y, z, 0.05f, 2.6f, r, g, b, a); // stem to the ground
				}
				default -> {
					float d = 0.22f; // diamond prism, floating
					// Two crossed quads, one in the X-Y plane and one in the Z-Y plane, form the
					// diamond so it shows from any side.
					vc.addVertex(m, x, y + d, z).setColor(r, g, b, a);
					vc.addVertex(m, x - d, y, z).setColor(r, g, b, a);
					vc.addVertex(m, x, y - d, z).setColor(r, g, b, a);
					vc.addVertex(m, x + d, y, z).setColor(r, g, b, a);
					vc.addVertex(m, x, y + d, z).setColor(r, g, b, a);
					vc.addVertex(m, x, y, z - d).setColor(r, g, b, a);
					vc.addVertex(m, x, y - d, z).setColor(r, g, b, a);
					vc.addVertex(m, x, y, z + d).setColor(r, g, b, a);
				}
			}
		}
	}

	private static void bar(VertexConsumer vc, Matrix4f m, float x0, float y, float z0, float x1, float z1,
	        int r, int g, int b, int a) {
		// A flat horizontal quad at height y spanning the given X and Z ranges.
		vc.addVertex(m, x0, y, z0).setColor(r, g, b, a);
		vc.addVertex(m, x0, y, z1).setColor(r, g, b, a);
		vc.addVertex(m, x1, y, z1).setColor(r, g, b, a);
		vc.addVertex(m, x1, y, z0).setColor(r, g, b, a);
	}

	private static void outline(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, float y,
	        float t, int r, int g, int b, int a) {
		// The two side bars run only between z0 + t and z1 - t, so the corners are not drawn twice
		// over the top and bottom bars.
		bar(vc, m, x0, y, z0, x1, z0 + t, r, g, b, a);
		bar(vc, m, x0, y, z1 - t, x1, z1, r, g, b, a);
		bar(vc, m, x0, y, z0 + t, x0 + t, z1 - t, r, g, b, a);
		bar(vc, m, x1 - t, y, z0 + t, x1, z1 - t, r, g, b, a);
	}

	private static void column(VertexConsumer vc, Matrix4f m, float x, float y, float z, float w, float h,
	        int r, int g, int b, int a) {
		// Two crossed vertical quads of half-width w. Alpha is full at the base and zero at height
		// h, so each column fades out upward.
		vc.addVertex(m, x - w, y, z).setColor(r, g, b, a);
		vc.addVertex(m, x + w, y, z).setColor(r, g, b, a);
		vc.addVertex(m, x + w, y + h, z).setColor(r, g, b, 0);
		vc.addVertex(m, x - w, y + h, z).setColor(r, g, b, 0);
		vc.addVertex(m, x, y, z - w).setColor(r, g, b, a);
		vc.addVertex(m, x, y, z + w).setColor(r, g, b, a);
		vc.addVertex(m, x, y + h, z + w).setColor(r, g, b, 0);
		vc.addVertex(m, x, y + h, z - w).setColor(r, g, b, 0);
	}
}
