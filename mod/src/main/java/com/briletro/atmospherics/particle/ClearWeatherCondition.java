/*
 * Passes only while rain strength is at most 0.001, so faint residual rain counts as clear.
 */
package com.briletro.atmospherics.particle;

public enum ClearWeatherCondition implements SpawnContextCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        return context.rain() <= 0.001F;
    }
}
