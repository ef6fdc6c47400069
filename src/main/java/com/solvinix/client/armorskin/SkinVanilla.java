package com.solvinix.client.armorskin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Stylisation jeu de base" : reinterprete n'importe quel {@link SkinShader} en vocabulaire
 * de skin de joueur Minecraft : palette discrete tiree du motif source par une k-means
 * deterministe, relief (emboss), biseaux et glow seuille.
 *
 * <p>La palette est calculee une fois a la construction ; le rendu echantillonne le motif
 * au centre des cellules (memoise par fil) puis le ramene a la couleur de palette la plus
 * proche ({@link #nearest}).
 */
final class SkinVanilla {

	/** Statistique de cellule : couleur moyenne des sous-echantillons. */
	static final int AVERAGE = 0;
	/**
	 * Statistique de cellule : sous-echantillon a la <b>luminance la plus eloignee</b> de
	 * la moyenne, pour garder les traits fins du motif.
	 */
	static final int LINES = 1;

	private SkinVanilla() {
	}

	/**
	 * Reglage d'un skin stylise : taille de palette, statistique de cellule
	 * ({@link #AVERAGE}/{@link #LINES}), zoom du motif, emboss, biseaux, saturation,
	 * seuil et intensite du glow, paliers de temps.
	 */
	record Style(int colors, int filter, float zoom, boolean emboss, boolean bevel, float saturation,
			float glowCut, float glowMax, int steps) {
		Style colors(int c) { return new Style(c, filter, zoom, emboss, bevel, saturation, glowCut, glowMax, steps); }
		Style filter(int f) { return new Style(colors, f, zoom, emboss, bevel, saturation, glowCut, glowMax, steps); }
		Style zoom(float z) { return new Style(colors, filter, z, emboss, bevel, saturation, glowCut, glowMax, steps); }
		Style emboss(boolean e) { return new Style(colors, filter, zoom, e, bevel, saturation, glowCut, glowMax, steps); }
		Style bevel(boolean b) { return new Style(colors, filter, zoom, emboss, b, saturation, glowCut, glowMax, steps); }
		Style saturation(float s) { return new Style(colors, filter, zoom, emboss, bevel, s, glowCut, glowMax, steps); }
		Style glow(float cut, float max) { return new Style(colors, filter, zoom, emboss, bevel, saturation, cut, max, steps); }
		/** 0 = temps continu ; &gt;0 = temps quantifie en autant de paliers par cycle. */
		Style steps(int s) { return new Style(colors, filter, zoom, emboss, bevel, saturation, glowCut, glowMax, s); }
	}

	/** Enveloppe {@code base} dans la grammaire de skin de joueur. */
	static SkinShader of(SkinShader base, Style style, boolean animated) {
		return new Vanillaized(base, style, animated);
	}

	/** Tampons par fil reutilises a chaque appel, plus le memo des cellules deja evaluees. */
	private static final class Work {
		final SkinPixel.Cell cell = new SkinPixel.Cell();
		final SkinShader.Texel probe = new SkinShader.Texel();
		final SkinShader.Out out = new SkinShader.Out();
		// Memo cle de cellule -> echantillon packe ; vide quand le palier de temps ou
		// le numero de bake change, ou quand il devient trop gros.
		final Map<Long, Long> memo = new HashMap<>();
		int bake = -1;
		final int[] sub = new int[4];
		final float[] subLum = new float[4];
		float memoT = -1;
	}

	private static final class Vanillaized implements SkinShader {
		private final SkinShader base;
		private final Style st;
		private final int[] palette;
		private final int[] glowPalette;
		private final float glowCut;
		private final float glowHot;
		private final ThreadLocal<Work> work = ThreadLocal.withInitial(Work::new);

		Vanillaized(SkinShader base, Style st, boolean animated) {
			this.base = base;
			this.st = st;
			List<int[]> samples = new ArrayList<>();
			List<int[]> glowSamples = new ArrayList<>();
			List<Float> glows = new ArrayList<>();
			collect(animated, samples, glowSamples, glows);
			// Seuil de glow : quantile des echantillons allumes ; 2 = jamais de glow.
			float cut = 2f;
			if (st.glowCut() > 0f && !glows.isEmpty()) {
				glows.sort(null);
				int n = glows.size();
				int lit = 0;
				for (float g : glows) if (g > 0.05f) lit++;
				if (lit > 0) {
					// Glows are sorted ascending, so this index leaves about glowCut of the lit
					// samples at or above the cut. For example, n=700, lit=200 and glowCut=0.35
					// give idx=699-70=629. The cut never drops below 0.15.
					int idx = Math.max(0, n - 1 - (int) (lit * st.glowCut()));
					cut = Math.max(0.15f, glows.get(idx));
				}
			}
			this.glowCut = cut;
			// For example, cut 0.3 gives 0.3+0.7*0.45=0.615. A cut of 2 gives 2, so glowCut and
			// glowHot both stay out of reach.
			this.glowHot = cut + (1f - Math.min(cut, 1f)) * 0.45f;
			// This must come after glowCut is assigned, because the filter reads the field. s[1]
			// holds glow*1000, as stored by collect.
			glowSamples.removeIf(s -> s[1] < glowCut * 1000f);
			this.palette = finish(kmeans(samples, st.colors()), st.saturation());
			// With fewer than 4 glow samples there is no glow palette, and shade uses the raw glow
			// colour instead.
			this.glowPalette = glowSamples.size() < 4 ? new int[0]
					: finish(kmeans(glowSamples, 3), Math.min(1f, st.saturation() + 0.1f));
		}

		@Override
		public void shade(SkinShader.Texel p, float t, SkinShader.Out o) {
			Work w = work.get();
			// Temps quantifie par palier ; le memo ne vaut que pour un palier et un bake.
			float tq = st.steps() > 0 ? (float) SkinNoise.floor(t * st.steps()) / st.steps() : t;
			int serial = SkinPixel.bakeSerial();
			// The size limit bounds memory per thread, since the memo holds one entry per distinct
			// cell key.
			if (tq != w.memoT || serial != w.bake || w.memo.size() > 40_000) {
				w.memo.clear();
				w.memoT = tq;
				w.bake = serial;
			}
			SkinPixel.Cell g = SkinPixel.snap(p, w.cell);
			long s = sample(w, g, p, 0, tq);
			// The low 24 bits of the sample hold the cell colour before palette reduction.
			int rgb = nearest(palette, (int) (s & 0xFFFFFFL));
			float glow = ((s >>> 48) & 0xFF) / 255f;
			if (st.emboss()) rgb = emboss(w, g, p, tq, rgb);
			if (st.bevel()) rgb = bevel(g, rgb);
			o.rgb = rgb;
			o.glow = 0f;
			o.glowRgb = 0;
			// Glow is at most 1 because it comes from an 8-bit field, so a cut of 2 disables glow
			// entirely.
			if (glow > glowCut) {
				int gc = glowPalette.length > 0 ? nearest(glowPalette, (int) ((s >>> 24) & 0xFFFFFFL))
						: (int) ((s >>> 24) & 0xFFFFFFL);
				boolean hot = glow > glowHot;
				o.glow = st.glowMax() * (hot ? 1f : 0.55f);
				o.glowRgb = gc;
				if (hot) {
					o.rgb = gc;
				}
			}
		}

		/** Relief : eclaircit si la cellule est plus claire que sa voisine du dessus, assombrit sinon. */
		private int emboss(Work w, SkinPixel.Cell g, SkinShader.Texel p, float t, int rgb) {
			// Cells that are not exact, or that sit in the first row along tb, have no neighbour
			// above, so they keep their colour.
			if (!g.exact || g.idx[g.tb] <= 0) {
				return rgb;
			}
			long up = sample(w, g, p, -1, t);
			int upRgb = nearest(palette, (int) (up & 0xFFFFFFL));
			float d = SkinNoise.luma(rgb) - SkinNoise.luma(upRgb);
			if (d > 0.10f) return SkinNoise.scale(rgb, 1.14f);
			if (d < -0.10f) return SkinNoise.scale(rgb, 0.8f);
			return rgb;
		}

		/** Biseaux : premiere ligne/colonne eclaircie, derniere assombrie, interieur inchange. */
		private static int bevel(SkinPixel.Cell g, int rgb) {
			if (!g.exact || g.item) {
				return rgb;
			}
			if (g.idx[g.tb] == 0 || g.idx[g.ta] == 0) {
				return SkinNoise.scale(rgb, 1.10f);
			}
			if (g.idx[g.tb] == g.cells[g.tb] - 1 || g.idx[g.ta] == g.cells[g.ta] - 1) {
				return SkinNoise.scale(rgb, 0.82f);
			}
			return rgb;
		}

		/** Echantillon au centre de la cellule decalee de {@code dv} le long de {@code tb}, memoise. */
		private long sample(Work w, SkinPixel.Cell g, SkinShader.Texel p, int dv, float t) {
			float cx = g.c[0], cy = g.c[1], cz = g.c[2];
			float step = dv * g.size[g.tb];
			if (g.tb == 1) cy += step;
			else cz += step;
			// axe normal et son sens, pour distinguer les faces opposees
			int axis = g.na * 2 + ((g.na == 0 ? p.nx : g.na == 1 ? p.ny : p.nz) > 0 ? 1 : 0);
			// Coordinates are rounded to 1/8 unit and kept to 14 bits each, so they wrap every
			// 2048 units. The other fields are part (4 bits at 42), axis (3 bits at 46), item (bit
			// 49) and edge*4 (8 bits at 50).
			long key = (Math.round(cx * 8) & 0x3FFF)
					| ((long) (Math.round(cy * 8) & 0x3FFF) << 14)
					| ((long) (Math.round(cz * 8) & 0x3FFF) << 28)
					| ((long) (p.part & 0xF) << 42)
					| ((long) axis << 46)
					| ((g.item ? 1L : 0L) << 49)
					| ((long) (Math.round(g.edge * 4) & 0xFF) << 50);
			Long hit = w.memo.get(key);
			if (hit != null) {
				return hit;
			}
			long v = evaluate(w, g, p, cx, cy, cz, t);
			w.memo.put(key, v);
			return v;
		}

		/**
		 * Reduction d'un centre de cellule : quatre sous-echantillons decales d'un quart de
		 * cellule sur les deux axes de la face, motif zoome autour du pivot. Renvoie la
		 * moyenne (ou, en {@link #LINES}, le sous-echantillon le plus contraste) dans les bits
		 * 0-23, la couleur du glow le plus fort dans les bits 24-47 et l'intensite du glow
		 * dans les bits 48-55.
		 */
		private long evaluate(Work w, SkinPixel.Cell g, SkinShader.Texel p, float cx, float cy, float cz, float t) {
			SkinShader.Texel q = w.probe;
			q.nx = p.nx;
			q.ny = p.ny;
			q.nz = p.nz;
			q.part = p.part;
			q.edge = g.edge;
			q.u = g.u;
			q.v = g.v;
			// Quarter-cell offsets place the four sub-samples at the centres of the cell's
			// quadrants.
			float ha = g.size[g.ta] * 0.25f;
			float hb = g.size[g.tb] * 0.25f;
			float r = 0, gr = 0, b = 0, glow = 0, best = -1f;
			int glowRgb = 0;
			float zoom = st.zoom();
			int[] sub = w.sub;
			float[] subLum = w.subLum;
			for (int k = 0; k < 4; k++) {
				float[] pos = {cx, cy, cz};
				pos[g.ta] += (k & 1) == 0 ? -ha : ha;
				pos[g.tb] += (k & 2) == 0 ? -hb : hb;
				// Dividing by zoom pulls the sample points toward the pivot. For example, zoom 2
				// shows the motif twice as large.
				q.x = g.pivot[0] + (pos[0] - g.pivot[0]) / zoom;
				q.y = g.pivot[1] + (pos[1] - g.pivot[1]) / zoom;
				q.z = g.pivot[2] + (pos[2] - g.pivot[2]) / zoom;
				SkinShader.Out o = w.out;
				o.reset();
				base.shade(q, t, o);
				r += (o.rgb >> 16) & 0xFF;
				gr += (o.rgb >> 8) & 0xFF;
				b += o.rgb & 0xFF;
				float gl = SkinNoise.clamp01(o.glow);
				glow += gl;
				if (gl > best) {
					best = gl;
					glowRgb = o.glowRgb;
				}
				sub[k] = o.rgb;
				subLum[k] = SkinNoise.luma(o.rgb);
			}
			int rgb;
			if (st.filter() == 1) { // LINES : le sous-echantillon au contraste max
				float mean = SkinNoise.luma((int) (r / 4) << 16 | (int) (gr / 4) << 8 | (int) (b / 4));
				float dev = 0f;
				int pick = -1;
				for (int k = 0; k < 4; k++) {
					float d = Math.abs(subLum[k] - mean);
					if (d > dev) {
						dev = d;
						pick = k;
					}
				}
				// If no sub-sample deviates by more than 0.07 in luma, the cell falls back to the
				// average colour.
				rgb = dev > 0.07f && pick >= 0 ? sub[pick] : (int) (r / 4) << 16 | (int) (gr / 4) << 8 | (int) (b / 4);
				// This is scaled by 4 so that the glow/4 packing below stores the strongest glow.
				// AVERAGE stores the mean of the four instead.
				glow = best * 4f;
			} else {
				rgb = (int) (r / 4) << 16 | (int) (gr / 4) << 8 | (int) (b / 4);
			}
			// Glow/4 is at most 1, so its rounded byte fits bits 48-55.
			return (rgb & 0xFFFFFFL)
					| (((long) (glowRgb & 0xFFFFFF)) << 24)
					| ((long) Math.round(glow / 4 * 255) << 48);
		}

		/**
		 * Echantillonne 700 points deterministes sur les faces de six boites (une ou quatre
		 * phases du cycle selon {@code animated}), reduits au centre de cellule comme au rendu,
		 * pour nourrir la palette et le seuil de glow.
		 */
		private void collect(boolean animated, List<int[]> out, List<int[]> glowOut, List<Float> glows) {
			Work w = new Work();
			SkinShader.Texel p = new SkinShader.Texel();
			// Index k selects one box: parts, lo and sz are parallel arrays.
			int[] parts = {0, 1, 1, 2, 3, 3};
			float[][] lo = {{-5, -9, -5}, {-5, -1, -3}, {-5, -1, -3}, {-9, -1, -3}, {-4.8f, 11.1f, -2.9f}, {-4.8f, 11.1f, -2.9f}};
			float[][] sz = {{10, 10, 10}, {10, 14, 6}, {10, 14, 6}, {6, 14, 6}, {5.8f, 13.8f, 5.8f}, {5.8f, 13.8f, 5.8f}};
			int phases = animated ? 4 : 1;
			for (int ph = 0; ph < phases; ph++) {
				// Animated skins are sampled at t = 0, 0.25, 0.5 and 0.75.
				float t = (float) ph / phases;
				w.memo.clear();
				for (int i = 0; i < 700; i++) {
					int k = (int) (SkinNoise.hash01(i, 9001) * parts.length);
					int face = (int) (SkinNoise.hash01(i, 9002) * 6f);
					int axis = face % 3;
					float[] pos = new float[3];
					for (int a = 0; a < 3; a++) {
						pos[a] = lo[k][a] + SkinNoise.hash01(i, a, 9003) * sz[k][a];
					}
					// This pins the point on the chosen face. Faces 0-2 lie on the low side with a
					// negative normal, and faces 3-5 on the high side.
					pos[axis] = face < 3 ? lo[k][axis] : lo[k][axis] + sz[k][axis];
					p.x = pos[0];
					p.y = pos[1];
					p.z = pos[2];
					p.nx = axis == 0 ? (face < 3 ? -1 : 1) : 0;
					p.ny = axis == 1 ? (face < 3 ? -1 : 1) : 0;
					p.nz = axis == 2 ? (face < 3 ? -1 : 1) : 0;
					p.part = parts[k];
					p.edge = 2f;
					p.u = SkinNoise.hash01(i, 9004);
					p.v = SkinNoise.hash01(i, 9005);
					SkinPixel.Cell g = SkinPixel.snap(p, w.cell);
					long s = evaluate(w, g, p, g.c[0], g.c[1], g.c[2], t);
					int rgb = (int) (s & 0xFFFFFFL);
					out.add(new int[]{rgb});
					float gl = ((s >>> 48) & 0xFF) / 255f;
					glows.add(gl);
					if (gl > 0.05f) {
						// Glow is stored as an integer in thousandths, which the constructor
						// compares against glowCut*1000.
						glowOut.add(new int[]{(int) ((s >>> 24) & 0xFFFFFFL), Math.round(gl * 1000f)});
					}
				}
			}
		}
	}

	/** k-means deterministe, centres initiaux repartis par luminance ; couleurs en double retirees. */
	static int[] kmeans(List<int[]> samples, int k) {
		int n = samples.size();
		if (n == 0) {
			// An empty sample list gives a one-colour mid-grey palette.
			return new int[]{0x808080};
		}
		int[] col = new int[n];
		for (int i = 0; i < n; i++) col[i] = samples.get(i)[0];
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Float.compare(SkinNoise.luma(col[a]), SkinNoise.luma(col[b])));
		float[][] c = new float[k][3];
		for (int j = 0; j < k; j++) {
			// Initial centres sit at luminance quantiles. For example, k=6 and n=700 pick sorted
			// indices 58, 175, … up to 641.
			int s = col[order[Math.min(n - 1, (int) ((j + 0.5f) / k * n))]];
			c[j][0] = SkinNoise.r(s);
			c[j][1] = SkinNoise.g(s);
			c[j][2] = SkinNoise.b(s);
		}
		int[] assign = new int[n];
		// The loop always runs 10 iterations with no convergence test. A cluster that gets no
		// members keeps its previous centre.
		for (int it = 0; it < 10; it++) {
			float[][] sum = new float[k][4];
			for (int i = 0; i < n; i++) {
				int best = 0;
				float bd = Float.MAX_VALUE;
				for (int j = 0; j < k; j++) {
					float d = dist(col[i], c[j][0], c[j][1], c[j][2]);
					if (d < bd) {
						bd = d;
						best = j;
					}
				}
				assign[i] = best;
				sum[best][0] += SkinNoise.r(col[i]);
				sum[best][1] += SkinNoise.g(col[i]);
				sum[best][2] += SkinNoise.b(col[i]);
				sum[best][3]++;
			}
			for (int j = 0; j < k; j++) {
				if (sum[j][3] != 0) {
					for (int ch = 0; ch < 3; ch++) c[j][ch] = sum[j][ch] / sum[j][3];
				}
			}
		}
		List<Integer> out = new ArrayList<>();
		for (int j = 0; j < k; j++) {
			int v = SkinNoise.rgb(c[j][0] / 255f, c[j][1] / 255f, c[j][2] / 255f);
			// Duplicate centres are dropped, so the palette can hold fewer than k colours.
			if (!out.contains(v)) out.add(v);
		}
		int[] res = new int[out.size()];
		for (int i = 0; i < res.length; i++) res[i] = out.get(i);
		return res;
	}

	/** Finition de palette : valeur bornee a [0.07, 0.96], saturation multipliee, couleurs triees. */
	static int[] finish(int[] pal, float saturation) {
		int[] out = new int[pal.length];
		for (int i = 0; i < pal.length; i++) {
			float[] hsv = toHsv(pal[i]);
			float v = SkinNoise.clamp(hsv[2], 0.07f, 0.96f);
			out[i] = SkinNoise.hsv(hsv[0], SkinNoise.clamp01(hsv[1] * saturation), v);
		}
		// Sorting the packed ints gives a fixed order, so ties in nearest resolve the same way on
		// every run.
		java.util.Arrays.sort(out);
		return out;
	}

	/** Teinte de palette la plus proche (distance RGB ponderee) d'une couleur reduite. */
	static int nearest(int[] pal, int c) {
		// pal must hold at least one colour.
		int best = pal[0];
		float bd = Float.MAX_VALUE;
		for (int p : pal) {
			float d = dist(c, SkinNoise.r(p), SkinNoise.g(p), SkinNoise.b(p));
			if (d < bd) {
				bd = d;
				best = p;
			}
		}
		return best;
	}

	private static float dist(int c, float r, float g, float b) {
		float dr = SkinNoise.r(c) - r, dg = SkinNoise.g(c) - g, db = SkinNoise.b(c) - b;
		// Green is weighted most, then blue, then red.
		return 2f * dr * dr + 4f * dg * dg + 3f * db * db;
	}

	private static float[] toHsv(int c) {
		float r = SkinNoise.r(c) / 255f, g = SkinNoise.g(c) / 255f, b = SkinNoise.b(c) / 255f;
		float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		float d = max - min;
		float h;
		if (d < 1e-5f) h = 0f;
		else if (max == r) h = ((g - b) / d) / 6f;
		else if (max == g) h = ((b - r) / d + 2f) / 6f;
		else h = ((r - g) / d + 4f) / 6f;
		if (h < 0f) h += 1f;
		// Hue lies in [0,1) and is 0 for greys. Saturation is 0 for black.
		return new float[]{h, max <= 0f ? 0f : d / max, max};
	}
}
