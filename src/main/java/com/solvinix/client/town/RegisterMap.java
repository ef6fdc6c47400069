/*
 * Draws a top-down map of one village in a GUI. A terrain disk is painted once into a shared
 * dynamic texture, and each `render` call stretches that texture and overlays houses, fields,
 * special buildings, arrival candidates, the mast, figures and the local player. `render` first
 * sets the instance's projection fields (radius, origin, pixels per block, top-left corner). `sx`
 * and `sz`, and therefore `works`, depend on those fields being set first. Tooltip strings are
 * built by `tips` for a pair of packets and reused until either packet object changes;
 * `RegisterKit` hover checks pick which tip to show.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.platform.NativeImage;
import com.solvinix.network.town.BourgPlanPacket;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.TownDevInfo;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.BuildingRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

final class RegisterMap {
	private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("ranks", "dynamic/bourg_register_map");
	private static final int OUT = 0xFFCDBB94, WILD = 0xFF8FA460, GRASS = 0xFF9BB06A, STREET = 0xFFD9C49A,
			MAST = 0xFF6B4A2A, HOUSE = 0xFF8A6A48, HOUSE_EDGE = 0xFF4E3A26, HOUSE_ROOF = 0xFFB0302A;
	private static final int[] TRADE = {0xFF2E7D3A, 0xFF8A5A00, 0xFF6E3A84, 0xFF9C4A3A, 0xFF3E5F8F,
			0xFFB08A10, 0xFF5A4630, 0xFF1F5F66};
	/**
	 * First letter of each of the first 13 `BuildingRules` titles, indexed by special type and
	 * drawn on open special buildings.
	 */
	private static final String[] INITIAL = new String[13];
	static {
		for (int i = 0; i < INITIAL.length; i++) INITIAL[i] = BuildingRules.TITLES[i].substring(0, 1);
	}
	/**
	 * Badge colours indexed by special type; types at or beyond its length are drawn grey.
	 */
	private static final int[] SPECIAL = {
		0xFFC98A3A, 0xFFD6B04A, 0xFF9C4A3A, 0xFFB8B0A0, 0xFF6E8FB0, 0xFFE8E0D0,
		0xFFB89A6A, 0xFF8A6A3A, 0xFF4A6FA5, 0xFF7A5A3A, 0xFF6E3A84, 0xFF5A5F66, 0xFF4FA3C8};
	private static final int FIELD = 0xFF7C9A3C, FIELD_EDGE = 0xFF4E6A26;

	/**
	 * The texture, its side in blocks and the key of what it holds are static, so every instance
	 * shares one texture registered under `TEX`; `Long.MIN_VALUE` means nothing is built yet.
	 */
	private static DynamicTexture tex;
	private static int texSide;
	private static long builtKey = Long.MIN_VALUE;

	/**
	 * Pixels per block so the 2r+1 block diameter fits in max pixels, clamped to 1..6. Radius 24
	 * and max 200 give 200/49 = 4; max 400 would give 8, clamped to 6.
	 */
	static int scale(int radius, int max) {
		int s = 2 * Math.max(1, radius) + 1;
		return Math.max(1, Math.min(6, max / s));
	}

	/**
	 * Unregisters the texture and resets the key, so the next `build` creates a fresh texture and
	 * redraws it.
	 */
	static void release() {
		if (tex != null) {
			Minecraft.getInstance().getTextureManager().release(TEX);
			tex = null;
		}
		texSide = 0;
		builtKey = Long.MIN_VALUE;
	}

	private static void build(int bourgId, int radius, BourgPlanPacket plan, int rev) {
		// The key mixes bourg id, radius, the identity of the plan object and the revision, so a
		// new plan object or a `rev` bump forces a redraw even when the contents are equal.
		long key = ((long) bourgId << 32) ^ ((long) radius << 20)
				^ (plan == null ? 0 : System.identityHashCode(plan)) ^ ((long) rev * 0x9E3779B1L);
		int side = 2 * radius + 1;
		if (key == builtKey && tex != null && texSide == side) return;
		builtKey = key;
		// The texture is only recreated when its side changes; otherwise its pixels are
		// overwritten in place.
		if (tex == null || texSide != side) {
			if (tex != null) Minecraft.getInstance().getTextureManager().release(TEX);
			tex = new DynamicTexture(side, side, false);
			texSide = side;
			Minecraft.getInstance().getTextureManager().register(TEX, tex);
		}
		NativeImage img = tex.getPixels();
		if (img == null) return;
		// The plan is used only if its radius, read as an unsigned byte, matches the requested one
		// and it carries walkable bits; otherwise the whole disk is plain grass.
		boolean usable = plan != null && (plan.radius() & 0xFF) == radius && plan.walkableBits() != null;
		long[] bits = usable ? plan.walkableBits() : null;
		BourgPlanPacket.Places places = usable ? plan.places() : null;
		int r2 = radius * radius;
		for (int z = 0; z < side; z++)
			for (int x = 0; x < side; x++) {
				int dx = x - radius, dz = z - radius;
				int c;
				// Cells outside the circle get `OUT`: with radius 8, the corner cell has dx = dz =
				// 8, and 128 > 64.
				if (dx * dx + dz * dz > r2) c = OUT;
				else if (bits == null) c = GRASS;
				else {
					// Walkable bits are row-major, one bit per cell and 64 per long, and words
					// past the array count as not walkable. Radius 8 gives side 17, so x = 3, z =
					// 4 gives i = 71, which is word 1, bit 7.
					int i = x + z * side;
					boolean walk = (i >> 6) < bits.length && (bits[i >> 6] & (1L << (i & 63))) != 0;
					c = !walk ? WILD : places != null && places.street(i) ? STREET : GRASS;
				}
				img.setPixelRGBA(x, z, abgr(c));
			}
		tex.upload();
	}

	// NativeImage stores pixels as ABGR: swap the red and blue channels.
	private static int abgr(int argb) {
		return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	/**
	 * Projection fields set by each `render`; `side` here is the on-screen size in pixels, unlike
	 * the static `texSide` in blocks.
	 */
	int x0, y0, ppb, side, radius, ox, oz;

	int render(GuiGraphics g, RegisterKit k, int bourgId, BourgRegisterPacket reg, int x, int y, int max, int rev) {
		TownClient.Bourg cb = TownClient.bourg(bourgId);
		// The radius comes from the register packet (unsigned byte), else the client's bourg, else
		// 24, and is never below 8.
		radius = reg != null ? Math.max(8, reg.radius() & 0xFF)
				: cb != null ? Math.max(8, cb.radius) : 24;
		ox = reg != null && reg.origin() != null ? reg.origin().getX() : cb != null ? cb.ox : 0;
		oz = reg != null && reg.origin() != null ? reg.origin().getZ() : cb != null ? cb.oz : 0;
		ppb = scale(radius, max);
		side = (2 * radius + 1) * ppb;
		x0 = x;
		y0 = y;

		build(bourgId, radius, TownRegisterClient.map(bourgId), rev);
		RegisterKit.frame(g, x - 1, y - 1, x + side + 1, y + side + 1, 0xFF5A4630);
		// Stretches the one-pixel-per-block texture to `side` pixels.
		if (tex != null)
			g.blit(TEX, x, y, side, side, 0, 0, texSide, texSide, texSide, texSide);

		if (reg != null)
			for (int i = 0; i < reg.houses().size(); i++) {
				BourgRegisterPacket.House h = reg.houses().get(i);
				int hx1 = sx(h.minX()), hz1 = sz(h.minZ());
				// Max + 1 makes the far block fully covered. Rectangles entirely off the map are
				// skipped, and the rest are clipped to it.
				int hx2 = sx(h.maxX() + 1), hz2 = sz(h.maxZ() + 1);
				if (hx2 <= x || hz2 <= y || hx1 >= x + side || hz1 >= y + side) continue;
				hx1 = Math.max(x, hx1);
				hz1 = Math.max(y, hz1);
				hx2 = Math.min(x + side, hx2);
				hz2 = Math.min(y + side, hz2);
				// State 2 is drawn solid, with a roof dot when at least 6 pixels remain both ways;
				// other states are drawn as pale dashed outlines.
				if (h.state() == 2) {
					g.fill(hx1, hz1, hx2, hz2, HOUSE);
					RegisterKit.frame(g, hx1, hz1, hx2, hz2, HOUSE_EDGE);
					if (hx2 - hx1 >= 6 && hz2 - hz1 >= 6)
						g.fill((hx1 + hx2) / 2 - 1, (hz1 + hz2) / 2 - 1,
								(hx1 + hx2) / 2 + 2, (hz1 + hz2) / 2 + 2, HOUSE_ROOF);
				} else {
					g.fill(hx1, hz1, hx2, hz2, 0xFFE6D3A0);
					RegisterKit.dashed(g, hx1, hz1, hx2, hz2, 0xFFC9A227);
				}
				// `tips` runs after this loop, so `houseTips` may still match the previous frame's
				// packet; the length check keeps the index in range.
				if (k.hov(hx1, hz1, hx2 - hx1, hz2 - hz1) && i < houseTips.length)
					k.tip = houseTips[i];
			}

		tips(reg, TownDevClient.info(bourgId));
		works(g, k, TownDevClient.info(bourgId), x, y);

		// Marks the bourg origin with a pole and a flag extending to its right.
		int mxp = sx(ox), mzp = sz(oz);
		g.fill(mxp - 1, mzp - 3, mxp + 1, mzp + 2, MAST);
		g.fill(mxp + 1, mzp - 3, mxp + 4, mzp - 1, HOUSE_ROOF);
		k.tipIf(mxp - 2, mzp - 4, 7, 7, "Le mat du village");

		TownDevInfo ci = TownDevClient.info(bourgId);
		if (ci != null)
			for (int i = 0; i < ci.candidates().size(); i++) {
				TownDevInfo.Candidate c = ci.candidates().get(i);
				int cx = sx(ox + c.dx()), cz = sz(oz + c.dz());
				RegisterKit.dashed(g, cx - 3, cz - 3, cx + 4, cz + 4, 0xFF4A6FA5);
				if (i < candTips.length) k.tipIf(cx - 3, cz - 3, 7, 7, candTips[i]);
			}

		if (cb != null) {
			// Figure squares are 3 pixels wide when `ppb` is at least 3, else 2.
			int d = ppb >= 3 ? 3 : 2;
			for (TownClient.Fig f : cb.figs) {
				if (!f.placed || f.removed) continue;
				int fx = sx(f.x), fz = sz(f.z);
				if (fx < x || fz < y || fx >= x + side || fz >= y + side) continue;
				// Ids of 100 and above are drawn as guests, a blue dot in a pale square that
				// registers no click. Other figures take their trade colour, plus a "!" when they
				// have a request.
				boolean guest = f.id >= 100;
				if (guest) {
					g.fill(fx - 2, fz - 2, fx + 2, fz + 2, 0xFFE8F0FF);
					g.fill(fx - 1, fz - 1, fx + 1, fz + 1, 0xFF4A6FA5);
				} else {
					g.fill(fx - d / 2, fz - d / 2, fx - d / 2 + d, fz - d / 2 + d,
							TRADE[Math.floorMod(TownIds.metier(f.metier), TRADE.length)]);
					if (TownClient.requestOf(f) != null)
						k.ink(g, "!", fx - 1, fz - 10, HOUSE_ROOF);
				}
				if (k.hov(fx - 3, fz - 3, 7, 7)) {
					k.tip = f.label != null ? f.label : TownFigure.metierName(f.metier);
					if (!guest) k.hit(fx - 3, fz - 3, 7, 7, 11, f.id);
				}
			}
		}

		Player self = Minecraft.getInstance().player;
		// The player is drawn only when their dimension id string equals the bourg's `dim`.
		if (self != null && cb != null
				&& self.level().dimension().location().toString().equals(cb.dim)) {
			int px = sx(self.getX()), pz = sz(self.getZ());
			if (px >= x && pz >= y && px < x + side && pz < y + side) {
				double yaw = Math.toRadians(self.getYRot());
				// Minecraft yaw 0 faces +Z, so the facing tick sits at (-sin, cos) times 3 pixels.
				// Yaw 90° gives fx = -3, fz = 0; a second pixel is drawn at half that offset.
				int fx = (int) Math.round(-Math.sin(yaw) * 3), fz = (int) Math.round(Math.cos(yaw) * 3);
				g.fill(px - 2, pz - 2, px + 3, pz + 3, 0xFF201810);
				g.fill(px - 1, pz - 1, px + 2, pz + 2, 0xFFFFFFFF);
				g.fill(px + fx, pz + fz, px + fx + 1, pz + fz + 1, 0xFF201810);
				g.fill(px + fx / 2, pz + fz / 2, px + fx / 2 + 1, pz + fz / 2 + 1, 0xFF201810);
				k.tipIf(px - 2, pz - 2, 5, 5, "Toi");
			}
		}
		// Returns the map's pixel size so the caller can lay out around it.
		return side;
	}

	private void works(GuiGraphics g, RegisterKit k, TownDevInfo info, int x, int y) {
		TownDevInfo.Works w = info == null ? null : info.works();
		if (w == null) return;
		for (int fi = 0; fi < w.fields().size(); fi++) {
			TownDevInfo.Field f = w.fields().get(fi);
			// A field is drawn as a square of side 2·half+1 blocks around its centre. 25 cells
			// give sqrt 5, so half 2 and a 5×5 square; 1 to 8 cells give half 1, a 3×3 square. It
			// is clipped to the map and skipped if nothing remains.
			int half = Math.max(1, (int) Math.sqrt(Math.max(1, f.cells())) / 2);
			int fx1 = Math.max(x, sx(ox + f.dx() - half));
			int fz1 = Math.max(y, sz(oz + f.dz() - half));
			int fx2 = Math.min(x + side, sx(ox + f.dx() + half + 1));
			int fz2 = Math.min(y + side, sz(oz + f.dz() + half + 1));
			if (fx2 <= fx1 || fz2 <= fz1) continue;
			// Bit 0 of the flags selects a solid framed field; otherwise it is pale with a dashed
			// edge.
			boolean ok = (f.flags() & 1) != 0;
			g.fill(fx1, fz1, fx2, fz2, ok ? FIELD : 0xFFB8C48A);
			if (ok) RegisterKit.frame(g, fx1, fz1, fx2, fz2, FIELD_EDGE);
			else RegisterKit.dashed(g, fx1, fz1, fx2, fz2, 0xFFC9A227);
			if (k.hov(fx1, fz1, fx2 - fx1, fz2 - fz1) && fi < fieldTips.length)
				k.tip = fieldTips[fi];
		}

		for (int si = 0; si < w.specials().size(); si++) {
			TownDevInfo.Special s = w.specials().get(si);
			int t = s.type();
			if (!BuildingRules.known(t)) continue;
			int cx = sx(ox + s.dx()), cz = sz(oz + s.dz());
			// The 11-pixel badge must lie fully inside the map, so centres within 4 or 5 pixels of
			// an edge are skipped.
			if (cx < x + 4 || cz < y + 4 || cx > x + side - 5 || cz > y + side - 5) continue;
			boolean ok = s.state() == 1;
			if (ok) {
				g.fill(cx - 5, cz - 5, cx + 6, cz + 6, t < SPECIAL.length ? SPECIAL[t] : 0xFF8C8C8C);
				RegisterKit.frame(g, cx - 5, cz - 5, cx + 6, cz + 6, HOUSE_EDGE);
				k.ink(g, INITIAL[t], cx - 2, cz - 3, 0xFFFFF4E6);
			} else {
				RegisterKit.dashed(g, cx - 5, cz - 5, cx + 6, cz + 6, 0xFFC9A227);
			}
			if (k.hov(cx - 5, cz - 5, 11, 11) && si < specialTips.length)
				k.tip = specialTips[si];
		}
	}

	private int sx(double wx) {
		// Offset from the origin plus radius gives block column 0..2r, times `ppb`. With ox 100,
		// radius 24, ppb 4 and x0 10, wx 100 maps to 10 + 96 = 106; `floor` keeps fractional
		// player positions inside their block.
		return x0 + (int) Math.floor((wx - ox + radius) * ppb);
	}

	private int sz(double wz) {
		return y0 + (int) Math.floor((wz - oz + radius) * ppb);
	}

	private String[] houseTips = new String[0];
	private String[] candTips = new String[0];
	private String[] fieldTips = new String[0];
	private String[] specialTips = new String[0];
	private Object tipsReg, tipsInfo;

	private void tips(BourgRegisterPacket reg, TownDevInfo info) {
		// Compared by reference, so the tips are rebuilt only for a different packet object.
		if (reg == tipsReg && info == tipsInfo) return;
		tipsReg = reg;
		tipsInfo = info;
		houseTips = new String[reg == null ? 0 : reg.houses().size()];
		for (int i = 0; i < houseTips.length; i++) houseTips[i] = houseTip(reg.houses().get(i));
		candTips = new String[info == null ? 0 : info.candidates().size()];
		for (int i = 0; i < candTips.length; i++) {
			TownDevInfo.Candidate c = info.candidates().get(i);
			candTips[i] = "Arrivant : " + TownFigure.metierName(c.trade()) + " \u00b7 " + c.text();
		}
		TownDevInfo.Works w = info == null ? null : info.works();
		fieldTips = new String[w == null ? 0 : w.fields().size()];
		for (int i = 0; i < fieldTips.length; i++) {
			TownDevInfo.Field f = w.fields().get(i);
			fieldTips[i] = "Champ \u00b7 " + f.cells() + " cases \u00b7 " + f.planted() + " plantees"
					+ " \u00b7 " + f.mature() + " mures";
		}
		specialTips = new String[w == null ? 0 : w.specials().size()];
		for (int i = 0; i < specialTips.length; i++) {
			TownDevInfo.Special s = w.specials().get(i);
			specialTips[i] = BuildingRules.title(s.type())
					+ (s.state() == 1 ? " \u00b7 ouvert" : " \u00b7 verifie, pas encore valide");
		}
	}

	private static String houseTip(BourgRegisterPacket.House h) {
		// State 2 is habitable, 1 is under inspection, anything else is not yet a house; the
		// singular "lit" is used for 0 or 1 bed.
		String st = h.state() == 2 ? "habitable" : h.state() == 1 ? "inspection en cours" : "pas encore une maison";
		return "Maison \u00b7 " + h.beds() + (h.beds() > 1 ? " lits \u00b7 " : " lit \u00b7 ") + st;
	}
}
