/*
 * Drives the ambient particle emitters once per client tick, after checking that the game is
 * unpaused and that a level, player, game renderer and camera all exist. The rain level is clamped
 * to [0, 1] and packed with the client, level, player and the level's random into one
 * EmitterContext that every emitter shares for that tick. The mist, wind streak and weather wind
 * streak emitters run in that order every tick. The dry weather spawner runs last, and only when
 * sandstorm particles are enabled.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class ParticleEmitterRuntime {
    private static final ParticleEmitter WEATHER_EMITTER = new DryWeatherParticleSpawner();
    private static final ParticleEmitter ALWAYS_EMITTER = new AmbientMistEmitter();
    private static final ParticleEmitter WIND_STREAK_EMITTER = new WindStreakEmitter();
    private static final ParticleEmitter WEATHER_WIND_STREAK_EMITTER = new WeatherWindStreakEmitter();

    private ParticleEmitterRuntime() {}

    public static void tick(Minecraft client) {
        if (client == null || client.isPaused()) {
            return;
        }
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) {
            return;
        }
        if (client.gameRenderer == null || client.gameRenderer.getMainCamera() == null) {
            return;
        }

        // Every emitter draws from the level's random, so the order of the tick calls below shapes
        // each emitter's draws.
        RandomSource random = world.random;
        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        EmitterContext context = new EmitterContext(client, world, player, random, rain);
        ALWAYS_EMITTER.tick(context);
        WIND_STREAK_EMITTER.tick(context);
        WEATHER_WIND_STREAK_EMITTER.tick(context);

        if (SandstormWeatherTuning.particlesEnabled()) {
            WEATHER_EMITTER.tick(context);
        }
    }
}
