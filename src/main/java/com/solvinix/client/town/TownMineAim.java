/*
 * Chooses, on the client, which block a mining figure should dig next and how it should stand
 * while digging it. VIEW turns the loaded client level into ProdWorld block codes through codeOf.
 * aim tries candidates around the figure's foot cell in a fixed order: ahead, below, two above,
 * the other three sides, then diagonally from a free neighbour cell, and otherwise the block ahead
 * on its path. Results go two ways: into the stance fields of the Fig, and into the shared static
 * aimX/aimY/aimZ and aimOre. Each call overwrites those statics, and sample reads them right after
 * aim to set the chip color.
 */
package com.solvinix.client.town;

import com.solvinix.town.sim.OreRules;
import com.solvinix.town.sim.ProdWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.common.Tags;

/**
 * 挖矿选位/瞄准:为矿工选择挖掘目标格,并写入站位、朝向与碎屑颜色。
 */
public final class TownMineAim {

    private TownMineAim() {}

    // 复用的可变坐标 + 读取客户端世界的方块码视图
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /**
     * Returns Integer.MIN_VALUE when no level exists or the column's chunk is not loaded (cx >> 4
     * floors, so cx = -1 gives chunk -1), and code 0 outside the build range. Every read reuses
     * MP, so no BlockPos is allocated per call.
     */
    private static final ProdWorld VIEW = new ProdWorld() {
        @Override public int code(int cx, int cy, int cz) {
            ClientLevel cl = Minecraft.getInstance().level;
            if (cl == null) return Integer.MIN_VALUE;
            if (cy < cl.getMinBuildHeight() || cy >= cl.getMaxBuildHeight()) return 0;
            if (!cl.hasChunk(cx >> 4, cz >> 4)) return Integer.MIN_VALUE;
            return codeOf(cl.getBlockState(MP.set(cx, cy, cz)));
        }
        // 不提供地表高度查询
        @Override public int top(int cx, int cz) { return Integer.MIN_VALUE; }
        @Override public int topLeaves(int cx, int cz) { return Integer.MIN_VALUE; }
    };

    /** 身后两格可通行时身体离壁距离(格)。 */
    static final float BACK = 0.45f;
    /** 身后无空间时身体离壁距离(格)。 */
    static final float BACK_TIGHT = 0.2f;

    /** 矿在头顶上方两格时退到邻格的后退距离。 */
    static final float BACK_UNDER = 0.85f;
    /** 当前瞄准的方块坐标;aimOre 表示瞄准的是否为矿石。 */
    static int aimX;
    static int aimY;
    static int aimZ;
    /**
     * Set true at the start of every aim call and cleared only when no ore was found and the path
     * ahead is targeted instead.
     */
    static boolean aimOre;

