/*
 * Client-side popup HUD that turns server packets and local calls into toasts, a top banner and
 * registered cards, then draws them each frame. onPopup, custom and morph create or merge Toast
 * objects into a bounded queue, and promote moves them into at most three visible slots. tick()
 * advances the shared tick counter `now`, expires toasts and banners, summarizes rewards to chat
 * and eases stack positions. render() stacks the compass ribbon, banner and promotion card below
 * the boss bars, then places the toast/card column around them and records the rectangles it drew.
 * Draw state is handed to argument-less Runnables through static s* fields, so those fields are
 * only valid during a draw call.
 */
package com.solvinix.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.BadgeIcons;
import com.solvinix.client.Hud;
import com.solvinix.client.SuperKeyClient;
import com.solvinix.client.bomb.BombPreview;
import com.solvinix.client.chat.ChatHeads;
import com.solvinix.client.combat.BossPortraits;
import com.solvinix.client.gesture.GestureClient;
import com.solvinix.client.tab.TablistClient;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.BannerPacket;
import com.solvinix.network.EventChatPacket;
import com.solvinix.network.PopupPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Popups {

    /**
     * Minimum toast width, base toast height, and height of one ranking row, all in unscaled gui
     * units; heightOf and the row drawing rely on these.
     */
    public static final int TOAST_W = 184;
    public static final int TOAST_H = 32;
    public static final int ROW_H = 10;

    /**
     * Caps the visible slots; onPopup also uses it to cap ranking rows at three, which keeps row
     * indices inside the three-entry RANK array.
     */
    private static final int MAX_VISIBLE = 3;
    /**
     * Queue overflow drops the oldest queued toast, not the new one.
     */
    private static final int MAX_QUEUE = 16;
    private static final int MAX_BANNER_QUEUE = 4;
    /**
     * Most merged reward or badge fragments kept per toast; later fragments still add to rep/civ
     * but their text is dropped.
     */
    private static final int MAX_PARTS = 6;
    /**
     * Most badge icons drawn stacked in one badge toast; drawIcon only lays out one or two.
     */
    private static final int MAX_STACKED = 2;
    /**
     * Most gesture-tagged (pinned) toasts allowed on screen at once.
     */
    private static final int MAX_PINNED = 2;
    /**
     * Ticks for a toast to slide or fade in and out; a toast is removed SLIDE ticks after its
     * lifetime ends so the exit animation can finish.
     */
    private static final int SLIDE = 5;
    /**
     * Ticks for the banner fade at each end of its life.
     */
    private static final int FADE = 4;
    /**
     * A reward or badge packet merges into an existing toast of the same kind only if that toast
     * was born at most this many ticks earlier.
     */
    private static final int MERGE_TICKS = 20;
    private static final int BANNER_MAX = 194;
    private static final int GOLD = 0xFFFFD24A;
    private static final int REWARD_ACCENT = 0xFFC9A227;

    private Popups() {
    }

    /**
     * Client tick counter advanced only by tick(); every born, shownAt and ticks value is measured
     * against it.
     */
    private static long now;

    /**
     * Visible toasts in top-to-bottom order; the first non-pinned entry is the one tick() shortens
     * when the queue is waiting.
     */
    private static final List<Toast> VISIBLE = new ArrayList<>(MAX_VISIBLE);
    private static final ArrayDeque<Toast> QUEUE = new ArrayDeque<>();

    public static long now() {
        return now;
    }

    /**
     * Drops every toast, banner and pending chat summary and resets the compass and promotion
     * card; registered cards are kept.
     */
    public static void clear() {
        VISIBLE.clear();
        QUEUE.clear();
        banner = null;
        BANNER_QUEUE.clear();
        pendingSummary = null;
        Compass.clear();
        PromotionCard.clear();
    }

    public static void onPopup(PopupPacket msg) {
        onPopup(msg, "");
    }

    /**
     * Only untagged popups are forwarded to GestureClient, so toasts raised through a tag do not
     * notify it again. Kinds 1, 2 and 3 go to merging handlers; any other kind builds a fresh
     * toast.
     */
    public static void onPopup(PopupPacket msg, String tag) {
        if (msg == null) return;
        if (tag == null || tag.isEmpty()) GestureClient.onServerToast(msg);
        if (msg.kind() == 1) {
            onReward(msg);
            return;
        }
        if (msg.kind() == 2) {
            onGg(msg);
            return;
        }
        if (msg.kind() == 3) {
            onBadges(msg);
            return;
        }
        Toast t = new Toast();
        // Forces full alpha and keeps only the RGB bits of the packet colour, so a packet colour
        // of 0 still gives an opaque black accent.
        t.color = 0xFF000000 | (msg.color() & 0x00FFFFFF);
        setIcon(t, msg.icon());
        t.title = msg.title() == null ? Component.empty() : msg.title();
        t.line2 = msg.line2() == null ? Component.empty() : msg.line2();
        t.right = msg.right() == null ? "" : msg.right();
        // Lifetime is held between 1 and 20 seconds of ticks whatever the packet asks.
        t.ticks = Mth.clamp(msg.ticks(), 20, 400);
        t.progress = msg.progress();
        // Bit 0 of flags marks a summary toast whose text is also echoed to chat.
        t.summary = (msg.flags() & 1) != 0;
        if (msg.rowNames() != null && msg.rowValues() != null) {
            // Rows use the shorter of the two arrays, capped at three. Null names become "?" and
            // negative values 0. For values {5, 3} rowTotal is 8 and rowMax is 5, giving 63 % and
            // 38 % and bar lengths of full and three fifths.
            int n = Math.min(MAX_VISIBLE, Math.min(msg.rowNames().length, msg.rowValues().length));
            t.rowNames = new String[n];
            t.rowValues = new int[n];
            for (int i = 0; i < n; i++) {
                t.rowNames[i] = msg.rowNames()[i] == null ? "?" : msg.rowNames()[i];
                t.rowValues[i] = Math.max(0, msg.rowValues()[i]);
                t.rowTotal += t.rowValues[i];
                t.rowMax = Math.max(t.rowMax, t.rowValues[i]);
            }
        }
        t.born = now;
        t.tag = tag == null ? "" : tag;
        enqueue(t);
        // In chat mode 1 the summary is held for 30 ticks so reward summaries that arrive
        // meanwhile are appended to the same chat line; any earlier held summary is printed first.
        if (t.summary && RanksClientConfig.chatEventMessages() == 1) {
            flushSummary();
            String l2 = t.line2.getString();
            pendingSummary = t.title.getString() + (l2.isEmpty() ? "" : " · " + l2);
            pendingSummaryAt = now + 30L;
        }
    }

    /**
     * Merges reward packets into the newest reward toast born within MERGE_TICKS, searching both
     * lists. Because born is not updated on merge, the window runs from the first packet, not the
     * latest. rep and civ add up; text fragments are kept up to MAX_PARTS.
     */
    private static void onReward(PopupPacket msg) {
        Toast target = null;
        for (Toast t : VISIBLE) {
            if (!t.reward || now - t.born > MERGE_TICKS) continue;
            if (target == null || t.born > target.born) target = t;
        }
        for (Toast t : QUEUE) {
            if (!t.reward || now - t.born > MERGE_TICKS) continue;
            if (target == null || t.born > target.born) target = t;
        }
        boolean fresh = target == null;
        if (fresh) {
            target = new Toast();
            target.reward = true;
            target.color = REWARD_ACCENT;
            target.ticks = Mth.clamp(msg.ticks(), 40, 400);
            target.progress = -1f;
            target.born = now;
            target.right = msg.right() == null ? "" : msg.right();
        } else if (target.shownAt >= 0L) {
            target.ticks = (int) Math.max(target.ticks, now - target.shownAt + 60L);
        }
        target.rep += msg.rep();
        target.civ += msg.civ();
        Component part = msg.line2();
        if (part != null && !part.getString().isEmpty() && target.parts.size() < MAX_PARTS) {
            target.parts.add(part);
        }
        String icon = msg.icon();
        // An icon is taken when the toast has none, and a crate icon replaces any non-crate icon;
        // once a crate is set it stays.
        if (icon != null && !icon.isEmpty()
                && (target.iconType == 0
                    || target.iconType != 3 && icon.startsWith("crate:"))) {
            setIcon(target, icon);
        }
        if (target.right.isEmpty() && msg.right() != null) target.right = msg.right();
        // The accent turns red only for a pure loss: negative rep with no fragments and no
        // positive civ.
        if (target.rep < 0 && target.parts.isEmpty() && target.civ <= 0) {
            target.color = 0xFFE05A5A;
        } else {
            target.color = REWARD_ACCENT;
        }
        // dirty makes the next render rebuild the synthesized title and line; a merged target
        // already in a list is not enqueued a second time.
        target.dirty = true;
        if (fresh) enqueue(target);
    }

    /**
     * Same merge window and lifetime extension as rewards, but for badge packets, shown with the
     * stacked-badge icon (type 7).
     */
    private static void onBadges(PopupPacket msg) {
        Toast target = null;
        for (Toast t : VISIBLE) {
            if (!t.badges || now - t.born > MERGE_TICKS) continue;
            if (target == null || t.born > target.born) target = t;
        }
        for (Toast t : QUEUE) {
            if (!t.badges || now - t.born > MERGE_TICKS) continue;
            if (target == null || t.born > target.born) target = t;
        }
        boolean fresh = target == null;
        if (fresh) {
            target = new Toast();
            target.badges = true;
            target.iconType = 7;
            target.color = 0xFF000000 | (msg.color() & 0x00FFFFFF);
            target.title = msg.title() == null
                    ? Component.literal("Badges")
                    : msg.title();
            target.ticks = Mth.clamp(msg.ticks(), 40, 400);
            target.progress = -1f;
            target.born = now;
        } else if (target.shownAt >= 0L) {
            target.ticks = (int) Math.max(target.ticks, now - target.shownAt + 60L);
        }
        Component part = msg.line2();
        if (part != null && !part.getString().isEmpty() && target.parts.size() < MAX_PARTS) {
            target.parts.add(part);
        }
        String icon = msg.icon();
        // Only "badge:" icons add a badge id, with the six-character prefix stripped, and only the
        // first MAX_STACKED are kept.
        if (icon != null && icon.startsWith("badge:")
                && target.badgeIds.size() < MAX_STACKED) {
            target.badgeIds.add(icon.substring(6));
        }
        target.dirty = true;
        if (fresh) enqueue(target);
    }

    /**
     * Any existing gg toast is reused with no time window: the last one in VISIBLE, otherwise the
     * last one in QUEUE. Each packet overwrites its whole content and extends a shown toast by 80
     * ticks.
     */
    private static void onGg(PopupPacket msg) {
        Toast target = null;
        for (Toast t : VISIBLE) {
            if (t.gg) target = t;
        }
        if (target == null) {
            for (Toast t : QUEUE) {
                if (t.gg) target = t;
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = new Toast();
            target.gg = true;
            target.progress = -1f;
            target.born = now;
            target.ticks = Mth.clamp(msg.ticks(), 40, 400);
        } else if (target.shownAt >= 0L) {
            target.ticks = (int) Math.max(target.ticks, now - target.shownAt + 80L);
        }
        target.color = 0xFF000000 | (msg.color() & 0x00FFFFFF);
        setIcon(target, msg.icon());
        target.title = msg.title() == null ? Component.empty() : msg.title();
        target.line2 = msg.line2() == null ? Component.empty() : msg.line2();
        target.right = msg.right() == null ? "" : msg.right();
        target.dirty = true;
        if (fresh) enqueue(target);
    }

    /**
     * Local toast whose icon is drawn by the caller's painter with painterData; a null painter
     * leaves no icon. progress -1 makes the bar show remaining time. The toast has no tag, so
     * morph, dismiss and liveTagged cannot reach it.
     */
    public static void custom(IconPainter painter, Object data, Component title,
            Component line2, String right, int color, int ticks) {
        Toast t = new Toast();
        t.color = 0xFF000000 | (color & 0x00FFFFFF);
        t.iconType = painter != null ? 8 : 0;
        t.painter = painter;
        t.painterData = data;
        t.title = title == null ? Component.empty() : title;
        t.line2 = line2 == null ? Component.empty() : line2;
        t.right = right == null ? "" : right;
        t.ticks = Mth.clamp(ticks, 20, 400);
        t.progress = -1f;
        t.born = now;
        enqueue(t);
    }

    /**
     * Adds at the tail, trims from the head, then promotes; a trimmed toast may be a merge target
     * that later packets can no longer find.
     */
    private static void enqueue(Toast t) {
        QUEUE.addLast(t);
        while (QUEUE.size() > MAX_QUEUE) QUEUE.pollFirst();
        promote();
    }

    /**
     * Fills free visible slots in queue order. Once MAX_PINNED gesture toasts are shown, pinned
     * entries are skipped and the first non-pinned one is taken. If only pinned ones remain,
     * promotion stops until a slot or a pin frees up.
     */
    private static void promote() {
        while (VISIBLE.size() < MAX_VISIBLE && !QUEUE.isEmpty()) {
            boolean pinnedFull = pinnedShown() >= MAX_PINNED;
            Toast next = null;
            Iterator<Toast> it = QUEUE.iterator();
            while (it.hasNext()) {
                Toast t = it.next();
                if (!pinnedFull || !pinned(t)) {
                    it.remove();
                    next = t;
                    break;
                }
            }
            if (next == null) return;
            show(next);
        }
    }

    private static int pinnedShown() {
        int n = 0;
        for (Toast t : VISIBLE) {
            if (pinned(t)) n++;
        }
        return n;
    }

    /**
     * True when promote could take something from the queue if a slot were free; tick() uses it to
     * avoid shortening a toast for a queue that holds only blocked pinned toasts.
     */
    private static boolean queuedFits() {
        if (pinnedShown() < MAX_PINNED) return true;
        for (Toast t : QUEUE) {
            if (!pinned(t)) return true;
        }
        return false;
    }

    /**
     * Starts the lifetime at shownAt. Clearing placed makes the next layout put the toast straight
     * into its slot instead of easing in from elsewhere.
     */
    private static void show(Toast t) {
        t.shownAt = now;
        t.placed = false;
        VISIBLE.add(t);
    }

    /**
     * Creates or updates the toast tagged `tag`. alsoTag is searched only when `tag` is not found,
     * and the match is renamed to `tag`. Lifetime is clamped to 20..1200 ticks. The right text is
     * cleared, but rows and merged fragments on a reused toast are not reset.
     */
    public static void morph(String tag, String alsoTag, String icon, Component title,
            Component line2, int color, int ticks, int barTotal) {
        if (tag == null || tag.isEmpty()) return;
        Toast t = findTagged(tag);
        if (t == null && alsoTag != null && !alsoTag.isEmpty()) {
            t = findTagged(alsoTag);
        }
        boolean fresh = t == null;
        if (fresh) {
            t = new Toast();
            t.born = now;
            t.progress = -1f;
        }
        t.tag = tag;
        t.color = 0xFF000000 | (color & 0x00FFFFFF);
        setIcon(t, icon);
        t.title = title == null ? Component.empty() : title;
        t.line2 = line2 == null ? Component.empty() : line2;
        t.right = "";
        int life = Mth.clamp(ticks, 20, 1200);
        // For a shown toast the remaining time becomes `life` counted from now. Example: shownAt
        // 50, now 80, life 100 gives ticks 130, ending at tick 180.
        t.ticks = t.shownAt >= 0L ? (int) Math.max(0L, now - t.shownAt) + life : life;
        // A positive barTotal makes the progress bar drain over the last barTotal ticks of the
        // lifetime instead of the whole lifetime.
        t.barTotal = Math.max(0, barTotal);
        t.dirty = true;
        if (fresh) enqueue(t);
    }

    /**
     * Counts visible tagged toasts whose lifetime has not ended (toasts in their slide-out are
     * excluded) plus all queued ones. tag must not be null because equals is called on it.
     */
    public static int liveTagged(String tag) {
        int n = 0;
        for (Toast t : VISIBLE) {
            if (tag.equals(t.tag) && (t.shownAt < 0L || now - t.shownAt < t.ticks)) n++;
        }
        for (Toast t : QUEUE) {
            if (tag.equals(t.tag)) n++;
        }
        return n;
    }

    /**
     * Returns the first match, looking at visible toasts before queued ones.
     */
    private static Toast findTagged(String tag) {
        for (Toast t : VISIBLE) {
            if (tag.equals(t.tag)) return t;
        }
        for (Toast t : QUEUE) {
            if (tag.equals(t.tag)) return t;
        }
        return null;
    }

    /**
     * Pinned toasts are those tagged with the gesture- prefix; they count against MAX_PINNED.
     */
    private static boolean pinned(Toast t) {
        return t.tag.startsWith("gesture-");
    }

    private static final String PREVIEW_1 = "ranks-apercu-1";
    private static final String PREVIEW_2 = "ranks-apercu-2";
    private static final String PREVIEW_BANNER = "ranks-apercu";

    /**
     * Shows two sample toasts through morph, so repeated calls refresh them instead of stacking
     * copies, and optionally a sample banner keyed so it can be removed. Does nothing without a
     * player.
     */
    public static void preview(boolean withBanner) {
        if (Minecraft.getInstance().player == null) return;
        morph(PREVIEW_1, null, "glyph:e8cf7a:✦",
                Component.literal("Exemple de notification"),
                Component.literal("Position, taille et opacite"),
                0xE8CF7A, 120, 0);
        morph(PREVIEW_2, null, "crate:c9a227",
                Component.literal("Recompenses").withStyle(s -> s.withColor(0xFFD24A)),
                Component.literal("+12 rep").withStyle(s -> s.withColor(0x6FE36F))
                        .append(sep()).append(Component.literal("+3 civisme")
                        .withStyle(s -> s.withColor(0x8AF0FF))),
                 REWARD_ACCENT, 120, 0);
        if (withBanner) {
            onBanner(new BannerPacket("⚔",
                    Component.literal("Exemple de bandeau"),
                    Component.literal("sous les barres de boss"),
                    0xE05A5A, 80, 0, 0, PREVIEW_BANNER));
        }
    }

    /**
     * Preview toasts start their slide-out now. A preview banner on screen is cut to end FADE
     * ticks from now (at least 8 ticks of total life): born 100, now 150 gives ticks 54, ending at
     * 154. Queued preview banners are dropped.
     */
    public static void endPreview() {
        dismiss(PREVIEW_1);
        dismiss(PREVIEW_2);
        if (banner != null && PREVIEW_BANNER.equals(banner.key)) {
            banner.ticks = (int) Math.min(banner.ticks,
                    Math.max(8L, now - banner.born + FADE));
        }
        BANNER_QUEUE.removeIf(b -> PREVIEW_BANNER.equals(b.key));
    }

    /**
     * Queued matches are removed. Visible ones get their lifetime cut to the time already shown,
     * so they start the SLIDE exit on the next frame instead of vanishing.
     */
    public static void dismiss(String tag) {
        if (tag == null || tag.isEmpty()) return;
        QUEUE.removeIf(t -> tag.equals(t.tag));
        for (Toast t : VISIBLE) {
            if (tag.equals(t.tag)) {
                t.ticks = (int) Math.min(t.ticks, Math.max(0L, now - t.shownAt));
            }
        }
    }

    /**
     * A non-empty key updates the current banner or a queued one with that key; an empty key
     * always makes a new banner. A new banner becomes current if none is shown, otherwise it waits
     * in a queue capped at four with the oldest dropped.
     */
    public static void onBanner(BannerPacket msg) {
        if (msg == null) return;
        String key = msg.key() == null ? "" : msg.key();
        Banner b = null;
        boolean inPlace = false;
        if (!key.isEmpty()) {
            if (banner != null && key.equals(banner.key)) {
                b = banner;
                inPlace = true;
            } else {
                for (Banner q : BANNER_QUEUE) {
                    if (key.equals(q.key)) {
                        b = q;
                        break;
                    }
                }
            }
        }
        boolean fresh = b == null;
        if (fresh) b = new Banner();
        b.glyph = msg.glyph() == null ? "" : msg.glyph();
        b.text = msg.text() == null ? Component.empty() : msg.text();
        b.sub = msg.sub() == null ? Component.empty() : msg.sub();
        b.color = 0xFF000000 | (msg.color() & 0x00FFFFFF);
        // Banner lifetime is held between 10 and 400 ticks.
        b.ticks = Mth.clamp(msg.ticks(), 10, 400);
        b.pips = msg.pips();
        b.pipsLeft = msg.pipsLeft();
        b.key = key;
        b.dirty = true;
        if (inPlace) {
            // Setting born FADE ticks back restarts the lifetime while making age/FADE at least 1,
            // so an updated banner shows at full opacity immediately instead of fading in again.
            b.born = now - FADE;
        } else if (fresh) {
            b.born = now;
            if (banner == null) {
                banner = b;
            } else {
                BANNER_QUEUE.addLast(b);
                while (BANNER_QUEUE.size() > MAX_BANNER_QUEUE) BANNER_QUEUE.pollFirst();
            }
        }
    }

    /**
     * Chat mode 0 prints nothing, mode 1 prints only level-1 lines, and mode 2 or higher prints
     * every level.
     */
    public static void onChat(EventChatPacket msg) {
        if (msg == null || msg.line() == null) return;
        int mode = RanksClientConfig.chatEventMessages();
        boolean print = msg.level() == 1
                ? mode >= 1 : mode >= 2;
        Minecraft mc = Minecraft.getInstance();
        if (print && mc.gui != null) {
            mc.gui.getChat().addMessage(msg.line());
        }
    }

    /**
     * Held summary text and the tick at which tick() prints it.
     */
    private static String pendingSummary;
    private static long pendingSummaryAt;

    private static void flushSummary() {
        if (pendingSummary != null) chatSummary(pendingSummary);
        pendingSummary = null;
    }

    /**
     * With a held summary the reward is appended without its source prefix; otherwise it is
     * printed on its own line with the source.
     */
    private static void rewardToChat(Toast t) {
        String r = rewardSummary(t, pendingSummary == null);
        if (pendingSummary != null) {
            pendingSummary += " · " + r;
        } else {
            chatSummary(r);
        }
    }

    /**
     * Prints one gray "[Evenement]" line; null or empty text and a missing gui are ignored.
     */
    private static void chatSummary(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui == null || text == null || text.isEmpty()) return;
        mc.gui.getChat().addMessage(Component.literal("[Evenement] ")
                .withStyle(s -> s.withColor(0x6E7787))
                .append(Component.literal(text).withStyle(s -> s.withColor(0x8A93A3))));
    }

    /**
     * Parses "type:rest" icon specs. iconType is reset first, so an empty, colon-less, unknown or
     * unparseable spec leaves no icon; number and UUID parse errors are caught and reset the type
     * to 0.
     */
    private static void setIcon(Toast t, String icon) {
        t.iconType = 0;
        if (icon == null || icon.isEmpty()) return;
        int c = icon.indexOf(':');
        if (c <= 0) return;
        String type = icon.substring(0, c);
        String rest = icon.substring(c + 1);
        try {
            switch (type) {
                case "badge" -> {
                    t.iconType = 1;
                    t.badge = rest;
                }
                case "boss" -> {
                    // A '|' splits rest into the two arguments of BossPortraits.slot; with no '|'
                    // the second is empty. A negative slot means no portrait and no icon.
                    int bar = rest.indexOf('|');
                    int slot = BossPortraits.slot(
                            bar >= 0 ? rest.substring(0, bar) : rest,
                            bar >= 0 ? rest.substring(bar + 1) : "");
                    if (slot >= 0) {
                        t.iconType = 2;
                        t.bossSlot = slot;
                    }
                }
                case "head" -> {
                    t.headId = UUID.fromString(rest);
                    t.iconType = 9;
                }
                case "crate" -> {
                    t.iconType = 3;
                    // rest is a hex RGB colour; alpha is forced to full.
                    t.iconColor = 0xFF000000 | Integer.parseInt(rest, 16);
                }
                case "superkey" -> t.iconType = 10;
                case "bomb" -> {
                    t.iconType = 11;
                    // Bomb power is clamped to 0..2.
                    t.bombPower = Mth.clamp(Integer.parseInt(rest), 0, 2);
                }
                case "grade" -> {
                    // Expects phase:hexcolour with an optional third field "u" that sets gradeTop;
                    // phase is clamped to 1..10. Fewer than two fields leave no icon.
                    String[] f = rest.split(":");
                    if (f.length >= 2) {
                        t.gradePhase = Mth.clamp(Integer.parseInt(f[0]), 1, 10);
                        t.iconColor = 0xFF000000 | Integer.parseInt(f[1], 16);
                        t.gradeTop = f.length >= 3 && "u".equals(f[2]);
                        t.iconType = 6;
                    }
                }
                case "item" -> {
                    // Unknown ids and air leave no icon.
                    ResourceLocation rl = ResourceLocation.tryParse(rest);
                    Item i = rl == null ? null
                            : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
                    if (i != null && i != Items.AIR) {
                        t.iconType = 4;
                        t.stack = new ItemStack(i);
                    }
                }
                case "glyph" -> {
                    // Expects hexcolour:text, as in the preview spec "glyph:e8cf7a:✦". The styled
                    // text and its width are computed here once so drawing does no layout.
                    int c2 = rest.indexOf(':');
                    if (c2 <= 0) break;
                    int col = Integer.parseInt(rest.substring(0, c2), 16);
                    Component g = Component.literal(rest.substring(c2 + 1))
                            .withStyle(s -> s.withColor(col));
                    t.glyphSeq = g.getVisualOrderText();
                    t.glyphW = Minecraft.getInstance().font.width(t.glyphSeq);
                    t.iconType = 5;
                }
                default -> {
                }
            }
        } catch (RuntimeException ignored) {
            t.iconType = 0;
        }
    }

    /**
     * Draws the icon into a 24x24 box at (x, y); 16-pixel icons such as items, crates and the
     * superkey are inset by 4 to centre them.
     */
    private static void drawIcon(GuiGraphics g, Font font, Toast t, int x, int y) {
        switch (t.iconType) {
            case 1 -> BadgeIcons.draw(g, t.badge, x, y, 24, true);
            case 2 -> BossPortraits.draw(g, t.bossSlot, x, y, 24);
            case 3 -> {
                // The crate goes through HudBatch, which takes a Runnable, so its arguments are
                // handed over in the c* fields and cG is cleared afterwards.
                cG = g; cX = x + 4; cY = y + 4; cCol = t.iconColor;
                HudBatch.run(g, CRATE);
                cG = null;
            }
            case 4 -> g.renderItem(t.stack, x + 4, y + 4);
            case 5 -> {
                g.pose().pushPose();
                // The glyph is drawn at twice its size, so its drawn width is 2 * glyphW;
                // translating by 12 - glyphW centres it in the 24-pixel box.
                g.pose().translate(x + 12 - t.glyphW, y + 4, 0f);
                g.pose().scale(2f, 2f, 1f);
                g.drawString(font, t.glyphSeq, 0, 0, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
            case 6 -> GradeMedal.draw(
                    g, x, y, 24, t.gradePhase, t.iconColor, t.gradeTop, 1f);
            case 7 -> {
                // One badge is centred at 16 pixels. With two, they sit diagonally at (0, 1) and
                // (8, 7), drawn in reverse order so the first badge ends on top.
                int n = t.badgeIds.size();
                for (int i = n - 1; i >= 0; i--) {
                    int ox = n == 1 ? 4 : i * 8;
                    int oy = n == 1 ? 4 : 1 + i * 6;
                    BadgeIcons.draw(g, t.badgeIds.get(i), x + ox, y + oy, 16, true);
                }
            }
            // sAge was set by drawToast just before, so the painter gets the toast's age in ticks
            // including the partial tick.
            case 8 -> t.painter.draw(g, t.painterData, x, y, sAge);
            case 9 -> {
                g.fill(x + 1, y + 1, x + 23, y + 23, 0xFF0A0C10);
                PlayerFaceRenderer.draw(g, ChatHeads.skin(t.headId), x + 2, y + 2, 20);
            }
            case 10 -> SuperKeyClient.drawIcon(g, x + 4, y + 4, 1);
            case 11 -> {
                // The bomb animation runs on wall-clock seconds, not on the tick counter.
                float tt = Util.getMillis() / 1000f;
                BombPreview.gui(g, x + 12, y + 23, 21f,
                        20f + (float) Math.sin(tt * 0.9f) * 25f, t.bombPower, tt, 0.4f);
            }
            default -> {
            }
        }
    }

    /**
     * Current banner; the rest are scratch fields passed to the Runnables below, set just before
     * HudBatch.run and cleared after.
     */
    private static Popups.Banner banner;
    private static Popups.Banner sBanner;
    private static GuiGraphics sG;
    private static Font sFont;
    private static int sX;
    private static int sY;
    private static int sW;
    private static int sH;
    private static int sCx;

    private static float sK;
    private static GuiGraphics cG;
    private static int cX;
    private static int cY;
    private static int cCol;

    /**
     * Built once so each frame reuses the same Runnable instances.
     */
    private static final Runnable BANNER_BACK = Popups::drawBannerBack;
    private static final Runnable BANNER_FRONT = Popups::drawBannerFront;
    private static final Runnable TOAST_PLATE = Popups::drawToastPlate;
    private static final Runnable TOAST_TEXT = Popups::drawToastText;
    private static final Runnable CRATE = () -> crate(cG, cX, cY, cCol);

    /**
     * Draws a 16x16 crate: alternating plank rows, then lid and side bands shaded from colour c,
     * and a small gold lock in the middle.
     */
    private static void crate(GuiGraphics g, int x, int y, int c) {
        g.fill(x + 1, y + 3, x + 15, y + 15, 0xFF2A1A0E);
        int i = 0;
        for (int yy = 4; yy < 14; yy += 2) {
            g.fill(x + 2, y + yy, x + 14, y + yy + 2, (i++ & 1) == 0 ? 0xFF9A6A3A : 0xFF845628);
            g.fill(x + 2, y + yy + 1, x + 14, y + yy + 2, 0xFF6E4520);
        }
        g.fill(x + 1, y + 2, x + 15, y + 5, Hud.darken(c, 0.35f));
        g.fill(x + 2, y + 2, x + 14, y + 3, Hud.lighten(c, 0.25f));
        g.fill(x + 2, y + 3, x + 4, y + 14, Hud.darken(c, 0.25f));
        g.fill(x + 12, y + 3, x + 14, y + 14, Hud.darken(c, 0.25f));
        g.fill(x + 2, y + 3, x + 3, y + 14, c);
        g.fill(x + 12, y + 3, x + 13, y + 14, c);
        g.fill(x + 6, y + 6, x + 10, y + 10, 0xFF2A1A0E);
        g.fill(x + 7, y + 7, x + 9, y + 9, 0xFFFFD24A);
    }

    /**
     * Must run once per client tick; everything timed in the popups advances only here. Themes are
     * refreshed every 20 ticks.
     */
    public static void tick() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        now++;
        if (now % 20L == 0L) com.solvinix.client.theme.Themes.refresh();
        MinimapArea.tick();
        Compass.tick();
        PromotionCard.tick();
        countEffects(mc);
        Iterator<Toast> it = VISIBLE.iterator();
        while (it.hasNext()) {
            Toast t = it.next();
            // A reward is summarized once, after its merge window closes, so all merged packets go
            // to chat as one line.
            if (t.reward && !t.summarized && now - t.born > MERGE_TICKS) {
                t.summarized = true;
                if (RanksClientConfig.chatEventMessages() == 1) rewardToChat(t);
            }
            // Removal waits SLIDE ticks past the lifetime so the slide-out finishes.
            if (now >= t.shownAt + t.ticks + SLIDE) it.remove();
        }
        for (Toast t : QUEUE) {
            if (t.reward && !t.summarized && now - t.born > MERGE_TICKS) {
                t.summarized = true;
                if (RanksClientConfig.chatEventMessages() == 1) rewardToChat(t);
            }
        }
        if (pendingSummary != null && now >= pendingSummaryAt) flushSummary();
        promote();
        // When toasts wait and a slot could take one, the first non-pinned visible toast is cut to
        // end within 30 ticks but keeps at least 40 ticks in total. Example: shownAt 100, ticks
        // 200, now 120 gives ticks max(40, 50) = 50, ending at 150; later ticks leave it
        // unchanged.
        if (!QUEUE.isEmpty() && VISIBLE.size() >= MAX_VISIBLE && queuedFits()) {
            Toast oldest = null;
            for (Toast t : VISIBLE) {
                if (!pinned(t)) {
                    oldest = t;
                    break;
                }
            }
            long minEnd = now + 30L;
            if (oldest != null && oldest.shownAt + oldest.ticks > minEnd) {
                oldest.ticks = (int) Math.max(40L, minEnd - oldest.shownAt);
            }
        }
        // Target slots are the running sum of heights in unscaled units. A newly placed toast
        // jumps to its slot; others move halfway each tick and snap when within half a unit. yPrev
        // keeps the previous position for render interpolation.
        float y = 0f;
        for (Toast t : VISIBLE) {
            t.yPrev = t.placed ? t.yCur : y;
            if (!t.placed) {
                t.yCur = y; t.placed = true;
            } else {
                t.yCur += (y - t.yCur) * 0.5f;
            }
            if (Math.abs(t.yCur - y) < 0.5f) t.yCur = y;
            y += heightOf(t);
        }
        if (banner != null) {
            // While banners wait, the current one is cut to end within 30 ticks, with at least 8
            // ticks of total life.
            if (!BANNER_QUEUE.isEmpty() && banner.born + banner.ticks > now + 30L) {
                banner.ticks = (int) Math.max(8L, now + 30L - banner.born);
            }
            if (now >= banner.born + banner.ticks) {
                // The next queued banner starts its lifetime when it becomes current, not when it
                // was queued.
                banner = BANNER_QUEUE.pollFirst();
                if (banner != null) banner.born = now;
            }
        }
    }

    /**
     * Base height plus 10 per ranking row and 3 of spacing, plus 10 per extra badge line. Example:
     * three rows give 32 + 30 + 3 = 65.
     */
    private static int heightOf(Toast t) {
        return TOAST_H + (t.rowNames.length > 0 ? t.rowNames.length * ROW_H + 3 : 0)
                + (t.line3Seq != null ? 10 : 0) + (t.line4Seq != null ? 10 : 0);
    }

    /**
     * Plain-text reward line. Example: right "Quest", rep 12, civ -3 and one fragment "Bonus" give
     * "Quest : +12 rep · -3 civisme · Bonus".
     */
    private static String rewardSummary(Toast t, boolean withSource) {
        StringBuilder sb = new StringBuilder();
        if (withSource && !t.right.isEmpty()) sb.append(t.right).append(" : ");
        boolean first = true;
        if (t.rep != 0) {
            sb.append(t.rep > 0 ? "+" : "").append(t.rep).append(" rep");
            first = false;
        }
        if (t.civ != 0) {
            if (!first) sb.append(" · ");
            sb.append(t.civ > 0 ? "+" : "").append(t.civ).append(" civisme");
            first = false;
        }
        for (Component c : t.parts) {
            if (!first) sb.append(" · ");
            sb.append(c.getString());
            first = false;
        }
        return sb.toString();
    }

    /**
     * Counts of the player's effects that show an icon, refreshed each tick and used to keep a
     * right-side column below the effect icons.
     */
    private static int effBeneficial;
    private static int effHarmful;

    private static void countEffects(net.minecraft.client.Minecraft mc) {
        effHarmful = 0;
        effBeneficial = 0;
        if (mc.player == null) return;
        for (MobEffectInstance e : mc.player.getActiveEffects()) {
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) effBeneficial++;
            else effHarmful++;
        }
    }

    /**
     * Caches the banner's styled sequences and their widths; the glyph gets a trailing space and
     * the banner colour. plain and plainW feed the confirm style.
     */
    private static void rebuild(Banner b, Font font) {
        b.dirty = false;
        int col = b.color;
        b.glyphSeq = b.glyph.isEmpty() ? null
                : Component.literal(b.glyph + " ").withStyle(s -> s.withColor(col & 0xFFFFFF)).getVisualOrderText();
        b.glyphW = b.glyphSeq == null ? 0 : font.width(b.glyphSeq);
        b.textSeq = b.text.getVisualOrderText();
        b.textW = font.width(b.textSeq);
        b.subSeq = b.sub.getString().isEmpty() ? null : b.sub.getVisualOrderText();
        b.subW = b.subSeq == null ? 0 : font.width(b.subSeq);
        b.plain = b.text.getString();
        b.plainW = font.width(b.plain);
    }

    /**
     * Lays out a dirty toast. maxW is at least TOAST_W and at most 260, shrinking with narrow
     * screens. Reward toasts get a synthesized title and line from rep, civ and fragments, and a
     * star glyph when no icon was set.
     */
    private static void rebuild(Toast t, Font font, int screenW) {
        t.dirty = false;
        int maxW = Math.max(TOAST_W, Math.min(260, screenW - 8));
        Component title = t.title;
        Component line2 = t.line2;
        if (t.reward) {
            title = Component.literal("Recompenses")
                    .withStyle(s -> s.withColor(0xFFD24A));
            MutableComponent l = Component.empty();
            boolean first = true;
            if (t.rep != 0) {
                int rep = t.rep;
                l.append(Component.literal((rep > 0 ? "+" : "") + rep + " rep")
                        .withStyle(s -> s.withColor(rep > 0 ? 0x6FE36F
                                : 0xE05A5A)));
                first = false;
            }
            if (t.civ != 0) {
                int civ = t.civ;
                if (!first) l.append(sep());
                l.append(Component.literal((civ > 0 ? "+" : "") + civ + " civisme")
                        .withStyle(s -> s.withColor(civ > 0 ? 0x8AF0FF
                                : 0xE05A5A)));
                first = false;
            }
            for (Component c : t.parts) {
                if (!first) l.append(sep());
                l.append(c);
                first = false;
            }
            line2 = l;
            if (t.iconType == 0) setIcon(t, "glyph:ffd24a:★");
        }
        if (t.badges) {
            rebuildBadges(t, font, maxW);
            return;
        }
        int titleW = font.width(title);
        // 35 units go to the icon column and 6 to the right padding. With no rows, a right-hand
        // label asks for title plus label plus 12 so both fit on the title line.
        int want = Math.max(35 + titleW + 6, 35 + font.width(line2) + 6);
        if (t.rowNames.length == 0 && !t.right.isEmpty() && !t.reward) {
            want = Math.max(want, 35 + titleW + font.width(t.right) + 12);
        }
        t.width = Mth.clamp(want, TOAST_W, maxW);
        int tx = 35;
        int rightW = t.right.isEmpty() ? 0 : font.width(t.right) + 6;
        int titleMax = t.width - 6 - tx - rightW;
        // The right label is dropped when it would leave the title less than min(titleW, 60).
        // Example: width 184 with a 30-wide label gives rightW 36 and titleMax 184 - 6 - 35 - 36 =
        // 107, so it stays.
        if (rightW > 0 && titleMax < Math.min(titleW, 60)) {
            rightW = 0;
            titleMax = t.width - 6 - tx;
        }
        t.titleSeq = fit(font, title, titleMax);
        t.rightSeq = rightW > 0
                ? net.minecraft.util.FormattedCharSequence.forward(t.right, Style.EMPTY) : null;
        t.line2Seq = fit(font, line2, t.width - 6 - tx);
        if (t.rowNames.length > 0) {
            t.rowPct = new String[t.rowNames.length];
            t.rowPctW = new int[t.rowNames.length];
            for (int i = 0; i < t.rowNames.length; i++) {
                // Percentages are of rowTotal, with a divisor of at least 1 so all-zero rows show
                // 0 %; names are shortened to fit 52 units.
                t.rowPct[i] = Math.round(100.0 * t.rowValues[i] / Math.max(1, t.rowTotal)) + " %";
                t.rowPctW[i] = font.width(t.rowPct[i]);
                t.rowNames[i] = Popups.ellipsizePlain(font, t.rowNames[i], 52);
            }
        }
        t.height = heightOf(t);
    }

    /**
     * Packs badge fragments into up to three lines joined by " · ". On the third line it reserves
     * the width of " +9" unless the fragment is the last one. Fragments that do not fit there are
     * counted and shown as " +N". Unused lines stay null so heightOf adds height only for lines in
     * use.
     */
    private static void rebuildBadges(Toast t, Font font, int maxW) {
        int tx = 35;
        int lineMax = maxW - 6 - tx;
        int sepW = font.width(" · ");
        int plusW = font.width(" +9");
        MutableComponent[] lines = new MutableComponent[3];
        int[] widths = new int[3];
        int line = 0;
        int placed = 0;
        int n = t.parts.size();
        lines[0] = Component.empty();
        for (int i = 0; i < n; i++) {
            Component c = t.parts.get(i);
            int cw = font.width(c);
            boolean last = i == n - 1;
            int reserve = line == 2 && !last ? plusW : 0;
            // A fragment moves to the next line only if the current line already has content, so
            // the first fragment of a line is kept even when too wide and fit truncates it.
            if (widths[line] > 0
                    && widths[line] + sepW + cw + reserve > lineMax) {
                if (line == 2) break;
                line++;
                reserve = line == 2 && !last ? plusW : 0;
                lines[line] = Component.empty();
            }
            // On the third line a too-wide first fragment stops packing, unless nothing has been
            // placed yet.
            if (widths[line] == 0 && line == 2 && cw + reserve > lineMax && placed > 0) {
                break;
            }
            if (widths[line] > 0) {
                lines[line].append(sep());
                widths[line] += sepW;
            }
            lines[line].append(c);
            widths[line] += cw;
            placed++;
        }
        int rest = n - placed;
        if (rest > 0) {
            lines[line].append(Component.literal(" +" + rest)
                    .withStyle(s -> s.withColor(0x8A93A3)));
            widths[line] += font.width(" +" + rest);
        }
        Component title = Component.literal(n > 1 ? "Badges" : "Badge")
                .withStyle(s -> s.withColor(0xC8CEDA));
        int widest = Math.max(widths[0], Math.max(widths[1], widths[2]));
        // Width covers the title and the widest line, clamped between TOAST_W and maxW; every line
        // is then fitted to that width.
        t.width = Mth.clamp(Math.max(35 + font.width(title) + 6, 35 + widest + 6),
                TOAST_W, maxW);
        int w = t.width - 6 - tx;
        t.titleSeq = fit(font, title, w);
        t.rightSeq = null;
        t.line2Seq = fit(font, lines[0], w);
        t.line3Seq = lines[1] == null ? null : fit(font, lines[1], w);
        t.line4Seq = lines[2] == null ? null : fit(font, lines[2], w);
        t.height = heightOf(t);
    }

    private static Component sep() {
        return Component.literal(" · ").withStyle(s -> s.withColor(0x6E7787));
    }

    /**
     * Cuts a plain string to width w with a trailing "..", keeping room for the dots; text that
     * already fits is returned as is.
     */
    static String ellipsizePlain(Font font, String s, int w) {
        if (font.width(s) <= w) return s;
        return font.plainSubstrByWidth(s, Math.max(0, w - font.width("..")))
                + "..";
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text to w minus the width of
     * ".." and appends "..", so the total stays within w. A null component gives an empty
     * sequence.
     */
    public static net.minecraft.util.FormattedCharSequence fit(Font font, Component c,
            int w) {
        if (c == null) return net.minecraft.util.FormattedCharSequence.EMPTY;
        if (font.width(c) <= w) return c.getVisualOrderText();
        FormattedText cut = font.substrByWidth(c, Math.max(0, w - font.width("..")));
        return net.minecraft.locale.Language.getInstance().getVisualOrder(
                FormattedText.composite(cut, FormattedText.of("..")));
    }

    /**
     * One popup entry. ticks is the display lifetime from shownAt. shownAt stays -1 until show()
     * runs. progress at 0 or above fixes the bar; below 0 the bar tracks remaining time. dirty
     * asks the next render to rebuild the cached sequences and size. yPrev and yCur are stack
     * positions in unscaled units.
     */
    private static final class Toast {
        boolean reward;
        boolean summary;
        boolean gg;
        boolean badges;
        String tag = "";
        int color;
        int iconType;
        int bombPower;
        UUID headId;
        IconPainter painter;
        Object painterData;
        final List<String> badgeIds = new ArrayList<>(MAX_STACKED);
        int gradePhase;
        boolean gradeTop;
        String badge = "";
        int bossSlot = -1;
        int iconColor;
        ItemStack stack = ItemStack.EMPTY;
        net.minecraft.util.FormattedCharSequence glyphSeq;
        int glyphW;
        Component title = Component.empty();
        Component line2 = Component.empty();
        String right = "";
        int ticks;
        float progress;
        int barTotal;
        int rep;
        int civ;
        final List<Component> parts = new ArrayList<>(MAX_PARTS);
        boolean summarized;
        String[] rowNames = new String[0];
        int[] rowValues = new int[0];
        int rowTotal;
        int rowMax;
        String[] rowPct = new String[0];
        int[] rowPctW = new int[0];
        boolean dirty = true;
        net.minecraft.util.FormattedCharSequence titleSeq;
        net.minecraft.util.FormattedCharSequence line2Seq;
        net.minecraft.util.FormattedCharSequence line3Seq;
        net.minecraft.util.FormattedCharSequence line4Seq;
        net.minecraft.util.FormattedCharSequence rightSeq;
        int width = TOAST_W;
        int height = TOAST_H;
        long born;
        long shownAt = -1L;
        float yPrev;
        float yCur;
        boolean placed;
    }

    /**
     * One banner entry with cached text layout. When confirm is set, renderConfirm draws it as a
     * theme plate instead of the glyph, text and pip layout.
     */
    private static final class Banner {
        String glyph = "";
        String key = "";
        Component text = Component.empty();
        Component sub = Component.empty();
        int color;
        int ticks;
        int pips;
        int pipsLeft;
        long born;
        boolean dirty = true;
        net.minecraft.util.FormattedCharSequence textSeq;
        net.minecraft.util.FormattedCharSequence subSeq;
        net.minecraft.util.FormattedCharSequence glyphSeq;
        int textW;
        int subW;
        int glyphW;
        boolean confirm;
        String plain = "";
        int plainW;
    }

    /**
     * Banners waiting behind the current one, oldest first, capped at MAX_BANNER_QUEUE.
     */
    private static final ArrayDeque<Banner> BANNER_QUEUE = new ArrayDeque<>();

    /**
     * barsBottom is rebuilt each frame from the boss bars reported through onBossBar, keeping the
     * lowest bottom edge.
     */
    static void beginFrame() {
        barsBottom = 0;
    }

    static void onBossBar(int bottom) {
        barsBottom = Math.max(barsBottom, bottom);
    }

    /**
     * The ribbon goes 4 units below the boss bars, or 4 from the top with none, plus 3 more.
     */
    private static int ribbonY() {
        return (barsBottom > 0 ? barsBottom + 4 : 4) + 3;
    }

    /**
     * Tells JadeArea where the compass band sits so it can avoid it; the band is switched off with
     * no player, a hidden GUI or no ribbon.
     */
    static void updateBand(int screenW) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !Compass.ribbonShown()) {
            JadeArea.band(false, 0, 0, 0);
            return;
        }
        int bottom = Compass.layoutBand(ribbonY(), screenW);
        JadeArea.band(true, Compass.bandX0(), Compass.bandX1(), bottom);
    }

    private static int barsBottom;

    /**
     * Indices into RECTS for the banner, promotion card and toast column.
     */
    public static final int RECT_BANNER = 0;
    public static final int RECT_PROMO = 1;
    public static final int RECT_COLUMN = 2;

    /**
     * Screen rectangles drawn this frame as x0, y0, x1, y1; RECT_ON is reset at the start of each
     * render.
     */
    private static final int[][] RECTS = new int[3][4];
    private static final boolean[] RECT_ON = new boolean[3];

    /**
     * Returns a copy of the rectangle, or null when it was not drawn this frame or the index is
     * out of range.
     */
    public static int[] lastRect(int which) {
        return which >= 0 && which < RECTS.length && RECT_ON[which]
                ? RECTS[which].clone() : null;
    }

    private static void rect(int which, int x0, int y0, int x1, int y1) {
        RECTS[which][0] = x0; RECTS[which][1] = y0;
        RECTS[which][2] = x1; RECTS[which][3] = y1;
        RECT_ON[which] = true;
    }

    /**
     * Draws the whole layer top-down: compass ribbon, then the Jade overlay's bottom, banner,
     * promotion card and column, each pushing the next lower. blockBottom and blockHalf track the
     * lowest centred block and its half-width so renderColumn can avoid it. Nothing is drawn and
     * the band is cleared while the tab list is open or the GUI is hidden.
     */
    public static void render(GuiGraphics g, float partial) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.Arrays.fill(RECT_ON, false);
        if (mc.player == null || mc.options.hideGui || TablistClient.visible()) {
            JadeArea.band(false, 0, 0, 0);
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        MinimapArea.frame();
        // Pending draws are flushed before clearing depth so they are not cut by the clear; the z
        // shift of 300 then keeps popups above other HUD layers.
        g.flush();
        // 256 : depth buffer bit
        com.mojang.blaze3d.systems.RenderSystem.clear(
                256,
                net.minecraft.client.Minecraft.ON_OSX);
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 300f);
        int top = barsBottom;
        int cursor = top > 0 ? top + 4 : 4;
        int blockBottom = top;
        int blockHalf = 0;
        updateBand(w);
        if (Compass.ribbonShown()) {
            int bottom = Compass.renderRibbon(g, font, partial, ribbonY(), w);
            cursor = bottom + 3;
            blockBottom = bottom;
            blockHalf = Compass.drawnHalf();
        }
        Compass.renderMarker(g, font, partial, w, h);
        float m = RanksClientConfig.popupSize();
        // The configured opacities are passed to PopupLayers; layer 0 is selected before
        // backgrounds and layer 1 before icons and text. end runs in finally so it is called even
        // if drawing throws.
        PopupLayers.begin(g, RanksClientConfig.popupBgOpacity(),
                RanksClientConfig.popupTextOpacity());
        try {
        // Only the Jade area over the banner's possible width, 97 + 12 either side of centre, can
        // push the cursor down.
        int jade = JadeArea.bottomOver(w / 2 - 97 - 12, w / 2 + 97 + 12);
        if (jade > 0 && jade + 3 > cursor) {
            cursor = jade + 3;
            blockBottom = Math.max(blockBottom, jade);
        }
        if (banner != null) {
            int bottom = renderBanner(g, font, partial, cursor, w, m);
            if (bottom > 0) {
                blockBottom = bottom;
                blockHalf = Math.max(blockHalf, bannerHalf);
            }
        }
        int pc = PromotionCard.render(g, font, partial, w,
                (blockBottom > 0 ? blockBottom : cursor) + 4, m);
        if (pc > 0) {
            blockBottom = pc;
            blockHalf = Math.max(blockHalf, PromotionCard.half());
            rect(RECT_PROMO, w / 2 - PromotionCard.half(), PromotionCard.drawnTop(),
                    w / 2 + PromotionCard.half(), pc);
        }
        renderColumn(g, font, partial, w, h, blockBottom, blockHalf, m);
        } finally {
            PopupLayers.end(g);
        }
        g.pose().popPose();
    }

    /**
     * Returns the centre x for a block of the given half-width, moved sideways when the minimap
     * overlaps its rows (2-unit margin). Example: width 400, half 100, map on the right with x0
     * 290: maxRight is 286, 300 exceeds it, so cx becomes max(102, 186) = 186.
     */
    static int centerAvoidingMinimap(int screenW, int half, int y0, int y1) {
        int cx = screenW / 2;
        if (!MinimapArea.present()
                || y1 < MinimapArea.y0() - 2 || y0 > MinimapArea.y1() + 2) return cx;
        if (MinimapArea.onRight()) {
            int maxRight = MinimapArea.x0() - 4;
            if (cx + half > maxRight) cx = Math.max(half + 2, maxRight - half);
        } else {
            int minLeft = MinimapArea.x1() + 4;
            if (cx - half < minLeft) cx = Math.min(screenW - half - 2, minLeft + half);
        }
        return cx;
    }

    /**
     * Distance from screen centre to the banner's far edge, including any minimap shift, used by
     * the column collision test.
     */
    private static int bannerHalf;

    /**
     * Fades in over FADE ticks from born and out over the last FADE ticks. A nearly invisible
     * banner returns 0 so the blocks below do not move for it. Size: width is the wider of glyph
     * plus text or subtitle, plus 20; height is 14, plus 10 for a subtitle and 5 for pips. Returns
     * the scaled bottom edge.
     */
    private static int renderBanner(GuiGraphics g, Font font, float partial, int y,
            int screenW, float m) {
        Banner b = banner;
        if (b.dirty) rebuild(b, font);
        float age = now - b.born + partial;
        float left = b.born + b.ticks - (now + partial);
        float k = Mth.clamp(Math.min(age / FADE, left / FADE), 0f, 1f);
        if (k <= 0.02f) return 0;
        if (b.confirm) return renderConfirm(g, font, b, k, y, screenW, m);
        int bw = Math.max(b.textW + b.glyphW, b.subW) + 20;
        int bh = 14 + (b.subSeq != null ? 10 : 0) + (b.pips > 0 ? 5 : 0);
        // Example: textW 80 and glyphW 10 give bw 110 and half round((55 + 2) * m), 57 at m = 1.
        int half = Math.round((bw / 2 + 2) * m);
        int sbh = Math.round(bh * m);
        int cx = centerAvoidingMinimap(screenW, half, y, y + sbh);
        bannerHalf = Math.abs(cx - screenW / 2) + half;
        rect(RECT_BANNER, cx - half, y, cx + half, y + sbh);
        g.pose().pushPose();
        g.pose().translate(cx, y, 0f);
        if (m != 1f) g.pose().scale(m, m, 1f);
        sG = g; sFont = font; sBanner = b;
        sX = -bw / 2; sY = 0; sW = bw; sH = bh;
        sCx = 0; sK = k;
        PopupLayers.use(g, 0);
        HudBatch.run(g, BANNER_BACK);
        PopupLayers.use(g, 1);
        HudBatch.run(g, BANNER_FRONT);
        sG = null; sFont = null; sBanner = null;
        g.pose().popPose();
        return y + sbh;
    }

    /**
     * Fades the theme's confirm plate through the shader colour alpha, flushing before and after
     * so only these draws use it; the alpha is reset to 1 before returning.
     */
    private static int renderConfirm(GuiGraphics g, Font font, Banner b, float k, int y,
            int screenW, float m) {
        com.solvinix.client.theme.UiTheme t = com.solvinix.client.theme.Themes.current();
        int tw = b.plainW + 20;
        int half = Math.round((tw / 2 + 12) * m);
        int sh = Math.round(17 * m);
        int cx = centerAvoidingMinimap(screenW, half, y, y + sh);
        bannerHalf = Math.abs(cx - screenW / 2) + half;
        rect(RECT_BANNER, cx - half, y, cx + half, y + sh);
        g.pose().pushPose();
        g.pose().translate(cx, y, 0f);
        if (m != 1f) g.pose().scale(m, m, 1f);
        int x = -tw / 2;
        g.flush();
        PopupLayers.use(g, 0);
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, k);
        int tc = t.confirmPlate(g, x, 0, tw);
        PopupLayers.use(g, 1);
        g.drawString(font, b.plain, -b.plainW / 2, t.confirmTextY(),
                tc, t.plateShadow());
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
        return y + sh;
    }

    /**
     * Translucent body, darker top and bottom edge lines and 2-wide side bars in the banner
     * colour, all alpha-scaled by the fade k.
     */
    private static void drawBannerBack() {
        GuiGraphics g = sG;
        Banner b = sBanner;
        int x0 = sX, y = sY, bw = sW, bh = sH;
        float k = sK;
        int col = b.color;
        g.fill(x0, y, x0 + bw, y + bh, alpha(0xC8101318, k));
        g.fill(x0, y, x0 + bw, y + 1, alpha(Hud.darken(col, 0.25f), k));
        g.fill(x0, y + bh - 1, x0 + bw, y + bh, alpha(Hud.darken(col, 0.55f), k));
        g.fill(x0 - 2, y, x0, y + bh, alpha(col, k));
        g.fill(x0 + bw, y, x0 + bw + 2, y + bh, alpha(col, k));
    }

    /**
     * Text is skipped below alpha 8. Content is centred on sCx, which is 0 after the translate.
     * Pips are 4 wide with a 5-unit pitch along the bottom: the first pipsLeft are lit, red once 3
     * or fewer remain, the rest dark. Example: 5 pips give a row 24 wide starting at -12.
     */
    private static void drawBannerFront() {
        GuiGraphics g = sG;
        Font font = sFont;
        Banner b = sBanner;
        int y = sY, bh = sH, cx = sCx;
        float k = sK;
        int col = b.color;
        int a = (int) (k * 255);
        if (a >= 8) {
            int tx = cx - (b.textW + b.glyphW) / 2;
            if (b.glyphSeq != null) {
                HudBatch.text(g, font, b.glyphSeq, tx, y + 3, (a << 24) | 0xFFFFFF, true);
                tx += b.glyphW;
            }
            HudBatch.text(g, font, b.textSeq, tx, y + 3, (a << 24) | 0xFFFFFF, true);
            if (b.subSeq != null) {
                HudBatch.text(g, font, b.subSeq, cx - b.subW / 2, y + 13,
                        (a << 24) | (Hud.TEXT_GRAY & 0xFFFFFF), true);
            }
        }
        if (b.pips > 0) {
            int pw = b.pips * 5 - 1;
            int px = cx - pw / 2;
            int py = y + bh - 5;
            for (int i = 0; i < b.pips; i++) {
                int c = i < b.pipsLeft
                        ? (b.pipsLeft <= 3 ? 0xFFFF5040 : col) : 0xFF323A48;
                g.fill(px + i * 5, py, px + i * 5 + 4, py + 2, alpha(c, k));
            }
        }
    }

    /**
     * Registered cards, at most four (CARD_ON's length). CARD_OX, CARD_OY and CARD_SC keep each
     * card's last drawn origin and scale for mouse mapping; CARD_DX and CARD_DY hold own-place
     * positions.
     */
    private static final List<Card> CARDS = new ArrayList<>(2);
    private static final boolean[] CARD_ON = new boolean[4];
    private static final float[] CARD_OX = new float[4];
    private static final float[] CARD_OY = new float[4];
    private static final float[] CARD_SC = { 1f, 1f, 1f, 1f };
    private static final int[] CARD_DX = new int[4];
    private static final int[] CARD_DY = new int[4];

    /**
     * Null, duplicate and fifth or later cards are ignored.
     */
    public static void registerCard(Card c) {
        if (c != null && !CARDS.contains(c) && CARDS.size() < CARD_ON.length) {
            CARDS.add(c);
        }
    }

    /**
     * avail is the unscaled width that fits the screen minus 12 at the popup size. The result is
     * want limited by max and avail, but at least min unless avail is smaller. Example: gui width
     * 300 at size 2 gives avail 144; min 100, want 200, max 180 give 144.
     */
    public static int fitCardWidth(int min, int want, int max) {
        int guiW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        int avail = Math.max(1, (int) ((guiW - 12) / RanksClientConfig.popupSize()));
        return Math.max(
                Math.min(min, avail),
                Math.min(want, Math.min(max, avail)));
    }

    /**
     * Maps a gui coordinate into the card's own unscaled space by undoing the translate and scale
     * used when drawing; an unregistered card gets the value back unchanged.
     */
    public static double cardX(Card card, double guiX) {
        int i = CARDS.indexOf(card);
        return i < 0 ? guiX : (guiX - CARD_OX[i]) / CARD_SC[i];
    }

    public static double cardY(Card card, double guiY) {
        int i = CARDS.indexOf(card);
        return i < 0 ? guiY : (guiY - CARD_OY[i]) / CARD_SC[i];
    }

    /**
     * Snaps the toast scale to whole physical pixels per unit. Example: gui scale 3 and popup
     * scale 0.8 give round(2.4) = 2 pixels, so 2/3 * m.
     */
    private static float toastScale(float m) {
        int gs = (int) Math.max(1L, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        int pxPerUnit = Math.max(1, Math.round(gs * RanksClientConfig.popupScale()));
        return (float) pxPerUnit / gs * m;
    }

    /**
     * Prepares every card, treating a thrown exception or zero height as hidden. With the "auto"
     * anchor, cards draw at their own places and stay out of the column. Otherwise cards and
     * toasts form one column: toasts scaled by toastScale, cards by m.
     */
    private static void renderColumn(GuiGraphics g, Font font, float partial,
            int screenW, int screenH, int blockBottom, int blockHalf, float m) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

        String anchor = RanksClientConfig.toastAnchor();
        boolean ownPlaces = "auto".equals(anchor);
        int cardW = 0;
        int cardH = 0;
        for (int i = 0; i < CARDS.size(); i++) {
            Card c = CARDS.get(i);
            boolean on;
            try {
                on = c.prepare(mc, font);
            } catch (RuntimeException e) {
                on = false;
            }
            CARD_ON[i] = on && c.height() > 0;
            if (CARD_ON[i] && !ownPlaces) {
                cardW = Math.max(cardW, c.width());
                cardH += (cardH > 0 ? 4 : 0) + c.height();
            }
        }
        if (ownPlaces) drawCardsAtOwnPlaces(g, font, screenW, screenH, m);
        if (VISIBLE.isEmpty() && cardH == 0) return;

        int stackW = TOAST_W;
        int stackH = 0;
        for (Toast t : VISIBLE) {
            if (t.dirty) rebuild(t, font, screenW);
            stackW = Math.max(stackW, t.width);
            stackH += t.height;
        }
        // Adds room for the "+N" pill drawn under the stack when toasts are waiting.
        if (!QUEUE.isEmpty() && !VISIBLE.isEmpty()) stackH += 12;
        float sc = toastScale(m);
        int sw = VISIBLE.isEmpty() ? 0 : Math.round(stackW * sc);
        int sh = VISIBLE.isEmpty() ? 0 : Math.round(stackH * sc);
        int cw = Math.round(cardW * m);
        int ch = Math.round(cardH * m);
        int gap = sh > 0 && ch > 0 ? 4 : 0;
        int colW = Math.max(sw, cw);
        int colH = sh + gap + ch;

        boolean bottom = anchor.startsWith("bottom_");
        boolean center = "top_center".equals(anchor);
        boolean leftSide = "top_left".equals(anchor) || "bottom_left".equals(anchor);
        // Anchors other than top_center, top_left and bottom_left put the column on the right.
        int tx = center ? (screenW - colW) / 2 : leftSide ? 0 : screenW - colW;
        int ty;
        if (!bottom) {
            ty = 0;
            // below_minimap puts the column under the map on the map's side. Otherwise a top
            // column that overlaps the minimap (4-unit margin) goes below a top map, or beside it.
            if ("below_minimap".equals(anchor) && MinimapArea.mapPresent()) {
                leftSide = !MinimapArea.mapOnRight();
                tx = leftSide ? 0 : screenW - colW;
                ty = MinimapArea.mapY1() + 4;
            } else if (MinimapArea.present()
                    && tx < MinimapArea.x1() + 4 && tx + colW > MinimapArea.x0() - 4
                    && ty < MinimapArea.y1() + 4 && ty + colH > MinimapArea.y0() - 4) {
                if (MinimapArea.onTop()) ty = MinimapArea.y1() + 4;
                else if (leftSide) tx = MinimapArea.x1() + 4;
                else tx = MinimapArea.x0() - 4 - colW;
            }
            // Keeps a right-side column clear of the effect icons: 25 units per icon, down to 26
            // with only beneficial effects and 52 with harmful ones. A top-right minimap moves
            // that area left of the map.
            if (!leftSide && (effBeneficial > 0 || effHarmful > 0)) {
                int effRight = screenW;
                if (MinimapArea.present() && MinimapArea.onRight()
                        && MinimapArea.y0() <= 50 && MinimapArea.x1() > screenW - 50) {
                    effRight = MinimapArea.x0() - 5;
                }
                int effLeft = effRight - 25 * Math.max(effBeneficial, effHarmful);
                int effBottom = effHarmful > 0 ? 52 : 26;
                if (tx < effRight && tx + colW > effLeft && ty < effBottom) ty = effBottom + 2;
            }
            // Keeps clear of the centred block, using a half-width of at least 97, and drops the
            // column below it when they overlap horizontally and vertically.
            if (blockBottom > 0) {
                int half = Math.max(97, blockHalf + 4);
                boolean collide = center
                        ? tx < screenW / 2 + half && tx + colW > screenW / 2 - half
                        : leftSide ? screenW / 2 - half < tx + colW
                                : screenW / 2 + half > tx;
                if (collide && ty < blockBottom + 4) ty = blockBottom + 4;
            }
            // Top anchors stay at least 40 units above the screen bottom after the user offset.
            ty = Mth.clamp(ty + RanksClientConfig.toastOffsetY(), 0,
                    Math.max(0, screenH - colH - 40));
        } else {
            // Over the hotbar (121 either side of centre) the bottom column clears 52 units,
            // elsewhere 4; a bottom minimap in the way pushes it above the map.
            int hotbar = tx < screenW / 2 + 121 && tx + colW > screenW / 2 - 121 ? 52 : 4;
            ty = screenH - colH - hotbar;
            if (MinimapArea.present() && !MinimapArea.onTop()
                    && tx < MinimapArea.x1() + 4 && tx + colW > MinimapArea.x0() - 4
                    && ty < MinimapArea.y1() + 4 && ty + colH > MinimapArea.y0() - 4) {
                ty = MinimapArea.y0() - 4 - colH;
            }
            ty = Mth.clamp(ty + RanksClientConfig.toastOffsetY(), 0,
                    Math.max(0, screenH - colH));
        }
        tx = Mth.clamp(tx + RanksClientConfig.toastOffsetX(), 0,
                Math.max(0, screenW - colW));
        rect(RECT_COLUMN, tx, ty, tx + colW, ty + colH);

        // Cards sit at the anchored edge: above the toasts for top anchors, below them for bottom
        // anchors.
        int cardsY = bottom ? ty + sh + gap : ty;
        int toastsY = bottom ? ty : ty + ch + gap;
        if (ch > 0) drawCards(g, font, tx, cardsY, colW, cw, cardW, m, leftSide, center);
        if (sh > 0) {
            int sx = leftSide ? tx
                    : center ? tx + (colW - sw) / 2 : tx + colW - sw;
            drawStack(g, font, partial, sx, toastsY, sc, stackW, stackH, leftSide, center);
        }
    }

    /**
     * The card's right edge stays at its default position when scaled, so x = defaultX + width -
     * scaledWidth, plus the user offset, then clamped on screen. Drawing runs two passes, every
     * back on layer 0 then every front on layer 1, flushing after each pass.
     */
    private static void drawCardsAtOwnPlaces(GuiGraphics g, Font font,
            int screenW, int screenH, float m) {
        int offX = RanksClientConfig.toastOffsetX();
        int offY = RanksClientConfig.toastOffsetY();
        boolean any = false;
        for (int i = 0; i < CARDS.size(); i++) {
            if (!CARD_ON[i]) continue;
            Card c = CARDS.get(i);
            int w = Math.round(c.width() * m);
            int h = Math.round(c.height() * m);
            int x = c.defaultX(screenW) + c.width() - w + offX;
            int y = c.defaultY() + offY;
            CARD_DX[i] = Mth.clamp(x, 0, Math.max(0, screenW - w));
            CARD_DY[i] = Mth.clamp(y, 0, Math.max(0, screenH - h));
            CARD_OX[i] = CARD_DX[i];
            CARD_OY[i] = CARD_DY[i];
            CARD_SC[i] = m;
            any = true;
        }
        if (!any) return;
        for (int pass = 0; pass < 2; pass++) {
            PopupLayers.use(g, pass == 0 ? 0 : 1);
            for (int i = 0; i < CARDS.size(); i++) {
                if (!CARD_ON[i]) continue;
                Card c = CARDS.get(i);
                g.pose().pushPose();
                g.pose().translate(CARD_DX[i], CARD_DY[i], 0f);
                if (m != 1f) g.pose().scale(m, m, 1f);
                if (pass == 0) c.drawBack(g, font, 0, 0);
                else c.drawFront(g, font, 0, 0);
                g.pose().popPose();
            }
            g.flush();
        }
    }

    /**
     * Stacks the cards with a 4-unit gap in unscaled units, aligned to the column side, records
     * origins for cardX and cardY, then draws backs and fronts in two passes as
     * drawCardsAtOwnPlaces does.
     */
    private static void drawCards(GuiGraphics g, Font font, int tx, int y, int colW,
            int cw, int cardW, float m, boolean leftSide, boolean center) {
        int x0 = leftSide ? tx : center ? tx + (colW - cw) / 2 : tx + colW - cw;
        int cy = 0;
        for (int i = 0; i < CARDS.size(); i++) {
            if (!CARD_ON[i]) continue;
            Card c = CARDS.get(i);
            int cx = leftSide ? 0 : center ? (cardW - c.width()) / 2 : cardW - c.width();
            CARD_OX[i] = x0 + cx * m;
            CARD_OY[i] = y + cy * m;
            CARD_SC[i] = m;
            cy += c.height() + 4;
        }
        for (int pass = 0; pass < 2; pass++) {
            PopupLayers.use(g, pass == 0 ? 0 : 1);
            for (int i = 0; i < CARDS.size(); i++) {
                if (!CARD_ON[i]) continue;
                Card c = CARDS.get(i);
                g.pose().pushPose();
                g.pose().translate(CARD_OX[i], CARD_OY[i], 0f);
                if (m != 1f) g.pose().scale(m, m, 1f);
                if (pass == 0) c.drawBack(g, font, 0, 0);
                else c.drawFront(g, font, 0, 0);
                g.pose().popPose();
            }
            g.flush();
        }
    }

    /**
     * Toasts are drawn in unscaled units under scale sc, at their interpolated y. k runs 0 to 1
     * over SLIDE ticks at each end and is smoothed with 3k² - 2k³.
     */
    private static void drawStack(GuiGraphics g, Font font, float partial, int tx,
            int ty, float sc, int stackW, int stackH, boolean leftSide, boolean center) {
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0f);
        g.pose().scale(sc, sc, 1f);

        for (Toast t : VISIBLE) {
            float yy = Mth.lerp(partial, t.yPrev, t.yCur);
            float age = now - t.shownAt + partial;
            float left = t.shownAt + t.ticks + SLIDE - (now + partial);
            float k = Mth.clamp(Math.min(age / SLIDE, left / SLIDE), 0f, 1f);
            k = k * k * (3f - 2f * k);
            // Centred stacks fade through the shader alpha instead of sliding; nearly invisible
            // toasts are skipped.
            if (center) {
                if (k <= 0.02f) continue;
                g.flush();
                RenderSystem.setShaderColor(1f, 1f, 1f, k);
                drawToast(g, font, t, (stackW - t.width) / 2, Math.round(yy), age);
                g.flush();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                continue;
            }
            // Side stacks slide the toast past the screen edge by its width plus 4. Example: k 0.5
            // and width 184 give an offset of 94.
            int off = Math.round((1f - k) * (t.width + 4));
            int x = leftSide ? -off : stackW - t.width + off;
            drawToast(g, font, t, x, Math.round(yy), age);
        }

        if (!QUEUE.isEmpty()) {
            // The count is capped at MAX_QUEUE to index the PLUS cache, whose strings are built
            // once per count.
            int n = Math.min(MAX_QUEUE, QUEUE.size());
            if (PLUS[n] == null) PLUS[n] = "+" + n;
            int pw = font.width(PLUS[n]) + 6;
            int py = stackH - 11;
            int px = leftSide ? 2
                    : center ? (stackW - pw) / 2 : stackW - pw - 2;
            PopupLayers.use(g, 0);
            g.fill(px, py, px + pw, py + 10, 0xC0101318);
            PopupLayers.use(g, 1);
            g.drawString(font, PLUS[n], px + 3, py + 1, Hud.TEXT_GRAY, false);
        }
        g.pose().popPose();
    }

    /**
     * Cached "+N" labels for counts 0..MAX_QUEUE.
     */
    private static final String[] PLUS = new String[MAX_QUEUE + 1];

    private static Toast sToast;
    private static float sAge;

    /**
     * Plate on layer 0, then icon and text on layer 1; ThemeScope.end runs in finally so a
     * throwing text pass still closes the scope.
     */
    private static void drawToast(GuiGraphics g, Font font, Toast t, int x, int y, float age) {
        sG = g; sFont = font; sToast = t; sX = x; sY = y; sAge = age;
        PopupLayers.use(g, 0);
        HudBatch.run(g, TOAST_PLATE);
        PopupLayers.use(g, 1);
        drawIcon(g, font, t, x + 6, y + 4);
        com.solvinix.client.theme.ThemeScope.beginPlate(com.solvinix.client.theme.Themes.current());
        try {
            HudBatch.run(g, TOAST_TEXT);
        } finally {
            com.solvinix.client.theme.ThemeScope.end();
        }
        sG = null; sFont = null; sToast = null;
    }

    /**
     * Theme plate plus a 2-wide accent stripe in the toast colour down the left side.
     */
    private static void drawToastPlate() {
        GuiGraphics g = sG;
        Toast t = sToast;
        int x = sX, y = sY;
        com.solvinix.client.theme.Themes.current().toastPlate(g, x, y, t.width, t.height);
        g.fill(x + 2, y + 2, x + 4, y + t.height - 2, t.color);
    }

    /**
     * Title at y+7 with the right label aligned right, body lines at y+18, 28 and 38. Ranking rows
     * start at y+34 below a divider at y+30, with rank digits in gold and then two fixed colours.
     */
    private static void drawToastText() {
        GuiGraphics g = sG;
        Font font = sFont;
        Toast t = sToast;
        int x = sX, y = sY;
        float age = sAge;
        int w = t.width;
        int h = t.height;
        int col = t.color;
        int tx = x + 35;
        int body = com.solvinix.client.theme.Themes.current().toastText();
        HudBatch.text(g, font, t.titleSeq, tx, y + 7, Hud.lighten(col, 0.25f), false);
        if (t.rightSeq != null) {
            HudBatch.text(g, font, t.rightSeq,
                    x + w - 6 - font.width(t.right), y + 7, body, false);
        }
        HudBatch.text(g, font, t.line2Seq, tx, y + 18, body, false);
        if (t.line3Seq != null) HudBatch.text(g, font, t.line3Seq, tx, y + 28, body, false);
        if (t.line4Seq != null) HudBatch.text(g, font, t.line4Seq, tx, y + 38, body, false);
        if (t.rowNames.length > 0) {
            g.fill(tx, y + 30, x + w - 6, y + 31, Hud.STEEL_DARK);
            for (int i = 0; i < t.rowNames.length; i++) {
                int ry = y + 34 + i * ROW_H;
                int mc = i == 0 ? GOLD : i == 1 ? 0xFFC8D0DA : 0xFFD08A4A;
                HudBatch.text(g, font, RANK[i], tx, ry, mc, false);
                HudBatch.text(g, font, t.rowNames[i], tx + 9, ry, Hud.TEXT_WHITE, false);
                int bx0 = tx + 62;
                int bx1 = x + w - 8 - PCT_W;
                g.fill(bx0, ry + 2, bx1, ry + 6, Hud.BAR_BG);
                // Bars are relative to rowMax, so the top value fills the bar; the long cast keeps
                // the product from overflowing. Example: bar 100 wide, values 5 and 3, max 5 give
                // 100 and 60.
                int fw = t.rowMax > 0
                        ? (int) ((long) (bx1 - bx0) * t.rowValues[i] / t.rowMax) : 0;
                g.fill(bx0, ry + 2, bx0 + fw, ry + 6,
                        i == 0 ? Hud.darken(col, 0.1f) : Hud.darken(col, 0.4f));
                HudBatch.text(g, font, t.rowPct[i],
                        x + w - 6 - t.rowPctW[i], ry, body, false);
            }
        }
        // Bar fill: with barTotal, the remaining ticks over barTotal (ticks 130, age 80, barTotal
        // 100 gives 0.5); else a fixed progress; else 1 - age / ticks.
        float p = t.barTotal > 0
                ? Mth.clamp((t.ticks - age) / t.barTotal, 0f, 1f)
                : t.progress >= 0f
                ? Mth.clamp(t.progress, 0f, 1f)
                : Mth.clamp(1f - age / Math.max(1, t.ticks), 0f, 1f);
        int by = y + h - 3;
        g.fill(tx, by, x + w - 6, by + 1, Hud.PANEL_HI);
        g.fill(tx, by, tx + (int) ((x + w - 6 - tx) * p), by + 1, Hud.darken(col, 0.15f));
    }

    /**
     * Labels for the three ranking rows; PCT_W is the width kept clear of the bars for the
     * percentage column.
     */
    private static final String[] RANK = { "1", "2", "3" };
    private static final int PCT_W = 30;

    /**
     * Scales the existing alpha by k and keeps RGB. Example: alpha 0xC8 (200) at k 0.5 becomes
     * 100.
     */
    static int alpha(int argb, float k) {
        int a = (int) (((argb >>> 24) & 0xFF) * k);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Draws a custom toast icon in the 24x24 box at (x, y); age is ticks since shown, including
     * the partial tick.
     */
    @FunctionalInterface
    public interface IconPainter {
        void draw(GuiGraphics g, Object data, int x, int y, float age);
    }

    /**
     * A card sized in unscaled gui units. It is prepared every frame before layout and drawn under
     * a translate and scale, so drawBack and drawFront get (0, 0) as their origin.
     */
    public interface Card {
        int width();
        /**
         * A height of 0 or less hides the card for the frame, like prepare returning false.
         */
        int height();
        /** x par defaut (coords gui) ; le bord droit reste fixe quand la taille change. */
        int defaultX(int screenW);
        /** y du haut par defaut (coords gui). */
        int defaultY();
        /** Appele chaque frame avant le dessin ; retourner false pour masquer la carte. */
        boolean prepare(net.minecraft.client.Minecraft mc, net.minecraft.client.gui.Font font);
        /**
         * Called in the first pass, with the background layer selected, for every shown card
         * before any front is drawn.
         */
        void drawBack(GuiGraphics g, Font font, int x, int y);
        /**
         * Called in the second pass, with the text layer selected, after all backs.
         */
        void drawFront(GuiGraphics g, Font font, int x, int y);
    }
}
