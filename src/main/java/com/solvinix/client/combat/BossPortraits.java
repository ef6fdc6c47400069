package com.solvinix.client.combat;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Boss portraits drawn from a single GUI atlas.
 *
 * The atlas holds one column per boss. Each column has a flat portrait and an
 * eye-glow layer, at 40px and at 24px.
 */
public final class BossPortraits {
    private BossPortraits() { }

    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks",
                    "textures/gui/boss_portraits.png");

    /**
     * 320 is 8 columns of 40px. 128 stacks four rows: the 40px portrait at v=0, 40px eyes at v=40,
     * 24px portrait at v=80 and 24px eyes at v=104.
     */
    private static final int ATLAS_W = 320, ATLAS_H = 128;

    /** Atlas column order, one boss per column. */
    public static final String[] ORDER = {
            "titan_montagne", "mecha_forteresse", "reine_ruche", "roi_liche",
            "seigneur_flammes", "wyrm_glace", "coeur_foret", "kraken_vide"};

    /** Family fallback, same column order as {@link #ORDER}. */
    private static final String[] FAMILIES = {
            "pierre", "automates", "ruche", "morts",
            "demons", "givre", "foret", "abysses"};

    /** The atlas slot for a boss, by id outright or else by its family.
     *  {@code -1} is nobody. */
    public static int slot(String bossId, String family) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(bossId)) return i;
        }
        // Only reached when the id matches no column, so an unknown id with a known family still
        // gets that family's portrait.
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].equals(family)) return i;
        }
        return -1;
    }

    /** The flat portrait: 40px when the size allows it, otherwise 24px. */
    public static void draw(GuiGraphics g, int slot, int x, int y, int size) {
        if (slot < 0 || slot >= ORDER.length) return;
        // Size only picks the tier and the quad is drawn at n. Size 30 gives a 24px portrait, and
        // sizes under 24 still draw 24px.
        int n = size >= 40 ? 40 : 24;
        int v = (n == 40) ? 0 : 80;
        // Columns step by 40 at either tier, so slot 3 at 24px samples u=120, v=80.
        g.blit(ATLAS, x, y, n, n, slot * 40, v, n, n, ATLAS_W, ATLAS_H);
    }

    /** The eye-glow layer, blended over the flat portrait at the given alpha. */
    public static void drawEyes(GuiGraphics g, int slot, int x, int y, int size, float alpha) {
        // Near-zero alpha skips the draw and leaves the blend state untouched.
        if (slot < 0 || slot >= ORDER.length || alpha <= 0.01F) return;
        int n = size >= 40 ? 40 : 24;
        int v = (n == 40) ? 40 : 104;
        RenderSystem.enableBlend();
        g.setColor(1F, 1F, 1F, Math.min(1F, alpha));
        g.blit(ATLAS, x, y, n, n, slot * 40, v, n, n, ATLAS_W, ATLAS_H);
        // Restore the colour and blend so later GUI draws are not faded.
        g.setColor(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

}
