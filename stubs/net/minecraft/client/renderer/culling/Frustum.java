// Stand-in for Minecraft's Frustum (not the real class): the camera's view volume; with no real
// view here, every box counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
