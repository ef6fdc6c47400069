package com.solvinix.social;

import com.solvinix.data.Cosmetics;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class ChatFormat {

    private ChatFormat() {}

    // --- marqueurs / couleurs --------------------------------------------------
    public static final String CARD_MARKER = "ranks:card:"; // insertion de carte : uuid du joueur
    /** Marqueur de ligne du chat : "ranks:line:<genre>:<uuid>". */
    public static final String LINE_MARKER = "ranks:line:";
    /**
     * Kinds must not contain ':', because lineKind cuts at the first colon after the marker.
     */
    public static final String KIND_PLAYER = "player";
    public static final String KIND_STAFF = "staff";
    public static final String KIND_SYSTEM = "system";
    public static final String KIND_PM = "pm";

    public static final int SEPARATOR = 0x6E7787;
    public static final int MESSAGE = 0xF2F4F8;
    public static final int PM_LABEL = 0xC79BFF;
    public static final int PM_SEPARATOR = 0x8A6FB8;
    public static final int PM_TEXT = 0xEBDFFF;

    /** Pastille de rang d'une ligne de chat : icône, couleur, libellé, staff. */
    public record Badge(RankGlyphs.Icon icon, int color, String label, boolean staff) {}

    /** Badge joueur : rang staff s'il a une icône, sinon palier VIP, sinon grade de la phase. */
    public static Badge badge(StaffRank staff, VipTier vip, String gradeName, int gradeColor, int phase) {
        RankGlyphs.Icon s = RankGlyphs.staff(staff);
        // The mask drops any alpha bits so only the RGB part is used as the colour.
        if (s != null) return new Badge(s, staff.getColor() & 0x00FFFFFF, staff.getDisplayName(), staff.isStaff());
        RankGlyphs.Icon v = RankGlyphs.vip(vip);
        if (v != null) return new Badge(v, vip.getColor() & 0x00FFFFFF, vip.getDisplayName(), false);
        return new Badge(RankGlyphs.phase(phase), gradeColor & 0x00FFFFFF, gradeName == null ? "" : gradeName, false);
    }

    // --- couleur / style -------------------------------------------------------

    /** Éclaircit une couleur de la fraction {@code f} vers le blanc. */
    public static int lighten(int rgb, float f) {
        // Moves each channel toward 255 by f. For example, 0x336699 with f = 0.35 gives 0x7A9BBC.
        // f = 0 leaves the colour unchanged and f = 1 gives white. Alpha bits are discarded.
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        r = Math.min(255, (int) (r + (255 - r) * f));
        g = Math.min(255, (int) (g + (255 - g) * f));
        b = Math.min(255, (int) (b + (255 - b) * f));
        return r << 16 | g << 8 | b;
    }

    /** Couleur du NOM dans une ligne de chat : la couleur du rang, éclaircie
     *  (voir {@link #lighten}). */
    public static int nameColor(Badge badge) {
        return lighten(badge.color(), 0.35f);
    }

    /** Couleur à la position {@code progress} (0..1) d'une palette dégradée/arc-en-ciel. */
    private static int paletteColor(float progress, int[] palette) {
        return Cosmetics.animatedColor(progress, palette);
    }

    /** Nom dans la couleur animée d'un compte (palette lettre par lettre), ou teinte unie en fallback. */
    public static MutableComponent name(String name, @javax.annotation.Nullable int[] animated, int plainColor, Style base) {
        if (animated != null && animated.length > 0) {
            MutableComponent c = Component.empty();
            // The guard avoids dividing by zero. An empty name skips the loop and yields an empty
            // component.
            int len = Math.max(1, name.length());
            for (int i = 0; i < name.length(); i++) {
                // Progress runs over i/len, which stays below 1, so "Abc" gets 0, 0.33 and 0.67
                // and the palette end is never reached.
                int rgb = paletteColor((float) i / len, animated);
                c.append(Component.literal(String.valueOf(name.charAt(i)))
                        .setStyle(base.withColor(TextColor.fromRgb(rgb & 0x00FFFFFF))));
            }
            return c;
        }
        return Component.literal(name).setStyle(base.withColor(TextColor.fromRgb(plainColor)));
    }

    /** Style d'un nom interactif : clic = amorce un MP, shift-clic = insère le nom, hover = fiche. */
    public static Style interactStyle(String name, Component hover) {
        // SUGGEST_COMMAND only fills the chat input, with a trailing space so the message can be
        // typed straight away. Nothing is sent.
        return Style.EMPTY
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + name + " "))
                .withInsertion(name)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
    }

    /** Racine vide portant le marqueur de carte (insertion) du joueur. */
    public static MutableComponent hoverRoot(UUID uuid) {
        // cardUuid looks for this marker on the root style of the hover text, so this must be the
        // hover's root component.
        return Component.empty().withStyle(s -> s.withInsertion(CARD_MARKER + uuid));
    }

    /** Racine de ligne chat portant le marqueur {@code ranks:line:<genre>:<uuid>}. */
    public static MutableComponent lineMarker(String kind, UUID uuid) {
        return Component.literal("").withStyle(s -> s.withInsertion(LINE_MARKER + kind + ":" + uuid));
    }

    /**
     * UUID carried by the card marker of the hover text, or null when there is no hover, no marker
     * or an invalid UUID.
     */
    @Nullable
    public static UUID cardUuid(@Nullable Style style) {
        if (style == null || style.getHoverEvent() == null) return null;
        Component hover = style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hover == null) return null;
        return parseUuid(hover.getStyle().getInsertion(), CARD_MARKER);
    }

    /** UUID en fin d'insertion marqueur (après le dernier ':'), tolérant à un segment
     *  intermédiaire entre le marqueur et l'UUID. */
    @Nullable
    public static UUID parseUuid(@Nullable String insertion, String prefix) {
        if (insertion == null || !insertion.startsWith(prefix)) return null;
        String rest = insertion.substring(prefix.length());
        int colon = rest.lastIndexOf(':');
        // UUID text contains no ':', so the last segment is the UUID both for "ranks:card:<uuid>"
        // and for "ranks:line:<kind>:<uuid>".
        if (colon >= 0) rest = rest.substring(colon + 1);
        try {
            return UUID.fromString(rest);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Genre de ligne du marqueur {@code ranks:line:<genre>:uuid}. */
    @Nullable
    public static String lineKind(@Nullable String insertion) {
        if (insertion == null || !insertion.startsWith(LINE_MARKER)) return null;
        String rest = insertion.substring(LINE_MARKER.length());
        int colon = rest.indexOf(':');
        // An empty kind ("ranks:line::<uuid>") or a missing colon gives null.
        return colon > 0 ? rest.substring(0, colon) : null;
    }
}
