package com.solvinix.social;

import com.solvinix.data.Reputation;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * Pictos de grade, rôle, réputation et distinctions : des glyphes de la font
 * bitmap {@code ranks:rank_icons}.
 *
 * Les glyphes de rôle se composent de trois couches (support teinté, négatif
 * et relief blancs, cf. [role]) ; les autres pictos sont un glyphe blanc.
 */
public final class RankGlyphs {

    private RankGlyphs() {}

    /** Font bitmap des pictos. */
    public static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("ranks", "rank_icons");

    /** Premier codepoint de la feuille ; chaque icône est décalée de son ordinal. */
    public static final int FIRST_CODEPOINT = 0xE200;

    /** Style nu des glyphes : font seule, blanc (cf. [#component(Icon)]). */
    private static final Style GLYPH = Style.EMPTY.withFont(FONT).withColor(TextColor.fromRgb(0xFFFFFF)).withBold(false).withItalic(false);

    /** Chaque icône occupe son propre slot de la feuille. */
    public enum Icon {
        /**
         * The declaration order is the order of the font sheet, because each slot is
         * FIRST_CODEPOINT + ordinal. Add new icons only at the end, since inserting or reordering
         * shifts every later glyph.
         */
        STAFF_HELPER, STAFF_MODERATEUR, STAFF_ADMIN,
        VIP_MECENE, VIP_BIENFAITEUR, VIP_PATRON,
        /* GRADE_1..10 — les 10 paliers de phase */
        GRADE_1, GRADE_2, GRADE_3, GRADE_4, GRADE_5,
        GRADE_6, GRADE_7, GRADE_8, GRADE_9, GRADE_10,
        REP_NONE, REP_ESTIME, REP_CONFIANCE, REP_PILIER, REP_LEGENDE,
        STAFF_DEVELOPPEUR, STAFF_FONDATEUR, STAFF_BUILDER,
        VILLAGE_AUBERGISTE, VILLAGE_MARCHAND, VILLAGE_GARDE,
        VILLAGE_ARPENTEUR, VILLAGE_MENESTREL, VILLAGE_FACTEUR,
        VILLAGE_PARRAIN, VILLAGE_JUGE,
        LAUREL_OR, LAUREL_ARGENT, LAUREL_BRONZE,
        MARRIED,
        BOMB_PETITE, BOMB_MOYENNE, BOMB_GROSSE;

        /** Index de silhouette de rôle (0..5 dans l'ordre de {@link #ROLE_SHAPES}),
         *  {@code -1} si ce n'est pas un glyphe de rôle. */
        public int roleShape() {
            // The returned index is also the offset added to the four ROLE_*_CP ranges in
            // role(...).
            for (int i = 0; i < ROLE_SHAPES.length; i++) {
                if (ROLE_SHAPES[i] == this) return i;
            }
            return -1;
        }

        /** Slot dans la feuille (l'ordinal). */
        public int slot() { return ordinal(); }

        /** Le glyphe nu de l'icône. */
        public String glyph() { return glyph; }

        /**
         * The 39 icons span 0xE200..0xE226. GRADE_1 (ordinal 6) is 0xE206. Staying below
         * ROLE_BODY_CP (0xE240) limits the enum to 64 icons.
         */
        private final String glyph = String.valueOf((char) (FIRST_CODEPOINT + ordinal()));
    }

    /** Icônes de rôle, dans l'ordre de leurs silhouettes. */
    public static final Icon[] ROLE_SHAPES = {
            Icon.STAFF_HELPER, Icon.STAFF_MODERATEUR, Icon.STAFF_ADMIN,
            Icon.STAFF_DEVELOPPEUR, Icon.STAFF_FONDATEUR, Icon.STAFF_BUILDER,
    };

