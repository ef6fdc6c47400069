package com.solvinix.client.tab;

import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Couleurs et mise en forme du texte de la liste des joueurs côté client : encres, seuils de
 * couleur des indicateurs, libellés de grade et petites capitales.
 */
public final class TabText {

    private TabText() {}

    // -- couleurs --------------------------------------------------------------------
    public static final int PANEL_BG     = 0xDB0C0E12;
    public static final int STRIPE       = 0x0AFFFFFF;

    public static final int PLATE_BG     = 0xFF1A1610;
    public static final int NAME         = 0xECE8DF;

    /** Encre foncée, utilisée sur les fonds clairs (voir {@link #ink}). */
    public static final int PILL_TEXT    = 0x1A1206;

    /** Or brassé : cadres d'accent et séparateurs. */
    public static final int BRASS        = 0xFFB8862F;
    public static final int GOLD         = 0xF2C14E;
    public static final int INFO         = 0xC9CCD1;

    /** Plaque d'un membre du staff. */
    public static final int STAFF_BG     = 0xFFE05A4A;
    public static final int STAFF_TEXT   = 0xFFFFFF;
    /** Nom d'un membre du staff. */
    public static final int STAFF_NAME   = 0xFF8A7A;

    /** Fond de la pastille de jauge. */
    public static final int PILL_BG      = 0xFF14161B;
    public static final int PILL_DIGITS  = 0xF0ECE4;
    // Encre d'un joueur dont le nom n'est pas encore connu.
    public static final int UNKNOWN_NAME = 0xB8B2A7;

    /** Couleur des noms, selon la charte active. */
    public static int name() {
        return TabStyle.charte ? 0xF4F1EB : NAME;
    }

    /** Couleur d'un palier numérique. */
    public static int trancheColor(int tranche) {
        // Checked from the highest level down, so 25 gets gold and 30 or more gets cyan.
        if (tranche >= 30) return 0x7FE7F2;
        if (tranche >= 20) return GOLD & 0xFFFFFF;
        if (tranche >= 10) return 0xE8804F;
        return 0xB8B2A7;
    }