    /** 方块状态 → ProdWorld 方块码。 */
    static int codeOf(net.minecraft.world.level.block.state.BlockState s) {
        // Cave air must be tested before isAir, since it also counts as air and would otherwise
        // get code 0.
        if (s.is(net.minecraft.world.level.block.Blocks.CAVE_AIR)) return 10;      // 洞穴空气
        if (s.isAir()) return 0;                                                   // 空气
        // 洞穴装饰物
        if (s.is(net.minecraft.world.level.block.Blocks.POINTED_DRIPSTONE)
                || s.is(net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK)
                || s.is(net.minecraft.world.level.block.Blocks.GLOW_LICHEN)
                || s.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
                || s.is(net.minecraft.world.level.block.Blocks.MOSS_CARPET)
                || s.is(net.minecraft.world.level.block.Blocks.HANGING_ROOTS)
                || s.is(net.minecraft.world.level.block.Blocks.SCULK)
                || s.is(net.minecraft.world.level.block.Blocks.SCULK_VEIN)
                || s.is(net.minecraft.world.level.block.Blocks.CAVE_VINES)
                || s.is(net.minecraft.world.level.block.Blocks.CAVE_VINES_PLANT)
                || s.is(net.minecraft.world.level.block.Blocks.SPORE_BLOSSOM)) return 11;
        // 不阻挡运动的水
        if (!s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.WATER)
                && !s.blocksMotion()) return 8;
        // The first matching test wins, so a block in the ores tag gets 12 even if a later tag
        // would also match it.
        if (s.is(Tags.Blocks.ORES)) return 12;                                      // 矿石
        if (s.is(BlockTags.LOGS)) return 7;
        if (s.is(BlockTags.LEAVES)) return 2;                                       // 树叶
        // 主世界基础石
        net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> stoneWall =
                BlockTags.BASE_STONE_OVERWORLD;
        if (s.is(stoneWall)) return 4;
        // 栅栏/墙/锁链
        if (s.is(BlockTags.FENCES) || s.is(BlockTags.WALLS)
                || s.is(net.minecraft.world.level.block.Blocks.CHAIN)) return 6;
        // 非完整方块的发光装饰(不阻挡运动,或是灯笼)
        if (s.getLightEmission() > 0 && !s.isCollisionShapeFullBlock(
                net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                && (!s.blocksMotion()
                    || s.is(net.minecraft.world.level.block.Blocks.LANTERN)
                    || s.is(net.minecraft.world.level.block.Blocks.SOUL_LANTERN))) return 5;
        // 松散地表块
        if (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(net.minecraft.world.level.block.Blocks.GRAVEL)) return 9;
        // 其余:阻挡运动视为实心
        return s.blocksMotion() ? 7 : 0;
    }

    /**
     * Delegates to OreRules with the client view, so unloaded cells reach it as Integer.MIN_VALUE.
     */
    public static int approach(int px, int by, int pz) {
        return OreRules.approach(VIEW, px, by, pz);
    }

    /** 在客户端世界中为矿工选位;周围区块未加载时返回 false。 */
    static boolean sample(TownClient.Fig f, double sx, double by, double pz, float yaw) {
        // Resetting first means a false return still leaves the figure in its default, non-mining
        // stance.
        defaults(f, yaw);
        ClientLevel cl = Minecraft.getInstance().level;
        if (cl == null) return false;
        // 所在格四周对角区块都已加载才采样
        int bx = (int) Math.floor(sx), bz = (int) Math.floor(pz);
        // Only the chunks holding the four diagonal neighbour cells are checked; cells that aim
        // reads farther out, such as two cells behind the foot cell when over checks behind its
        // stand cell, still come through VIEW and read as Integer.MIN_VALUE if unloaded.
        if (!cl.hasChunk((bx - 1) >> 4, (bz - 1) >> 4) || !cl.hasChunk((bx + 1) >> 4, (bz + 1) >> 4)
                || !cl.hasChunk((bx - 1) >> 4, (bz + 1) >> 4) || !cl.hasChunk((bx + 1) >> 4, (bz - 1) >> 4)) return false;
        // aim leaves the chosen cell in aimX/aimY/aimZ, which is read back right after it to color
        // the chips, but only when that cell is an ore.
        aim(f, VIEW, sx, by, pz, yaw);
        // 瞄准矿石时按该矿上色
        if (aimOre) f.mineRgb = chips(cl.getBlockState(MP.set(aimX, aimY, aimZ)));
        return true;
    }

    /** 客户端世界存在时选位,否则返回 false。 */
    static boolean aimOnLevel(TownClient.Fig f, double sx, double by, double pz, float yaw) {
        // Unlike sample, there is no chunk check and no chip color, so aim's own reset leaves
        // mineRgb at -1.
        if (Minecraft.getInstance().level == null) return false;
        aim(f, VIEW, sx, by, pz, yaw);
        return true;
    }

    /** 重置挖矿姿态为默认值。 */
    private static void defaults(TownClient.Fig f, float yaw) {
        f.mineH = 1;
        f.mineBack = 0f;
        f.mineSide = 0f;
        // NaN marks no mining stance; busy relies on it to skip the offset math for figures that
        // are not mining.
        f.mineYaw = Float.NaN;
        f.mineDir = yaw;
        f.mineRgb = -1;  // 无碎屑色
    }

