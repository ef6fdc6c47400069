package com.solvinix.client.town;

import com.solvinix.client.town.sim.SimIntent;
import com.solvinix.client.town.sim.TownClientSim;
import com.solvinix.network.town.TownNames;
import com.solvinix.town.sim.TradeRules;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Figures client-sim des PNJ scriptes : chaque PNJ recoit un hostId hors du pool du serveur et
 * une figure animee localement par {@link TownClientSim}, sans simulation cote serveur.
 */
public final class NpcFigures {
    private NpcFigures() {}

    /** Look = indice du metier -> metier et geste d'attente. */
    private static final int[] TRADES = { 2, 36, 6, 4 };
    private static final int[] IDLE = { 14, 14, 103, 3 };
    private static final boolean[] FEMALE = { false, false, false, true };
    /** Act du geste "donner". */
    public static final int GIVE = 79;

    /** HostId client-sim stable du PNJ : bit 30 + 30 bits de hash, toujours impair. */
    public static int hostId(String npcId) {
        // String.hashCode is fixed by the language, so the same npcId always gives the same id.
        int h = npcId.hashCode() * 0x9E3779B1 ^ 0x5A17C0DE;
        // Bit 30 is set, bit 31 is clear and bit 0 is forced on. The result is always positive and
        // odd, in 0x40000001..0x7FFFFFFF.
        return 0x40000000 | (h & 0x3fffffff) | 1;
    }

    private static int look(int look) {
        // Any look outside 0..3 falls back to 3.
        return look >= 0 && look < TRADES.length ? look : 3;
    }

    /** Cherche une graine dont le genre et le metier conviennent au look ; a defaut, une graine
     * compatible avec le metier seul. */
    public static int seed(String npcId, int look, int face) {
        int l = look(look);
        // The face value shifts the start, so one npcId can get different seeds.
        int s = (npcId.hashCode() & 0xffff) * 31 + face * 7919 + 11;
        // Each pass tries 400 candidates, stepping by 37.
        for (int i = 0; i < 400; i++, s += 37)
            if (TownNames.female(s) == FEMALE[l] && TradeRules.fits(TRADES[l], FEMALE[l])) return s;
        // This pass carries on from where the first one stopped. If it also fails, the value after
        // 800 steps is returned unchecked.
        for (int i = 0; i < 400; i++, s += 37)
            if (TradeRules.fits(TRADES[l], TownNames.female(s))) return s;
        return s;
    }

    /** Une intention cote client : sur place, orientee selon facing, valable quasi indefiniment. */
    private static SimIntent intent(int act, int facing, long now) {
        // The intent starts 40 before now, so it is already under way, and ends 1,000,000,000
        // after now.
        return new SimIntent(0, 3, -1, -1, 0, 0, now - 40, now + 1_000_000_000L,
                act, 0, facing & 0xFF, 10);
    }

    private static int facing(float yaw) {
        float y = (yaw % 360.0f + 360.0f) % 360.0f;
        // For example, a yaw of -90 becomes 270, and 270 * 256 / 360 = 192.
        return Math.round(y * 256.0f / 360.0f) & 0xFF; // yaw en 256 pas
    }

    /**
     * Monte la figure du PNJ, ancree sur sa position, avec le geste d'attente de son metier.
     * Renvoie false si la figure n'a pas pu etre montee.
     */
    public static boolean describe(int hostId, String dim, double x, double y, double z, float yaw,
                                   int look, int seed, long now) {
        BlockPos o = BlockPos.containing(x, y, z);
        int l = look(look);
        LongOpenHashSet claims = new LongOpenHashSet();
        // This covers every chunk touched by the square 8 blocks around the anchor. For example,
        // x=5 spans -3..13, which is chunks -1..0.
        for (int cx = (o.getX() - 8) >> 4; cx <= (o.getX() + 8) >> 4; cx++)
            for (int cz = (o.getZ() - 8) >> 4; cz <= (o.getZ() + 8) >> 4; cz++)
                claims.add(ChunkPos.asLong(cx, cz));
        int[][] roster = { { 0, TRADES[l], seed } };
        int[][] refs = { { o.getX(), o.getY(), o.getZ(), 2 } }; // spot 0 = le pied du PNJ
        // Heights are looked for only from 2 below to 2 above the anchor.
        int[][] heights = { { o.getX(), o.getZ(), 2, o.getY() - 2, o.getY() + 2 } };
        return TownClientSim.animDescriptor(hostId, dim, o, 8, hostId & 0xffffL, new int[][]{},
                roster, List.of(intent(IDLE[l], facing(yaw), now)), claims, now, refs, heights);
    }

    /** Bascule le geste du PNJ : attente du metier, ou "donner". */
    public static void act(int hostId, int look, float yaw, boolean give, long now) {
        TownClientSim.animIntents(hostId, List.of(intent(give ? GIVE : IDLE[look(look)],
                facing(yaw), now)));
    }

    public static boolean alive(int hostId) {
        return TownClientSim.isClientSim(hostId);
    }

    public static void drop(int hostId) {
        TownClientSim.drop(hostId);
        // The figure must also be forgotten by TownSimBridge.
        TownSimBridge.forget(hostId);
    }

    /** Position interpolee de la figure -> out={x,y,z,bodyYaw} ; false si la figure est absente,
     *  pas encore placee ou presque invisible. */
    public static boolean pos(int hostId, float partial, double[] out) {
        TownClient.Bourg b = TownClient.bourg(hostId);
        TownClient.Fig f = b == null ? null : b.find(0);
        // Figure 0 is the only member of the roster. An alpha below 0.05 counts as absent.
        if (f == null || !f.placed || f.alpha < 0.05f) return false;
        out[0] = f.xo + (f.x - f.xo) * partial;
        out[1] = f.yo + (f.y - f.yo) * partial;
        out[2] = f.zo + (f.z - f.zo) * partial;
        out[3] = f.bodyYawO + (f.bodyYaw - f.bodyYawO) * partial;
        return true;
    }

    /** Angle de tete de la figure ; NaN si elle n'est pas encore placee. */
    public static float headYaw(int hostId) {
        TownClient.Bourg b = TownClient.bourg(hostId);
        TownClient.Fig f = b == null ? null : b.find(0);
        return f != null && f.placed ? f.headYaw : Float.NaN;
    }

    /** Angle du bras pour le geste "donner". */
    public static float giveArm() {
        return 82f;
    }
}
