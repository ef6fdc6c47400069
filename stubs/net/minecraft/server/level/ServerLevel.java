// Stand-in for Minecraft's ServerLevel (not the real class): a dimension on the server, with its players,
// its saved data (in <world>/data, or <world>/DIM-1, DIM1, dimensions/<ns>/<path> for the others) and its
// chunk cache. Particles sent from here are not drawn. The blocks set in it (with their block entities'
// data) are kept in blocks.dat of its folder, as the game keeps its world: saved with the server, loaded
// before it starts.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private float spawnAngle;
    private final Path dir;
    /** The positions set since the level was made, loaded ones included: where it may differ from the flat world. */
    private final java.util.Set<BlockPos> changed = new java.util.LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path dir = dimension == Level.OVERWORLD ? root
                : dimension == Level.NETHER ? root.resolve("DIM-1")
                : dimension == Level.END ? root.resolve("DIM1")
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dir = dir;
        this.dataStorage = new DimensionDataStorage(dir.resolve("data").toFile(), registryAccess());
    }

    /** The local client's view of a level, set by the host: block changes and block entity
     *  updates reach it as the server would send them. */
    public static java.util.function.Function<ResourceKey<Level>, Level> clientView = key -> null;

    @Override
    public boolean setBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) return false;
        changed.add(pos.immutable());
        Level client = clientView.apply(dimension());
        if (client != null) {
            // The client copy is set with no update flags, where the game sends a block update
            // packet instead.
            client.setBlock(pos, state, 0);
            sendBlockUpdated(pos, state, state, flags);
        }
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState old,
                                 net.minecraft.world.level.block.state.BlockState now, int flags) {
        // The game marks the block changed for its chunk's packets; this instead loads the block
        // entity's update tag straight into the client view's block entity, and only when both
        // exist.
        Level client = clientView.apply(dimension());
        var be = getBlockEntity(pos);
        var seen = client == null ? null : client.getBlockEntity(pos);
        if (be != null && seen != null) seen.loadWithComponents(be.getUpdateTag(registryAccess()), registryAccess());
    }

    /** Writes the blocks that differ from the flat world, each with its state's properties and its block entity's data. */
    public void saveBlocks() throws IOException {
        if (changed.isEmpty()) return;
        ListTag list = new ListTag();
        Map<Long, LevelChunk> flat = new HashMap<>();
        for (BlockPos pos : changed) {
            BlockState state = getBlockState(pos);
            BlockEntity be = getBlockEntity(pos);
            LevelChunk f = flat.computeIfAbsent(ChunkPos.asLong(pos), k -> {
                LevelChunk c = new LevelChunk(this, new ChunkPos(pos));
                generate(c);
                return c;
            });
            if (be == null && f.getBlockState(pos) == state) continue;
            CompoundTag t = new CompoundTag(), props = new CompoundTag();
            t.putIntArray("pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
            t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            state.getValues().forEach((p, v) -> props.putString(p.getName(), name(p, v)));
            t.put("Properties", props);
            if (be != null) t.put("entity", be.saveWithoutMetadata(registryAccess()));
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        NbtIo.writeCompressed(root, dir.resolve("blocks.dat"));
    }

    /** Reads blocks.dat into the chunks, as the game loads them (no block is placed anew, no neighbour is updated). */
    public void loadBlocks() throws IOException {
        Path file = dir.resolve("blocks.dat");
        if (!Files.exists(file)) return;
        ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int[] xyz = t.getIntArray("pos");
            BlockPos pos = new BlockPos(xyz[0], xyz[1], xyz[2]);
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(t.getString("Name")));
            BlockState state = block.defaultBlockState();
            CompoundTag props = t.getCompound("Properties");
            for (String k : props.getAllKeys()) {
                Property<?> p = block.getStateDefinition().getProperty(k);
                if (p != null) state = with(state, p, props.getString(k));
            }
            LevelChunk chunk = getChunkAt(pos);
            chunk.setBlockState(pos, state, false);
            changed.add(pos);
            if (t.contains("entity") && block instanceof EntityBlock eb && eb.newBlockEntity(pos, state) instanceof BlockEntity be) {
                be.loadWithComponents(t.getCompound("entity"), registryAccess());
                chunk.setBlockEntity(be);
            }
        }
    }

    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName(p.getValueClass().cast(v)); }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String v) {
        return p.getValue(v).map(x -> s.setValue(p, x)).orElse(s);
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
        // Only stores the position and angle, where the game also sends the new spawn to its
        // players.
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
        // Only checks the level, where the game also needs the player within 32 blocks, or 512
        // when forced.
        return to.serverLevel() == this;
    }
}
