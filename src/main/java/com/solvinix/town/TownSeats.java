package com.solvinix.town;

import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Sieges des habitants : un habitant assis sur un banc deja occupe en
 * ce moment se leve et va s'asseoir sur un autre siege libre a portee,
 * ou a cote a defaut.
 */
final class TownSeats {
    /** Portee de recherche d'un autre siege, en cellules. */
    static final int REACH = 24;
    /** Nombre maximal de sieges libres essayes. */
    static final int PROBES = 6;
    /** Periode du controle des sieges, en secondes. */
    static final int RECHECK_S = 2;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TownSeats() {}

    /** Ce siege est-il occupe en ce moment ? */
    static boolean taken(TownState state, int cell) {
        TownGrid grid = state.grid;
        // Out-of-grid cells and cells whose poiType is not 9 never count as occupied, so callers
        // can pass any destination cell.
        if (cell < 0 || cell >= grid.cells || grid.poiType[cell] != 9) {
            return false;
        }
        return SeatOccupancy.taken(state.level(TownService.server()),
                grid.cellX(cell), grid.poiY[cell], grid.cellZ(cell));
    }

    /** Le siege libre et inoccupe le plus proche, dans la portee. */
    static TownSim.Target other(TownState state, TownSim.Fig fig, int seatPoi, byte act, int min, int max) {
        TownGrid grid = state.grid;
        int side = grid.n;
        int seatCell = grid.poiCell[seatPoi];
        int count = 0;
        long[] cand = new long[grid.poiCount];
        for (int poi = 0; poi < grid.poiCount; poi++) {
            if (poi == seatPoi || grid.poiKind[poi] != 9) {
                continue;
            }
            int cell = grid.poiCell[poi];
            // Column and row come from cell % n and cell / n, so the distance is measured in grid
            // cells, not blocks.
            long di = cell % side - seatCell % side;
            long dj = cell / side - seatCell / side;
            long dist2 = di * di + dj * dj;
            if (dist2 <= (long) REACH * REACH) {
                // The squared distance goes in the high bits and the POI index in the low 24 bits,
                // so sorting gives the nearest first, with ties on the lower index. The distance
                // is at most 576 here, and the index must fit in 24 bits.
                cand[count++] = dist2 << 24 | poi;
            }
        }
        Arrays.sort(cand, 0, count);
        int probes = 0;
        // Only seats that TownSim.free accepts use up a probe, so at most 6 occupancy checks are
        // made, however many candidates there are.
        for (int i = 0; i < count && probes < PROBES; i++) {
            int poi = (int) (cand[i] & 0xFFFFFF);
            int cell = grid.poiCell[poi];
            if (TownSim.free(state, fig, cell)) {
                probes++;
                if (!taken(state, cell)) {
                    return new TownSim.Target(cell, act, grid.poiYaw[poi], TownSim.dur(min, max));
                }
            }
        }
        // Null means no seat within 24 cells was both free and unoccupied; leave then falls back
        // to a spot beside the seat.
        return null;
    }

    /**
     * Reevalue les habitants assis, une fois toutes les RECHECK_S secondes,
     * decale selon le bourg. Chaque depart demande un chemin : on s'arrete
     * quand le budget de decisions est epuise.
     */
    static void recheck(TownState state, ServerLevel level, long now) {
        if (SeatOccupancy.off || level == null
                || Math.floorMod(now / 20 + state.b.id, RECHECK_S) != 0) {
            return;
        }
        recheck(state, level, state.figs, now);
        recheck(state, level, state.guests, now);
    }

    private static void recheck(TownState state, ServerLevel level, List<TownSim.Fig> figs, long now) {
        TownGrid grid = state.grid;
        for (TownSim.Fig fig : figs) {
            int cell = fig.destCell;
            if (!fig.outside() || fig.detached || fig.goingHome || fig.waiting
                    || TownSim.held(fig, now) || cell < 0 || cell >= grid.cells
                    || grid.poiType[cell] != 9 || now + 40 >= fig.activityEndTick) {
                continue;
            }
            if (!TownPathfinder.hasDecisionBudget()) {
                // The budget check comes before the occupancy test, so no seat is queried once
                // decisions are exhausted.
                return;
            }
            if (taken(state, cell)) {
                leave(state, level, fig, cell, now);
            }
        }
    }

    private static void leave(TownState state, ServerLevel level, TownSim.Fig fig, int cell, long now) {
        TownGrid grid = state.grid;
        int seatPoi = -1;
        // Uses the first kind-9 POI on this cell; if none exists, seatPoi stays -1 and other is
        // skipped.
        for (int poi = 0; poi < grid.poiCount && seatPoi < 0; poi++) {
            if (grid.poiCell[poi] == cell && grid.poiKind[poi] == 9) {
                seatPoi = poi;
            }
        }
        // The remaining activity time counts from arrival or now, whichever is later, and is never
        // below 100 ticks. For example, end 1000, arrival 600 and now 700 give 300; now 950 gives
        // 100.
        int rest = (int) Math.max(100, fig.activityEndTick - Math.max(now, fig.arrivalTick));
        TownSim.Target t = seatPoi >= 0 ? other(state, fig, seatPoi, fig.activity, rest, rest + 1) : null;
        if (t == null) {
            // With no seat POI, MAX_VALUE is passed in place of the seat's placeTop16 value.
            t = TownSim.beside(state, fig, cell, (byte) 1, rest, rest + 1,
                    seatPoi >= 0 ? grid.placeTop16(seatPoi) : Integer.MAX_VALUE);
        }
        int from = TownSim.currentCell(grid, fig, now);
        if (t == null || !TownSim.travel(state, level, fig, from, t, now, false)) {
            // If there is no target or the trip fails, the figure is due for a new decision at
            // once.
            fig.nextDecision = now;
        }
    }
}
