package com.briletro.atmospherics.particle;

public final class MinRainCondition implements SpawnContextCondition {
    private final float minRain;

    public MinRainCondition(float minRain) {
        this.minRain = minRain;
    }

    @Override
    public boolean test(EmitterContext context) {
        // The bound is inclusive: rain equal to minRain passes.
        return context.rain() >= minRain;
    }
}
