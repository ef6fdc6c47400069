package com.solvinix.social;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/**
 * La bombe sur 3 niveaux (Petite +25 % / Moyenne +75 % / Grosse ×3) en ligne
 * de chat : icône + nom, le hover décrit le niveau et porte le marqueur du niveau.
 */
public final class BombLine {

    private BombLine() {}

    /** Marqueur (insertion de l'infobulle) → niveau de bombe. */
    public static final String MARKER = "ranks:bomb:";

    /**
     * NAMES, TAGS, COLORS and HINTS are indexed by level 0..2 and must keep three entries each.
     */
    public static final String[] NAMES = {"Petite", "Moyenne", "Grosse"};
    public static final String[] TAGS = {"+25 %", "+75 %", "+200 %"};
    /** Couleur par niveau. */
    public static final int[] COLORS = {0xFF9A2E, 0x46F05A, 0x5CFF6E};
    /** Phrase courte du niveau (hover de la ligne). */
    public static final String[] HINTS = {
            "+25 % sur le type choisi, 30 min pour tout le serveur (1 objet : une chance sur quatre d'en avoir 2)",
            "+75 % sur le type choisi, 30 min pour tout le serveur (1 objet : trois chances sur quatre d'en avoir 2)",
            "Le type choisi est triple 30 min pour tout le serveur, + une caisse de vote pour chaque joueur connecte"
    };

    // --- Infobulle ----------------------------------------------------------

    private static Component hover(int power) {
        // Clamps to 0..2 so the array reads stay in range. Any other value maps to the nearest
        // level.
        int p = Math.max(0, Math.min(2, power));
        return Component.literal("Bombe " + NAMES[p] + " " + TAGS[p])
                .withStyle(s -> s.withColor(COLORS[p]).withBold(true).withInsertion(MARKER + p))
                .append(Component.literal("\n" + HINTS[p]
                        + "\nPeche, butin ou XP des monstres et animaux, minerais"
                        + " : au choix en la lancant")
                        .withStyle(s -> s.withColor(0xAAAAAA).withBold(false)));
    }

    /** Ligne icône + nom de la bombe ; label remplace le nom, null → "Bombe <niveau> <tag>". */
    public static MutableComponent tag(int power, @Nullable String label) {
        int p = Math.max(0, Math.min(2, power));
        // The icon and the name share one hover, so fromStyle finds the level from either part of
        // the line.
        HoverEvent he = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover(p));
        MutableComponent icon = Component.literal("\uE200").withStyle(s -> s
                .withFont(LootLine.ICON_FONT).withHoverEvent(he));
        // A custom label only replaces the visible name. The hover still shows the real level.
        MutableComponent name = Component.literal(label != null ? label : "Bombe " + NAMES[p] + " " + TAGS[p])
                .withStyle(s -> s.withColor(COLORS[p]).withHoverEvent(he));
        return Component.empty().append(icon).append(name);
    }

    /** Niveau encodé dans le style de la ligne (infobulle), sinon -1. */
    public static int fromStyle(@Nullable Style style) {
        if (style == null || style.getHoverEvent() == null) return -1;
        // The level is read from the hover text's own style, where hover() placed the marker.
        Component hover = style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        String ins = hover != null ? hover.getStyle().getInsertion() : null;
        if (ins == null || !ins.startsWith(MARKER)) return -1;
        try {
            // The insertion can be any text, so the parsed value is range-checked as well as
            // parsed.
            int p = Integer.parseInt(ins.substring(MARKER.length()).trim());
            return p >= 0 && p <= 2 ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
