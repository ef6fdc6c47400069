package com.solvinix.town.mast;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;

/**
 * Les parties d'un mât : un anneau 3x3 (y=0, sans le centre, qui est l'ancre)
 * et un pylône de 7 blocs au-dessus de l'ancre. Décalages relatifs à l'ancre.
 */
public enum MastPart implements StringRepresentable {
    /**
     * Offsets are (dx, dy, dz) from the anchor, with north at -z and east at +x. The ring
     * surrounds the anchor at dy 0.
     */
    RING_N("ring_n", 0, 0, -1), RING_NE("ring_ne", 1, 0, -1), RING_E("ring_e", 1, 0, 0), RING_SE("ring_se", 1, 0, 1),
    RING_S("ring_s", 0, 0, 1), RING_SW("ring_sw", -1, 0, 1), RING_W("ring_w", -1, 0, 0), RING_NW("ring_nw", -1, 0, -1),

	/**
	 * The pole starts one block above the anchor. The anchor is not a part, so HEIGHT = 1 + 7 = 8.
	 */
	POLE1("pole1", 0, 1, 0),
    POLE2("pole2", 0, 2, 0), 
    POLE3("pole3", 0, 3, 0), 
    POLE4("pole4", 0, 4, 0),
    POLE5("pole5", 0, 5, 0),
    POLE6("pole6", 0, 6, 0),
    POLE7("pole7", 0, 7, 0);

    /** Hauteur du mât en blocs, ancre comprise. */
    public static final int HEIGHT = 8;

    private final String name;
    public final int dx, dy, dz;

    MastPart(String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public boolean ring() {
        // A part is in the ring exactly when its dy is 0.
        return dy == 0;
    }

    public BlockPos at(BlockPos anchor) {
        return anchor.offset(dx, dy, dz);
    }

    /** Position de l'ancre à partir de la position d'une partie. */
    public BlockPos anchorFrom(BlockPos partPos) {
        // Inverse of at(). Example: POLE3 at (10, 67, 5) gives the anchor (10, 64, 5).
        return partPos.offset(-dx, -dy, -dz);
    }

    /** Les 15 parties, anneau d'abord puis pylône. */
	private static final MastPart[] VALUES = values();
    /**
     * Returns the same shared array on every call, so callers must not modify it.
     */
    public static MastPart[] all() {
        return VALUES;
    }
}
