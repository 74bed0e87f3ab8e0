/*
 * Spawn condition that holds only when the client's f_91063_ exists, yields a camera, and that
 * camera's m_167685_ reports FogType.NONE.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;

public enum NotSubmergedCondition implements SpawnContextCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        Camera camera = context.client().f_91063_ == null ? null : context.client().f_91063_.m_109153_();
        return camera != null && camera.m_167685_() == FogType.NONE;
    }
}
