// Stand-in for Minecraft's OverlayTexture (not the real class): packing of the hurt/white overlay
// coordinates into one int.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
