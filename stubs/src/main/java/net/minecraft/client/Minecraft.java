// Stand-in of Minecraft's client (not the real game): the one client instance the mod reaches through
// Minecraft.getInstance(). The host loop (client.main.Main) owns it and drives its ticks.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.main.PackResourceManager;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    /** Made after the mod has started, as the game makes it. */
    public net.minecraft.client.renderer.LevelRenderer levelRenderer;
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window();
    private PackResourceManager resourceManager = new PackResourceManager();
    /** The older generation's name of the open screen: always the same as gui.screen(). */
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Path gameDir) {
        instance = this;
        this.gameDirectory = gameDir.toFile();
        for (ClientModInitializer entrypoint : FabricLoaderImpl.INSTANCE.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** The older generation's way to open a screen: the same as gui.setScreen. */
    public void setScreen(Screen next) {
        gui.setScreen(next);
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The host draws frames on whole ticks. */
    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    private MinecraftServer singleplayerServer;

    /** The host plays on a server, so there is no integrated server until the host opens a single-player world. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host: the world becomes a single-player world with commands on, run by an integrated server. */
    public void openSingleplayerWorld() {
        singleplayerServer = new MinecraftServer() {
            @Override
            public net.minecraft.world.level.storage.WorldData getWorldData() {
                return () -> true;
            }

            @Override
            public net.minecraft.server.level.ServerLevel getLevel(
                    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
                return level == null || !level.dimension().equals(dimension) ? null : new net.minecraft.server.level.ServerLevel(level);
            }
        };
    }

    /** Runs the task on the client thread: now when called from it, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** The resource manager is made anew, as a reload does; the packs stay. */
    public void reloadResourcePacks() {
        resourceManager = resourceManager.copy();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackResourceManager packs() {
        return resourceManager;
    }

    /** Host: joins a world: a level with the player standing on its ground. */
    public void joinWorld() {
        level = ClientLevel.create();
        player = new LocalPlayer(level);
        player.moveTo(0.5, ClientLevel.SURFACE_Y, 0.5, 0.0F, 0.0F);
        particleEngine.setLevel(level);
        if (levelRenderer == null) {
            levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
        }
        levelRenderer.setLevel(level);
    }

    /** The host plays on a server, not in a single-player world, so the game never pauses. */
    public boolean isPaused() {
        return false;
    }

    /** Host: one client tick. */
    public void tick() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        // The game's own key handling takes every attack click of the tick.
        while (options.keyAttack.consumeClick()) {
        }
        if (level != null) {
            level.tickTime();
            particleEngine.tick();
            levelRenderer.tick();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
