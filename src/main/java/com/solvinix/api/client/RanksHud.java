package com.solvinix.api.client;

import com.solvinix.Ranks;
import com.solvinix.client.BadgeIcons;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.Ui;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * HUD-page injection for addons (client-side): registers addon pages and
 * shares the Ranks HUD tab row, tab hit-testing and navigation with them.
 */
public final class RanksHud {

    private RanksHud() {}

    /**
     * Registers an addon sub-page in {@code group}. Logs a warning when the
     * page is refused.
     */
    public static void registerSubPage(String group, String label, Supplier<Screen> page) {
        // A negative index means the page was refused. The warning blames an unknown group for any
        // refusal.
        int idx = Hud.registerExtra(group, label, page);
        if (idx < 0) {
            Ranks.LOGGER.warn("[Ranks API] HUD page '{}' refused: unknown group '{}'", label, group);
        }
    }

    /**
     * Registers a top-level addon page, gated by a Ranks permission node.
     * Logs a warning when the arguments are invalid or the label is already used.
     */
    public static void registerStaffPage(String label, String permissionNode, Supplier<Screen> page) {
        int idx = Hud.registerStaffExtra(label, permissionNode, page);
        if (idx < 0) {
            Ranks.LOGGER.warn("[Ranks API] staff HUD page '{}' refused: null/blank label or"
                    + " supplier, or label already used", label);
        }
    }

    /**
     * Y origin of a page's content area: below the sub-tab row when the
     * registered page has sub-tabs, below the main tab row otherwise.
     * Unregistered labels fall back to the screen's default.
     */
    public static int contentTop(Screen s, String pageLabel) {
        int idx = Hud.extraPage(pageLabel);
        if (idx < 0) return Ui.contentTop(s);
        // These are fixed offsets, not Ui.contentTop. The sub-tab row puts content 18 below the
        // main-row value of 35.
        return Hud.hasSubTabs(idx)
                ? 53
                : 35;
    }

    /**
     * Draws the addon backdrop and the shared HUD tab row for the calling
     * addon page. Does nothing for an unregistered label.
     */
    public static void renderTabs(Screen s, GuiGraphics g, int mouseX, int mouseY,
                                   String pageLabel) {
        int idx = Hud.extraPage(pageLabel);
        if (idx < 0) {
            return;
        }
        // The backdrop uses the same content top this page gets from contentTop(s, label), so
        // backdrop and content line up.
        Hud.renderAddonBackdrop(s, g, contentTop(s, pageLabel));
        Hud.renderTabs(s, g, Minecraft.getInstance().font, mouseX, mouseY, idx);
    }

    /** Y origin of the content area below a page's nav/sub-tab rows. */
    public static int contentTop(Screen s) {
        return Ui.contentTop(s);
    }

    /**
     * Handles tab clicks for a calling addon page. Returns {@code true} when
     * the click hit a nav tab (opening it unless it is the current page);
     * otherwise returns {@code false}.
     */
    public static boolean mouseClicked(Screen s, double mouseX, double mouseY, String pageLabel) {
        // A negative value means no tab lies under the cursor, so the click is left to the addon
        // page.
        int tab = Hud.tabAt(s, mouseX, mouseY);
        if (tab < 0) {
            return false;
        }
        // A click on the current page's own tab is still consumed but does not reopen it. For an
        // unregistered label, extraPage is negative, so any hit tab opens.
        if (tab != Hud.extraPage(pageLabel)) {
            ClientRankData.openHudPage(tab);
        }
        return true;
    }

    /** Opens the HUD page after the addon page, or the first page for an unknown label. */
    public static void openNext(String pageLabel) {
        int idx = Hud.extraPage(pageLabel);
        // An unknown label opens page 0 rather than nothing.
        ClientRankData.openHudPage(idx >= 0 ? Hud.nextPage(idx) : 0);
    }

    /**
     * Draws a badge icon. Null graphics, null id or a non-positive size
     * skip silently.
     */
    public static void drawBadge(GuiGraphics g, String id, int x, int y, int size,
                                  boolean earned) {
        // The size must be at least 1. Zero and negative sizes are dropped here before reaching
        // BadgeIcons.
        if (g == null || id == null || size <= 0) {
            return;
        }
        BadgeIcons.draw(g, id, x, y, size, earned);
    }
}
