package com.solvinix.client.companion;

import com.solvinix.client.companion.species.Species;
import com.solvinix.client.companion.species.VanillaSpecies;

/** Per-species scaling. Voxel meshes are authored on a 16px frame; the body
 *  radius/height in {@link Species} are in those px, so meters = px * (scale
 *  * MULT) / 16. One tuning point for the whole game. */
public final class CompanionSize {
    /**
     * For example scale 1 and a 4px radius give 4 * 3 / 16 = 0.75 m.
     */
    public static final float MULT = 3.0f;

    private CompanionSize() { }

    public static float worldScale(Species s) { return s.scale() * MULT; }

    /** Meters per mesh pixel for the species's render scale. */
    public static float px(Species s) { return worldScale(s) / 16.0f; }

    public static float radius(Species s) { return s.radius() * px(s); }
    public static float height(Species s) { return s.height() * px(s); }

    /** The gait anchor: vanilla species use the bigger of the world scale
     *  and height/2.1; other species keep their world scale. */
    public static float gaitScale(Species s) {
        float ws = worldScale(s);
        // Vanilla bodies that are tall for their scale get a gait matched to their height, e.g.
        // height 6.3 m over 2.1 gives 3.0 when the world scale is smaller.
        return (s instanceof VanillaSpecies)
                ? Math.max(ws, height(s) / 2.1f)
                : ws;
    }

    /** Hover scaled with the creature. */
    public static float hover(Species s) { return s.hover() * MULT; }
}
