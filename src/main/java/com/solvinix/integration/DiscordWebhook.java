package com.solvinix.integration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.config.CommunityConfig;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class DiscordWebhook {

    private static final Gson GSON = new Gson();
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    // ─── ANSI helpers (Discord markdown codeblock `ansi` language) ────────────

    // ANSI SGR foreground codes (used inside ```ansi blocks)
    public static final int ANSI_GREEN = 32;
    public static final int ANSI_RED   = 31;

    /**
     * Maps a 24-bit RGB colour to one of the 8 basic ANSI SGR foreground codes.
     * Used because Discord's `ansi` codeblock only honours the 8/16-colour SGR set.
     */
    public static int rgbToAnsi(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >>  8) & 0xFF;
        int b =  rgb        & 0xFF;

        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int delta = max - min;

        if (max < 50) return 30; // near-black → black
        // Low-saturation colours count as grey. This also keeps delta at least 30 below, so the
        // hue divisions never divide by zero.
        if (delta < 30) {
            return max > 180 ? 37 : 30; // light grey → white, dark grey → black
        }

        double hue;
        // Example: 0xFF8800 gives r=255, g=136, b=0 and delta=255, so hue = 60 × 136/255 ≈ 32,
        // which maps to 33 (yellow).
        if (max == r)      hue = 60.0 * (((double) (g - b) / delta));
        else if (max == g) hue = 60.0 * (2.0 + ((double) (b - r) / delta));
        else               hue = 60.0 * (4.0 + ((double) (r - g) / delta));
        // Only the red branch can go negative. For example, 0xFF0080 gives about -30, which wraps
        // to 330 and lands in magenta (35).
        if (hue < 0) hue += 360.0;

        if (hue < 15  || hue >= 340) return 31; // red
        if (hue < 70)                return 33; // yellow / orange
        if (hue < 165)               return 32; // green
        if (hue < 200)               return 36; // cyan
        if (hue < 260)               return 34; // blue
        return 35;                               // magenta / violet
    }

    public static String ansi(int code, boolean bold, String text) {
        return "\u001b[" + (bold ? "1;" : "") + code + "m" + text + "\u001b[0m";
    }

    /**
     * Builds a coloured `[STAFF VIP GRADE]` prefix string using ANSI SGR escapes,
     * each segment coloured to match its tier in-game.
     */
    public static String formatRankPrefix(StaffRank staff, VipTier vip, GradeDefinition grade) {
        StringBuilder sb = new StringBuilder();
        if (staff != StaffRank.NONE) {
            sb.append(ansi(rgbToAnsi(staff.getColor()), true,
                "[" + staff.getSymbol() + " " + staff.getDisplayName() + "]")).append(' ');
        }
        if (vip != VipTier.NONE) {
            sb.append(ansi(rgbToAnsi(vip.getColor()), true,
                "[" + vip.getSymbol() + " " + vip.getDisplayName() + "]")).append(' ');
        }
        sb.append(ansi(rgbToAnsi(grade.color()), true,
            "[" + grade.displayName() + "]"));
        return sb.toString();
    }

    /** Wraps content in a Discord `ansi` codeblock (escape sequences actually render). */
    public static String wrapAnsiBlock(String inner) {
        return "```ansi\n" + inner + "\n```";
    }

    /** Sanitises a user-controlled string so it cannot break out of a codeblock. */
    public static String sanitizeMessage(String msg) {
        if (msg == null) return "";
        // Only triple backticks are rewritten here. Mentions are held back by the empty
        // allowed_mentions parse list in send.
        return msg.replace("```", "'''");
    }

    /**
     * Returns a Minecraft face avatar URL for the given player name.
     */
    public static String mcHeadsAvatar(String playerName) {
        return "https://mc-heads.net/avatar/" + playerName;
    }

    /**
     * Sends a message to the configured Discord webhook asynchronously.
     * Returns a future already completed with null if no webhook URL is configured.
     */
    public static CompletableFuture<HttpResponse<Void>> send(String username, String avatarUrl, String content) {
        return send(username, avatarUrl, content, null);
    }

    /**
     * Bot-style announcement: when the type has a configured role ping, the message is sent
     * as "<@&roleId> text" and the ping is the ONLY allowed mention (real clickable ping,
     * one role). Text is neutralised so a player name/message can only ever
     * mention that role, never @everyone or another user/role.
     */
    public static CompletableFuture<HttpResponse<Void>> pingRole(String type, String text) {
        String role = CommunityConfig.roleFor(type);
        // The role tag is added after neutralising, so it is the only "<" left in the content.
        String body = plain(text);
        // With no configured role the text is still neutralised, and no role is allowed to ping.
        if (role.isEmpty()) return send("Rendez-vous", null, body, null);
        return send("Rendez-vous", null, "<@&" + role + "> " + body, List.of(role));
    }

    /**
     * Neutralises user-controlled text so it cannot create Discord mentions (@, <...>)
     * or markdown/link tricks.
     */
    public static String plain(String text) {
        if (text == null) return "";
        // Insert a zero-width space after every @ (collapses @everyone/@here and
        // any @user ping) and neutralise <...> tags + masked-link ] ( trick, while keeping
        // the message readable.
        return text.replace("```", "'''")
                .replace("@", "@\u200b")
                .replace("<", "‹").replace(">", "›")
                .replace("](", "] (");
    }

    /**
     * Sends a message; only the listed role ids (at most three, numeric) may be mentioned.
     */
    public static CompletableFuture<HttpResponse<Void>> send(String username, String avatarUrl, String content, List<String> roleIds) {
        var config = Ranks.getConfig();
        String url = config != null ? config.getDiscordWebhookUrl() : null;
        if (url == null || url.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        // Discord rejects content over 2000 characters, and 1997 plus "..." is exactly 2000.
        // Truncation runs after pingRole prepends the role tag, so the tag stays at the start. The
        // length counts UTF-16 units.
        if (content.length() > 2000) {
            content = content.substring(0, 1997) + "...";
        }

        JsonObject payload = new JsonObject();
        if (username != null && !username.isBlank()) payload.addProperty("username", username);
        if (avatarUrl != null && !avatarUrl.isBlank()) payload.addProperty("avatar_url", avatarUrl);
        payload.addProperty("content", content);
        // Mentions are OFF by default (empty "parse"); only explicitly-listed role ids can ping.
        // A message can therefore NEVER trigger @everyone / @here, even via a player name.
        JsonObject mentions = new JsonObject();
        // An empty parse list turns off every mention type, so only ids listed under roles can
        // ping.
        mentions.add("parse", new JsonArray());
        JsonArray roles = new JsonArray();
        if (roleIds != null) {
            for (String r : roleIds) {
                // Ids that are null, not 5 to 25 digits long, or past the third are dropped
                // silently. Their "<@&id>" text stays in the content but will not ping.
                if (r != null && r.matches("\\d{5,25}") && roles.size() < 3) roles.add(r);
            }
        }
        mentions.add("roles", roles);
        payload.add("allowed_mentions", mentions);

        HttpRequest req;
        try {
            req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                .build();
        } catch (IllegalArgumentException e) {
            Ranks.LOGGER.warn("Invalid Discord webhook URL: {}", e.getMessage());
            return CompletableFuture.completedFuture(null);
        }

        // whenComplete only logs. The returned future still completes with the response or the
        // failure.
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
            .whenComplete((resp, err) -> {
                if (err != null) {
                    Ranks.LOGGER.warn("Discord webhook request failed: {}", err.getMessage());
                } else if (resp != null && resp.statusCode() >= 300) {
                    Ranks.LOGGER.warn("Discord webhook returned status {}", resp.statusCode());
                }
            });
    }
}
