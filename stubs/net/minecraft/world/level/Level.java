// Stand-in for Minecraft's Level (not the real class): one dimension with real per-position block
// storage (chunks of sections), block entities, entities, time, weather, game rules and a
// scoreboard. Every chunk exists: asking for one makes it, the overworld laid out as a flat world
// (bedrock, two dirt, grass at y -64..-61). ServerLevel (server side) and ClientLevel extend it;
// the host calls tickTime() and tickEntities() once a tick.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final DimensionType dimensionType;
    private final Holder<Biome> biome;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final ChunkSource chunkSource;
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    private BlockPos sharedSpawnPos = new BlockPos(0, -60, 0);

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        boolean nether = dimension == NETHER, end = dimension == END;
        this.dimensionType = new DimensionType(!nether && !end, nether, nether, !nether && !end, -64, 384);
        this.biome = Holder.direct(new Biome(nether ? 2.0F : end ? 0.5F : 0.8F));
        this.chunkSource = makeChunkSource();
    }

    /** The chunk source; ServerLevel and ClientLevel give their own kind. */
    protected ChunkSource makeChunkSource() { return new ChunkSource(this); }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    @Override public boolean isClientSide() { return isClientSide; }

    @Override public MinecraftServer getServer() { return null; }

    @Override public RandomSource getRandom() { return random; }

    @Override public RegistryAccess registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    public GameRules getGameRules() { return gameRules; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public ChunkSource getChunkSource() { return chunkSource; }

    @Override public int getMinBuildHeight() { return dimensionType.minY(); }

    @Override public int getHeight() { return dimensionType.height(); }

    public boolean isInWorldBounds(BlockPos pos) {
        // Here an x or z of exactly -30000000 counts as outside; Minecraft's horizontal bounds
        // include it.
        return !isOutsideBuildHeight(pos.getY()) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    // ---- chunks and blocks ------------------------------------------------------------------

    @Override
    public synchronized LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk c = chunks.get(key);
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, c);
            generate(c);
        }
        return c;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Lays out a new chunk: a flat floor in the overworld, nothing elsewhere. */
    protected void generate(LevelChunk chunk) {
        if (dimension != OVERWORLD) return;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = chunk.getPos().getMinBlockX() + x, wz = chunk.getPos().getMinBlockZ() + z;
                chunk.setBlockState(p.set(wx, -64, wz), Blocks.BEDROCK.defaultBlockState(), false);
                chunk.setBlockState(p.set(wx, -63, wz), Blocks.DIRT.defaultBlockState(), false);
                chunk.setBlockState(p.set(wx, -62, wz), Blocks.DIRT.defaultBlockState(), false);
                chunk.setBlockState(p.set(wx, -61, wz), Blocks.GRASS_BLOCK.defaultBlockState(), false);
            }
        }
    }

    /**
     * Always true, since getChunk makes any missing chunk; in Minecraft a chunk that is not loaded
     * gives false.
     */
    @Override public boolean hasChunk(int x, int z) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, false);
        if (old == null) return false;
        if (!old.is(state.getBlock())) {
            if (!isClientSide) old.onRemove(this, pos, state, false);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) chunk.setBlockEntity(be);
            }
        } else {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be != null) be.setBlockState(state);
        }
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    /**
     * recursionLeft is ignored; Minecraft passes it on to limit chained shape updates.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Updates the six neighbours at once in Direction.values() order; Minecraft routes this
     * through its neighbour updater, which goes west, east, down, up, north, south and limits
     * chained updates.
     */
    public void updateNeighborsAt(BlockPos pos, Block from) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).handleNeighborChanged(this, n, from, pos, false);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /**
     * Drops one item of the broken block itself; Minecraft uses Block.dropResources with the loot
     * table, and also plays the break effect.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !isClientSide && !state.getBlock().properties().noLootTableFlag())
            Block.popResource(this, pos, new net.minecraft.world.item.ItemStack(state.getBlock()));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) { getChunkAt(be.getBlockPos()).setBlockEntity(be); }

    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }

    /** Runs a block event (a block's triggerEvent, then its block entity's). */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    /**
     * Does nothing here; in Minecraft ServerLevel sends the change to watching players and
     * ClientLevel redraws the block.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; // one above the highest block
    }

    /**
     * One biome for the whole dimension, unlike Minecraft, where the biome depends on the
     * position.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    // ---- light and collisions ------------------------------------------------------------------

    @Override
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** 0 by day, up to 11 at night. */
    public int getSkyDarken() {
        if (!dimensionType.hasSkyLight()) return 11;
        double sun = Math.sin(2 * Math.PI * (dayTime % 24000L) / 24000.0);
        double dark = Math.max(0, Math.min(1, (0.25 - sun) / 0.5));
        dark = 1 - (1 - dark) * (1 - rainLevel * 5 / 16.0) * (1 - thunderLevel * 5 / 16.0);
        return (int) Math.round(dark * 11);
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // An estimate, not a light engine: sky light is 15 or 0 by sky view, and block light is
        // the brightest emission at the block or one step away less 1; Minecraft spreads light up
        // to 15 blocks.
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = getBlockState(pos).getLightEmission();
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
            best = Math.max(best, getBlockState(pos.relative(d)).getLightEmission() - 1);
        return Math.max(0, best);
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    @Override
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX) - 1, y0 = (int) Math.floor(box.minY) - 1, z0 = (int) Math.floor(box.minZ) - 1;
        int x1 = (int) Math.floor(box.maxX), y1 = (int) Math.floor(box.maxY), z1 = (int) Math.floor(box.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    p.set(x, y, z);
                    BlockState s = getBlockState(p);
                    if (s.isAir()) continue;
                    VoxelShape sh = s.getCollisionShape(this, p, entity == null
                            ? net.minecraft.world.phys.shapes.CollisionContext.empty()
                            : net.minecraft.world.phys.shapes.CollisionContext.of(entity));
                    if (sh.isEmpty()) continue;
                    VoxelShape moved = sh.move(x, y, z);
                    for (AABB a : moved.toAabbs()) {
                        if (a.intersects(box)) {
                            out.add(moved);
                            break;
                        }
                    }
                }
        return out;
    }

    @Override
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    // ---- entities ----------------------------------------------------------------------------

    @Override
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || entitiesByUuid.containsKey(e.getUUID())) return false;
        e.setLevel(this);
        entities.put(e.getId(), e);
        entitiesByUuid.put(e.getUUID(), e);
        return true;
    }

    /** Forgets an entity that left this level (called from Entity.remove). */
    public void onEntityRemoved(Entity e) {
        entities.remove(e.getId());
        entitiesByUuid.remove(e.getUUID());
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Entity getEntity(UUID id) { return entitiesByUuid.get(id); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID id) { return entitiesByUuid.get(id) instanceof Player p ? p : null; }

    /**
     * With creativeToo set, spectators stay candidates here; Minecraft's getNearestPlayer skips
     * spectators in both cases.
     */
    public Player getNearestPlayer(double x, double y, double z, double range, boolean creativeToo) {
        Player best = null;
        double bd = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player p : players()) {
            if (!creativeToo && (p.isCreative() || p.isSpectator())) continue;
            double d = p.distanceToSqr(x, y, z);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** Ticks every entity that rides nothing (riders tick with their vehicle). */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            tickPassengers(e);
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.getPassengers()) {
            if (p.isRemoved()) continue;
            p.rideTick();
            tickPassengers(p);
        }
    }

    // ---- time and weather ------------------------------------------------------------------------

    @Override public long getGameTime() { return gameTime; }

    @Override public long getDayTime() { return dayTime; }

    public void setDayTime(long t) { dayTime = t; }

    /** Advances the clocks by one tick. */
    public void tickTime() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }

    public boolean isDay() { return getSkyDarken() < 4; }

    public boolean isNight() { return !isDay(); }

    /**
     * partialTick is ignored; Minecraft blends the previous and current rain level by it.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    /**
     * Likewise unblended; Minecraft interpolates both the thunder and the rain level by
     * partialTick.
     */
    public float getThunderLevel(float partialTick) { return thunderLevel * rainLevel; }

    public void setRainLevel(float v) { rainLevel = Math.max(0, Math.min(1, v)); }

    public void setThunderLevel(float v) { thunderLevel = Math.max(0, Math.min(1, v)); }

    public boolean isRaining() { return rainLevel > 0.2F; }

    public boolean isThundering() { return dimensionType.hasSkyLight() && getThunderLevel(1.0F) > 0.9F; }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getBiome(pos).value().getBaseTemperature() < 1.5F
                && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    @Override public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public void setSharedSpawnPos(BlockPos pos) { sharedSpawnPos = pos.immutable(); }

    // ---- sounds and particles: nothing is played ------------------------------------------------------

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}

    public void playLocalSound(Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void addParticle(net.minecraft.core.particles.ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}

    /** NeoForge: a capability of a block; the stand-in registers no block capability providers. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return null;
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
                                  BlockState state, BlockEntity be, C context) {
        return null;
    }

    @Override
    public void close() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
