package com.solvinix.client.companion.paint;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;

/**
 * One texel being painted. The painter fills it in and shaders mutate it in place.
 */
public final class Texel {
    // identity
    public Cube cube;
    public Part part;
    public Face face;

    // face-local position and face size
    public float s, t, fw, fh;

    // texel coordinates
    public int i, j;
    // cube-local point
    public float lx, ly, lz;

    // shading inputs
    public float x, y, z;
    public float nx, ny, nz;
    public float edge;
    /**
     * The parity of u and v picks the dither threshold.
     */
    public int u, v;

    /** output; 0 = cut away */
    public int alpha;
    /** emissive colour + strength */
    public int glow;
    /**
     * SkinCoat caps this at 1.
     */
    public float glowA;

    /** 0 at the top edge, 1 at the bottom edge of the face */
    public float down() { return fh <= 0 ? 0 : t / fh; }

    /** 0 at the left edge, 1 at the right edge */
    public float across() { return fw <= 0 ? 0 : s / fw; }

    /**
     * Every face other than TOP and BOTTOM counts as a side, null included.
     */
    public boolean side() { return face != Face.TOP && face != Face.BOTTOM; }
}
