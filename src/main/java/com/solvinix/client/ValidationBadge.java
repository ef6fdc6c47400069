package com.solvinix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.promotion.PeerValidationService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Validation requests pending on me, as seen by the peer-validation poller.
 * Two signals on the tab: a static NUMBER (how many requests await me) and
 * a PULSE as long as the requests have NOT been acknowledged.
 * Once the quota is spent, the badge turns grey and the pulse stops.
 */
public final class ValidationBadge {
    private ValidationBadge() {
    }

    /** (target uuid | objective id) keys pending when the poller last ran. The pulse
     *  only restarts on requests not yet in {@link #seen}. */
    private static final Set<String> current = new HashSet<>();
    /**
     * Only keys that are still pending stay here, because update prunes it to current.
     */
    private static final Set<String> seen = new HashSet<>();
    private static int count;
    private static boolean unseen;
    private static String badge = "";
    private static String tipQuota = "";
    private static String tipOpen = "";
    /** Pulse period. */
    private static final long PERIOD_MS = 1200;
    private static final int GOLD = 0xFFFFC23A;
    private static final int GREY = 0xFF8A8F99;

    /** Applies the requests seen by the poller: the whole set feeds the badge,
     *  but only keys outside {@link #seen} trigger the pulse. */
    public static void update(List<PeerValidationService.EligibleTarget> targets) {
        current.clear();
        for (PeerValidationService.EligibleTarget t : targets) {
            for (String id : t.pendingObjectiveIds()) {
                // A target listing the same objective twice yields one key, so count is the number
                // of distinct requests.
                current.add(t.uuid() + "|" + id);
            }
        }
        count = current.size();
        unseen = false;
        for (String k : current) {
            if (!seen.contains(k)) {
                unseen = true;
                break;
            }
        }
        // unseen is computed before pruning. A request that disappears and later comes back is no
        // longer in seen, so it pulses again.
        seen.retainAll(current); // dropped requests forget their mark: a return re-pulses
        // Shown as at most two characters. Example: 12 pending shows "9+".
        badge = count <= 0 ? "" : count > 9 ? "9+" : Integer.toString(count);
        tipOpen = count == 1 ? "1 demande attend ta validation"
                : count + " demandes attendent ta validation";
    }

    /** Marks all current requests as seen, stopping the pulse. */
    public static void acknowledge() {
        // seen becomes exactly the current set, so any request arriving later pulses.
        seen.clear();
        seen.addAll(current);
        unseen = false;
    }

    /** Clears the whole state. */
    public static void clear() {
        current.clear();
        seen.clear();
        count = 0;
        unseen = false;
        // The tooltip strings are left as they are, but tooltip() returns null while count is 0.
        badge = "";
    }

    public static int count() {
        return count;
    }

    public static boolean quotaSpent() {
        // Compares the cooldown expiry with wall-clock milliseconds.
        return ClientRankData.getValidatorCooldownExpiry() > System.currentTimeMillis();
    }

    /** Pulse = unseen requests AND quota not spent (nothing to pulse about otherwise). */
    public static boolean pulsing() {
        return count > 0 && unseen && !quotaSpent();
    }

    /** Pulse factor 0..1 (0.5 - 0.5cos), shared by all effects. */
    private static float wave() {
        // p runs over [0,1) each period. The wave is 0 at p=0 and peaks at 1 half-way through, at
        // 600 ms.
        float p = (Util.getMillis() % PERIOD_MS) / (float) PERIOD_MS;
        return 0.5f - 0.5f * (float) Math.cos(p * Math.PI * 2);
    }

    /** Breathing golden double frame around a zone while pulsing. */
    public static void glow(GuiGraphics g, int x, int y, int w, int h) {
        if (!pulsing()) {
            return;
        }
        float a = wave();
        // Outer alpha ranges from 40 to 110 and inner from 90 to 230, both over the same gold RGB.
        int outer = ((int) (40 + 70 * a)) << 24 | 0xFFC23A;
        int inner = ((int) (90 + 140 * a)) << 24 | 0xFFC23A;
        Hud.frame(g, x - 2, y - 2, x + w + 2, y + h + 2, outer);
        Hud.frame(g, x - 1, y - 1, x + w + 1, y + h + 1, inner);
    }

    /** Small count badge at the top-right of the tab (gold, grey once the quota is spent). */
    public static void badge(GuiGraphics g, Font font, int x, int y, int w) {
        if (count <= 0) {
            return;
        }
        boolean spent = quotaSpent();
        // At least 11 px wide, with 5 px around the text.
        int bw = Math.max(11, font.width(badge) + 5);
        // Overhangs the tab's right edge by 4 px and its top by 5 px.
        int bx = x + w - bw + 4;
        int by = y - 5;
        int fill = spent ? GREY : GOLD;
        // raised in z so it draws above the tab.
        PoseStack pose = g.pose();
        // The push/pop pair keeps the z offset from reaching later draws.
        pose.pushPose();
        pose.translate(0f, 0f, 200f);
        g.fill(bx, by, bx + bw, by + 11, -15068666);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + 10, fill);
        UiTheme.text(g, font, badge, bx + (bw - font.width(badge)) / 2 + 1, by + 2,
                -15068666, false);
        pose.popPose();
    }

    /** Tooltip of the tab button, or null when nothing is pending. */
    public static String tooltip() {
        if (count <= 0) {
            return null;
        }
        if (!quotaSpent()) {
            return tipOpen;
        }
        long rem = ClientRankData.getValidatorCooldownExpiry() - System.currentTimeMillis();
        // Whole hours, rounded down: 2h59 left shows "2h". Under an hour, or already past expiry,
        // falls to the "moins d'1h" text.
        long h = Math.max(0, rem) / 3_600_000L;
        if (h != tipQuotaFor) { // recomputed only when the hour changes
            tipQuotaFor = h;
            tipQuota = "Quota du jour atteint \u00b7 nouveau quota dans "
                    + (h > 0 ? h + "h" : "moins d'1h");
        }
        return tipQuota;
    }

    /**
     * Long.MIN_VALUE never equals a computed hour (always ≥ 0), so the first call builds the text.
     */
    private static long tipQuotaFor = Long.MIN_VALUE;

    /** Small pulsing dot (3px with dark outline), only while pulsing. */
    public static void tabDot(GuiGraphics g, int x, int y) {
        if (!pulsing()) {
            return;
        }
        float a = wave();
        // Blends toward GOLD as the wave rises.
        int c = Hud.blend(-5207536, GOLD, a);
        // Two overlapping fills make a plus-shaped dark outline around the 3×3 dot.
        g.fill(x - 1, y, x + 4, y + 3, -15068666);
        g.fill(x, y - 1, x + 3, y + 4, -15068666);
        g.fill(x, y, x + 3, y + 3, c);
    }
}
