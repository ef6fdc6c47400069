package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.network.town.PoiEntry;
import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.PoiTable;
import com.solvinix.town.sim.WalkBits;
import com.solvinix.town.sim.WalkGrid;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

///  Column scanner of one bourg. Loaded chunk columns are read into stand
///  heights, POI kinds and aux bits, and the place book is rebuilt from
///  those facts plus the entity census.
final class TownPoiScanner {
    ///  Delay before a new or removed entry takes effect.
    static final int EFFECT_DELAY = 60; //  3 s.

    ///  Age after which removed rows are pruned from the table.
    private static final long TOMBSTONE_TICKS = 4800L; //  4 min.

    //  Per kind ceilings and the total size of the place book.
    private static final int CAP_FARMLAND = 48;
    private static final int CAP_DOOR = 96;
    private static final int CAP_OTHER = 32;
    private static final int CAP_TOTAL = 512;
    private static final int ROLL_EVERY_SECONDS = 5;
    ///  Census interval while someone watches, one minute.
    private static final long CENSUS_TICKS = 1200L;

    private TownPoiScanner() {
    }

    ///  Block state to walk word cache, bounded in size.
    private static final Reference2IntOpenHashMap<BlockState> WORDS =
            new Reference2IntOpenHashMap<>();
    private static boolean warned;

    private static int[] words = new int[128];
    private static BlockState[] states = new BlockState[128];
    ///  Round robin start over the bourgs, so one busy bourg cannot
    ///  starve the others.
    private static int rotor;
    ///  Scratch for up to four stand heights of one column.
    private static final short[] ST16 = new short[4];

    static void clearCache() {
        WORDS.clear();
    }

    private static int word(BlockState state) {
        if (state.isAir()) return 0;
        int w = WORDS.getOrDefault(state, 0);
        if (w != 0) return w;
        try {
            w = BlockRules.compute(state);
        } catch (RuntimeException e) {
            // The flag is static and never reset, so only the first failure is logged.
            if (!warned) {
                warned = true;
                Ranks.LOGGER.warn("[bourg] walk properties of {} failed, treated as a full block", state, e);
            }
            w = 32848;
        }
        // Past 16384 entries, new states are computed again on every call. A computed word of 0 is
        // never served from the cache, since 0 reads as a miss.
        if (WORDS.size() < 16384) WORDS.put(state, w);
        return w;
    }