    /** Débuts des plages de la feuille des glyphes de rôle : support, relief
     *  clair, relief sombre et négatif (cf. [role]). */
    public static final int ROLE_BODY_CP = 0xE240;
    /**
     * The layer ranges are 0x10 apart, so each layer holds at most 16 shapes; 6 are used.
     */
    public static final int ROLE_LIGHT_CP = 0xE250;
    public static final int ROLE_DARK_CP = 0xE260;
    public static final int ROLE_NEG_CP = 0xE270;

    /** Rang de staff associé à chaque silhouette, dans l'ordre de {@link #ROLE_SHAPES}. */
    private static final StaffRank[] SHAPE_ROLE = {
            StaffRank.HELPER, StaffRank.MODERATEUR, StaffRank.ADMIN,
            StaffRank.DEVELOPPEUR, StaffRank.FONDATEUR, StaffRank.BUILDER,
    };

    /** Couleur du rang associé à la silhouette {@code shape}, blanc hors plage. */
    public static int shapeColor(int shape) {
        // SHAPE_ROLE must stay parallel to ROLE_SHAPES, because shape indexes both arrays.
        return shape >= 0 && shape < SHAPE_ROLE.length ? SHAPE_ROLE[shape].getColor()
                : 0xFFFFFF;
    }

    /* ================= Résolution ================= */

    @Nullable
    public static Icon staff(@Nullable StaffRank rank) {
        if (rank == null) return null;
        // The switch is on rank.iconRank(), not on the rank itself. Any rank whose iconRank is
        // outside these six has no icon.
        return switch (rank.iconRank()) {
            case HELPER -> Icon.STAFF_HELPER;
            case MODERATEUR -> Icon.STAFF_MODERATEUR;
            case ADMIN -> Icon.STAFF_ADMIN;
            case DEVELOPPEUR -> Icon.STAFF_DEVELOPPEUR;
            case FONDATEUR -> Icon.STAFF_FONDATEUR;
            case BUILDER -> Icon.STAFF_BUILDER;
            default -> null;
        };
    }

    @Nullable
    public static Icon vip(@Nullable VipTier tier) {
        if (tier == null) return null;
        return switch (tier) {
            case MECENE -> Icon.VIP_MECENE;
            case BIENFAITEUR -> Icon.VIP_BIENFAITEUR;
            case PATRON -> Icon.VIP_PATRON;
            default -> null;
        };
    }

    public static Icon phase(int phase) {
        // This relies on GRADE_1..GRADE_10 being contiguous. phase is clamped to 1..10, so 0 gives
        // GRADE_1, 12 gives GRADE_10, and 3 gives ordinal 6 + 2, which is GRADE_3.
        return Icon.values()[Icon.GRADE_1.ordinal() + Math.max(1, Math.min(10, phase)) - 1];
    }

    @Nullable
    public static Icon village(@Nullable String roleId) {
        if (roleId == null) return null;
        return switch (roleId) {
            case "aubergiste" -> Icon.VILLAGE_AUBERGISTE;
            case "marchand" -> Icon.VILLAGE_MARCHAND;
            case "garde" -> Icon.VILLAGE_GARDE;
            case "arpenteur" -> Icon.VILLAGE_ARPENTEUR;
            case "menestrel" -> Icon.VILLAGE_MENESTREL;
            case "facteur" -> Icon.VILLAGE_FACTEUR;
            case "parrain" -> Icon.VILLAGE_PARRAIN;
            case "juge" -> Icon.VILLAGE_JUGE;
            default -> null;
        };
    }

    public static Icon bomb(int power) {
        // Negative power maps to BOMB_PETITE, and any power of 2 or more maps to BOMB_GROSSE.
        return power <= 0 ? Icon.BOMB_PETITE : power == 1 ? Icon.BOMB_MOYENNE : Icon.BOMB_GROSSE;
    }

    @Nullable
    public static Icon laurel(int rank) {
        // Only ranks 1 to 3 have a laurel. Every other rank returns null.
        return rank == 1 ? Icon.LAUREL_OR : rank == 2 ? Icon.LAUREL_ARGENT : rank == 3 ? Icon.LAUREL_BRONZE : null;
    }

