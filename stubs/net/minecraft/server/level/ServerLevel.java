// Stand-in for Minecraft's ServerLevel (not the real class): a dimension on the server, with its players,
// its saved data (in <world>/data, or <world>/DIM-1, DIM1, dimensions/<ns>/<path> for the others) and its
// chunk cache. Particles sent from here are not drawn.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path dir = dimension == Level.OVERWORLD ? root
                : dimension == Level.NETHER ? root.resolve("DIM-1")
                : dimension == Level.END ? root.resolve("DIM1")
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(dir.resolve("data").toFile(), registryAccess());
    }

    /** The local client's view of a level, set by the host: block changes and block entity
     *  updates reach it as the server would send them. */
    public static java.util.function.Function<ResourceKey<Level>, Level> clientView = key -> null;

    @Override
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        Level client = clientView.apply(dimension());
        if (client != null) {
            client.setBlock(pos, state, 0);
            sendBlockUpdated(pos, state, state, flags);
        }
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState old,
                                 net.minecraft.world.level.block.state.BlockState now, int flags) {
        Level client = clientView.apply(dimension());
        var be = getBlockEntity(pos);
        var seen = client == null ? null : client.getBlockEntity(pos);
        if (be != null && seen != null) seen.loadWithComponents(be.getUpdateTag(registryAccess()), registryAccess());
    }

    @Override protected ChunkSource makeChunkSource() { return new ServerChunkCache(this); }

    @Override public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** A player enters this level (joining, or coming from another level). */
    public void addPlayer(ServerPlayer p) {
        p.unsetRemoved();
        addFreshEntity(p);
    }

    /** A player leaves this level. */
    public void removePlayer(ServerPlayer p) { onEntityRemoved(p); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public long getSeed() { return seed; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        setSharedSpawnPos(pos);
        this.spawnAngle = angle;
    }

    public float getSharedSpawnAngle() { return spawnAngle; }

    /** Every entity of the stand-in's levels is loaded. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** Particles are not drawn here; returns how many players would have been sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T type, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return to.serverLevel() == this;
    }
}