    ///  Drains each bourg's queue within the budget and scans. The first
    ///  pass handles queued events, the second continues the initial sweep.
    ///
    ///  @return Columns scanned.
    static int tick(List<SimBourg> all, long budgetNanos) {
        if (all.isEmpty()) return 0;
        long start = System.nanoTime();
        int read = 0;
        int size = all.size();
        // floorMod keeps the rotor in range after the list shrinks. For example, size 3 and rotor
        // 2 give 0.
        rotor = Math.floorMod(rotor + 1, size);
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < size; k++) {
                SimBourg s = all.get((rotor + k) % size);
                ServerLevel level = TownService.levelOf(s.b.dim);
                if (level == null) continue;
                int c;
                while (true) {
                    if (pass == 0) {
                        if (s.queue.isEmpty()) break;
                        c = s.queue.dequeueInt();
                        // The queued bit is cleared before the scan, so a change arriving
                        // afterwards can enqueue the column again.
                        s.queued.clear(c);
                    } else {
                        if (s.initDone) break;
                        if (s.initCursor >= s.cells) { //  Sweep done.
                            s.initDone = true;
                            s.placesDirty = true;
                            break;
                        }
                        // The cursor advances before the circle test. Cells outside the circle
                        // neither scan nor count toward the clock check.
                        c = s.initCursor++;
                        if (!s.inCircle(c)) {
                            continue;
                        }
                    }
                    //  Only event scans of already known columns count
                    //  against the freeze, sweep progress never does.
                    boolean wasKnown = s.known.get(c);
                    if (scanColumn(level, s, c)) {
                        noteChange(s, pass == 0 && wasKnown);
                    }
                    //  Clock checked every eighth read.
                    if ((++read & 7) == 0 && System.nanoTime() - start > budgetNanos) {
                        return read;
                    }
                }
            }
        }
        return read;
    }

    ///  Churn accounting. Too many event changes within the window freeze
    ///  the bourg's place rebuilds for a while.
    private static void noteChange(SimBourg s, boolean byEvent) {
        s.placesDirty = true;
        if (!byEvent) return;
        long now = TownService.now();
        // A clock that moved backwards also restarts the window.
        if (now - s.changeWindowStart >= CENSUS_TICKS || now < s.changeWindowStart) {
            s.changeWindowStart = now;
            s.changeCount = 0;
        }
        // The 31st event change within 1200 ticks freezes the bourg for 6000 ticks. The freeze is
        // not extended while it is already active.
        if (++s.changeCount > 30 && !s.frozen(now)) {
            s.frozenUntil = now + 6000L;
        }
    }

    ///  Per-second background: claim re-read, the revalidation roll every
    ///  fifth second, the census while someone watches, and the place
    ///  rebuild when dirty.
    static List<PoiEntry> second(SimBourg s, ServerLevel level, long now) {
        // A negative stamp means the claims were never read. Otherwise they are re-read every 600
        // ticks.
        if (s.claimCheckedAt < 0 || now - s.claimCheckedAt >= 600L || now < s.claimCheckedAt) {
            refreshClaims(s, level, now);
        }
        //  Revalidation trickle: one known column rescanned every fifth
        //  second, phased by the bourg id.
        if (s.initDone && Math.floorMod(now / 20L + s.b.id, ROLL_EVERY_SECONDS) == 0) {
            // At most n cells are stepped per roll, and the cursor persists. If none of them is a
            // known circle column, nothing is rescanned this round.
            for (int guard = 0; guard < s.n; guard++) {
                s.rollCursor = (s.rollCursor + 1) % s.cells;
                int c = s.rollCursor;
                if (s.inCircle(c) && s.known.get(c)) {
                    if (scanColumn(level, s, c)) s.placesDirty = true;
                    break;
                }
            }
        }
        if (!s.watchers.isEmpty() && s.initDone) {
            // The first census is offset by the bourg id mod 30, so it starts 0 to 29 seconds
            // after watching begins.
            if (s.nextCensus < 0L) s.nextCensus = now + Math.floorMod(s.b.id, 30) * 20L;
            if (now >= s.nextCensus) {
                s.nextCensus = now + CENSUS_TICKS;
                census(s, level);
            }
        }
        if (s.initDone && s.placesDirty) {
            // Before the first snapshot (ready false), the rebuild ignores both the 40 tick
            // interval and the freeze.
            if (s.ready && (now - s.placesAt < 40L || s.frozen(now))) {
                return List.of(); //  Interval or freeze hold, the flag stays up.
            }
            s.placesDirty = false;
            s.placesAt = now;
            return rebuildPlaces(s, now);
        }
        return List.of();
    }

    ///  Whether the chunk belongs to the bourg's team. Staff bourgs, bourgs
    ///  without a team and worlds without FTB Chunks allow everything.
    private static boolean allowed(SimBourg s, ServerLevel level, int cx, int cz) {
        if (s.b.staff || s.b.team == null || !TownService.ftbLoaded()) {
            return true;
        }
        // The chunk x takes the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x; for example, cx 1 and cz -1 give 0x00000001FFFFFFFF.
        long key = (long) cx << 32 | cz & 0xffffffffL;
        byte v = s.claimCache.get(key);
        // Stored values are only 0 or 1, so a negative value here means the chunk was not looked
        // up yet.
        if (v < 0) {
            UUID team = FtbClaims.teamAt(level, cx, cz);
            v = (byte) (s.b.team.equals(team) ? 1 : 0);
            // The cache is emptied whole once it holds more than 4096 chunks.
            if (s.claimCache.size() > 4096) s.claimCache.clear();
            s.claimCache.put(key, v);
        }
        return v == 1;
    }

    ///  Re-reads the claims of every chunk in range. A chunk whose claim
    ///  flipped is enqueued for rescanning.
    static void refreshClaims(SimBourg s, ServerLevel level, long now) {
        s.claimCheckedAt = now;
        boolean free = s.b.staff || s.b.team == null || !TownService.ftbLoaded();
        //  Banner standing is anchored at the banner chunk.
        boolean lost = false;
        if (!free) {
            UUID bannerTeam = FtbClaims.teamAt(level, s.b.x >> 4, s.b.z >> 4);
            lost = !s.b.team.equals(bannerTeam);
        }
        if (lost != s.claimLost) {
            s.claimLost = lost;
            s.descriptorDirty = true;
        }
        // The keys are collected in loop order, so the equals test also sees a reordering as a
        // change.
        java.util.List<Long> keys = new java.util.ArrayList<>();
        int r = s.r;
        for (int cx = (s.b.x - r) >> 4; cx <= (s.b.x + r) >> 4; cx++) {
            for (int cz = (s.b.z - r) >> 4; cz <= (s.b.z + r) >> 4; cz++) {
                long key = (long) cx << 32 | cz & 0xffffffffL;
                byte v;
                if (free) {
                    v = 1;
                } else {
                    byte before = s.claimCache.get(key);
                    UUID team = FtbClaims.teamAt(level, cx, cz);
                    v = (byte) (s.b.team.equals(team) ? 1 : 0);
                    s.claimCache.put(key, v);
                    // Only a chunk with an earlier cached value whose claim flipped is enqueued. A
                    // first lookup never is.
                    if (before >= 0 && before != v) enqueueChunk(s, cx, cz);
                }
                if (v == 1) keys.add(key);
            }
        }
        if (!keys.equals(s.claimKeys)) {
            s.claimKeys.clear();
            s.claimKeys.addAll(keys);
            s.descriptorDirty = true;
        }
    }

    ///  Puts every cell of a chunk onto the queue.
    static void enqueueChunk(SimBourg s, int cx, int cz) {
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                int c = s.cellAt(x, z);
                if (c >= 0) s.enqueue(c);
            }
        }
    }

    ///  Wipes one column's facts and sets its known bit.
    ///
    ///  @return True if anything changed.
    private static boolean clearColumn(SimBourg s, int c, boolean known) {
        boolean changed = s.standCount[c] != 0 || s.poiKind[c] != 0
                || s.aux[c] != 0 || s.known.get(c) != known;
        s.standCount[c] = 0;
        // Short.MIN_VALUE marks an empty stand slot, the same marker read writes.
        for (int k = 0; k < 4; k++) s.stand[c * 4 + k] = Short.MIN_VALUE;
        s.poiKind[c] = 0;
        s.aux[c] = 0;
        s.known.set(c, known);
        return changed;
    }

    ///  Column scan. Chunks are looked up, never loaded, and a missing
    ///  chunk clears the column and its known bit.
    ///
    ///  @return True if anything a reader can observe changed.
    static boolean scanColumn(ServerLevel level, SimBourg s, int c) {
        // Columns outside the circle count as known and empty.
        if (!s.inCircle(c)) return clearColumn(s, c, true);
        int wx = s.cellX(c);
        int wz = s.cellZ(c);
        LevelChunk chunk = level.getChunkSource().getChunkNow(wx >> 4, wz >> 4);
        // An unloaded chunk leaves the column unknown. That holds back notePlaces and noteStats
        // until it is read.
        if (chunk == null) return clearColumn(s, c, false);
        //  A chunk not claimed by the team reads as empty.
        if (!allowed(s, level, wx >> 4, wz >> 4)) return clearColumn(s, c, true);
        try {
            return read(level, chunk, s, c, wx, wz);
        } catch (RuntimeException e) {
            Ranks.LOGGER.debug("[bourg] light column scan failed at {} {}", wx, wz, e);
            return clearColumn(s, c, true);
        }
    }

    ///  The actual column walk: reads the block states of the column from
    ///  the chunk sections, then collects POI, aux bits and stand heights.
    private static boolean read(ServerLevel level, LevelChunk chunk, SimBourg s,
                                int c, int wx, int wz) {
        int base = s.yMin;
        // Six blocks of headroom above yMax cover the feet, head and roof lookups of the top
        // stands.
        int top = s.yMax + 6;
        int len = top - base + 1;
        if (words.length < len) {
            // The buffers are static and shared across bourgs. Their contents are only meaningful
            // during one read call.
            words = new int[len + 8];
            states = new BlockState[len + 8];
        }
        //  Section walk, not getBlockState per cell.
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        int lx = wx & 15;
        int lz = wz & 15;
        for (int i = 0; i < len; i++) {
            int y = base + i;
            int si = chunk.getSectionIndex(y);
            // Heights outside the chunk's sections read as air.
            if (si < 0 || si >= sections.length) {
                words[i] = 0;
                states[i] = null;
                continue;
            }
            net.minecraft.world.level.chunk.LevelChunkSection sec = sections[si];
            if (sec == null || sec.hasOnlyAir()) {
                words[i] = 0;
                states[i] = null;
                continue;
            }
            BlockState state = sec.getBlockState(lx, y & 15, lz);
            states[i] = state;
            words[i] = word(state);
        }
        int roofTop = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
        byte poi = 0;
        short poiY = 0;
        byte facing = 0;
        boolean seat = false;
        //  Aux bits accumulate over the whole column.
        int aux = 32;
        boolean waterOnTop = false;
        boolean woodTop = false;
        int waterRun = 0;
        int cnt = 0;
        short[] st16 = ST16;
        //  Body walk: aux bits, water on top and the lowest POI kind.
        for (int y = base; y <= s.yMax; y++) {
            int i = y - base;
            BlockState state = states[i];
            int w = words[i];
            if (state == null || state.isAir()) continue;
            aux |= TownBlocks.aux(state);
            // Air is skipped, so waterOnTop ends up describing the highest non-air block at or
            // below yMax. Air gaps do not reset waterRun.
            waterOnTop = (w & 0x2000) != 0;
            waterRun = waterOnTop ? waterRun + 1 : 0;
            byte kind = TownBlocks.poi(state);
            // The lowest kind number wins, not the lowest height. On equal kinds the strict <
            // keeps the lower y, because the walk goes upward.
            if (kind != 0 && (poi == 0 || kind < poi)) {
                poi = kind;
                poiY = (short) y;
                if (kind == 9) facing = TownBlocks.benchFacing(state);
                // The seat is recomputed with every replacing POI, so it only reflects the chosen
                // one.
                seat = kind == 9 && BlockRules.modSeat(state);
            }
        }
        //  Stand walk from the top down. The first three stands are kept,
        //  the fourth slot takes the remaining stand nearest to the
        //  bourg's center height.
        int o16 = s.oy * 16;
        int resD = Integer.MAX_VALUE;
        short resY16 = 0;
        boolean resRail = false;
        // The start is capped so that the feet and head words at i + 1 and i + 2 stay inside the
        // buffer. Because top is yMax + 6, the start is always yMax.
        for (int y = Math.min(s.yMax, base + len - 3); y >= base; y--) {
            int i = y - base;
            // Once a reserve stand is held, every stand at y or below lies at least o16 - (y + 1)
            // * 16 from the center, so none can beat resD. While resD is MAX_VALUE this never
            // fires.
            if (o16 - (y + 1) * 16 >= resD) break; //  Nothing closer further down.
            int p = words[i];
            int walkTop = WalkBits.top16(p);
            if (walkTop == 0 || walkTop > 16) continue;
            int feet = words[i + 1];
            int head = words[i + 2];
            if (WalkBits.blocksBody(feet) || WalkBits.blocksBody(head)) continue;
            if ((p & 0x1080) != 0) continue;
            if ((feet & 0x40) != 0 && (feet & 0x1100) != 0) continue;
            if ((head & 0x40) != 0 && (head & 0x1100) != 0) continue;
            //  Under the heightmap top, a stand needs a roof within four
            //  blocks above it.
            if (roofTop > y) {
                int roof = -1;
                for (int k = i + 3; k < len; k++) {
                    int q = words[k];
                    if (WalkBits.solid(q) && (q & 0x800) == 0) {
                        roof = k + base;
                        break;
                    }
                }
                if (roof < 0 || roof - y > 4) continue;
            }
            // Heights are in sixteenths of a block. For example, y 64 with a full top gives 64 *
            // 16 + 16 = 1040, and a top of 8 gives 1032.
            short y16 = (short) (y * 16 + walkTop);
            boolean rail = (feet & 0x200) != 0;
            if (cnt >= 3) { //  Slots full, keep the nearest to the center.
                int d = Math.abs(y16 - o16);
                if (d < resD) { resD = d; resY16 = y16; resRail = rail; }
                continue;
            }
            // The wood flag comes only from the topmost stand.
            if (cnt == 0) woodTop = (p & 0x4000) != 0;
            if (rail) aux |= 0x10;
            st16[cnt++] = y16;
        }
        if (resD != Integer.MAX_VALUE) {
            if (resRail) aux |= 0x10;
            st16[cnt++] = resY16;
        }
        if (waterOnTop) aux |= 2;
        if (waterOnTop && waterRun >= 2) aux |= 0x40;
        if (woodTop) aux |= 8;
        // The seat flag sets every bit above 0x7f, so after the byte cast the stored aux is
        // negative. Readers test it with & ~0x7f, never with a single bit.
        if (seat) aux |= 0xffffff80;
        {
            // The comparison runs before the writes, and a known bit going from false to true also
            // counts as a change.
            boolean changed = !s.known.get(c)
                    || s.standCount[c] != cnt
                    || s.poiKind[c] != poi || s.poiY[c] != poiY
                    || s.poiFacing[c] != facing || s.aux[c] != (byte) aux;
            for (int k = 0; k < 4; k++) {
                short v = k < cnt ? st16[k] : Short.MIN_VALUE;
                if (s.stand[c * 4 + k] != v) changed = true;
                s.stand[c * 4 + k] = v;
            }
            s.standCount[c] = (byte) cnt;
            s.poiKind[c] = poi;
            s.poiY[c] = poiY;
            s.poiFacing[c] = facing;
            s.aux[c] = (byte) aux;
            s.known.set(c);
            return changed;
        }
    }

    ///  Whether column c has any standable surface.
    private static boolean hasStand(SimBourg s, int c) {
        return c >= 0 && c < s.cells && s.standCount[c] > 0;
    }

    private static int standNear(SimBourg s, int c, int target, int tol) {
        return standNear(s, c, target, tol, Integer.MAX_VALUE);
    }

    ///  Smallest height difference of a stand within tol of target and not
    ///  above max, or -1.
    private static int standNear(SimBourg s, int c, int target, int tol, int max) {
        int best = -1;
        for (int k = 0; k < s.standCount[c]; k++) {
            int h = s.stand[c * 4 + k];
            int dy = Math.abs(h - target);
            if (dy > tol || h > max) continue;
            if (best < 0 || dy < best) best = dy;
        }
        return best;
    }

    ///  Neighbour offsets, the four orthogonals first, then the diagonals.
    private static final int[] RING_I = {0, 1, 0, -1, 1, 1, -1, -1};
    private static final int[] RING_J = {-1, 0, 1, 0, -1, 1, 1, -1};

    ///  Interaction point: the best neighbour column with a stand near the
    ///  POI's target height, or -1. A bench must be stood on directly.
    ///  Rail columns are penalised, farmland also tries a ring at distance
    ///  two.
    private static int access(SimBourg s, int c, int kind, int py) {
        if (kind == 9) {
            int lo = 4;
            int hi = 16;
            // The target is py * 16 + 10 with a tolerance of 6, so a stand from py * 16 + 4 to py
            // * 16 + 16 counts.
            return standNear(s, c, py * 16 + (lo + hi) / 2, (hi - lo) / 2) >= 0 ? c : -1;
        }
        // Tolerances are in sixteenths: 48 is three blocks, 24 is one and a half, and 16 is one.
        // Farmland targets the block above it.
        int target = (kind == 13 ? py + 1 : py) * 16;
        int tol = kind == 7 ? 48
                : kind == 13 ? 24 : 16;
        int top = WalkGrid.workTop16(kind, py);
        boolean farm = kind == 13;
        int ci = c % s.n;
        int cj = c / s.n;
        // Rings are tried in order, and the first ring with any hit is returned even if a later
        // ring would score better. The rail penalty of 256 exceeds every tolerance, so a rail
        // column only wins when its ring has no other hit.
        for (int ring = 0; ring < (farm ? 3 : 2); ring++) {
            int best = Integer.MAX_VALUE;
            int out = -1;
            //  Ring 0 is the orthogonals, ring 1 the diagonals, ring 2 all
            //  eight at distance two.
            int dFrom = ring == 1 ? 4 : 0;
            int dTo = ring == 0 ? 4 : 8;
            int rad = ring == 2 ? 2 : 1;
            for (int d = dFrom; d < dTo; d++) {
                int i = ci + RING_I[d] * rad;
                int j = cj + RING_J[d] * rad;
                if (i < 0 || j < 0 || i >= s.n || j >= s.n) continue;
                int nc = i + j * s.n;
                //  Ring 2 skips directions whose inner neighbour is farmland.
                if (ring == 2 && s.poiKind[ci + RING_I[d] + (cj + RING_J[d]) * s.n]
                        == 13) continue;
                int dy = standNear(s, nc, target, tol, top);
                if (dy < 0) continue;
                int score = dy + ((s.aux[nc] & 0x10) != 0 ? 256 : 0);
                if (score < best) {
                    best = score;
                    out = nc;
                }
            }
            if (out >= 0) return out;
        }
        return -1;
    }

    ///  Farmland access for a field position.
    ///
    ///  @param y Farmland height, y + 1 is the walk surface.
    ///  @return Work column or -1.
    static int fieldWork(SimBourg s, int x, int y, int z) {
        int c = s.cellAt(x, z);
        return c < 0 ? -1 : access(s, c, 13, y);
    }

    ///  Whether column c can be stood on next to farmland at height py.
    static boolean fieldStand(SimBourg s, int c, int py) {
        return c >= 0 && c < s.cells && s.poiKind[c] != 13
                && (s.aux[c] & 0x10) == 0
                && standNear(s, c, (py + 1) * 16, 24) >= 0;
    }

    ///  Counts columns with the aux bit in the square of radius rad around
    ///  one cell.
    private static int around(SimBourg s, int c, int rad, int bit) {
        int ci = c % s.n;
        int cj = c / s.n;
        int k = 0;
        for (int dj = -rad; dj <= rad; dj++) {
            int j = cj + dj;
            if (j < 0 || j >= s.n) continue;
            for (int di = -rad; di <= rad; di++) {
                int i = ci + di;
                if (i < 0 || i >= s.n) continue;
                if ((s.aux[i + j * s.n] & bit) != 0) k++;
            }
        }
        return k;
    }

    ///  Water column next to a picked dry bank cell with enough open water
    ///  around it, or -1.
    private static int bankWater(SimBourg s, int c) {
        int ci = c % s.n;
        int cj = c / s.n;
        if (!TownGrid.bankPick(ci, cj) || (s.aux[c] & 2) != 0) return -1;
        for (int d = 0; d < 4; d++) {
            int i = ci + RING_I[d], j = cj + RING_J[d];
            if (i < 0 || j < 0 || i >= s.n || j >= s.n) continue;
            int nc = i + j * s.n;
            // around counts the full 5 by 5 including the water cell itself. This means 12 of 25
            // are water, or 6 when the deep-water bit is set.
            if ((s.aux[nc] & 2) != 0 && (around(s, nc, 2, 2) >= 12
                    || (s.aux[nc] & 0x40) != 0 && around(s, nc, 2, 2) >= 6)) {
                return nc;
            }
        }
        return -1;
    }

    ///  Refines a scanned kind by its neighbourhood.
    private static byte derive(SimBourg s, int c, byte t, int rails) {
        switch (t) {
            case 5:
                if (around(s, c, 2, 1) >= 3) return 17;
                break;
            case 10:
                if (around(s, c, 2, 4) > 0) return 15;
                break;
            case 16:
                if (around(s, c, 2, 1) >= 8) return 41;
                break;
            default:
                break;
        }
        return t;
    }

    ///  Cap of one POI kind in the book.
    private static int capOf(int kind) {
        return kind == 13 ? CAP_FARMLAND
                : kind == 1 ? CAP_DOOR : CAP_OTHER;
    }

    ///  Yaw towards (dx, dz).
    private static byte yawOf(double dx, double dz) {
        // atan2(-dx, dz) follows the game's yaw convention, where 0 faces +z and 90 faces -x.
        return TownGrid.yawByte((float) StrictMath.toDegrees(StrictMath.atan2(-dx, dz)));
    }

    ///  Book snapshot: scanner facts plus census extras, diffed against the
    ///  table.
    static List<PoiEntry> rebuildPlaces(SimBourg s, long now) {
        return rebuildPlaces(s, now, false);
    }

    ///  @param inaugurate Apply the snapshot without delay and without
    ///         returning updates.
    static List<PoiEntry> rebuildPlaces(SimBourg s, long now, boolean inaugurate) {
        int rails = 0;
        for (int c = 0; c < s.cells; c++) {
            if ((s.aux[c] & 0x10) != 0) rails++;
        }
        //  Scanned POIs with an access column.
        java.util.List<int[]> cand = new java.util.ArrayList<>();
        for (int c = 0; c < s.cells; c++) {
            byte t = s.poiKind[c];
            if (t == 0) continue;
            int py = s.poiY[c];
            int work = access(s, c, t, py);
            // The staircase test only runs for benches that already have access.
            if (work >= 0 && t == 9 && !stairBenchOk(s, c)) work = -1;
            if (work < 0) continue;
            byte kind = derive(s, c, t, rails);
            byte yaw = kind == 9 || kind == 31
                    ? s.poiFacing[c] : work == c ? 0
                    : yawOf((double) (c % s.n - work % s.n), (double) (c / s.n - work / s.n));
            cand.add(new int[] {kind, s.cellX(c), py, s.cellZ(c), yaw, c});
        }
        //  Places derived from stand columns: watering strips between
        //  water, bank fishing spots and greenery from a 5x5 flora sum.
        BitSet bankUsed = new BitSet(s.cells);
        // This is a summed area table with one padding row and column. The entry at (i + 1, j + 1)
        // counts flora cells in columns 0..i and rows 0..j.
        int[] sum = new int[(s.n + 1) * (s.n + 1)];
        for (int j = 0; j < s.n; j++) {
            int row = 0;
            for (int i = 0; i < s.n; i++) {
                if ((s.aux[i + j * s.n] & 4) != 0) row++;
                sum[(i + 1) + (j + 1) * (s.n + 1)] = sum[(i + 1) + j * (s.n + 1)] + row;
            }
        }
        for (int c = 0; c < s.cells; c++) {
            if (!hasStand(s, c) || (s.aux[c] & 0x10) != 0) continue;
            int ci = c % s.n;
            int cj = c / s.n;
            // Slot 0 is the highest stand, and >> 4 floors negative heights too.
            int feetY = s.stand[c * 4] >> 4;
            if ((s.aux[c] & 8) != 0) {
                int water = 0;
                int wdx = 0;
                int wdz = 0;
                for (int d = 0; d < 4; d++) {
                    int i = ci + RING_I[d], j = cj + RING_J[d];
                    if (i < 0 || j < 0 || i >= s.n || j >= s.n) continue;
                    if ((s.aux[i + j * s.n] & 2) == 0) continue;
                    water++;
                    wdx = RING_I[d];
                    wdz = RING_J[d];
                }
                // Two orthogonal water neighbours are needed. The yaw points at the last one found
                // in ring order.
                if (water >= 2) {
                    cand.add(new int[] {29, s.cellX(c), feetY,
                            s.cellZ(c), yawOf((double) wdx, (double) wdz), c});
                    continue;
                }
            }
            int bank = bankWater(s, c);
            // Each water column gives at most one bank place, taken by the first bank cell in
            // index order.
            if (bank >= 0 && !bankUsed.get(bank)) {
                bankUsed.set(bank);
                cand.add(new int[] {44, s.cellX(bank), feetY,
                        s.cellZ(bank), yawOf((double) (bank % s.n - ci),
                        (double) (bank / s.n - cj)), c});
                continue;
            }
            // The window is clamped to the grid, and i1 and j1 are exclusive. For example, ci 1
            // gives i0 0 and i1 4.
            int i0 = Math.max(0, ci - 2), j0 = Math.max(0, cj - 2);
            int i1 = Math.min(s.n, ci + 3), j1 = Math.min(s.n, cj + 3);
            int flora = sum[i1 + j1 * (s.n + 1)] - sum[i0 + j1 * (s.n + 1)]
                    - sum[i1 + j0 * (s.n + 1)] + sum[i0 + j0 * (s.n + 1)];
            // The checkerboard test keeps only every other greenery column.
            if (flora >= 4 && ((ci + cj) & 1) == 0) {
                cand.add(new int[] {39, s.cellX(c), feetY, s.cellZ(c), 0, c});
            }
        }
        for (int[] e : s.census) {
            cand.add(new int[] {e[0], e[1], e[2], e[3], e[4],
                    Math.max(0, s.cellAt(e[1], e[3]))});
        }
        //  Benches without a seat last, then distance to the center, then
        //  column and kind for a stable order.
        cand.sort((a, b) -> {
            int ta = stairTier(s, a), tb = stairTier(s, b);
            if (ta != tb) return Integer.compare(ta, tb);
            long da = sq(a[1] - s.ox) + sq(a[3] - s.oz);
            long db = sq(b[1] - s.ox) + sq(b[3] - s.oz);
            if (da != db) return Long.compare(da, db);
            return a[5] != b[5] ? Integer.compare(a[5], b[5]) : Integer.compare(a[0], b[0]);
        });
        //  Selection under the per kind and total caps.
        int[] kept = new int[48];
        java.util.List<int[]> want = new java.util.ArrayList<>();
        for (int[] e : cand) {
            if (want.size() >= CAP_TOTAL) break;
            int k = e[0];
            if (k <= 0 || k >= 48 || kept[k] >= capOf(k)) continue;
            kept[k]++;
            want.add(e);
        }
        return apply(s, want, now, inaugurate);
    }

    private static long sq(long v) {
        return v * v;
    }

    ///  1 for a bench without the seat flag, 0 otherwise.
    private static int stairTier(SimBourg s, int[] e) {
        int c = e[5];
        // Census rows also pass through here, and only kind 9 rows can rank last.
        return e[0] != 9 || c < 0 || c >= s.cells
                || (s.aux[c] & ~0x7f) != 0 ? 0 : 1;
    }

    ///  Whether a stair bench without a seat flag is a usable bench and not
    ///  part of a staircase.
    private static boolean stairBenchOk(SimBourg s, int c) {
        if ((s.aux[c] & ~0x7f) != 0) return true; //  Seat flag set.
        int py = s.poiY[c];
        int fx = TownBlocks.frontDx(s.poiFacing[c]), fz = TownBlocks.frontDz(s.poiFacing[c]);
        int ci = c % s.n, cj = c / s.n;
        int b = idx(s, ci - fx, cj - fz), f = idx(s, ci + fx, cj + fz);
        //  A step up behind it makes it part of a staircase.
        if (b >= 0) for (int k = 0; k < s.standCount[b]; k++) {
            if (TownBlocks.stepUp(s.stand[b * 4 + k], py)) return false;
        }
        //  So does a stair one lower in front of it.
        if (f >= 0 && s.poiKind[f] == 9 && s.poiY[f] == py - 1
                && (s.aux[f] & ~0x7f) == 0) return false;
        int h = Integer.MIN_VALUE;
        for (int k = 0; k < s.standCount[c]; k++) {
            int v = s.stand[c * 4 + k];
            if (WalkGrid.benchStand(v, py)) { h = v; break; }
        }
        if (h == Integer.MIN_VALUE) return false;
        //  Needs open ground on at least one side along each axis.
        boolean e = open(s, idx(s, ci + 1, cj), h), w = open(s, idx(s, ci - 1, cj), h);
        boolean so = open(s, idx(s, ci, cj + 1), h), no = open(s, idx(s, ci, cj - 1), h);
        if ((!e && !w) || (!so && !no)) return false;
        for (int d = 0; d < 4; d++) {
            int nc = idx(s, ci + RING_I[d], cj + RING_J[d]);
            // A bench orthogonally next to a kind 1 column is rejected.
            if (nc >= 0 && s.poiKind[nc] == 1) return false;
        }
        return true;
    }

    private static int idx(SimBourg s, int i, int j) {
        return i < 0 || j < 0 || i >= s.n || j >= s.n ? -1 : i + j * s.n;
    }

    private static boolean open(SimBourg s, int nc, int h) {
        return nc >= 0 && standNear(s, nc, h, 18) >= 0;
    }

    ///  Packs kind and position into one lookup key.
    private static long key(int kind, int x, int y, int z) {
        // Kind takes 8 bits, x 20, y 12 and z 24. Coordinates are masked, so two x values
        // 1,048,576 apart share a key.
        return (long) (kind & 0xff) << 56 | (long) (x & 0xfffff) << 36
                | (long) (y & 0xfff) << 24 | z & 0xffffffL;
    }

    ///  Diff against the book: matched rows are kept, new ones added and
    ///  unmatched live rows removed.
    private static List<PoiEntry> apply(SimBourg s, List<int[]> want, long now,
                                        boolean inaugurate) {
        PoiTable table = s.town.pois;
        //  The first snapshot goes out without delay and without updates.
        boolean first = inaugurate || !s.ready;
        long eff = now + EFFECT_DELAY;
        table.prune(now - TOMBSTONE_TICKS);
        Long2IntOpenHashMap live = new Long2IntOpenHashMap();
        live.defaultReturnValue(-1);
        for (int i = 0; i < table.size(); i++) {
            // Long.MAX_VALUE in removed marks a live row.
            if (table.removed(i) == Long.MAX_VALUE) {
                live.put(key(table.kind(i), table.x(i), table.y(i), table.z(i)), table.id(i));
            }
        }
        List<PoiEntry> ups = new ArrayList<>();
        IntOpenHashSet matched = new IntOpenHashSet();
        for (int[] e : want) {
            long k = key(e[0], e[1], e[2], e[3]);
            int id = live.get(k);
            if (id >= 0) {
                matched.add(id);
                //  A changed yaw rewrites the row with its original stamp.
                int idx = table.indexOf(id);
                if (idx >= 0 && (table.yaw(idx) & 0xff) != (e[4] & 0xff)) {
                    // Keeping the added stamp stops a turned entry from being delayed again.
                    table.put(id, e[0], e[1], e[2], e[3], e[4], table.added(idx));
                    if (!first) ups.add(entry(table, table.indexOf(id)));
                }
                continue;
            }
            id = s.nextPoiId++;
            // Ids wrap back to 1 and stay positive, since -1 is the lookup miss.
            if (s.nextPoiId > 2147483392) s.nextPoiId = 1;
            int idx = table.put(id, e[0], e[1], e[2], e[3],
                    e[4], first ? 0 : eff);
            // prune(now) drops every tombstone, not just the old ones.
            if (idx < 0) { //  Table full, prune and retry once.
                table.prune(now);
                idx = table.put(id, e[0], e[1], e[2], e[3],
                        e[4], first ? 0 : eff);
            }
            // A candidate that still does not fit is dropped. A later rebuild retries it.
            if (idx < 0) continue;
            matched.add(id);
            if (!first) ups.add(entry(table, idx));
        }
        for (int i = 0; i < table.size(); i++) {
            if (table.removed(i) == Long.MAX_VALUE && !matched.contains(table.id(i))) {
                // Removed rows stay visible until eff. On the first snapshot they vanish at once.
                table.remove(table.id(i), first ? now : eff);
                if (!first) ups.add(entry(table, i));
            }
        }
        notePlaces(s, now);
        noteStats(s);
        return ups;
    }

    static PoiEntry entry(PoiTable t, int i) {
        return new PoiEntry(t.id(i), t.kind(i), t.x(i), (short) t.y(i),
                t.z(i), t.yaw(i), t.added(i), t.removed(i));
    }

    ///  Columns of the circle that are not known yet.
    static int unknown(SimBourg s) {
        int u = 0;
        for (int c = 0; c < s.cells; c++) {
            if (s.inCircle(c) && !s.known.get(c)) u++;
        }
        return u;
    }

    ///  Records door and stand cell counts once the circle is fully known.
    private static void noteStats(SimBourg s) {
        if (!s.initDone || unknown(s) > 0) return;
        int doors = s.town.pois.countAlive(1, Long.MAX_VALUE - 1);
        int cells = 0;
        for (int c = 0; c < s.cells; c++) {
            if (s.standCount[c] > 0) cells++;
        }
        Bourg b = s.b;
        if (b.lastHouses == doors && b.lastCells == cells) return;
        boolean houses = b.lastHouses != doors;
        b.lastHouses = doors;
        b.lastCells = cells;
        // The pool is only invalidated when the door count changes.
        if (houses) TownPool.invalidate(b.team);
        BourgRegistry reg = BourgRegistry.get();
        if (reg != null) reg.markDirty();
    }

    ///  Records which place kinds are present, once the circle is fully
    ///  known and a census ran. Slot 0 marks the first evaluation, kinds
    ///  seen then get 1, later arrivals their tick.
    private static void notePlaces(SimBourg s, long now) {
        if (!s.initDone || !s.censusDone || unknown(s) > 0) return;
        Bourg b = s.b;
        boolean dirty = false;
        boolean first = b.placeSeen[0] <= 0L;
        if (first) {
            b.placeSeen[0] = 1L;
            dirty = true;
        }
        boolean[] present = new boolean[48];
        PoiTable table = s.town.pois;
        for (int i = 0; i < table.size(); i++) {
            if (table.removed(i) == Long.MAX_VALUE) present[table.kind(i)] = true;
        }
        for (int k = 1; k < 48; k++) {
            if (present[k] && b.placeSeen[k] <= 0L) {
                // Later arrivals get at least 2, so they never read as absent (0) or first-pass
                // (1).
                b.placeSeen[k] = first ? 1L : Math.max(2L, now);
                dirty = true;
            } else if (!present[k] && b.placeSeen[k] > 0L) {
                b.placeSeen[k] = 0L;
                dirty = true;
            }
        }
        if (dirty) {
            BourgRegistry reg = BourgRegistry.get();
            if (reg != null) reg.markDirty();
        }
    }

    ///  Entity census around the bourg, only called while someone watches.
    ///  Adds places that depend on animals, armor stands, the garrison,
    ///  the station and the aerodrome.
    static void census(SimBourg s, ServerLevel level) {
        // The flag is set before any work, so notePlaces may run after this census.
        s.censusDone = true;
        int r = s.r;
        AABB box = new AABB(s.ox - r, s.yMin, s.oz - r,
                s.ox + r + 1, s.yMax + 3, s.oz + r + 1);
        double[] animals = new double[32];
        double[] horses = new double[32];
        double[] stands = new double[48];
        int na = 0, nh = 0, ns = 0, read = 0;
        double[] all = new double[512];
        int[] species = new int[256];
        int nAll = 0;
        for (Entity e : level.getEntities((Entity) null, box, e -> e instanceof Sheep || e instanceof Cow
                || e instanceof Pig || e instanceof Goat || e instanceof Chicken
                || e instanceof AbstractHorse || e instanceof ArmorStand)) {
            // This counts matched entities and stops after 256, whatever their type.
            if (read++ >= 256) break; //  Iteration guard.
            if (e instanceof AbstractHorse) {
                // Each list keeps at most 16 entities, two or three doubles apiece.
                if (nh < 16) {
                    horses[nh * 2] = e.getX();
                    horses[nh * 2 + 1] = e.getZ();
                    nh++;
                }
            } else if (e instanceof ArmorStand) {
                if (ns < 16) {
                    stands[ns * 3] = e.getX();
                    stands[ns * 3 + 1] = e.getY();
                    stands[ns * 3 + 2] = e.getZ();
                    ns++;
                }
            } else {
                if (nAll < 256) { //  For the pen survey.
                    all[nAll * 2] = e.getX();
                    all[nAll * 2 + 1] = e.getZ();
                    species[nAll] = TownFields.species(e);
                    nAll++;
                }
                if (na < 16) {
                    animals[na * 2] = e.getX();
                    animals[na * 2 + 1] = e.getZ();
                    na++;
                }
            }
        }
        List<int[]> out = new ArrayList<>();
        //  Reachable gate positions, also handed to the pen survey.
        double[] gates = new double[64];
        int ngates = 0;
        for (int c = 0; c < s.cells && out.size() < 64; c++) {
            byte t = s.poiKind[c];
            if (t != 2 && t != 12) continue;
            double cx = s.cellX(c) + 0.5;
            double cz = s.cellZ(c) + 0.5;
            int py = s.poiY[c];
            if (access(s, c, t, py) < 0) continue;
            if (t == 2 && ngates < 32) {
                gates[ngates * 2] = cx;
                gates[ngates * 2 + 1] = cz;
                ngates++;
            }
            // A kind 2 column with two animals within six blocks yields 28. A kind 12 column with
            // a horse within eight yields 37.
            if (t == 2 && within(animals, na, cx, cz, 6.0) >= 2) {
                out.add(new int[] {28, s.cellX(c), py, s.cellZ(c), 0});
            } else if (t == 12 && within(horses, nh, cx, cz, 8.0) >= 1) {
                out.add(new int[] {37, s.cellX(c), py, s.cellZ(c), 0});
            }
        }
        for (int k = 0; k < ns && out.size() < 64; k++) {
            int x = (int) Math.floor(stands[k * 3]);
            int y = (int) Math.floor(stands[k * 3 + 1]);
            int z = (int) Math.floor(stands[k * 3 + 2]);
            int c = s.cellAt(x, z);
            if (c >= 0 && access(s, c, 36, y) >= 0) {
                out.add(new int[] {36, x, y, z, 0});
            }
        }
        //  Garrison, at most two places.
        int[] garrisonPlaces = new int[8];
        // Room for two places of four ints each.
        int garrisonCount = TownGarrison.censusPlaces(s.b, garrisonPlaces);
        for (int k = 0; k < Math.min(2, garrisonCount) && out.size() < 64; k++) {
            int kind = garrisonPlaces[k * 4];
            int x = garrisonPlaces[k * 4 + 1];
            int y = garrisonPlaces[k * 4 + 2];
            int z = garrisonPlaces[k * 4 + 3];
            if (kind != 42 && kind != 43) continue;
            int c = s.cellAt(x, z);
            if (c >= 0 && access(s, c, kind, y) >= 0) {
                out.add(new int[] {kind, x, y, z, 0});
            }
        }
        //  Station platforms, checked with bench access.
        int[] gare = new int[6];
        // Room for two platforms of three ints each.
        int ngare = TownGare.platforms(s.b, gare);
        for (int k = 0; k < ngare && out.size() < 64; k++) {
            int x = gare[k * 3], y = gare[k * 3 + 1], z = gare[k * 3 + 2];
            int c = s.cellAt(x, z);
            // A platform within four cells of a scanned kind 31 column is skipped.
            if (c < 0 || gareNear(s, c) || access(s, c, 9, y) < 0) continue;
            out.add(new int[] {31, x, y, z, 0});
        }
        int[] aero = new int[6];
        int naero = TownAerodrome.hangars(s.b, aero);
        for (int k = 0; k < naero && out.size() < 64; k++) {
            int x = aero[k * 3], y = aero[k * 3 + 1], z = aero[k * 3 + 2];
            int c = s.cellAt(x, z);
            if (c >= 0 && access(s, c, 45, y) >= 0) {
                out.add(new int[] {45, x, y, z, 0});
            }
        }
        TownFields.pens(s.b, level, s.ox - r, s.oz - r, s.ox + r, s.oz + r,
                all, species, nAll, gates, ngates, level.getGameTime());
        //  Republish only on an actual change.
        if (!sameCensus(s.census, out)) {
            s.census.clear();
            s.census.addAll(out);
            s.placesDirty = true;
        }
    }

    ///  Whether a station column lies within four cells of c.
    private static boolean gareNear(SimBourg s, int c) {
        int ci = c % s.n, cj = c / s.n;
        for (int dj = -4; dj <= 4; dj++) {
            for (int di = -4; di <= 4; di++) {
                int i = ci + di, j = cj + dj;
                if (i < 0 || j < 0 || i >= s.n || j >= s.n) continue;
                if (s.poiKind[i + j * s.n] == 31) return true;
            }
        }
        return false;
    }

    private static boolean sameCensus(List<int[]> a, List<int[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!java.util.Arrays.equals(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    private static int within(double[] pos, int count, double x, double z, double r) {
        int k = 0;
        for (int i = 0; i < count; i++) {
            double dx = pos[i * 2] - x;
            double dz = pos[i * 2 + 1] - z;
            if (dx * dx + dz * dz <= r * r) k++;
        }
        return k;
    }

    ///  Number of columns inside the circle.
    static int circleColumns(SimBourg s) {
        int k = 0;
        for (int c = 0; c < s.cells; c++) if (s.inCircle(c)) k++;
        return k;
    }
}
