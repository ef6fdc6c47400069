package com.solvinix.api.fx;

import com.solvinix.network.BannerPacket;
import com.solvinix.network.PopupPacket;

import java.util.Collection;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Public popup layer: sends toast cards, banners, reward popups and
 * chat-like event lines to players.
 */
public final class RanksPopups {

    /** Suggested lifetime for {@link Toast} (~5.5 s at 20 tick/s). */
    public static final int TOAST_TICKS = 110;
    /** Suggested lifetime for {@link #banner} calls (~3.5 s). */
    public static final int BANNER_TICKS = 70;

    private RanksPopups() {}

    // --------------------------------------------------------- icons

    /** Icon ids: "badge:&lt;id&gt;" a badge, "boss:&lt;bossId&gt;|&lt;family&gt;" a
     *  boss head, "crate:&lt;hex&gt;" a crate, "item:&lt;id&gt;" an item,
     *  "bomb:&lt;n&gt;" a bomb, "superkey:" the key. */
    public static String badgeIcon(String badgeId) { return "badge:" + (badgeId == null ? "" : badgeId); }

    public static String bossIcon(String bossId, String family) {
        // Null parts become empty, but the "|" is always kept, so bossIcon("x", null) gives
        // "boss:x|".
        return "boss:" + (bossId == null ? "" : bossId) + "|" + (family == null ? "" : family);
    }

    public static String crateIcon(int rgb) {
        // The mask keeps 24 bits and %06x zero-pads: 0x00FF00 gives "00ff00", and 0xFF123456 gives
        // "123456".
        return "crate:" + String.format("%06x", rgb & 0xFFFFFF);
    }

    public static String itemIcon(String itemId) { return "item:" + (itemId == null ? "" : itemId); }

    /**
     * Power is clamped to 0..2, so 5 gives "bomb:2" and -1 gives "bomb:0".
     */
    public static String bombIcon(int power) { return "bomb:" + Math.max(0, Math.min(2, power)); }

    public static String superKeyIcon() { return "superkey:"; }

    /** Player-head icon id ("head:&lt;uuid&gt;"), or "" for a null player. */
    public static String headIcon(java.util.UUID player) {
        // Unlike the other icon builders, a null argument yields "" rather than a bare prefix.
        return player == null ? "" : "head:" + player;
    }

    /** Text-glyph icon id ("glyph:&lt;hex&gt;:&lt;glyph&gt;") tinted with {@code rgb}. */
    public static String glyphIcon(String glyph, int rgb) {
        // The colour is always six hex digits, so the glyph always starts at index 13 of the id.
        return "glyph:" + String.format("%06x", rgb & 0xFFFFFF) + ":"
                + (glyph == null ? "" : glyph);
    }

    /**
     * Grade icon id: {@code phase} is clamped to 1..10, {@code rgb} is the
     * base colour, and {@code ultimate} appends ":u".
     */
    public static String gradeIcon(int phase, int rgb, boolean ultimate) {
        // For example, gradeIcon(0, 0xABCDEF, true) gives "grade:1:abcdef:u".
        return "grade:" + Math.max(1, Math.min(10, phase)) + ":"
                + String.format("%06x", rgb & 0xFFFFFF) + (ultimate ? ":u" : "");
    }

    // --------------------------------------------------------- payload

    /**
     * One toast card: icon, {@code title} in {@code color}, detail
     * {@code line2}, lifetime in ticks, a progress gauge ({@code progress},
     * -1 = none), an optional {@code right} chip, a chat-summary flag and
     * optional batch rows.
     */
    public record Toast(String icon, Component title, Component line2, int color,
                        int ticks, float progress, String right, boolean chatSummary,
                        String[] rowNames, int[] rowValues) {

        /** Simple card (no right chip, no progress gauge). */
        public static Toast of(String icon, Component title, Component line2, int color) {
            // A progress of -1 means no gauge, and a right chip of "" means no chip.
            return new Toast(icon, title, line2, color, TOAST_TICKS, -1f, "", false, null, null);
        }

        /**
         * Each wither copies every component, so a new record component must be added to all of
         * them. rows() keeps the caller's array references.
         */
        public Toast ticks(int t) { return new Toast(icon, title, line2, color, t, progress, right, chatSummary, rowNames, rowValues); }
        public Toast progress(float p) { return new Toast(icon, title, line2, color, ticks, p, right, chatSummary, rowNames, rowValues); }
        /**
         * A null chip is stored as "", matching the "no chip" value of of().
         */
        public Toast right(String r) { return new Toast(icon, title, line2, color, ticks, progress, r == null ? "" : r, chatSummary, rowNames, rowValues); }
        public Toast summary() { return new Toast(icon, title, line2, color, ticks, progress, right, true, rowNames, rowValues); }
        /** A batch's per-row names and amounts. */
        public Toast rows(String[] names, int[] values) {
            return new Toast(icon, title, line2, color, ticks, progress, right, chatSummary, names, values);
        }

        PopupPacket packet() {
            // Null icon and chip become "". The two zeros fill the slots that rewards() uses for
            // reputation and civisme, and the row arrays pass through as given, null included.
            return new PopupPacket(0, icon == null ? "" : icon, title, line2,
                    color, ticks, progress, right == null ? "" : right, 0, 0,
                    chatSummary ? 1 : 0, rowNames, rowValues);
        }
    }

