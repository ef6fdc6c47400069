// Stand-in for Minecraft's VertexFormat (not the real class): a named vertex layout, and the
// primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only QUADS exists here; Minecraft also has line, triangle and strip modes.
     */
    public enum Mode {
        QUADS
    }
}
