// Stand-in for playerAnimator's FirstPersonMode (not the real class): how an animation shows in first person.
package dev.kosmx.playerAnim.api.firstPerson;

/**
 * Only two constants here; playerAnimator's enum also has VANILLA and DISABLED.
 */
public enum FirstPersonMode {
    NONE, THIRD_PERSON_MODEL
}
