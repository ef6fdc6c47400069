package com.solvinix.client.fx;

import com.solvinix.data.PremiumCatalog;

/**
 * Centralised framing so each effect is shown at the same visual size in its preview slot:
 * every effect kind has its own bounds, which are fitted into the slot.
 */
public final class FxFraming {
    /** Fraction of the slot the fitted bounds occupy (leaves a small margin). */
    public static final float FILL = 0.92f;

    private FxFraming() {}

    /** Bounding box of the visible effect relative to the feet node (x as-is; y feet→head). */
    public record Bounds(float left, float right, float bottom, float top) {
        public float width() { return right - left; }
        public float height() { return top - bottom; }
    }

    /** Humanoid player footprint (the generic whole-body fallback). */
    public static final Bounds FIGURE = new Bounds(-0.5f, 0.5f, -0.3f, 1.8f);

    /** Footprint of an effect {@code kind}/{@code id}, so it fills the preview slot. Generous for
     *  effects that spread beyond the body. */
    public static Bounds of(PremiumCatalog.Kind kind, String id) {
        // Bounds are in feet-node units. KILL extends to the right and TRAIL to the left, so
        // neither is centred on the feet.
        return switch (kind) {
            case KILL -> new Bounds(-0.6f, 2.7f, -0.4f, 2.7f);
            case TRAIL -> new Bounds(-2.6f, 0.6f, -0.4f, 2.2f);
            // The id only matters for BODY. Any other BODY id gets the default box.
            case BODY -> switch (id) {
                case "diademe" -> new Bounds(-0.75f, 0.75f, -0.3f, 2.35f);
                case "prem_nuage" -> new Bounds(-0.75f, 0.75f, -0.3f, 2.6f);
                default -> new Bounds(-0.95f, 0.95f, -0.35f, 1.95f);
            };
            case GROUND -> new Bounds(-1.3f, 1.3f, -0.62f, 1.85f);
            default -> FIGURE;
        };
    }

    /** Scale that maps {@code b} to fill {@code w}x{@code h} by its own proportions. */
    public static float scale(Bounds b, int w, int h) {
        // Taking the min fits the whole box in both axes, but scale never goes below 0.5. For a
        // 100x100 slot, FIGURE gives min(92 / 1, 92 / 2.1) ≈ 43.8.
        return Math.max(0.5f, Math.min((w * FILL) / b.width(), (h * FILL) / b.height()));
    }

    /** Feet x so the bounds are horizontally centred in the {@code w}-wide slot. */
    public static float feetX(Bounds b, int x1, int w, float scale) {
        // Shifts by the scaled box centre. FIGURE is centred on x = 0, so its feet sit at the slot
        // centre.
        return x1 + w / 2f - scale * (b.left() + b.right()) / 2f;
    }

    /** Feet y so the bounds are vertically centred in the {@code h}-tall slot (+y goes DOWN). */
    public static float feetY(Bounds b, int y1, int h, float scale) {
        // Adds rather than subtracts because screen y grows downward. FIGURE's centre is 0.75 up,
        // so at scale 43.8 in a 100-tall slot the feet land at y1 + 82.9.
        return y1 + h / 2f + scale * (b.bottom() + b.top()) / 2f;
    }
}
