/*
 * Caches the walk properties of each block state in an array indexed by block state registry id,
 * computing them lazily through `BlockRules`. If the computation throws, a fixed full-block value
 * is used instead. The cache is zeroed when tags arrive from the server and when the player logs
 * out, so the values are recomputed against the new data.
 */
package com.solvinix.client.town.sim;

import com.solvinix.Ranks;
import com.solvinix.town.sim.BlockRules;

import java.util.Arrays;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class StateProps {

    private StateProps() {}

    /**
     * A zero entry means not yet computed, so a state whose computed value is 0 is recomputed on
     * every call.
     */
    private static int[] table = new int[0];
    private static boolean warned;

    public static int get(BlockState st) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(st);
        // States without a registry id are computed each time and never cached.
        if (id < 0) return compute(st);
        if (id >= table.length) {
            // Grows to at least the full registry size, so one resize usually covers every later
            // id.
            int size = Math.max(id + 1, Block.BLOCK_STATE_REGISTRY.size());
            table = Arrays.copyOf(table, size);
        }
        int v = table[id];
        if (v == 0) {
            v = compute(st);
            table[id] = v;
        }
        return v;
    }

    public static int peek(int id) {
        // Reads only what is already cached and never computes. Unknown or uncomputed ids give 0.
        int[] t = table;
        return id < 0 || id >= t.length ? 0 : t[id];
    }

    private static int compute(BlockState st) {
        try {
            return BlockRules.compute(st);
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                Ranks.LOGGER.warn("[bourg] walk properties of {} failed, treated as a full block", st, e);
            }
            // properties of a full block
            return 32848;
        }
    }

    public static void clear() {
        // Keeps the array length and only zeroes the entries.
        Arrays.fill(table, 0);
    }

    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent event) {
        // Only tag updates received from the server clear the cache.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
