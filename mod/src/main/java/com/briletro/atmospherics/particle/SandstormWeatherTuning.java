/*
 * Chooses the sandstorm weather profile from the client config: thunder first, then rain, then
 * clear. The speed, count and size getters each resolve the profile again. Each resolution creates
 * missing settings and sanitizes the shared config in place, while the two enable flags only read
 * it and default to true when config or settings are missing.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.config.SandstormWeatherSettings;

import net.minecraft.client.multiplayer.ClientLevel;

/** Resolves the sandstorm weather profile for the current weather. */
public final class SandstormWeatherTuning {
    private SandstormWeatherTuning() {}

    public static SandstormWeatherProfile profile(ClientLevel world) {
        FogConfig config = AtmosphericsClient.getConfig();
        // Without a config, a fresh default profile is built on every call.
        if (config == null) {
            return new SandstormWeatherProfile();
        }
        if (config.sandstormWeather == null) {
            config.sandstormWeather = new SandstormWeatherSettings();
        }
        config.sandstormWeather.sanitize();
        // Thunder is checked before rain because a thundering world also reports raining; a null
        // world falls through to the clear profile.
        if (world != null && world.isThundering()) {
            return config.sandstormWeather.thunder;
        }
        if (world != null && world.isRaining()) {
            return config.sandstormWeather.rain;
        }
        return config.sandstormWeather.clear;
    }

    public static float speedMult(ClientLevel world) {
        return profile(world).speedMult;
    }

    public static float countMult(ClientLevel world) {
        return profile(world).countMult;
    }

    public static float sizeMult(ClientLevel world) {
        return profile(world).sizeMult;
    }

    public static boolean tumbleweedEnabled() {
        FogConfig config = AtmosphericsClient.getConfig();
        return config == null || config.sandstormWeather == null || config.sandstormWeather.tumbleweedEnabled;
    }

    public static boolean particlesEnabled() {
        FogConfig config = AtmosphericsClient.getConfig();
        return config == null || config.sandstormWeather == null || config.sandstormWeather.particlesEnabled;
    }
}
