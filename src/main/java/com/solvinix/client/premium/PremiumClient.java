package com.solvinix.client.premium;

import com.solvinix.data.PremiumCatalog;
import com.solvinix.economy.SuperKeyMath;
import com.solvinix.emote.EmoteCatalog;
import com.solvinix.network.PremiumCratePackets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client mirror of the server's Caisse Prestige state. The server owns the truth (owned look-ids,
 * Super Key balance, the price, the shop link); the client draws it and sends intents back.
 *
 * <p>Besides the crate mirror, this owns the small premium vocabulary: one glyph per family, one
 * violet, and the premium tag drawn by one helper.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PremiumClient {

    private PremiumClient() {}

    // ---- the crate mirror -------------------------------------------------------------------

    private static volatile boolean enabled;
    /**
     * This is the price shown until the first state push arrives.
     */
    private static volatile int price = 4;
    private static volatile long keys;
    private static volatile String shopUrl = "";
    private static volatile Set<String> owned = Set.of();
    /** Bumped on every push, so screens that cache derived data (odds, the owned lines) know
     *  to recompute on the next frame instead of re-deriving in {@code render}. */
    private static volatile int version;

    public static void set(PremiumCratePackets.State s) {
        enabled = s.enabled();
        // The price is clamped to at least 1, so the label and canPay() never see a zero or
        // negative cost.
        price = Math.max(1, s.price());
        keys = s.keys();
        String u = s.shopUrl() == null ? "" : s.shopUrl().trim();
        String low = u.toLowerCase(Locale.ROOT);
        shopUrl = low.startsWith("https://") || low.startsWith("http://") ? u : "";
        // This is a private read-only copy. Readers take the reference once and check against that
        // snapshot.
        owned = Collections.unmodifiableSet(new HashSet<>(s.owned()));
        // Screens compare this number for equality only, so any change, including wrap-around,
        // marks their caches stale.
        version++;
        if (s.open()) {
            Minecraft mc = Minecraft.getInstance();
            // A push flagged open shows the crate screen unless it is already up, with the current
            // screen as its parent.
            if (!(mc.screen instanceof PremiumCrateScreen)) mc.setScreen(new PremiumCrateScreen(mc.screen));
        }
    }

    public static boolean enabled() { return enabled; }

    public static int price() { return price; }

    public static long keys() { return keys; }

    public static String shopUrl() { return shopUrl; }

    public static int version() { return version; }

    /** Whether the given entry id is already in the client's collection mirror. */
    public static boolean owns(String entryId) { return entryId != null && owned.contains(entryId); }

    /** The odds of the next roll, recomputed from the local mirror. Callers cache by
     *  {@link #version()} rather than recomputing every frame. */
    public static PremiumCatalog.Odds odds() {
        // The set is read once, so the whole computation sees one set even if a push swaps it
        // midway.
        Set<String> o = owned;
        return PremiumCatalog.odds(e -> o.contains(e.id()));
    }

    public static boolean canPay() { return SuperKeyMath.canPay(keys, price); }

    // ---- intents to the server --------------------------------------------------------------

    public static void request() {
        PacketDistributor.sendToServer(new PremiumCratePackets.Action("state", 0L));
    }

    public static void open() {
        PacketDistributor.sendToServer(new PremiumCratePackets.Action("open", System.nanoTime() ^ Minecraft.getInstance().hashCode()));
    }

    /** Ask for a fresh view, then open the crate screen. */
    public static void show() {
        Minecraft mc = Minecraft.getInstance();
        // The request goes out first. The screen draws the current mirror until the reply bumps
        // version().
        request();
        mc.setScreen(new PremiumCrateScreen(mc.screen));
    }

    // ---- session lifecycle ------------------------------------------------------------------

    /** Clears the mirror on logout so a stale state never carries over to the next server. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Price and shop link keep their last values until the next push. Clearing enabled alone
        // makes the open button disabled.
        enabled = false;
        owned = Set.of();
        keys = 0L;
        version++;
    }

    // ---- the shared premium vocabulary ------------------------------------------------------

    public static final int VIOLET = 0xFFC77DFF;
    public static final int VIOLET_DARK = 0xFF3A1E5A;

    /** Draw the small {@code ♦ PREMIUM} tag at {@code (right, y)} growing leftward; returns its
     *  width so callers can box against it. */
    public static int tag(GuiGraphics g, Font font, int right, int y) {
        String t = "\u2666 PREMIUM";
        // The width is the text plus 3 pixels of padding on each side. The bottom pixel row is
        // redrawn in violet as an underline.
        int w = font.width(t) + 6;
        g.fill(right - w, y, right, y + 11, VIOLET_DARK);
        g.fill(right - w, y + 10, right, y + 11, VIOLET);
        g.drawString(font, t, right - w + 3, y + 2, 0xFFF0E0FF, false);
        return w;
    }

    /** The glyph a premium-look family carries, for previews that have no richer render. */
    public static String glyph(PremiumCatalog.Entry e) {
        // This switch has no default, so every Kind must have a case here or it will not compile.
        return switch (e.kind()) {
            case MOUNT -> "\u265E";                                   // ♞ knight
            case EMOTE -> EmoteCatalog.glyph(e.target()); // each emote its own sign
            case TRAIL -> "\u2727";         // ✧
            case GROUND -> "\u25CE";        // ◎
            case BODY -> "\u2655";          // ♕ queen
            case COMPANION -> "\uD83D\uDC3E"; // 🐾
            case KILL -> "\u273A";          // ✺
            case SKIN -> "\u2694";          // ⚔
            case CARD_BG -> "\uD83D\uDDBC"; // 🖼
            case CARD_FRAME -> "\u25A3";    // ▣
            case CARD_ACCENT -> "\u25AC";   // ▬
        };
    }
}
