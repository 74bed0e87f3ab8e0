/*
 * Spawns strong wind streak particles during heavier rain. After the enable flag and context
 * conditions pass, a rain-scaled chance decides whether this tick spawns anything; then one or two
 * bursts each take a single sample from a directional band sampler. A sample is kept only if it is
 * more than half a block above the player's feet and passes the sky and light checks, and its
 * particle gets a thunder or rain speed as X velocity.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

final class WeatherWindStreakEmitter implements ParticleEmitter {
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
        NotSubmergedCondition.INSTANCE,
        new MinRainCondition(0.35F)
    );

    private static final List<SpawnPositionCondition> POSITION_CONDITIONS = List.of(
        SkyVisibleCondition.INSTANCE,
        new MinLightCondition(5)
    );

    @Override
    public void tick(EmitterContext context) {
        if (!WindStreakTuning.enabled) {
            return;
        }
        for (SpawnContextCondition c : CONTEXT_CONDITIONS) {
            if (!c.test(context)) {
                return;
            }
        }

        // Rain 0.35 gives (0.03 + 0.0175) * 1.5 ≈ 0.071 per tick, and full rain gives 0.12.
        double chance = (0.03 + context.rain() * 0.05) * 1.5;
        if (context.random().nextDouble() >= chance) {
            return;
        }

        int bursts = 1 + context.random().nextInt(2);
        for (int i = 0; i < bursts; i++) {
            // The first argument grows with rain, from 14 with no rain to 22 at full rain; each
            // burst takes only one sample, so a rejected sample loses that burst.
            SpawnSampler sampler = new DirectionalBandSkySampler(
                14.0 + context.rain() * 8.0,
                2.5,
                4.0,
                4.5,
                1.5,
                WindStreakTuning.offsetX, WindStreakTuning.offsetY, WindStreakTuning.offsetZ);
            SpawnSample sample = sampler.sample(context);
            if (sample.y() <= context.player().getY() + 0.5) {
                continue;
            }
            boolean conditionsMet = true;
            for (SpawnPositionCondition c : POSITION_CONDITIONS) {
                if (!c.test(context, sample.pos())) {
                    conditionsMet = false;
                    break;
                }
            }
            if (!conditionsMet) {
                continue;
            }

            // Add the particle with appropriate speed
            double speed = context.world().isThundering() ?
                WindStreakTuning.weatherThunderSpeed() :
                WindStreakTuning.weatherRainSpeed();
            // Speed fills the X velocity slot, and Y and Z stay zero.
            context.world().addParticle(AtmosphericsParticles.STRONG_WIND_STREAK,
                sample.x(), sample.y(), sample.z(),
                speed, 0.0, 0.0);
        }
    }
}
