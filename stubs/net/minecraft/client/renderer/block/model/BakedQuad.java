// Stand-in for Minecraft's BakedQuad (not the real class): one face of a baked model, its packed
// vertex data, facing and sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;

    /**
     * Lacks the tint index and shade flag of Minecraft's BakedQuad.
     */
    public BakedQuad(int[] vertices, Direction direction, TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.direction = direction;
        this.sprite = sprite;
    }

    public int[] getVertices() {
        return vertices;
    }

    public Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
