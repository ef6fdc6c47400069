// Stand-in for Minecraft's ClientLevel (not the real class): the world as the local client sees
// it: the same blocks and entities as a Level, with the client's view of players, sky and ticking.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The server's clocks, as its time packet sets them. */
    public void setTimeFromServer(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }

    /** The players in this level, as the client knows them. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.players()) {
            if (p instanceof AbstractClientPlayer c) out.add(c);
        }
        return out;
    }

    /** A chunk reaches the client as the integrated server has it: its blocks, and its block
     *  entities loaded from their update data. */
    @Override
    protected void generate(LevelChunk chunk) {
        // The chunk is copied from the integrated server's copy, not received in chunk packets as
        // in Minecraft; with no such server or level, Level's own generation fills it.
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        ServerLevel from = server == null ? null : server.getLevel(dimension());
        if (from == null) {
            super.generate(chunk);
            return;
        }
        LevelChunk src = from.getChunk(chunk.getPos().x, chunk.getPos().z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < src.getSectionsCount(); i++) {
            LevelChunkSection section = src.getSection(i);
            if (section.hasOnlyAir()) continue;
            int y0 = src.getSectionYFromSectionIndex(i) << 4;
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        chunk.setBlockState(p.set(chunk.getPos().getMinBlockX() + x, y0 + y,
                                chunk.getPos().getMinBlockZ() + z), section.getBlockState(x, y, z), false);
        }
        for (BlockEntity be : src.getBlockEntities().values()) {
            if (!(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            BlockEntity seen = eb.newBlockEntity(be.getBlockPos(), be.getBlockState());
            if (seen == null) continue;
            chunk.setBlockEntity(seen);
            seen.loadWithComponents(be.getUpdateTag(registryAccess()), registryAccess());
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** How bright the sky is, from 0.2 (darkest night) to 1 (day). */
    public float getSkyDarken(float partialTick) {
        // partialTick is ignored: a darkening of 0 gives 1 and 15 gives 0.2, in steps, where
        // Minecraft computes it smoothly from the time of day.
        return 0.2F + 0.8F * (15 - getSkyDarken()) / 15.0F;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