    // ------------------------------------------------------- toasts

    /** Sends a toast card to one player. */
    public static void toast(ServerPlayer p, Toast t) {
        if (p == null || t == null) return;
        PacketDistributor.sendToPlayer(p, t.packet());
    }

    /** Sends the same card to several recipients; one packet is built. */
    public static void toast(Collection<ServerPlayer> players, Toast t) {
        if (players == null || t == null) return;
        // One packet is built and reused for every recipient. Null entries in the collection are
        // skipped.
        PopupPacket pkt = t.packet();
        for (ServerPlayer p : players) {
            if (p != null) PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    /** Sends the same card to every online player. */
    public static void toastAll(net.minecraft.server.MinecraftServer server, Toast t) {
        if (server == null) return;
        // This delegates to toast(Collection, Toast), so a null Toast is ignored there.
        toast(server.getPlayerList().getPlayers(), t);
    }

    /** 5-arg shortcut of {@link #toast(ServerPlayer, Toast)}. */
    public static void toast(ServerPlayer p, String icon, Component title,
                             Component line2, int color) {
        toast(p, Toast.of(icon, title, line2, color));
    }

    /** A banner with no glyph and no subtitle, sent to {@code p} only. */
    public static void banner(ServerPlayer p, Component text, int color, int ticks) {
        // The subtitle is null and the glyph is empty.
        banner(p, "", text, null, color, ticks);
    }

    /** A centered banner sent to {@code p} ({@code glyph} "" = none). */
    public static void banner(ServerPlayer p, String glyph, Component text, Component sub,
                              int color, int ticks) {
        if (p == null) return;
        // This is the same packet as bannerKeyed with key "" and zero total/left.
        PacketDistributor.sendToPlayer(p,
                new BannerPacket(glyph, text, sub, color, ticks, 0, 0, ""));
    }

    /** A banner sent to {@code p} under {@code key}. */
    public static void bannerKeyed(ServerPlayer p, String key, String glyph, Component text,
                                   Component sub, int color, int ticks) {
        if (p == null) return;
        PacketDistributor.sendToPlayer(p,
                new BannerPacket(glyph, text, sub, color, ticks, 0, 0, key));
    }

    /**
     * A keyed countdown banner: {@code key} names it, {@code total}/{@code left}
     * give the span and the remaining count.
     */
    public static void countdown(ServerPlayer p, String key, String glyph, Component text,
                                 int color, int total, int left) {
        if (p == null) return;
        // The lifetime is fixed at 30 ticks (~1.5 s) whatever the caller wants, and there is no
        // subtitle.
        PacketDistributor.sendToPlayer(p,
                new BannerPacket(glyph, text, null, color, 30, total, left, key));
    }

    /** Sends a banner to every player of the level within {@code radius}
     *  of ({@code x},{@code y},{@code z}). */
    public static void bannerNear(ServerLevel level, double x, double y, double z,
                                  double radius, String glyph, Component text, Component sub,
                                  int color, int ticks) {
        if (level == null) return;
        BannerPacket pkt = new BannerPacket(glyph, text, sub, color, ticks, 0, 0, "");
        // Squared distances avoid a square root. Radius 16 gives r2 = 256, and a negative radius
        // squares to the same value, so -16 acts like 16.
        double r2 = radius * radius;
        // Only this level's players are checked; players in other levels never receive the banner.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) <= r2) {
                PacketDistributor.sendToPlayer(p, pkt);
            }
        }
    }

