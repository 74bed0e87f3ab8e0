/*
 * Passes at random with probability baseChance plus rain times rainBonus. For example, 0.1 + 0.5 ×
 * 0.2 gives 0.2.
 */
package com.briletro.atmospherics.particle;

public final class ChanceWithRainCondition implements SpawnContextCondition {
    @Override
    public boolean test(EmitterContext context) {
        WindStreakTuning.sanitize();
        double chance = WindStreakTuning.baseChance + context.rain() * WindStreakTuning.rainBonus;
        return context.random().nextDouble() < chance;
    }
}
