// Stand-in for playerAnimator's FirstPersonConfiguration (not the real class): which arms and items show in first person.
package dev.kosmx.playerAnim.api.firstPerson;

/**
 * The four flags are kept but nothing reads or changes them here; playerAnimator's class has
 * getters and setters for each.
 */
public class FirstPersonConfiguration {
    private final boolean showRightArm;
    private final boolean showLeftArm;
    private final boolean showRightItem;
    private final boolean showLeftItem;

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
            boolean showLeftItem) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
    }
}
