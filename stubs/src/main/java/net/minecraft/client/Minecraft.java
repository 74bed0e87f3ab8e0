// Stand-in of Minecraft's client (not the real game): the one client instance the mod reaches through
// Minecraft.getInstance(). The host loop (client.main.Main) owns it and drives its ticks.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;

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
    private final Window window = new Window();
    private PackResourceManager resourceManager = new PackResourceManager();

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
    }

    /** The host plays on a server, not in a single-player world, so the game never pauses. */
    public boolean isPaused() {
        return false;
    }

    /** Host: one client tick. */
    public void tick() {
        if (level != null) {
            level.tickTime();
            particleEngine.tick();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
