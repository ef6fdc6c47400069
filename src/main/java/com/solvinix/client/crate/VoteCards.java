/*
 * Paints one vote reward card into a GUI: a bevelled panel washed and striped in its rarity
 * colour, a framed square icon well, and, when both a label and a rarity are given, a trimmed name
 * with its rarity word underneath. Icons prefixed "crate:" draw a crate preview; any other icon
 * draws an item that stackOf resolves. Nothing is kept between calls.
 */
package com.solvinix.client.crate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.Hud;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.data.ArmorSkins;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Paints vote reward cards: an icon, a rarity wash and strip, and an optional
 * name with its rarity.
 */
final class VoteCards {

    private VoteCards() {}

    static void paint(GuiGraphics g, Font font, int x, int y, int w, int h,
                      String icon, String label, int rarity) {
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        // A negative rarity means none and uses a neutral colour; a rarity past the last enum
        // value clamps to the last one.
        int rc = rarity < 0 ? 0xFF8A8070 : 0xFF000000 | all[Math.min(all.length - 1, rarity)].color();
        int x2 = x + w, y2 = y + h;
        // Bevelled card with a rarity wash over its lower half.
        Hud.bevel(g, x, y, x2, y2, 0xFF201A13, Hud.PANEL_HI, Hud.PANEL_LO);
        // The wash runs from fully transparent at mid-height to the rarity colour at alpha 0x70.
        g.fillGradient(x + 1, y + h / 2, x2 - 1, y2 - 1, 0, (0x70 << 24) | (rc & 0x00FFFFFF));
        // A flat rarity strip along the bottom.
        int bar = Math.max(2, Math.round(h * 0.06F));
        g.fill(x, y2 - bar, x2, y2, rc);

        boolean named = label != null && rarity >= 0;
        // The well is square, with a side of at least 4. Example: w=60, h=80, named gives
        // min(44.4, 48), which rounds to 44.
        int sw = Math.max(4, Math.round(Math.min(w * 0.74F, named ? h * 0.6F : h * 0.78F)));
        int sx = x + (w / 2) - (sw / 2);
        // A named card sets the well near the top to leave room for text. An unnamed card centres
        // it in the space above the strip.
        int sy = named ? y + Math.round(h * 0.08F) : y + (h - bar) / 2 - (sw / 2);
        Hud.bevel(g, sx - 1, sy - 1, sx + sw + 1, sy + sw + 1, Hud.PANEL_LO, Hud.PANEL_LO, Hud.PANEL_HI);
        g.fill(sx, sy, sx + sw, sy + sw, 0xFF14100B);

        String id = icon == null ? "" : icon;
        if (id.startsWith("crate:")) {
            // "crate:" is six characters, so substring(6) passes just the crate id.
            CratePreview.render(g, sx + sw / 2, sy + sw - Math.max(1, sw / 10),
                    Math.round(sw * 0.7F), 205.0F, id.substring(6), 0.5F, false);
        } else {
            PoseStack ps = g.pose();
            ps.pushPose();
            // An item draws 16 pixels wide at scale 1, so k = sw/18 leaves a small margin. Drawing
            // at -8,-8 after translating to the centre centres the item.
            float k = sw / 18.0F;
            ps.translate(sx + sw / 2.0F, sy + sw / 2.0F, 150.0F);
            ps.scale(k, k, 1.0F);
            g.renderItem(stackOf(id), -8, -8);
            ps.popPose();
        }

        if (named) {
            // Trim the name to fit the card width.
            PoseStack ps = g.pose();
            // The scale caps at 0.75 and shrinks on cards narrower than 60. The loop never trims
            // below three characters, so a long name can still overflow.
            float ts = Math.min(0.75F, w / 80.0F);
            String name = label;
            while (font.width(name) * ts > w - 4 && name.length() > 3)
                name = name.substring(0, name.length() - 1);
            ps.pushPose();
            ps.translate(x + w / 2.0F, sy + sw + 3.0F, 200.0F);
            ps.scale(ts, ts, 1.0F);
            g.drawString(font, name, -font.width(name) / 2, 0, Hud.TEXT_WHITE, false);
            String r = CrateText.rarity(all[Math.min(all.length - 1, rarity)]);
            g.drawString(font, r, -font.width(r) / 2, 10, rc, false);
            ps.popPose();
        }
    }

    static ItemStack stackOf(String id) {
        try {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // An unparseable id, or one the item registry resolves to air, falls back to a chest.
            Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
            return new ItemStack(item == Items.AIR ? Items.CHEST : item);
        } catch (RuntimeException e) {
            return new ItemStack(Items.CHEST);
        }
    }
}
