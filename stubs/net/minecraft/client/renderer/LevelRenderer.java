// Stand-in for Minecraft's LevelRenderer (not the real class): the world renderer. Only its light
// lookup is real (the level's block and sky light at a position, packed); redrawing does nothing.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    public static int getLightColor(LevelReader level, BlockPos pos) {
        // No full-bright case for emissive blocks, unlike Minecraft.
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getLightEmission(pos));
        return LightTexture.pack(block, sky);
    }

    public void needsUpdate() {
    }
}
