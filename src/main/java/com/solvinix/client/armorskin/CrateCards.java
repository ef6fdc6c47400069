/*
 * Turns loot ids into ArmorSkins.Skin cards and draws them as bevelled, rarity-tinted crate cards.
 * entry resolves an id by trying the premium catalog first, then mounts, emotes and companions,
 * and finally weapon skins. card lays out the frame, a square preview, and the name and rarity
 * labels. It then adds speed streaks, a dark shade and a pulsing win frame on top. icon chooses
 * the preview renderer from the id's prefix or its catalog membership, and each pose push in card
 * and glyph is popped before the method returns.
 */
package com.solvinix.client.armorskin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.Hud;
import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.crate.CrateText;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.loot.LootView;
import com.solvinix.client.mount.MountPreview;
import com.solvinix.client.premium.CardLookIcons;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.WeaponSkins;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.mount.MountCatalog;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Shared crate-card rendering and skin resolution. */
public final class CrateCards {
	private CrateCards() {}

	/** Resolve any kind of loot id (premium entry, mount, emote, companion or weapon skin). */
	public static ArmorSkins.Skin entry(String id, boolean companionCrate) {
		PremiumCatalog.Entry pe = PremiumCatalog.byId(id);
		// A premium companion entry becomes a companion card with glow forced on, unlike the
		// companion-crate path below, which uses the companion's own glow flag.
		if (pe != null && pe.kind() == PremiumCatalog.Kind.COMPANION) {
			Companions.Companion c = Companions.byId(pe.target());
			// If the target companion is unknown, execution falls through and the premium entry's
			// own card is used.
			if (c != null) return new ArmorSkins.Skin("companion:" + c.id(), c.name(), c.rarity(), true, true, c.description());
		}
		if (pe != null) return pe.card();
		if (MountCatalog.isEntry(id)) return MountCatalog.card(id);
		if (EmoteCatalog.isEntry(id)) return EmoteCatalog.card(id);
		// In a companion crate a bare id counts as a companion id; elsewhere only ids carrying the
		// "companion:" prefix do, and the prefix is stripped before lookup.
		if (companionCrate || id.startsWith("companion:")) {
			String raw = id.startsWith("companion:") ? id.substring("companion:".length()) : id;
			Companions.Companion c = Companions.byId(raw);
			// An unknown companion yields null, and card() then draws nothing for it.
			return c == null ? null
					: new ArmorSkins.Skin("companion:" + c.id(), c.name(), c.rarity(), true, c.glow(), c.description());
		}
		// Any id not matched above is looked up as a weapon skin.
		return WeaponSkins.byId(id);
	}

	/** Draw one crate card centered on (cx,cy); all layout is computed from the given size. */
	public static void card(GuiGraphics g, Font font, ArmorSkins.Skin s, float cx, float cy, float w, float h,
			float shade, float speed, boolean win, float time) {
		// A null skin or a card smaller than 3 px in either dimension draws nothing.
		if (s == null || w < 3 || h < 3) return;
		int x = Math.round(cx - w / 2f), y = Math.round(cy - h / 2f);
		int x2 = Math.round(cx + w / 2f), y2 = Math.round(cy + h / 2f);
		// The edges are rounded separately, so iw and ih are the pixel extents actually covered
		// and can differ from w and h by one.
		int iw = x2 - x, ih = y2 - y;
		// Forces full alpha onto the rarity RGB so the colour can be used directly in fills.
		int rc = 0xFF000000 | s.rarity().color();

		Hud.bevel(g, x, y, x2, y2, 0xFF201A13, Hud.PANEL_HI, Hud.PANEL_LO);
		// The lower half gets a gradient from transparent to the rarity colour at alpha 0x70.
		g.fillGradient(x + 1, y + ih / 2, x2 - 1, y2 - 1, 0, 0x70000000 | (rc & 0xFFFFFF));
		// The rarity bar is 6% of the card height with a 2 px minimum, so ih=60 gives a 4 px bar.
		int bar = Math.max(2, Math.round(ih * 0.06f));
		g.fill(x, y2 - bar, x2, y2, rc);

		// Square preview panel: near the top on tall cards, centered above the rarity bar otherwise.
		boolean tall = ih > iw * 1.05f;
		// For example, iw=50 and ih=80 make a tall card (80 > 52.5), so sw = min(37, 48) = 37.
		int sw = Math.max(4, Math.round(Math.min(iw * 0.74f, tall ? ih * 0.6f : ih * 0.78f)));
		int sx = x + iw / 2 - sw / 2;
		// Non-tall cards centre the square vertically in the space above the rarity bar.
		int sy = tall ? y + Math.round(ih * 0.08f) : y + (ih - bar) / 2 - sw / 2;
		Hud.bevel(g, sx - 1, sy - 1, sx + sw + 1, sy + sw + 1, Hud.PANEL_LO, Hud.PANEL_LO, Hud.PANEL_HI);
		icon(g, font, s, sx, sy, sw, time);

		if (tall && iw >= 40) {
			PoseStack ps = g.pose();
			// The text scale is iw/80, capped at 0.75, so iw=50 gives 0.625.
			float ts = Math.min(0.75f, iw / 80f);
			String name = s.name();
			while (font.width(name) * ts > iw - 4 && name.length() > 3) name = name.substring(0, name.length() - 1);
			ps.pushPose();
			ps.translate(cx, sy + sw + 3, 0);
			ps.scale(ts, ts, 1f);
			g.drawString(font, name, -font.width(name) / 2, 0, Hud.TEXT_WHITE, false);
			String r = CrateText.rarity(s.rarity());
			g.drawString(font, r, -font.width(r) / 2, 10, rc, false);
			ps.popPose();
		}
		// Premium entries get a 2 px purple strip along the top edge.
		if (PremiumCatalog.isEntry(s.id())) g.fill(x + 1, y + 1, x2 - 1, y + 3, 0xFFC77DFF);
		if (speed > 6f) {
			// Streak alpha is speed*5 capped at 110, so speed 10 gives 50; the lower streak uses
			// half that alpha.
			int a = (int) Math.min(110, speed * 5);
			g.fill(x, y + ih / 4, x2, y + ih / 4 + 1, (a << 24) | 0xFFFFFF);
			g.fill(x, y + ih * 3 / 5, x2, y + ih * 3 / 5 + 1, ((a / 2) << 24) | 0xFFFFFF);
		}
		if (shade > 0.01f) {
			PoseStack ps = g.pose();
			ps.pushPose();
			// Moving to z=60 lets the shade cover the preview and labels drawn earlier.
			ps.translate(0, 0, 60);
			g.fill(x - 1, y - 1, x2 + 1, y2 + 1,
					((int) (235 * Math.min(1f, shade)) << 24) | 0x0A0806);
			ps.popPose();
		}
		if (win) {
			// The pulse runs from 0 to 1 with sin(time*11) and drives the outer frame's alpha up
			// to 200.
			float p = 0.5f + 0.5f * (float) Math.sin(time * 11f);
			PoseStack ps = g.pose();
			ps.pushPose();
			ps.translate(0, 0, 60);
			Hud.frame(g, x - 2, y - 2, x2 + 2, y2 + 2, rc);
			Hud.frame(g, x - 3, y - 3, x2 + 3, y2 + 3,
					((int) (200 * p) << 24) | (rc & 0xFFFFFF));
			ps.popPose();
		}
	}

