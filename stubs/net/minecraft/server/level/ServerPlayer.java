// Stand-in for Minecraft's ServerPlayer (not the real class): a player on the server. What the player
// sees (chat, action bar) goes to host.Out under the player's name. Its permission level comes from
// the server's operator list (PlayerList.op) or setPermissionLevel.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private int permissionLevel;
    private boolean disconnected;
    private long lastActionTime = System.currentTimeMillis();
    private Entity camera;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced;
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = info;
        this.camera = this;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    public ClientInformation clientInformation() { return clientInformation; }

    public void updateOptions(ClientInformation info) { this.clientInformation = info; }

    // ---- permissions ----

    /** Sets this player's own permission level (0-4); operators have 4 anyway. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /**
     * Unlike Minecraft's, which takes only the level the server gives the profile, this returns
     * the higher of that and the level set by setPermissionLevel, so a player set to 2 whom the
     * server rates 4 gets 4.
     */
    @Override protected int getPermissionLevel() {
        return Math.max(permissionLevel, server.getProfilePermissions(getGameProfile()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(),
                getName().getString(), getDisplayName(), server, this);
    }

    // ---- messages ----

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** The last chat lines this player got, latest last (the host's "button" action clicks in them). */
    public final java.util.List<Component> chatLog = new java.util.ArrayList<>();

    /**
     * Prints the message as a line under the player's name instead of sending a chat packet;
     * action-bar messages get a prefix and stay out of chatLog, which keeps only the last 20 other
     * messages by dropping the oldest.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        host.Out.line(getGameProfile().getName(), (overlay ? "[action bar] " : "") + message.getString());
        if (overlay) return;
        chatLog.add(message);
        if (chatLog.size() > 20) chatLog.remove(0);
    }

    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    public Component getTabListDisplayName() { return tabListDisplayName; }

    public void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }

    // ---- game mode ----

    public boolean setGameMode(GameType type) {
        // Only the mode and the abilities change here; Minecraft's also tells the client and
        // updates the tab list.
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().instabuild = type == GameType.CREATIVE;
        getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    // ---- movement between levels ----

    /** Moves the player, into another level if needed. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Changes level by moving the player between the two levels' lists and setting its level
        // directly, with none of Minecraft's dimension-change packets sent to the client.
        ServerLevel from = serverLevel();
        if (from != level) {
            if (from != null) from.removePlayer(this);
            setLevel(level);
            level.addPlayer(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }

    public float getRespawnAngle() { return respawnAngle; }

    public boolean isRespawnForced() { return respawnForced; }

    public void setRespawnPosition(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The sendMessage flag is ignored, so no spawn-set message is ever shown, as Minecraft's
        // can show one.
        this.respawnDimension = pos == null ? Level.OVERWORLD : dim;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    public Entity getCamera() { return camera == null ? this : camera; }

    // ---- menus ----

    /** A menu opens: PlayerContainerEvent.Open; the local client's player gets its chest screen over it (the open-screen packet). */
    @Override public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isEmpty()) return id;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, containerMenu));
        Player client = net.neoforged.neoforge.network.registration.NetworkRegistry.localClientPlayer();
        if (this == net.neoforged.neoforge.network.registration.NetworkRegistry.localServerPlayer() && client != null
                && containerMenu instanceof net.minecraft.world.inventory.ChestMenu chest) {
            net.minecraft.client.Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.inventory.ContainerScreen(
                    chest, client.getInventory(), provider.getDisplayName()));
        }
        return id;
    }

    /** The server closes the menu: the local client's container screen closes (the close packet), then doCloseContainer. */
    @Override public void closeContainer() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (this == net.neoforged.neoforge.network.registration.NetworkRegistry.localServerPlayer()
                && mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.setScreen(null);
        doCloseContainer();
    }

    /** The menu closes on the server (also when its client closed it): removed, PlayerContainerEvent.Close, back to the inventory. */
    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            inventoryMenu.transferState(containerMenu);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, containerMenu));
        }
        containerMenu = inventoryMenu;
    }

    public void setCamera(Entity e) { this.camera = e == null ? this : e; }

    // ---- connection ----

    public boolean hasDisconnected() { return disconnected; }

    /** Marks the player as gone (the connection closed). */
    public void disconnect() { this.disconnected = true; }

    /** The address the player connects from: this machine's, unless the host's ip action gives another. */
    private String ipAddress = "127.0.0.1";

    /**
     * Returns a stored string, loopback by default, rather than the connection's remote address as
     * Minecraft's does.
     */
    public String getIpAddress() { return ipAddress; }

    public void setIpAddress(String address) { this.ipAddress = address; }

    public long getLastActionTime() { return lastActionTime; }

    public void resetLastActionTime() { this.lastActionTime = System.currentTimeMillis(); }

    // ---- statistics ----

    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }

    public void awardStat(Stat<?> stat, int amount) { getStats().increment(this, stat, amount); }

    public void awardStat(ResourceLocation customStat) { awardStat(Stats.CUSTOM.get(customStat), 1); }

    /** A pickup, as the player sees it. */
    @Override public void take(Entity entity, int n) {
        // Prints a pickup line for item entities and does nothing for other entities, where
        // Minecraft's sends the take-item packet.
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity ie) host.Out.line(getGameProfile().getName(), "Picked up " + n
                + " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(ie.getItem().getItem()));
    }

    // ---- the player's file (PlayerList saves it at logout and stop, loads it at login) ----

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        tag.putString("Dimension", level().dimension().location().toString());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpawnX")) setRespawnPosition(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("SpawnDimension"))), new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"),
                tag.getInt("SpawnZ")), tag.getFloat("SpawnAngle"), tag.getBoolean("SpawnForced"), false);
    }

    /** One player tick: the entity tick, then a tick of play time. */
    @Override public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME);
        awardStat(Stats.TOTAL_WORLD_TIME);
    }
}
