// Stand-in for Minecraft's VertexSorting (not the real interface): how translucent quads are
// ordered; only a value to pass around here.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /**
     * This sorts nothing here; Minecraft's ORTHOGRAPHIC_Z orders quads by z.
     */
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
