// Stand-in for NeoForge's TicketHelper (not the real class): the tickets of one controller in one
// level, by owner (entity UUID or block position) -> forced chunk keys.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class TicketHelper {
    /**
     * There is one key set per owner here, where NeoForge maps each owner to a pair of non-ticking
     * and ticking chunk sets.
     */
    private final Map<UUID, Set<Long>> entityTickets = new LinkedHashMap<>();
    private final Map<BlockPos, Set<Long>> blockTickets = new LinkedHashMap<>();

    TicketHelper() {}

    public Map<UUID, Set<Long>> getEntityTickets() { return entityTickets; }

    public Map<BlockPos, Set<Long>> getBlockTickets() { return blockTickets; }

    public void removeAllTickets(UUID owner) { entityTickets.remove(owner); }

    public void removeAllTickets(BlockPos owner) { blockTickets.remove(owner); }

    boolean force(UUID owner, long chunk, boolean add) {
        return change(entityTickets, owner, chunk, add);
    }

    boolean force(BlockPos owner, long chunk, boolean add) {
        return change(blockTickets, owner, chunk, add);
    }

    private static <K> boolean change(Map<K, Set<Long>> map, K owner, long chunk, boolean add) {
        if (add) return map.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(chunk);
        Set<Long> set = map.get(owner);
        if (set == null || !set.remove(chunk)) return false;
        if (set.isEmpty()) map.remove(owner);
        return true;
    }
}