    /**
     * Éclaircit une couleur vers le blanc juste assez pour que sa luma atteigne le seuil ;
     * une couleur déjà assez claire est rendue telle quelle.
     */
    public static int lift(int rgb, int threshold) {
        // Alpha is dropped here, so a lifted result never carries an alpha byte, while the early
        // return keeps the input's upper bits.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        double L = 0.299 * r + 0.587 * g + 0.114 * b;       // luma BT.601
        if (L >= threshold) return rgb;                     // assez clair, on n'y touche pas
        // The luma weights sum to 1, so moving each channel toward 255 by the fraction t raises L
        // by exactly (255 - L) * t and lands it on the threshold. For 0x202020 with a threshold of
        // 120: L = 32, t = 88 / 223 ≈ 0.395, and each channel becomes 120. The threshold must not
        // exceed 255, or t passes 1 and channels overflow into the neighbouring byte.
        double t = (threshold - L) / (255 - L);             // taux qui amène L au seuil
        r = (int) Math.round(r + (255 - r) * t);
        g = (int) Math.round(g + (255 - g) * t);
        b = (int) Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Couleur d'un rang VIP, {@code -1} si aucun. */
    public static int vipColor(VipTier t) {
        if (t == null) return -1;
        int rgb = switch (t) {
            case PATRON       -> 0xC084FC;
            case BIENFAITEUR  -> 0xE879F9;
            case MECENE       -> 0xF472B6;
            // Tiers not listed here also get -1, the same as null.
            default           -> -1;
        };
        return rgb;
    }

    /**
     * Couleur de grade : la couleur propre éclaircie si elle est fournie, sinon la couleur du
     * palier. {@code -1} = pas de couleur propre.
     */
    public static int gradeColor(int tranche, int signed) {
        // Any negative value means no own colour, not just -1. The colour is masked to 24 bits
        // before it is lifted to a luma of 120.
        return signed >= 0 ? lift(signed & 0xFFFFFF, 120) : trancheColor(tranche);
    }

    /** Encre lisible sur le fond donné : foncée sur fond clair, blanche sinon. */
    public static int ink(int bg) {
        int r = bg >> 16 & 0xFF, g = bg >> 8 & 0xFF, b = bg & 0xFF;
        double L = 0.299 * r + 0.587 * g + 0.114 * b;   // luma BT.601
        // The comparison is strict, so a luma of exactly 150 still gets white ink. The alpha of bg
        // is ignored.
        return L > 150 ? PILL_TEXT : 0xFFFFFF;
    }

    /** Latence : sous 75 ms, sous 150 ms, au-delà. */
    public static int pingColor(int ms) {
        // Upper bounds are exclusive: 75 ms falls in the middle band and 150 ms in the last.
        if (TabStyle.charte) return ms < 75 ? 0x5AB885 : ms < 150 ? 0xE3B65A : 0xC0392B;
        if (ms < 75) return 0x7BD36B;
        if (ms < 150) return 0xE8C84A;
        return 0xE05A4A;
    }

    /** TPS serveur : sous 10, sous 17, au-delà. */
    public static int tpsColor(float tps) {
        // This scale is reversed, since low TPS is the bad end. 17 counts as good.
        if (TabStyle.charte) return tps < 10f ? 0xC0392B : tps < 17f ? 0xE3B65A : 0x5AB885;
        if (tps < 10f) return 0xE05A4A;
        if (tps < 17f) return 0xE8C84A;
        return 0x7BD36B;
    }

    /** Bombe : sans charge, une charge, plusieurs. */
    public static int bombColor(int charges) {
        // Negative counts are treated as no charge.
        return charges <= 0 ? 0xFF9A2E : charges == 1 ? 0xE8C84A : 0x5CFF6E;
    }

    /** Durée d'AFK : jusqu'à 15 min, jusqu'à 60 min, au-delà. */
    public static int afkColor(int minutes) {
        // Bounds are inclusive: 15 minutes is still the first band and 60 the second.
        if (TabStyle.charte) return minutes <= 15 ? 0x5AB885 : minutes <= 60 ? 0xB4552A : 0xC0392B;
        if (minutes <= 15) return 0x7BD36B;
        if (minutes <= 60) return 0xE8904A;
        return 0xE05A4A;
    }

    // -- libellés de grade ---------------------------------------------------------------
    /** Clé de traduction du libellé d'un grade du staff, {@code null} hors staff. */
    public static String labelKey(StaffRank r) {
        // Non-staff ranks return null before the switch. The default branch covers staff ranks
        // that have no key.
        if (r == null || !r.isStaff()) return null;
        return switch (r) {
            case HELPER -> "ranks.tab.role.helper";
            case MODERATEUR -> "ranks.tab.role.moderateur";
            case DEVELOPPEUR -> "ranks.tab.role.developpeur";
            case ADMIN -> "ranks.tab.role.admin";
            case FONDATEUR -> "ranks.tab.role.fondateur";
            default -> null;
        };
    }

    /** Libellé court de secours si la clé n'est pas traduite. */
    public static String labelFallback(StaffRank r) {
        // Unlike labelKey, this does not check isStaff(). Ranks without an abbreviation give "".
        if (r == null) return "";
        return switch (r) {
            case HELPER -> "HLP";
            case MODERATEUR -> "MOD";
            case DEVELOPPEUR -> "DEV";
            case ADMIN -> "ADM";
            case FONDATEUR -> "FON";
            default -> "";
        };
    }

    // -- petites capitales --------------------------------------------------------------
    /** Caractères disponibles en petites capitales. */
    private static final String MINI =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'-_/+&()#%*=<>[]|";
    /** Point médian. */
    public static final char MIDDOT = '·';
    public static final char ELLIPSIS = '…';
    /** Glyphes privés de la police : l'engrenage et le « ms » du ping. */
    public static final char GEAR = '\uE000';
    public static final char MS   = '\uE001';

    /**
     * Prépare un texte pour les petites capitales : majuscules sans accents, Œ et Æ dépliés,
     * blancs fusionnés en une seule espace, caractères non couverts supprimés.
     */
    public static String mini(String s) {
        if (s == null || s.isEmpty()) return "";
        // NFD splits accented letters into a base letter plus a combining mark, and the mark is
        // then dropped as uncovered, so É becomes E. ROOT avoids locale-specific case mapping. Œ
        // and Æ do not decompose, hence the explicit cases below.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == ' ' || Character.isWhitespace(c)) {
                // Leading blanks are dropped because the builder is still empty, and runs of
                // blanks collapse to one space.
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                continue;
            }
            if (MINI.indexOf(c) >= 0 || c == MIDDOT || c == ELLIPSIS || c == GEAR || c == MS) {
                b.append(c);
            } else if (c == '\u0152') {
                b.append("OE");
            } else if (c == '\u00C6') {
                b.append("AE");
            }
        }
        // A trailing space left by the loop is trimmed. For example, "  élan  vital " becomes
        // "ELAN VITAL".
        int e = b.length();
        while (e > 0 && b.charAt(e - 1) == ' ') e--;
        return b.substring(0, e);
    }

}