    /** 选择下一个挖掘目标并写入站位/朝向;附近无矿时 aimOre=false,改挖前方通路。 */
    static void aim(TownClient.Fig f, ProdWorld view, double sx, double by, double pz, float yaw) {
        defaults(f, yaw);  // 命中则覆盖
        int bx = (int) Math.floor(sx), bz = (int) Math.floor(pz);
        // The 0.05 lift puts a foot resting just under a block top into the upper cell: by = 63.98
        // gives floor(64.03) = 64.
        int fy = (int) Math.floor(by + 0.05);  // 脚格 y
        // Rounds to the nearest quarter turn and wraps negatives: yaw = -100 gives round(-1.11) =
        // -1, then floorMod gives 3, which YAW_DX/YAW_DZ map to +X.
        int Q = Math.floorMod(Math.round(yaw / 90f), 4);  // 朝向对应的四方向索引
        aimOre = true;
        // 正前方
        if (face(f, view, bx, fy, bz, Q, 0)) return;
        // 脚下有矿:站到邻格从上方向下挖
        if (ore(view, bx, fy - 1, bz) && over(f, view, bx, fy, bz, Q)) return;
        // 头顶上方两格有矿
        if (ore(view, bx, fy + 2, bz)) {
            // under always settles on the ore overhead, so the side and diagonal checks are
            // skipped once it is found.
            under(f, view, bx, fy, bz, Q);
            return;
        }
        // 其余三个方向
        for (int t = 1; t < 4; ++t) {
            // Addition binds tighter than &, so this is (Q + k) & 3, trying the two sides (Q+1,
            // Q+3) before behind (Q+2); for example Q = 3, t = 1 gives 0.
            int q = Q + ((t == 1) ? 1 : (t == 2) ? 3 : 2) & 3;
            if (face(f, view, bx, fy, bz, q, 0)) return;
        }
        // 从相邻格斜向挖
        if (diagonal(f, view, bx, fy, bz, Q)) return;
        aimOre = false;
        // 无矿:挖前方通路
        int dx = YAW_DX[Q], dz = YAW_DZ[Q];
        // If the head-level cell ahead is walkable or of kind 8, the cell below it is targeted
        // with mineH 0; otherwise the head-level block itself is targeted with mineH 1.
        int head = view.code(bx + dx, fy + 1, bz + dz);
        boolean up = ProdWorld.walk(head) || ProdWorld.kind(head) == 8;
        f.mineH = (byte) (up ? 0 : 1);
        stand(f, view, bx, fy, bz, Q, 0, 0f);
        target(bx + dx, up ? fy - 1 : fy + 1, bz + dz);

    }

    /**
     * Indexed by quarter turn: 0 is +Z, 1 is -X, 2 is -Z, 3 is +X, matching the game's yaw where 0
     * faces +Z.
     */
    private static final int[] YAW_DX = {0, -1, 0, 1};
    private static final int[] YAW_DZ = {1, 0, -1, 0};

    /** Q 方向相邻格在 fy-1..fy+2 内有矿则瞄准并写站位,返回 true。 */
    private static boolean face(TownClient.Fig f, ProdWorld view,
                                int bx, int fy, int bz, int Q, int tx) {
        int cx = bx + YAW_DX[Q], cz = bz + YAW_DZ[Q];
        int h;
        // Heights are tried as fy+1, fy, fy-1, then fy+2, so a head-level ore wins over the others
        // in the same column. fy+2 gives mineH 4 when the cell below it is walkable, else 3.
        if (ore(view, cx, fy + 1, cz)) { h = 1; target(cx, fy + 1, cz); }
        else if (ore(view, cx, fy, cz)) { h = 2; target(cx, fy, cz); }
        else if (ore(view, cx, fy - 1, cz)) { h = 0; target(cx, fy - 1, cz); }
        else if (ore(view, cx, fy + 2, cz)) {
            h = ProdWorld.walk(view.code(cx, fy + 1, cz)) ? 4 : 3; target(cx, fy + 2, cz); }
        else return false;
        f.mineH = (byte) h;
        // tx becomes the side offset; straight-ahead calls pass 0.
        stand(f, view, bx, fy, bz, Q, tx, 0f);
        return true;
    }

