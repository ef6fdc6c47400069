// Stand-in for playerAnimator's IAnimation (not the real class): one animation layer of a player — ticked,
// set up each frame, then asked for each part's transform.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Every method is abstract here; in playerAnimator, tick, getFirstPersonMode and
 * getFirstPersonConfiguration have default bodies.
 */
public interface IAnimation {
    boolean isActive();

    void tick();

    void setupAnim(float tickDelta);

    /** The transform of {@code modelName} for {@code type}, given the value below this layer. */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);

    FirstPersonMode getFirstPersonMode(float tickDelta);

    FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta);
}
