/*
 * Decides whether a click goes to a town figure instead of the companion by comparing the figure's
 * hit distance within reach with the companion's distance.
 */
package com.solvinix.client.town;

import net.minecraft.client.Minecraft;

/** Lets the companion click handler yield to a town figure that stands nearer under the cursor. */
public final class TownCompanionBridge {
    private TownCompanionBridge() {}

    /**
     * True when a town figure under the cursor, within {@code reach}, is nearer than the companion
     * picked at {@code companionDist}; the click then belongs to the figure.
     */
    public static boolean figureNearer(double companionDist, double reach) {
        double d = TownInteract.figureHitDistance(Minecraft.getInstance(), reach);
        // Only a strictly nearer figure wins; on a tie the click stays with the companion.
        return d < companionDist;
    }
}
