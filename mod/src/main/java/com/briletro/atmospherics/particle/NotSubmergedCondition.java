/*
 * Context condition that passes only while the main camera has no fluid fog (FogType.NONE), so
 * particles stop under water, lava or powder snow. A missing game renderer or camera counts as a
 * failure.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;

public enum NotSubmergedCondition implements SpawnContextCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        Camera camera = context.client().gameRenderer == null ? null : context.client().gameRenderer.getMainCamera();
        return camera != null && camera.getFluidInCamera() == FogType.NONE;
    }
}
