// Stand-in for NeoForge's TicketController (not the real class): keeps chunks of a level loaded on
// behalf of an owner (a UUID or a block position). It must be registered through
// RegisterTicketControllersEvent before use. validate(level) runs the loading callback over the
// tickets held in that level (the host calls it when a level loads).
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ResourceKey<Level>, TicketHelper> tickets = new HashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public ResourceLocation id() { return id; }

    /** Adds or removes the owner's ticket on chunk (x, z); true when that changed anything. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // The ticking flag is ignored and no chunk is loaded here: only the key is recorded, where
        // NeoForge adds a ticking or plain ticket to the level.
        return helper(level).force(owner, ChunkPos.asLong(chunkX, chunkZ), add);
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // As above, ticking is ignored and only the key under the block owner is recorded.
        return helper(level).force(owner, ChunkPos.asLong(chunkX, chunkZ), add);
    }

    /** The chunk keys that some owner keeps loaded in the level. */
    public Set<Long> forcedChunks(ServerLevel level) {
        Set<Long> all = new LinkedHashSet<>();
        TicketHelper h = tickets.get(level.dimension());
        if (h != null) {
            h.getEntityTickets().values().forEach(all::addAll);
            h.getBlockTickets().values().forEach(all::addAll);
        }
        return all;
    }

    /** Host hook: runs the loading callback over the tickets held in this level. */
    public void validate(ServerLevel level) {
        if (callback != null) callback.validateTickets(level, helper(level));
    }

    private TicketHelper helper(ServerLevel level) {
        if (!registered) throw new IllegalStateException("Ticket controller " + id + " is not registered");
        return tickets.computeIfAbsent(level.dimension(), k -> new TicketHelper());
    }

    /** Runs when a level loads, to keep or drop the tickets restored for it. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
