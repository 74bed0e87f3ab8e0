/*
 * Position condition that passes when the maximum local raw brightness at the sample block is at
 * least minLight; both wind streak emitters use a threshold of 5.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;

public final class MinLightCondition implements SpawnPositionCondition {
    private final int minLight;

    public MinLightCondition(int minLight) {
        this.minLight = minLight;
    }

    @Override
    public boolean test(EmitterContext context, BlockPos pos) {
        return context.world().getMaxLocalRawBrightness(pos) >= minLight;
    }
}
