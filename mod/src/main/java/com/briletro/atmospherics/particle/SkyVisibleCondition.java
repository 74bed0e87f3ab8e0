/*
 * Position condition that passes when VoxyCompat.isSkyVisible reports that the sample block sees
 * the sky in the context's level.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.core.BlockPos;

public enum SkyVisibleCondition implements SpawnPositionCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context, BlockPos pos) {
        return VoxyCompat.isSkyVisible(context.world(), pos);
    }
}