    /** Sends the same banner to several recipients; one packet is built. */
    public static void banner(Collection<ServerPlayer> players, String glyph,
                              Component text, Component sub, int color, int ticks) {
        if (players == null) return;
        // Glyph and key are passed as given; only the key is fixed to "".
        BannerPacket pkt = new BannerPacket(glyph, text, sub, color, ticks, 0, 0, "");
        for (ServerPlayer p : players) {
            if (p != null) PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    /**
     * The reward-grant popup: {@code source} label with optional reputation /
     * civisme amounts, and the non-null {@code extras} joined by a muted
     * bullet separator.
     */
    public static void rewards(ServerPlayer p, String source, int reputation,
                               int civisme, Component... extras) {
        if (p == null) return;
        net.minecraft.network.chat.MutableComponent parts =
                net.minecraft.network.chat.Component.empty();
        boolean first = true;
        // The flag adds the separator before every part but the first. Null parts are skipped
        // without a separator, so none doubles up.
        if (extras != null) {
            for (Component part : extras) {
                if (part == null) continue;
                if (!first) parts.append(net.minecraft.network.chat.Component.literal(" \u00b7 ")
                        .withStyle(st -> st.withColor(0x6E7787)));
                parts.append(part);
                first = false;
            }
        }
        // The title is empty and the joined extras travel as line2. The amounts ride in their own
        // slots, and the chat-summary flag is always 0.
        PacketDistributor.sendToPlayer(p, new PopupPacket(1, "",
                Component.empty(), parts, 0xC9A227, TOAST_TICKS, -1f,
                source == null ? "" : source, reputation, civisme, 0, null, null));
    }

    /** A reward popup carrying one already-built {@code part}. */
    public static void reward(ServerPlayer p, String source, String icon,
                              net.minecraft.network.chat.Component part) {
        if (p == null) return;
        PacketDistributor.sendToPlayer(p, new PopupPacket(1,
                icon == null ? "" : icon, net.minecraft.network.chat.Component.empty(),
                part, 0xC9A227, TOAST_TICKS, -1f, source == null ? "" : source,
                0, 0, 0, null, null));
    }

    /**
     * A repeat-badge popup "name ×N": the name is derived from the badge id
     * in its category colour.
     *
     * @param count the running stack number (shown as at least 1)
     */
    public static void badgeRepeat(ServerPlayer p, String badgeId, int count) {
        // A null or empty badge id sends nothing.
        if (p == null || badgeId == null || badgeId.isEmpty()) return;
        com.solvinix.data.EventBadges.Badge b = com.solvinix.data.EventBadges.get(badgeId);
        int color = b.category().color & 0xFFFFFF;
        net.minecraft.network.chat.Component part =
                net.minecraft.network.chat.Component.literal(
                        com.solvinix.data.EventBadges.shortLabel(badgeId))
                        .withStyle(s -> s.withColor(color))
                .append(net.minecraft.network.chat.Component.literal(
                        " ×" + Math.max(1, count)).withStyle(s -> s.withColor(0xFFD24A)));
        // The lifetime is 90 ticks (4.5 s), shorter than TOAST_TICKS. The card colour matches the
        // badge's category colour.
        PacketDistributor.sendToPlayer(p, new PopupPacket(3,
                badgeIcon(badgeId),
                net.minecraft.network.chat.Component.literal("Badges")
                        .withStyle(s -> s.withColor(0xC8CEDA)),
                part, color, 90, -1f, "", 0, 0, 0, null, null));
    }

    // --------------------------------------------------------- log scroll

    /** Sends one scrolling chat-like event line to {@code p}. */
    public static void log(ServerPlayer p, Component line) {
        if (p == null || line == null) return;
        // Type 0 marks a plain log line, and summary() sends type 1 with the same line layout.
        PacketDistributor.sendToPlayer(p, new com.solvinix.network.EventChatPacket(
                0, line));
    }

    /** {@link #log} sent to every online player; one packet is built. */
    public static void logAll(net.minecraft.server.MinecraftServer server, Component line) {
        if (server == null || line == null) return;
        com.solvinix.network.EventChatPacket pkt = new com.solvinix.network.EventChatPacket(
                0, line);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Players come from the server list, with no null check unlike toast(Collection).
            PacketDistributor.sendToPlayer(p, pkt);
        }
    }

    /** Sends a summary event line to {@code p}. */
    public static void summary(ServerPlayer p, Component line) {
        if (p == null || line == null) return;
        PacketDistributor.sendToPlayer(p, new com.solvinix.network.EventChatPacket(
                1, line));
    }
}