	/** Render a skin's picture filling the square (sx,sy,sw) across all skin systems. */
	public static void icon(GuiGraphics g, Font font, ArmorSkins.Skin s, int sx, int sy, int sw, float time) {
		String id = s.id();
		// The order of checks matters: the companion prefix, then mounts, then emotes, then
		// CardLookIcons (which draws and returns true when it handles the id), then premium fx,
		// and finally the armor swatch.
		if (id.startsWith("companion:")) {
			g.fill(sx, sy, sx + sw, sy + sw, 0xFF14100B);
			// The scissor clips the rendered model to the square preview.
			g.enableScissor(sx, sy, sx + sw, sy + sw);
			// The model is anchored at bottom centre, raised by sw/12 (at least 1 px), and sized
			// to 74% of the square.
			CompanionPreview.render(g, sx + sw / 2, sy + sw - Math.max(1, sw / 12),
					Math.round(sw * 0.74f), 200f, id.substring("companion:".length()), time);
			g.disableScissor();
		} else if (MountCatalog.isEntry(id)) {
			g.fill(sx, sy, sx + sw, sy + sw, 0xFF14100B);
			g.enableScissor(sx, sy, sx + sw, sy + sw);
			MountPreview.renderEntry(g, sx + sw / 2, sy + sw - Math.max(1, sw / 12),
					Math.round(sw * 0.65f), 200f, id, time);
			g.disableScissor();
		} else if (EmoteCatalog.isEntry(id)) {
			g.fill(sx, sy, sx + sw, sy + sw, 0xFF14100B);
			g.enableScissor(sx, sy, sx + sw, sy + sw);
			EmotePreview.renderIn(g, sx, sy, sx + sw, sy + sw, id, 200f, time);
			g.disableScissor();
		} else if (CardLookIcons.icon(g, id, sx, sy, sw, sw)) {
			// already drawn by CardLookIcons
		} else if (id.startsWith("fx:") && PremiumCatalog.byId(id) != null) {
			g.fill(sx, sy, sx + sw, sy + sw, 0xFF120A1C);
			// When fxBox reports that it drew nothing, the entry's glyph is drawn at the centre,
			// scaled by sw/14.
			if (!LootView.fxBox(g, PremiumCatalog.byId(id), sx, sy, sx + sw, sy + sw, 0f)) {
				glyph(g, font, PremiumClient.glyph(PremiumCatalog.byId(id)),
						sx + sw / 2f, sy + sw / 2f, sw / 14f, 0xFFC77DFF);
			}
		} else {
			ResourceLocation tex = ArmorSkinTextures.swatch(id);
			// Scales the full 48x48 swatch texture into the square; an id with no swatch gets a
			// dark steel fill instead.
			if (tex != null) g.blit(tex, sx, sy, sw, sw, 0, 0, 48, 48, 48, 48);
			else g.fill(sx, sy, sx + sw, sy + sw, Hud.STEEL_DARK);
		}
	}

	private static void glyph(GuiGraphics g, Font font, String gl, float cx, float cy, float scale, int col) {
		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(cx, cy, 0);
		pose.scale(scale, scale, 1f);
		// Centred horizontally on the translated point with a shadow, and shifted 4 units up in
		// the scaled space.
		g.drawString(font, gl, -font.width(gl) / 2, -4, col, true);
		pose.popPose();
	}
}
