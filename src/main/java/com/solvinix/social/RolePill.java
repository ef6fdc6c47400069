package com.solvinix.social;

import com.solvinix.data.StaffRank;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Pastille du grade de staff affichee devant le nom : couleurs, label et
 * geometrie partagees par les rendus.
 */
public final class RolePill {
    private RolePill() {
    }

    /** Ordre d'affichage des grades de staff. */
    public static final StaffRank[] PRIORITY = {
            StaffRank.FONDATEUR, StaffRank.ADMIN, StaffRank.DEVELOPPEUR,
            StaffRank.MODERATEUR, StaffRank.HELPER, StaffRank.BUILDER};

    /** Espace entre la pastille et le nom (px GUI). */
    public static final float GAP = 2f;

    /** Taille de l'embleme (px GUI). */
    public static final float EMBLEM = 7f;

    /** Marge interne de la pastille, et espace entre l'embleme et le label. */
    public static final float PAD = 1f, EMBLEM_GAP = 1.5f;

    /** Bordure de la pastille. */
    public static final float BORDER = 0.5f;

    /** Couleur de fond de la pastille. */
    public static final int BG = 0x14110C;

    /** Vrai si le grade a un glyphe de staff. */
    public static boolean has(StaffRank r) {
        return r != null && r != StaffRank.NONE && RankGlyphs.staff(r) != null;
    }

    /** Teinte de la pastille ; -1 sans pastille. */
    public static int color(StaffRank r) {
        // The mask drops the alpha byte, so a real colour is never negative and -1 cannot be
        // mistaken for one.
        return has(r) ? r.getColor() & 0xFFFFFF : -1;
    }

    /**
     * Couleur du texte : la teinte du grade, eclaircie vers le blanc si sa
     * luminance est sous 120 ; blanc sans pastille.
     */
    public static int textColor(StaffRank r) {
        int c = color(r);
        if (c < 0) {
            return 0xFFFFFF;
        }
        int red = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        double l = 0.299 * red + 0.587 * g + 0.114 * b;
        if (l >= 120) {
            return c;
        }
        // t is the fraction toward white that lifts the luma to exactly 120, because l + (255 - l)
        // * t = 120. Example: 0x202020 has l=32 and t≈0.395, giving 0x787878.
        double t = (120 - l) / (255 - l);
        return ((int) Math.round(red + (255 - red) * t) << 16)
                | ((int) Math.round(g + (255 - g) * t) << 8)
                | (int) Math.round(b + (255 - b) * t);
    }

    /**
     * Label de la pastille : nom edite du grade (sans accents, en majuscules)
     * s'il differe du defaut, sinon un nom court par defaut.
     */
    public static String label(StaffRank r) {
        if (!has(r)) {
            return "";
        }
        String edited = r.getDisplayName();
        // A null, blank or unchanged display name falls back to the short names below.
        if (edited != null && !edited.equals(r.getDefaultDisplayName())
                && !edited.isBlank()) {
            // NFD splits accented letters into a base letter plus combining marks, and \p{M} then
            // strips the marks. Locale.ROOT keeps the upper-casing independent of the server
            // locale.
            return Normalizer.normalize(edited.strip(), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        }
        return switch (r) {
            case FONDATEUR -> "FONDATEUR";
            case ADMIN -> "ADMIN";
            case DEVELOPPEUR -> "DEV";
            case MODERATEUR -> "MODO";
            case HELPER -> "HELPER";
            case BUILDER -> "BUILDER";
            default -> "";
        };
    }

    /** Largeur totale de la pastille (marges, embleme, label, bordure). */
    public static float pillWidth(float nameW) {
        // Example: nameW 20 gives 1 + 7 + 1.5 + 20 + 1 + 0.5 = 31.
        return PAD + EMBLEM + EMBLEM_GAP + nameW + PAD + BORDER;
    }

    /** Largeur de la ligne pastille + nom ; {@code pillW} 0 = sans pastille. */
    public static float lineWidth(float textW, float pillW) {
        // A pill width of 0 or less means no pill and no gap.
        return pillW > 0 ? pillW + GAP + textW : textW;
    }

    /** X de la pastille pour une ligne centree sur 0. */
    public static float pillX(float textW, float pillW) {
        return -lineWidth(textW, pillW) / 2f;
    }

    /** X du texte pour une ligne centree sur 0. */
    public static float textX(float textW, float pillW) {
        // Example: with textW 30 and pillW 31 the line is 63 wide, pillX is -31.5 and textX is
        // 1.5.
        return pillX(textW, pillW) + (pillW > 0 ? pillW + GAP : 0f);
    }
}
