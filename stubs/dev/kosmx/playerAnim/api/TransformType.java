// Stand-in for playerAnimator's TransformType (not the real class): which transform of a model part is asked for.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION, ROTATION, SCALE, BEND
}
