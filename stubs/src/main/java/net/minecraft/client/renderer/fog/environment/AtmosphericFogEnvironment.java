// Stand-in of Minecraft's AtmosphericFogEnvironment (not the real game): the fog of open air, read
// from the level's environment attributes at the camera.
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttributes;
import org.joml.Vector3fc;

public class AtmosphericFogEnvironment extends FogEnvironment {
    @Override
    public int getBaseColor(ClientLevel level, Camera camera, int renderDistance, float partialTick) {
        Vector3fc color = level.environmentAttributes().getValue(EnvironmentAttributes.FOG_COLOR, camera.position());
        return ARGB.colorFromFloat(0.0F, color.x(), color.y(), color.z());
    }

    @Override
    public void setupFog(FogData fogData, Camera camera, ClientLevel level, float renderDistance, DeltaTracker deltaTracker) {
        fogData.environmentalStart = level.environmentAttributes().getValue(EnvironmentAttributes.FOG_START_DISTANCE, camera.position());
        fogData.environmentalEnd = level.environmentAttributes().getValue(EnvironmentAttributes.FOG_END_DISTANCE, camera.position());
        fogData.skyEnd = renderDistance;
        fogData.cloudEnd = renderDistance * 2.0F;
    }
}