    /** Icône du palier de réputation (plafonné au cinquième). */
    public static Icon reputation(int reputation) {
        // This relies on REP_NONE..REP_LEGENDE being contiguous. Tiers above index 4 all show
        // REP_LEGENDE.
        int i = Math.min(4, Reputation.tierIndex(reputation));
        return Icon.values()[Icon.REP_NONE.ordinal() + i];
    }

    /* ================= Composants ================= */

    /** Glyphe blanc seul ; un glyphe de rôle prend la couleur de sa silhouette. */
    public static MutableComponent component(Icon icon) {
        // A role icon is not a single glyph, so it goes through role(...) as a three-layer
        // component.
        if (icon.roleShape() >= 0) return role(icon.roleShape(), shapeColor(icon.roleShape()), Style.EMPTY);
        return Component.literal(icon.glyph()).setStyle(GLYPH);
    }

    /** Glyphe blanc posé sur le style de base ; un glyphe de rôle prend la
     *  couleur de sa silhouette. */
    public static MutableComponent component(Icon icon, Style base) {
        if (icon.roleShape() >= 0) return role(icon.roleShape(), shapeColor(icon.roleShape()), base);
        return Component.literal(icon.glyph()).setStyle(iconStyle(base, 0xFFFFFF));
    }

    /** Comme {@link #component(Icon, Style)}, mais un glyphe de rôle est teinté
     *  de {@code rankColor} ; les autres restent blancs. */
    public static MutableComponent component(Icon icon, int rankColor, Style base) {
        if (icon.roleShape() >= 0) return role(icon.roleShape(), rankColor, base);
        return Component.literal(icon.glyph()).setStyle(iconStyle(base, 0xFFFFFF));
    }

    /** Picto de rôle seul, dans la couleur du rang ; vide si le rang n'a pas d'icône. */
    public static MutableComponent staffComponent(@Nullable StaffRank rank) {
        Icon icon = staff(rank);
        // rank is non-null here, because staff(null) returns null. The tint comes from
        // rank.getColor(), not from the colour of its iconRank.
        return icon == null ? Component.empty() : role(icon.roleShape(), rank.getColor(), Style.EMPTY);
    }

    /** Trio de rôle : support teinté de {@code rankColor} (cf. {@link RoleIconPalette}),
     *  puis négatif et relief en blanc ; le relief clair ou sombre est choisi
     *  selon la teinte du support. */
    public static MutableComponent role(int shape, int rankColor, Style base) {
        int fill = RoleIconPalette.tint(rankColor);
        // The shading range is chosen from the tinted fill, not from rankColor. All three layers
        // use the same shape offset in their own range.
        int shadingFont = RoleIconPalette.darkInk(fill) ? ROLE_DARK_CP : ROLE_LIGHT_CP;
        return Component.empty()
                .append(Component.literal(String.valueOf((char) (ROLE_BODY_CP + shape))).setStyle(iconStyle(base, fill)))
                .append(Component.literal(String.valueOf((char) (ROLE_NEG_CP + shape))).setStyle(iconStyle(base, 0xFFFFFF)))
                .append(Component.literal(String.valueOf((char) (shadingFont + shape))).setStyle(iconStyle(base, 0xFFFFFF)));
    }

    /** Le style de base, sur la font des pictos, coloré, sans gras ni italique. */
    private static Style iconStyle(Style base, int rgb) {
        // Masking drops any alpha bits. Bold and italic are cleared so that a bold or italic base
        // style cannot alter the glyph.
        return base.withFont(FONT).withColor(TextColor.fromRgb(rgb & 0xFFFFFF)).withBold(false).withItalic(false);
    }

    /** Le style utilise-t-il la font des pictos ? */
    public static boolean isIconStyle(@Nullable Style s) {
        // Detection relies on the font alone, so any text styled with FONT counts as an icon.
        return s != null && FONT.equals(s.getFont());
    }
}
