/*
 * Spawns regular wind streak particles in the sky near the player. Once the enable flag and
 * context conditions pass, the tuning is sanitized and a burst count between burstMin and burstMax
 * is drawn. Each burst tries up to six Gaussian sky samples and spawns one particle at the first
 * that is more than half a block above the player's feet and passes the sky and light checks. The
 * sampler spreads come from the tuning values scaled against reference constants.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

final class WindStreakEmitter implements ParticleEmitter {
    /**
     * The reference sigmas and height offset correspond to tuning values radius 400, heightSpread
     * 6.2 and height 14, and the tuning scales them proportionally.
     */
    private static final float REFERENCE_HORIZONTAL_SIGMA = 2.0F;
    private static final float REFERENCE_HEIGHT_OFFSET = 3.5F;
    private static final float REFERENCE_HEIGHT_SIGMA = 2.0F;
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
        NotSubmergedCondition.INSTANCE,
        new ChanceWithRainCondition()
    );
    private static final List<SpawnPositionCondition> POSITION_CONDITIONS = List.of(
        SkyVisibleCondition.INSTANCE,
        new MinLightCondition(5)
    );

    @Override
    public void tick(EmitterContext context) {
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        if (!WindStreakTuning.enabled) {
            return;
        }
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }
        // Runs before any tuning value other than enabled is read, so the burst and sampler math
        // below sees sanitized values.
        WindStreakTuning.sanitize();

        // Clamping the span at 0 makes burstMax below burstMin yield exactly burstMin bursts;
        // otherwise nextInt(span + 1) makes both ends reachable, e.g. min 1 and max 3 give 1 to 3
        // bursts.
        int burstSpan = Math.max(0, WindStreakTuning.burstMax - WindStreakTuning.burstMin);
        int bursts = WindStreakTuning.burstMin + (burstSpan > 0 ? context.random().nextInt(burstSpan + 1) : 0);
        for (int i = 0; i < bursts; i++) {
            for (int attempt = 0; attempt < 6; attempt++) {
                // Radius 200 halves the horizontal sigma to 1.0, heightSpread 3.1 gives a height
                // sigma of 1.0, and height 20 lifts the base height to 9.5.
                double horizontalSigma = REFERENCE_HORIZONTAL_SIGMA * (WindStreakTuning.radius / 400.0F);
                double heightSigma = REFERENCE_HEIGHT_SIGMA * (WindStreakTuning.heightSpread / 6.2F);
                double baseHeight = REFERENCE_HEIGHT_OFFSET + (WindStreakTuning.height - 14.0F);
                SpawnSampler sampler = new GaussianSkySampler(horizontalSigma, baseHeight,
                    heightSigma,
                    WindStreakTuning.offsetX, WindStreakTuning.offsetY, WindStreakTuning.offsetZ);
                SpawnSample sample = sampler.sample(context);
                if (sample.y() <= player.getY() + 0.5) {
                    continue;
                }
                boolean conditionsMet = true;
                for (SpawnPositionCondition condition : POSITION_CONDITIONS) {
                    if (!condition.test(context, sample.pos())) {
                        conditionsMet = false;
                        break;
                    }
                }
                if (!conditionsMet) {
                    continue;
                }
                // Velocity is speed along +X only.
                world.addParticle(AtmosphericsParticles.WIND_STREAK,
                    sample.x(), sample.y(), sample.z(),
                    WindStreakTuning.speed, 0.0, 0.0);
                // Stops retrying once a particle is placed, so each burst spawns at most one
                // particle.
                break;
            }
        }
    }
}
