// Stand-in of Minecraft's client (not the real game): the one client instance the mod reaches through
// Minecraft.getInstance(). The host loop (client.main.Main) owns it and drives its ticks.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.main.PackResourceManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    private final PackResourceManager resourceManager = new PackResourceManager();
    private final List<Runnable> tickListeners = new ArrayList<>();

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
    }

    /** Host: one client tick. */
    public void tick() {
        if (level != null) {
            level.tickTime();
        }
        for (Runnable listener : tickListeners) {
            listener.run();
        }
    }
}
