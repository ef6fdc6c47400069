// Stand-in for Minecraft's Minecraft client class (not the real class): the one local client, as
// the host runs it. The host sets `player`, `level` (and the player's connection) when the local
// player joins; `setScreen` posts ScreenEvent.Opening and Closing, closes the old screen and lays out
// the new one as the game does.
// Work sent to the client thread (execute/tell) runs at once.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * Client state as public fields, getters and host setters; unlike the game, nothing here ticks,
 * renders or polls input, so values stay as last set.
 */
public class Minecraft {
    /**
     * Fixed false; the game sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public MultiPlayerGameMode gameMode;

    private final Window window = new Window();
    /**
     * Fixed at 1920 by 1080; the game sizes it to the window.
     */
    private final RenderTarget mainRenderTarget = new TextureTarget(1920, 1080, true, ON_OSX);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final LanguageManager languageManager = new LanguageManager();
    private final DeltaTracker timer = new DeltaTracker();
    private final Thread clientThread = Thread.currentThread();
    private User user = new User("Player");
    private ResourceManager resourceManager;
    private MinecraftServer singleplayerServer;
    private boolean paused;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    /** The one client; made on first use, with the game dir from the system property "ranks.gameDir" (default ./run). */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft(new File(System.getProperty("ranks.gameDir", "run")));
        return instance;
    }

    /** Opens a screen (null closes it): ScreenEvent.Opening (which may cancel or replace it), ScreenEvent.Closing and removed() for the old screen, then the new one is laid out. */
    public void setScreen(Screen next) {
        // A null screen just closes the current one; the game instead opens the title screen when
        // no level is loaded, or the death screen for a dead player.
        Screen old = this.screen;
        if (next != null) {
            net.neoforged.neoforge.client.event.ScreenEvent.Opening opening = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.Opening(old, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (old != null && next != old) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Closing(old));
            old.removed();
        }
        this.screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Runs the task at once on the calling thread; the game queues it for the client thread when
     * called from another thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Also runs at once; the game always queues the task.
     */
    public void tell(Runnable task) {
        task.run();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public User getUser() {
        return user;
    }

    /** Host hook: the local player's account (its name). */
    public void setUser(User user) {
        this.user = user;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Host hook: the client's resource manager (the mod's assets). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host hook: the integrated server of this single-player session. */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** The game is paused while a pausing screen is open in single player. */
    public boolean isPaused() {
        return paused;
    }

    /** Host hook: pauses or resumes the game. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The camera's entity: the local player here. */
    public Entity getCameraEntity() {
        // Always the local player; the game returns the entity the camera is set to, which can
        // differ while spectating.
        return player;
    }

    /** Name tags are drawn unless the GUI is hidden. */
    public static boolean renderNames() {
        Minecraft mc = instance;
        return mc == null || !mc.options.hideGui;
    }
}
