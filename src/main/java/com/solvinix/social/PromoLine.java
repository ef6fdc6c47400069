package com.solvinix.social;

import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * Encodage des promotions portées dans l'insertion du survol d'un composant.
 *
 * Promotion unique : {@code ranks:promo:<uuid>|<nom>|<fromIdx>|<toIdx>|
 * <total>|<fromName>|<fromRgb>|<fromPhase>|<toName>|<toRgb>|<toPhase>|
 * <flags>|<at>|<nextName>|<nextRgb>|<stat1>|<stat2>}.
 *
 * Regroupement : {@code ranks:promos:<count>|<accentRgb>}.
 *
 * {@link #clean} retire les séparateurs du contenu libre (noms, textes) ;
 * les RGB sont écrits en hexadécimal par le codeur.
 */
public final class PromoLine {
    private PromoLine() {}

    public static final String MARKER = "ranks:promo:";
    public static final String GROUP_MARKER = "ranks:promos:";

    /** Phase franchie pendant la promotion. */
    public static final int FLAG_PHASE = 1;
    /** Grade final = l'ultime. */
    public static final int FLAG_ULTIMATE = 2;
    /** Marque de mentorat. */
    public static final int FLAG_MENTOR = 4;

    /**
     * Une stat pré-rédigée : libellé, proportion en pour-mille (0..1000) et
     * texte à afficher tel quel.
     */
    public record Stat(String label, int permille, String text) {}

    /** Promotion décodée. */
    public record Promo(UUID uuid, String name, int fromIdx, int toIdx, int total,
                        String fromName, int fromRgb, int fromPhase,
                        String toName, int toRgb, int toPhase,
                        int flags, long at, String nextName, int nextRgb,
                        Stat stat1, Stat stat2) {
        /** Numéro du grade atteint (index + 1). */
        public int num() { return toIdx + 1; }
        /** Nombre d'échelons franchis, au moins 1. */
        public int steps() { return Math.max(1, toIdx - fromIdx); }
        public boolean phaseChange() { return (flags & FLAG_PHASE) != 0; }
        public boolean ultimate() { return (flags & FLAG_ULTIMATE) != 0; }
    }

    /** Nettoie un champ de contenu libre pour l'encodage (séparateurs remplacés). */
    public static String clean(String s) {
        if (s == null) return "";
        // Replacing the separators keeps the field count fixed: '|' splits promo fields and '~'
        // splits stat parts. For example, "A|B~C" becomes "A/B-C".
        return s.replace('|', '/').replace('~', '-');
    }

    /** Encode une stat {@code label~permille~text} (champs libres nettoyés). */
    public static String stat(String label, int permille, String text) {
        // permille is clamped to 0..1000, so 1500 is written as 1000 and -5 as 0.
        return clean(label) + "~" + Math.max(0, Math.min(1000, permille)) + "~" + clean(text);
    }

    /** Encode une promotion unique. */
    public static String encode(UUID uuid, String name, int fromIdx, int toIdx, int total,
                                String fromName, int fromRgb, int fromPhase,
                                String toName, int toRgb, int toPhase,
                                int flags, long at, String nextName, int nextRgb,
                                String stat1, String stat2) {
        // RGB values are masked to 24 bits and written as unpadded hex (0x00FF00 becomes "ff00").
        // decode parses them in base 16, so padding isn't needed.
        return MARKER + uuid + "|" + clean(name) + "|" + fromIdx + "|" + toIdx + "|" + total
                + "|" + clean(fromName) + "|" + Integer.toHexString(fromRgb & 0xFFFFFF)
                + "|" + fromPhase + "|" + clean(toName) + "|" + Integer.toHexString(toRgb & 0xFFFFFF)
                + "|" + toPhase + "|" + flags + "|" + at + "|" + clean(nextName)
                + "|" + Integer.toHexString(nextRgb & 0xFFFFFF)
                + "|" + (stat1 == null ? "" : stat1) + "|" + (stat2 == null ? "" : stat2);
    }

    /** Encode un regroupement de promotions. */
    public static String encodeGroup(int count, int rgb) {
        return GROUP_MARKER + count + "|" + Integer.toHexString(rgb & 0xFFFFFF);
    }

    /** Style de survol dont le texte porte {@code marker} en insertion. */
    public static Style hoverStyle(String marker, Component fallback) {
        // The marker is set on the root of the hover text, which is the only style that
        // insertion() reads back.
        Component root = Component.empty()
                .withStyle((UnaryOperator<Style>) s -> s.withInsertion(marker))
                .append(fallback);
        return Style.EMPTY.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, root));
    }

    /* Dernière insertion décodée : un survol répété sur la même promotion se
       réduit à une comparaison de chaînes. */
    @javax.annotation.Nullable private static String lastIns;
    /**
     * This cache is static and shared by all callers. A failed decode is cached as null too, so a
     * repeated bad insertion is not parsed again.
     */
    @javax.annotation.Nullable private static Promo lastPromo;

    /** Promotion portée par un style — mise en cache (cf. [lastPromo]). */
    @javax.annotation.Nullable
    public static Promo fromStyle(@javax.annotation.Nullable Style s) {
        String ins = insertion(s);
        if (ins == null || !ins.startsWith(MARKER)) return null;
        if (ins.equals(lastIns)) return lastPromo;
        Promo p = decode(ins);
        lastIns = ins;
        lastPromo = p;
        return p;
    }

    /** RGB d'accent d'un regroupement ou d'une promotion, {@code -1} si le
     *  style ne porte ni l'un ni l'autre. */
    public static int accent(@javax.annotation.Nullable Style s) {
        String ins = insertion(s);
        if (ins == null) return -1;
        if (ins.startsWith(GROUP_MARKER)) {
            // The -1 limit keeps trailing empty fields, so a missing colour still yields a stable
            // field count.
            String[] f = ins.substring(GROUP_MARKER.length()).split("\\|", -1);
            try {
                // A missing or unparsable group colour falls back to 0xFFD24A.
                return f.length >= 2 ? Integer.parseInt(f[1], 16) & 0xFFFFFF
                        : 0xFFD24A;
            } catch (NumberFormatException e) {
                return 0xFFD24A;
            }
        }
        if (!ins.startsWith(MARKER)) return -1;
        Promo p = decode(ins);
        // A promo marker that fails to decode gets the same fallback accent as a broken group.
        if (p == null) return 0xFFD24A;
        /* Le bit 24 signale un grade final ultime. */
        return (p.toRgb() & 0xFFFFFF) | (p.ultimate() ? 0x1000000 : 0);
    }

    /** Promotion décodée ({@code null} si la chaîne n'en porte pas une complète). */
    @javax.annotation.Nullable
    public static Promo decode(@javax.annotation.Nullable String ins) {
        if (ins == null || !ins.startsWith(MARKER)) return null;
        String[] f = ins.substring(MARKER.length()).split("\\|", -1);
        // encode always writes exactly 17 fields. Extra fields are accepted and ignored.
        if (f.length < 17) return null; // format incomplet
        try {
            return new Promo(UUID.fromString(f[0]), f[1],
                    Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                    f[5], Integer.parseInt(f[6], 16), Integer.parseInt(f[7]),
                    f[8], Integer.parseInt(f[9], 16), Integer.parseInt(f[10]),
                    Integer.parseInt(f[11]), Long.parseLong(f[12]),
                    f[13], Integer.parseInt(f[14], 16),
                    stat(f[15]), stat(f[16]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @javax.annotation.Nullable
    private static Stat stat(String s) {
        if (s == null || s.isEmpty()) return null;
        // Fewer than three parts gives no stat. The permille value is clamped again on read, like
        // in the encoder.
        String[] p = s.split("~", -1);
        if (p.length < 3) return null;
        try {
            return new Stat(p[0], Math.max(0, Math.min(1000, Integer.parseInt(p[1]))), p[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @javax.annotation.Nullable
    private static String insertion(@javax.annotation.Nullable Style s) {
        // Only a SHOW_TEXT hover can carry a marker. Any other hover action yields null.
        if (s == null || s.getHoverEvent() == null) return null;
        Component hover = s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        return hover == null ? null : hover.getStyle().getInsertion();
    }
}
