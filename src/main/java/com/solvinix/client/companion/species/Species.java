package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Painter;

/**
 * Une espèce : un modèle + son générateur de texture + son animation
 * + ses propriétés.
 * <ul>
 *   <li>{@link #animate(Pose, AnimState)} — déplace les
 *       {@link com.solvinix.client.companion.model.Part}s via la Pose
 *       (rotation/translation).</li>
 *   <li>{@link #translucent()} / {@link #hover()} / {@link #alwaysGlow()}
 *       — OPTIONNELS : propriétés de rendu.</li>
 * </ul>
 */
public interface Species {

    /** Identifiant stable (clé de registre). */
    String id();

    /**
     * Le MODÈLE : hiérarchie de
     * {@link com.solvinix.client.companion.model.Part}s sur laquelle agit
     * {@code animate(Pose,AnimState)} via la Pose.
     */
    CompanionModel model();

    /** Génération de texture. */
    void paint(Painter p);

    /**
     * Animation codée de l'espèce : déplace les Parts via la Pose (rotation/
     * translation).
     */
    void animate(Pose p, AnimState s);

    /** Échelle du modèle. */
    float scale();

    /** Hauteur de la créature. */
    float height();

    /** Rayon. */
    default float radius() {
        // These defaults apply to any species that does not override them.
        return 5f;
    }

    /** Rendu translucide. */
    default boolean translucent() {
        return false;
    }

    /** Amplitude du flottement vertical. */
    default float hover() {
        // This is the default hover amplitude for species with no own value.
        return 0.45f;
    }

    /** Halo toujours allumé. */
    default boolean alwaysGlow() {
        return false;
    }
}
