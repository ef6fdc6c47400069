package com.solvinix.social;

import com.solvinix.data.PlayerRankData;
import com.solvinix.data.VipTier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Niveau d'anciennete des soutiens VIP (Bronze/Or/Diamant a 3/6/12 mois)
 * et marque VIP correspondante.
 */
public final class SupporterBadge {

    private SupporterBadge() {
    }

    /** Mois requis pour chaque niveau, dans l'ordre (Bronze, Or, Diamant). */
    public static final int[] MONTHS = {3, 6, 12};
    private static final String[] NAMES = {"Bronze", "Or", "Diamant"};

    /** 1..3 d'apres les mois ; 0 = aucun niveau. */
    public static int level(int months) {
        // Scanning from the highest threshold down makes the first match the highest level
        // reached. Example: 7 months gives 2 (Or), and 2 or fewer months gives 0.
        for (int i = MONTHS.length - 1; i >= 0; i--) {
            if (months >= MONTHS[i]) return i + 1;
        }
        return 0;
    }

    /** Niveau affiche : 0 sans VIP actif (aucun tier, ou expire). */
    public static int shownLevel(@Nullable PlayerRankData d) {
        // Months already earned are hidden while the VIP has no tier or has expired.
        if (d == null || d.getVipTier() == VipTier.NONE || d.isVipExpired()) return 0;
        return level(d.getSupporterMonths());
    }

    public static String levelName(int level) {
        // Any level outside 1..3, including 0, gives an empty name.
        return level >= 1 && level <= 3 ? NAMES[level - 1] : "";
    }

    /**
     * Marque VIP : glyphe du tier au niveau de soutien affiche, sinon l'icone
     * du tier. {@code null} = rien a montrer.
     */
    @Nullable
    public static MutableComponent vipMark(@Nullable PlayerRankData d,
                                           @Nullable Style base) {
        if (d == null) return null;
        VipTier tier = d.getVipTier();
        if (tier == VipTier.NONE) return null;
        // This is null for an unpaid tier or level 0, which falls back to the tier icon.
        String g = glyph(tier, shownLevel(d));
        if (g == null) {
            // Pas de glyphe de niveau : icone du tier.
            RankGlyphs.Icon icon = RankGlyphs.vip(tier);
            if (icon == null) return null;
            return base == null ? RankGlyphs.component(icon) : RankGlyphs.component(icon, base);
        }
        // Police des glyphes, en blanc, sans gras ni italique.
        Style s = (base == null ? Style.EMPTY : base)
                .withFont(RankGlyphs.FONT)
                .withColor(TextColor.fromRgb(0xFFFFFF))
                .withBold(false)
                .withItalic(false);
        return Component.literal(g).setStyle(s);
    }

    /** Premier point de code des glyphes de soutien (3 niveaux par tier payant). */
    public static final int FIRST_CODEPOINT = 0xE280;

    /** Glyphe du tier payant au niveau donne, ou {@code null}. */
    @Nullable
    private static String glyph(VipTier tier, int level) {
        int g = switch (tier) {
            case MECENE -> 0;
            case BIENFAITEUR -> 1;
            case PATRON -> 2;
            default -> -1;
        };
        // Each paid tier owns three consecutive code points. Example: PATRON at level 3 gives
        // 0xE280 + 6 + 2 = 0xE288. All of them stay below 0xFFFF, so a single char holds them.
        return g >= 0 && level >= 1 && level <= 3
                ? String.valueOf((char) (FIRST_CODEPOINT + g * 3 + (level - 1))) : null;
    }
}
