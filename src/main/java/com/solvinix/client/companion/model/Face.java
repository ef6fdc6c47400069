package com.solvinix.client.companion.model;

/**
 * Les six faces d'un parallélépipède : {@link #LEFT} vers +x, {@link #TOP}
 * vers +y, {@link #FRONT} vers +z.
 */
public enum Face {
    FRONT(0, 0, 1), BACK(0, 0, -1),
    LEFT(1, 0, 0), RIGHT(-1, 0, 0),
    TOP(0, 1, 0), BOTTOM(0, -1, 0);

    public final float nx, ny, nz;

    /**
     * Cached so that of() avoids copying values() on each call. An index outside 0..5 throws.
     */
    private static final Face[] VALUES = values();

    Face(float nx, float ny, float nz) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    /** Face dont {@link #ordinal()} vaut l'argument. */
    public static Face of(int ordinal) {
        return VALUES[ordinal];
    }

    /** Largeur (u) de la face dans la boîte w×h×d donnée. */
    public float width(float w, float h, float d) {
        // LEFT and RIGHT use depth as their width. TOP and BOTTOM use depth as their height.
        return switch (this) {
            case FRONT, BACK, TOP, BOTTOM -> w;
            case LEFT, RIGHT -> d;
        };
    }

    /** Hauteur (v) de la face dans la boîte w×h×d donnée. */
    public float height(float w, float h, float d) {
        return switch (this) {
            case FRONT, BACK, LEFT, RIGHT -> h;
            case TOP, BOTTOM -> d;
        };
    }

    /** La face jumelle en miroir (gauche↔droite) ; elle-même sinon. */
    public Face mirrored() {
        return this == LEFT ? RIGHT : this == RIGHT ? LEFT : this;
    }

    /**
     * Sommet de la face dans la boîte (x0,y0,z0)-(x1,y1,z1) : s le long de la
     * largeur, t le long de la hauteur depuis le coin haut-gauche.
     */
    public void point(float x0, float y0, float z0, float x1, float y1, float z1,
                      float s, float t, float[] out) {
        // Sides run t downward from y1. TOP runs t toward +z from z0, and BOTTOM toward -z from
        // z1. FRONT with s = 4, t = 0 gives (x0 + 4, y1, z1).
        switch (this) {
            case FRONT -> {
                out[0] = x0 + s;
                out[1] = y1 - t;
                out[2] = z1;
            }
            case BACK -> {
                out[0] = x1 - s;
                out[1] = y1 - t;
                out[2] = z0;
            }
            case LEFT -> {
                out[0] = x1;
                out[1] = y1 - t;
                out[2] = z1 - s;
            }
            case RIGHT -> {
                out[0] = x0;
                out[1] = y1 - t;
                out[2] = z0 + s;
            }
            case TOP -> {
                out[0] = x0 + s;
                out[1] = y1;
                out[2] = z0 + t;
            }
            case BOTTOM -> {
                out[0] = x0 + s;
                out[1] = y0;
                out[2] = z1 - t;
            }
        }
    }
}
