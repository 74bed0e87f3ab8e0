// Stand-in of Minecraft's FogRenderer of the newest generation (not the real game): picks the fog
// environment at the camera, gets its colour and distances, and writes them to the fog uniforms.
// The host has no GPU: the written fog data is kept, for the host to read.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.util.ARGB;
import org.joml.Vector4f;

public class FogRenderer {
    private final FogEnvironment atmospheric = new AtmosphericFogEnvironment();
    private FogData lastFogData;

    /** The fog of a frame in the air: its colour, and its distances written to the uniforms. */
    public Vector4f setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, ClientLevel level) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        float renderDistance = renderDistanceChunks * 16.0F;
        int color = atmospheric.getBaseColor(level, camera, renderDistanceChunks, partialTick);
        FogData fogData = new FogData();
        fogData.renderDistanceStart = renderDistance - 16.0F;
        fogData.renderDistanceEnd = renderDistance;
        atmospheric.setupFog(fogData, camera, level, renderDistance, deltaTracker);
        updateBuffer(fogData);
        return new Vector4f(ARGB.red(color) / 255.0F, ARGB.green(color) / 255.0F, ARGB.blue(color) / 255.0F, 1.0F);
    }

    private void updateBuffer(FogData fogData) {
        lastFogData = fogData;
    }

    /** Host: the fog data last written. */
    public FogData lastFogData() {
        return lastFogData;
    }
}