    /** 写入朝向、离壁距离与侧偏;身后两格可通行时用 BACK,否则 BACK_TIGHT。 */
    private static void stand(TownClient.Fig f, ProdWorld view,
                              int bx, int fy, int bz, int Q, int tx, float extra) {
        int dx = YAW_DX[Q], dz = YAW_DZ[Q];
        // Both cells directly behind, at feet and head height, must be walkable for the wider gap.
        // With extra 1 (from over), mineBack becomes 1.45, otherwise 1.2.
        boolean fast = ProdWorld.walk(view.code(bx - dx, fy, bz - dz))
                && ProdWorld.walk(view.code(bx - dx, fy + 1, bz - dz));
        // Q = 3 gives 270 degrees; mineDir is set too, so it matches the stance.
        f.mineYaw = f.mineDir = Q * 90f;  // 朝向挖掘方向
        f.mineBack = extra + (fast ? BACK : BACK_TIGHT);
        f.mineSide = tx;
    }

    /** 从相邻格站位斜向挖矿;跳过不可站立或已被他人占用的站位。 */
    private static boolean diagonal(TownClient.Fig f, ProdWorld view,
                                    int bx, int fy, int bz, int Q) {
        for (int t = 0; t < 4; ++t) {
            // t crosses forward Q or Q+2 with side Q+1 or Q+3. For each pair, i = 0 stands in the
            // side cell digging forward, and i = 1 swaps the two roles.
            int fwd = Q + (t < 2 ? 0 : 2) & 3, side = Q + (((t & 1) == 0) ? 1 : 3) & 3;
            for (int i = 0; i < 2; ++i) {  // 两种站位/朝向组合
                int q = (i == 0) ? fwd : side, s = (i == 0) ? side : fwd;
                int sx = bx + YAW_DX[s], sz = bz + YAW_DZ[s];
                // A stand cell is skipped unless OreRules accepts it, no other figure occupies it,
                // and an ore is reachable in direction q from it.
                if (!OreRules.stand(view, sx, fy, sz) || busy(f, sx, sz)
                        || !reach(view, sx, fy, sz, q)) continue;
                // tx is 1 when the stand cell lies a quarter turn after q, else -1. For q = 0 and
                // s = 1 the cell is bx-1, and busy's offset (ex -= mineSide with mineDir 0) lands
                // on that same cell.
                if (face(f, view, sx, fy, sz, q,
                        (s == ((q + 1) & 3)) ? 1 : -1)) return true;
            }
        }
        return false;
    }

    /** 是否有其他可见的矿工站在 (x,z) 格;挖掘中的按其站位偏移计算。 */
    private static boolean busy(TownClient.Fig f, int x, int z) {
        // Every placed, visible figure in every bourg other than f is compared. Only x and z are
        // matched, so a figure at another height in the same column also counts.
        for (TownClient.Bourg t : TownClient.bourgs())
            for (TownClient.Fig o : t.figs) {
                if (o == f || !o.placed || !o.visible()) continue;
                double ex = o.px, ez = o.pz;
                // A figure in a mining stance with act 52 or 56 is counted at its offset position;
                // for example, mineDir 90 gives ex += mineBack and ez -= mineSide.
                if (!Float.isNaN(o.mineYaw) && (o.act == 56 || o.act == 52)) {
                    double va = Math.toRadians(o.mineDir);
                    ex += Math.sin(va) * o.mineBack - Math.cos(va) * o.mineSide;
                    ez -= Math.cos(va) * o.mineBack + Math.sin(va) * o.mineSide;
                }
                if (Math.floor(ex) == x && Math.floor(ez) == z) return true;
            }
        return false;
    }

    /** Q 方向相邻格在 fy-1..fy+2 内是否有矿(不写姿态)。 */
    private static boolean reach(ProdWorld view, int cx, int fy, int cz, int Q) {
        // Checks the same four heights as face, but writes neither target nor stance.
        int hx = cx + YAW_DX[Q], hz = cz + YAW_DZ[Q];
        return ore(view, hx, fy + 1, hz) || ore(view, hx, fy, hz)
                || ore(view, hx, fy - 1, hz) || ore(view, hx, fy + 2, hz);
    }

