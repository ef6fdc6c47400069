package com.solvinix.promotion;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Visual grammar of the validation vote in chat: single source for the lines sent to
 * the validators and to the submitter. Consistent compact format, short objective
 * labels, clickable buttons (Se teleporter / Retour) and a common prefix.
 *
 * <p>Pure presentation: does not touch the persisted data or the chantier logic.</p>
 */
public final class ValidationChat {
    private ValidationChat() {}

    /** Retour command (return to the position before teleport). */
    public static final String BACK_CMD = "/rank retour";

    // ------------------------------------------------------------ prefix / blocks

    /** "⚖ Validation » " prefix, the common base of the validation messages. */
    public static MutableComponent line() {
        return Component.empty()
                .append(Component.literal("⚖ Validation").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" » ").withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Player name in aqua. */
    public static MutableComponent name(String player) {
        return Component.literal(player).withStyle(ChatFormatting.AQUA);
    }

    /** Short objective label between guillemets, white bold. */
    public static MutableComponent obj(String objective) {
        return Component.literal("« " + objective + " »")
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
    }

    /** Short objective label with an optional hover tooltip. */
    public static MutableComponent obj(String objective, Component hover) {
        MutableComponent c = obj(objective);
        if (hover != null) {
            // withStyle on a MutableComponent changes c itself, so c is returned with the tooltip.
            c.withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
        }
        return c;
    }

    // ------------------------------------------------------------------- colours

    /** « POUR » in green bold. */
    public static MutableComponent yes() {
        return Component.literal("POUR").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
    }

    /** « CONTRE » in red bold. */
    public static MutableComponent no() {
        return Component.literal("CONTRE").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
    }

    /** Progress: gold. */
    public static MutableComponent progress(String p) {
        return Component.literal(p).withStyle(ChatFormatting.GOLD);
    }

    public static MutableComponent progress(int cur, int req) {
        return progress(cur + "/" + req);
    }

    /** Secondary text: light grey. */
    public static MutableComponent text(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GRAY);
    }

    /** Success: green. */
    public static MutableComponent good(String s) {
        return Component.literal(s).withStyle(ChatFormatting.GREEN);
    }

    /** Error: red. */
    public static MutableComponent bad(String s) {
        return Component.literal(s).withStyle(ChatFormatting.RED);
    }

    /** Warning: yellow. */
    public static MutableComponent warn(String s) {
        return Component.literal(s).withStyle(ChatFormatting.YELLOW);
    }

    /** Grey separator « · ». */
    public static MutableComponent sep() {
        return Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY);
    }

    // --------------------------------------------------------------- clickable

    /**
     * Clickable bracketed button « [Label] » that runs [command] on click and shows
     * [hover]. A null command gives a hover-only button.
     */
    public static MutableComponent button(String label, ChatFormatting color, String command, Component hover) {
        Style st = Style.EMPTY.withColor(color).withBold(true);
        // A null command leaves the button without a click action.
        if (command != null) st = st.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        if (hover != null) st = st.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
        return Component.literal("[" + label + "]").withStyle(st);
    }

    /** Button running the Retour command. */
    public static MutableComponent backButton(String label) {
        return button(label, ChatFormatting.AQUA, BACK_CMD,
                Component.literal("Te ramene a ta position d'avant le teleport").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("\n" + BACK_CMD).withStyle(ChatFormatting.DARK_GRAY)));
    }

    /**
     * « [⇪ Se teleporter] » button to the owner's chantier; the optional
     * [extraHover] is appended to its hover tooltip.
     */
    public static MutableComponent gotoButton(String ownerName, Component extraHover) {
        MutableComponent hover = Component.literal("Te teleporte au chantier de ").withStyle(ChatFormatting.GRAY)
                .append(name(ownerName))
                .append(text("\nVote sur place via « Aider », dans l'anneau dore."))
                .append(text("\nTu pourras revenir avec "))
                .append(Component.literal(BACK_CMD).withStyle(ChatFormatting.AQUA))
                .append(text(" (ou le bouton Retour)."));
        // hover is changed in place before being handed to the button.
        if (extraHover != null) hover.append(Component.literal("\n")).append(extraHover);
        return button("⇪ Se teleporter", ChatFormatting.GREEN, "/rank chantier " + ownerName, hover);
    }

    // -------------------------------------------------------------------- misc

    /** Formats a list of player names : "A, B et 3 autres". */
    public static MutableComponent names(java.util.List<String> list, int max) {
        MutableComponent out = Component.empty();
        // If max exceeds the list size, every name is shown. ["A","B","C","D","E"] with max 2
        // gives "A, B et 3 autres". ["A","B","C"] with max 5 gives "A, B et C".
        int shown = Math.min(max, list.size());
        int rest = list.size() - shown;
        for (int i = 0; i < shown; i++) {
            // " et " goes before the last shown name only when no names are hidden; otherwise the
            // hidden count gets it.
            if (i > 0) out.append(text(i == shown - 1 && rest == 0 ? " et " : ", "));
            out.append(name(list.get(i)));
        }
        // Singular "autre" for exactly one hidden name.
        if (rest > 0) out.append(text(" et " + rest + (rest > 1 ? " autres" : " autre")));
        return out;
    }

    /** Sends a chat message to the player, if any. */
    public static void send(ServerPlayer p, Component c) {
        if (p != null) p.sendSystemMessage(c);
    }

    /** "⚖ Validation » <erreur>" in red. */
    public static void error(ServerPlayer p, String message) {
        send(p, line().append(bad(message)));
    }

    /** "⚖ Validation » <info>" in light grey. */
    public static void info(ServerPlayer p, String message) {
        send(p, line().append(text(message)));
    }

    /** Shows the component in the player's action bar. */
    public static void toast(ServerPlayer p, Component c) {
        // The true flag sends the text to the action bar instead of the chat.
        if (p != null) p.displayClientMessage(c, true);
    }

    /**
     * Full-screen title + subtitle for a single player via the vanilla title packets.
     */
    public static void title(ServerPlayer p, Component title, Component sub,
                             int fadeIn, int stay, int fadeOut) {
        if (p == null) return;
        // Timings first, then the subtitle before the title. The vanilla client only shows a title
        // when the title packet arrives, and it shows the stored subtitle with it.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        // A null subtitle is sent as empty, which clears any earlier subtitle.
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub == null ? Component.empty() : sub));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    /** Format a duration in seconds ("5 min", "1 min 30 s", "45 s"). */
    public static String duration(long seconds) {
        // 300 gives "5 min", 90 gives "1 min 30 s", 45 gives "45 s".
        if (seconds >= 60 && seconds % 60 == 0) return (seconds / 60) + " min";
        if (seconds >= 60) return (seconds / 60) + " min " + (seconds % 60) + " s";
        return seconds + " s";
    }
}
