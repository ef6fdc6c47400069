// Stand-in for Minecraft's DefaultVertexFormat (not the real class): the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /**
     * These layouts are names only and carry no vertex elements, unlike Minecraft's.
     */
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