    /** 脚下有矿:在四周找可站立且空闲的格子,从上方向下挖。 */
    private static boolean over(TownClient.Fig f, ProdWorld view,
                                int bx, int fy, int bz, int Q) {
        // 依次试 Q、Q+1、Q+3、Q+2
        for (int i = 0; i < 4; ++i) {
            int q = Q + ((i == 1) ? 1 : (i == 2) ? 3 : (i == 3 ? 2 : 0)) & 3;
            // The stand cell is the neighbour behind direction q, so the figure faces q back
            // toward its own column; stand gets extra 1, adding one cell to mineBack.
            int cx = bx - YAW_DX[q], cz = bz - YAW_DZ[q];
            if (!OreRules.stand(view, cx, fy, cz) || busy(f, cx, cz)) continue;
            f.mineH = 0;  // 上方下挖
            stand(f, view, cx, fy, cz, q, 0, 1f);
            // The target stays the block under the figure's current cell, not under the stand
            // cell.
            target(bx, fy - 1, bz);
            return true;
        }
        // A false return lets aim go on to the overhead and side checks.
        return false;
    }

    /** 矿在头顶上方两格:原地向上挖,有可站立的邻格时退到该格。 */
    private static void under(TownClient.Fig f, ProdWorld view,
                              int bx, int fy, int bz, int Q) {
        // Starts by digging from where it stands, facing Q with no back-off; the loop below may
        // turn it and step it back.
        f.mineH = 4;
        f.mineBack = 0f;
        f.mineYaw = f.mineDir = Q * 90f;
        target(bx, fy + 2, bz);
        // 找第一个可站立的邻格后退
        for (int i = 0; i < 4; ++i) {
            int q = Q + ((i == 1) ? 1 : (i == 2) ? 3 : (i == 3 ? 2 : 0)) & 3;
            // The first neighbour OreRules accepts, in the order Q, Q+1, Q+3, Q+2, sets facing q
            // and BACK_UNDER; with none, the figure stays in place.
            if (!OreRules.stand(view, bx - YAW_DX[q], fy, bz - YAW_DZ[q])) continue;
            f.mineYaw = f.mineDir = q * 90f;
            f.mineBack = BACK_UNDER;
            break;
        }
    }

    // ---- 瞄准辅助 ----

    private static boolean ore(ProdWorld view, int x, int y, int z) {
        // Unloaded cells come through VIEW as Integer.MIN_VALUE and are judged by ProdWorld.kind
        // like any other code.
        return ProdWorld.kind(view.code(x, y, z)) == 12;
    }
    /**
     * Only the shared statics change; callers read them after aim returns.
     */
    private static void target(int x, int y, int z) {
        aimX = x;
        aimY = y;
        aimZ = z;
    }
    /** 矿石种类 → 碎屑颜色。 */
    private static int chips(net.minecraft.world.level.block.state.BlockState s) {
        // Tags are tested in order and the first match wins; an ore in none of them gets the
        // fallback color.
        if (s.is(Tags.Blocks.ORES_COAL)) return 0x2C2C30;
        if (s.is(Tags.Blocks.ORES_IRON)) return 0xD8AF93;
        if (s.is(Tags.Blocks.ORES_COPPER)) return 0xC8683C;
        if (s.is(Tags.Blocks.ORES_GOLD)) return 0xF2CC3E;
        if (s.is(Tags.Blocks.ORES_REDSTONE)) return 0xD0261C;
        if (s.is(Tags.Blocks.ORES_LAPIS)) return 0x2F56B8;
        if (s.is(Tags.Blocks.ORES_DIAMOND)) return 0x5DE6DA;
        if (s.is(Tags.Blocks.ORES_EMERALD)) return 0x2FCB6A;
        if (s.is(Tags.Blocks.ORES_QUARTZ)) return 0xEDE6DE;
        if (s.is(Tags.Blocks.ORES_NETHERITE_SCRAP)) return 0x6B4A3E;
        return 0xB8B4AA;  // 其余矿石
    }
}
