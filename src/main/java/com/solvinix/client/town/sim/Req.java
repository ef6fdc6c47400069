/*
 * Describes one path request for a town figure: its intent, target cell and kind, and an optional
 * door. It also holds scene data and the route result (corners, start tick, speed, length, two
 * trips) once filled in. A fresh request can link to the previous one through prev. A repath
 * copies its target from a base request and keeps a link to it. The done and dropped flags are
 * volatile, so other threads see them when they change.
 */
package com.solvinix.client.town.sim;

import com.solvinix.network.town.TownFigure;

import java.util.List;

final class Req {
    final SimIntent in;
    Req prev;
    final boolean far;
    final int tx;
    final int ty;
    final int tz;
    final int tKind;
    final boolean targetIsPoi;
    final boolean hasDoor;
    final int doorX;
    final int doorY;
    final int doorZ;
    boolean scene;
    double sx;
    double sz;
    long sceneT0;
    Req base;
    final long repathTick;
    final boolean forceRepath;
    volatile boolean dropped;
    int endCell = -1;
    int[] corners;
    long start;
    int speed;
    double length;
    boolean teleport;
    Trip tripA;
    Trip tripB;
    long applyA;
    long applyB;
    int expanded;
    volatile boolean done;

    Req(SimIntent in, Req prev, boolean far, int tx, int ty, int tz, int tKind,
        boolean targetIsPoi, boolean hasDoor, int doorX, int doorY, int doorZ) {
        this.in = in;
        this.prev = prev;
        this.far = far;
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.tKind = tKind;
        this.targetIsPoi = targetIsPoi;
        this.hasDoor = hasDoor;
        this.doorX = doorX;
        this.doorY = doorY;
        this.doorZ = doorZ;
        this.base = null;
        this.repathTick = 0;
        this.forceRepath = false;
    }

    /**
     * Copies the target, door and scene fields from base and clears prev and far. Only requests
     * built this way return true from repath().
     */
    Req(Req base, long repathTick, boolean forceRepath) {
        this.in = base.in;
        this.prev = null;
        this.far = false;
        this.tx = base.tx;
        this.ty = base.ty;
        this.tz = base.tz;
        this.tKind = base.tKind;
        this.targetIsPoi = base.targetIsPoi;
        this.hasDoor = base.hasDoor;
        this.doorX = base.doorX;
        this.doorY = base.doorY;
        this.doorZ = base.doorZ;
        this.base = base;
        this.scene = base.scene;
        this.sx = base.sx;
        this.sz = base.sz;
        this.sceneT0 = base.sceneT0;
        this.repathTick = repathTick;
        this.forceRepath = forceRepath;
    }

    boolean repath() {
        return base != null;
    }

    /**
     * figure() narrows id, metier, flags, activity and facing to bytes. It clamps speed to 1..127
     * so it fits a positive signed byte, and always passes -1 as the last byte.
     */
    record Trip(byte state, int flags, long start, int speed, List<TownFigure.Point> points,
                int activity, int facing, long actEnd) {
        TownFigure figure(int id, int seed, int metier) {
            return new TownFigure((byte) id, seed, (byte) metier, state, (byte) flags, start,
                    (byte) Math.max(1, Math.min(127, speed)), points, (byte) activity, (byte) facing,
                    actEnd, (byte) -1);
        }
    }

    /**
     * Travel time is length*100/speed, rounded up. For example, length 10 and speed 30 arrive at
     * start + 34. With no corners or a speed of zero or less, arrival is start itself.
     */
    long arrival() {
        return corners == null || speed <= 0 ? start : start + (long) Math.ceil(length * 100.0 / speed);
    }
}
