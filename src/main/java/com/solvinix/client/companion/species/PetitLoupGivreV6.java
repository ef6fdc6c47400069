package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.paint.Mat;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.client.companion.paint.PixelPainter;

import java.util.Map;

/**
 * Petit loup — variantes {@code petit_loup_givre} (défaut) · {@code petit_loup_nuit}
 * · {@code petit_loup_aurore}, bâties sur {@link CanidPupV6}. Ajoute un <b>éclat de givre</b> au bout de la
 * queue, teinté de l'accent de la robe.
 */
public final class PetitLoupGivreV6 extends CanidPupV6 {

    /** Givre : fourrure bleutée, selle gris-bleu, ventre de neige, rime glacée. */
    public static final Coat GIVRE = new Coat(
            Mat.fur("frostPupFur", 0x8C96AA, 0xA0AABC, 0xB2BCCC, 0xC4CCDA, 0xD8DEE8),
            Mat.fur("frostPupSaddle", 0x5C687E, 0x6A768C, 0x78849A, 0x8692A6, 0x98A4B6),
            Mat.SNOW,
            Mat.fur("frostRime", 0x5E8CB0, 0x78A8CC, 0x96C4E2, 0xBCE0F4, 0xE8F8FF),
            0x4AA8E0, false, 0);

    /** Nuit : fourrure presque noire, ventre crème, rime bleu nuit et lueur. */
    public static final Coat NUIT = new Coat(
            Mat.fur("nightPupFur", 0x222A3C, 0x2C3448, 0x363F54, 0x424C62, 0x525C74),
            Mat.fur("nightPupSaddle", 0x12161F, 0x181D28, 0x1E2432, 0x262C3C, 0x30384A),
            Mat.fur("nightPupCream", 0x5E6A80, 0x707C92, 0x8490A4, 0x98A4B8, 0xB0BACA),
            Mat.fur("nightRime", 0x1E6A90, 0x2E92B8, 0x4CC0E0, 0x8FF6FF, 0xE0FFFF),
            0x8FF6FF, true, 0x5CEBFF);

    /** Aurore : fourrure bleu sombre, ventre crème, rime verte et lueur. */
    public static final Coat AURORE = new Coat(
            Mat.fur("polarPupFur", 0x18243A, 0x202E46, 0x2A3A54, 0x354864, 0x445A78),
            Mat.fur("polarPupSaddle", 0x0C1220, 0x111A2A, 0x172234, 0x1E2C40, 0x283850),
            Mat.fur("polarPupCream", 0x8AA0B4, 0xA2B8C8, 0xBCD0DC, 0xD4E6EE, 0xEEF8FC),
            Mat.fur("auroraRime", 0x1A7A62, 0x28A684, 0x40D6A6, 0x7CF6C8, 0xD8FFF0),
            0x5CFFB0, true, 0x5CFFB0);

    public static final Map<String, Coat> COATS = Map.of(
            "petit_loup_givre", GIVRE, "petit_loup_nuit", NUIT, "petit_loup_aurore", AURORE);

    /**
     * Set in defineExtras and read by paintExtras, so the model must be defined before it is
     * painted.
     */
    private Cube shard;

    public PetitLoupGivreV6() {
        super("petit_loup_givre");
    }

    @Override
    protected Coat coatOf(String companionId, int[] pal) {
        // A named variant always wins over the palette. The null check is needed because a Map.of
        // map throws on get(null).
        Coat c = companionId == null ? null : COATS.get(companionId);
        if (c != null) return c;
        // Palettes with fewer than five entries, or none, fall back to the frost coat rather than
        // a partly derived one.
        if (pal != null && pal.length >= 5) return derived(pal);
        return GIVRE;
    }

    @Override
    protected void defineExtras(CompanionModel m) {
        // Éclat de givre accroché au 3e segment de la première queue, incliné vers l'arrière.
        shard = tails[0][2].child("shard", 0, 0.5f, -3).rot(-50, 0, 0)
                .cube("shard", -0.5f, -0.5f, -2, 1, 1, 2);
    }

    @Override
    protected void paintExtras(Painter p, PixelPainter x, Coat c, boolean battle) {
        // Éclat : accent vif, auto-lumineux quand la lueur est active.
        p.fill(shard, t -> {
            // Glow is set only in battle, at tone 3 of the accent with 0.8 alpha; outside battle
            // the shard is plain accent.
            if (battle) { t.glow = c.accent().tone(3); t.glowA = 0.8f; }
            return x.c(c.accent(), t, 1);
        });
    }
}
