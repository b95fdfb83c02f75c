// Stand-in for Minecraft's client (Minecraft), written for this project's callers: the one client,
// holding the level and player shown, the options, and the renderers, engines and managers the
// mod drives. Tasks handed to execute() from another thread wait for runAllTasks(), as the
// client's loop runs them between frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /**
     * Unlike the game, where the client thread is the one that starts the client, here it is
     * whichever thread first loads this class, because the instance is built at that moment.
     */
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public final Options options = new Options();
    public final TextureManager textureManager = new TextureManager();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui();
    private final SoundManager soundManager = new SoundManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = ResourceManager.GAME;
    private final Window window = new Window();
    public ClientLevel level;
    public LocalPlayer player;
    public Entity cameraEntity;
    public Screen screen;
    private MinecraftServer singleplayerServer;
    private boolean paused;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public static boolean useFancyGraphics() {
        // This always gives true, unlike the game, which reads the graphics option and gives false
        // on fast graphics.
        return true;
    }

    /** Runs the task now on the client thread; from another thread it waits for runAllTasks(). */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** The client loop's turn at the tasks handed over from other threads. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The integrated server of a single-player world (set by the host), null on a remote server. */
    public void setSingleplayerServer(MinecraftServer server) {
        singleplayerServer = server;
    }

    public boolean isPaused() {
        // This is always false, since nothing here sets paused, whereas the game pauses a
        // single-player world behind a pausing screen.
        return paused;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.getAtlas(atlas)::getSprite;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Window getWindow() {
        return window;
    }
}
