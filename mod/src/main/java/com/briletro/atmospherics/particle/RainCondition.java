/*
 * Context condition that passes once the context's rain level exceeds 0.001, so any noticeable
 * rain counts as rain.
 */
package com.briletro.atmospherics.particle;

public enum RainCondition implements SpawnContextCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        return context.rain() > 0.001F;
    }
}
