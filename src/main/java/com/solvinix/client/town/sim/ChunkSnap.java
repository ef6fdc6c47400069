package com.solvinix.client.town.sim;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Независимый снепшот блоков чанка по вертикальному окну: копии палит-контейнеров секций плюс
 * карта высот {@code MOTION_BLOCKING}. При снятии для состояний в копии заранее вызывается
 * {@link StateProps#get}.
 */
public final class ChunkSnap {
    public final int cx, cz;
    final int minSectionY;
    final PalettedContainer<BlockState>[] sections;   // индекс 0 = section minSectionY; null = воздух
    final int[] motion = new int[16 * 16];            // lz*16+lx → высота MOTION_BLOCKING
    final int minBuild, maxBuild;

    private ChunkSnap(int cx, int cz, int minSectionY, int count, int minBuild, int maxBuild) {
        this.cx = cx;
        this.cz = cz;
        this.minSectionY = minSectionY;
        this.sections = new PalettedContainer[Math.max(0, count)];
        this.minBuild = minBuild;
        this.maxBuild = maxBuild;
    }

    /*-- Прогрев StateProps для состояний скопированного контейнера --*/

    private static final Predicate<BlockState> FILL = st -> {
        StateProps.get(st); // прогрев StateProps для состояния
        return false;       // false: maybeHas обходит всю палитру
    };
    private static final Consumer<BlockState> FILL_ALL = StateProps::get;

    /** Снять независимый снепшот чанка {@code chunk} по вертикальному окну [yFrom..yTo]. */
    public static ChunkSnap of(LevelChunk chunk, int yFrom, int yTo) {
        int minBuild = chunk.getMinBuildHeight();
        int maxBuild = chunk.getMaxBuildHeight();
        int lo = Math.max(yFrom, minBuild);
        int hi = Math.min(yTo, maxBuild - 1);
        // An arithmetic shift floors negative heights: y=-64 gives section -4 and y=-1 gives
        // section -1.
        int s0 = lo >> 4;
        int s1 = hi >> 4;
        // An empty window (hi < lo, for example one entirely above the build height) gives zero
        // sections. Whole sections are copied, so rows just outside [yFrom..yTo] stay readable.
        ChunkSnap snap = new ChunkSnap(chunk.getPos().x, chunk.getPos().z, s0, hi < lo ? 0 : (s1 - s0 + 1),
                minBuild, maxBuild);
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < snap.sections.length; i++) {
            int idx = chunk.getSectionIndexFromSectionY(s0 + i);
            // A section index outside the chunk array stays null, which reads as air.
            if (idx < 0 || idx >= all.length) continue;
            LevelChunkSection sec = all[idx];
            if (sec == null || sec.hasOnlyAir()) continue;        // null = той же «всё воздух»-семантики
            PalettedContainer<BlockState> copy = sec.getStates().copy();
            // FILL never returns true, so getAll runs only when maybeHas answers true without
            // going by the predicate. It then warms every stored state.
            if (copy.maybeHas(FILL)) copy.getAll(FILL_ALL);
            snap.sections[i] = copy;
        }
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++)
                snap.motion[(z << 4) | x] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return snap;
    }

    /**
     * Читает столбец [yFrom .. yFrom+len-1] в точке (lx, lz) в {@code out}: 0 — воздух, вне мира или
     * вне снятого окна, иначе вес из {@link StateProps#peek}. Возвращает {@code false}, если для
     * какого-то состояния вес ещё не известен.
     */
    boolean read(int lx, int lz, int yFrom, int len, int[] out) {
        for (int i = 0; i < len; i++) {
            int y = yFrom + i;
            // Checked against the full build range. The snapped window is enforced through null
            // sections.
            if (y < minBuild || y >= maxBuild) {
                out[i] = 0;
                continue;
            }
            int si = (y >> 4) - minSectionY;
            PalettedContainer<BlockState> sec = (si >= 0 && si < sections.length) ? sections[si] : null;
            if (sec == null) {
                out[i] = 0;            // секция вне окна или пустая → «воздух»
                continue;
            }
            // y & 15 is the row inside the section, also for negative y: -1 gives 15.
            BlockState st = sec.get(lx, y & 15, lz);
            if (st.isAir()) {
                out[i] = 0;
                continue;
            }
            int w = StateProps.peek(Block.BLOCK_STATE_REGISTRY.getId(st));
            // On return false, out is filled only below i. The caller must discard it.
            if (w == 0) {              // вес состояния ещё не известен
                return false;
            }
            out[i] = w;
        }
        return true;
    }

    int motionTop(int lx, int lz) {
        return motion[(lz << 4) | lx];
    }

    /** ключ чанка через {@link ChunkPos#asLong(int, int)}. */
    public static long key(int cx, int cz) { return ChunkPos.asLong(cx, cz); }
}
