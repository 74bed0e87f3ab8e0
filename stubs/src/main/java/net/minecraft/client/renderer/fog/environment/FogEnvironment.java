// Stand-in of Minecraft's FogEnvironment (not the real game): one kind of fog (air, water, ...).
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;

public abstract class FogEnvironment {
    public abstract int getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTick);

    public abstract void setupFog(FogData fogData, Camera camera, ClientLevel level, float renderDistance, DeltaTracker deltaTracker);
}
