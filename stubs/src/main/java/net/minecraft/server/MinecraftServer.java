// Stand-in of Minecraft's MinecraftServer (not the real game): the integrated server of a
// single-player world. The host plays on a server, so the client has one only after the host
// command singleplayer (Minecraft.getSingleplayerServer() is null before).
package net.minecraft.server;

import net.minecraft.world.level.storage.WorldData;

public abstract class MinecraftServer {
    public abstract WorldData getWorldData();

    /** The server's level of the dimension, or null. */
    public abstract net.minecraft.server.level.ServerLevel getLevel(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension);
}
