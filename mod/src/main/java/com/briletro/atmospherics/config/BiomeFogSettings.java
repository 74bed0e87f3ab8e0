/*
 * Holds one biome's fog, sky, cloud, underwater and haze settings as plain public fields, and can
 * fill the fog and sky colours from the biome registry of the client's loaded level.
 * applyRegistryColors only writes those two colours while both still hold the built-in default, so
 * registry values never replace colours already set. sanitize clamps every number in place and
 * replaces null haze and air-haze objects with defaults. copy gives an instance whose nested
 * settings objects are copied or rebuilt rather than shared.
 */
package com.briletro.atmospherics.config;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class BiomeFogSettings {
    public boolean enabled = true;

    public int fogColor = 0x96C8FA;
    public int skyColor = 0x96C8FA;
    public int skyZenithColor = 0x000000;
    public int cloudColor = 0xFFFFFF;
    public int nightFogColor = 0x06111E;
    public int nightSkyColor = 0x000000;
    public int nightCloudColor = 0x080819;

    public float intensity = 1.0f;
    public float fogDensity = 1.0f;
    public float startDistance = 15.0f;
    public float endDistance = 350.0f;

    public float nightStartDistance = 15.0f;
    public float nightEndDistance = 350.0f;
    public float nightFogDensity = 1.0f;

    public float underwaterFogDensity = 1.0f;
    /**
     * Starts below zero by default, and sanitize accepts start values down to -100.
     */
    public float underwaterFogStartDistance = -8.0f;
    public float underwaterFogEndDistance = 96.0f;

    public HazeSettings haze = new HazeSettings();
    /**
     * Built by createBackHaze so that a new instance, copy and sanitize all get the same disabled
     * back-haze defaults.
     */
    public HazeSettings backHaze = createBackHaze();
    public AirHazeSettings airHaze = new AirHazeSettings();
    /**
     * Left null by default; copy and sanitize keep a null here as null and never fill in a
     * default.
     */
    public WeatherSettings weatherOverride;

    /**
     * Match the fogColor and skyColor initializers; applyRegistryColors compares against these to
     * tell whether either colour has been changed.
     */
    private static final int DEFAULT_FOG_COLOR = 0x96C8FA;
    private static final int DEFAULT_SKY_COLOR = 0x96C8FA;

    public BiomeFogSettings copy() {
        BiomeFogSettings c = new BiomeFogSettings();
        c.enabled = enabled;
        c.fogColor = fogColor;
        c.skyColor = skyColor;
        c.skyZenithColor = skyZenithColor;
        c.cloudColor = cloudColor;
        c.nightFogColor = nightFogColor;
        c.nightSkyColor = nightSkyColor;
        c.nightCloudColor = nightCloudColor;
        c.intensity = intensity;
        c.fogDensity = fogDensity;
        c.startDistance = startDistance;
        c.endDistance = endDistance;
        c.nightStartDistance = nightStartDistance;
        c.nightEndDistance = nightEndDistance;
        c.nightFogDensity = nightFogDensity;
        c.underwaterFogDensity = underwaterFogDensity;
        c.underwaterFogStartDistance = underwaterFogStartDistance;
        c.underwaterFogEndDistance = underwaterFogEndDistance;
        // A null nested object becomes a fresh default instead of a null in the copy, so the
        // copy's haze, backHaze and airHaze are always non-null.
        c.haze = haze == null ? new HazeSettings() : haze.copy();
        c.backHaze = backHaze == null ? createBackHaze() : backHaze.copy();
        c.airHaze = airHaze == null ? new AirHazeSettings() : airHaze.copy();
        c.weatherOverride = weatherOverride == null ? null : weatherOverride.copy();
        return c;
    }

    public static BiomeFogSettings fromBiomeId(String biomeId) {
        // A new instance holds both default colours, so the check in applyRegistryColors lets the
        // registry colours through whenever the level and biome are found.
        BiomeFogSettings s = new BiomeFogSettings();
        applyRegistryColors(s, biomeId);
        return s;
    }

    /**
     * Returns true only when both colours were written; a null target, a changed colour, no loaded
     * level, an unknown biome or any thrown exception returns false and leaves the target as it
     * was.
     */
    public static boolean applyRegistryColors(BiomeFogSettings target, String biomeId) {
        if (target == null)
            return false;
        // Both must still equal the defaults: fogColor 0x96C8FA with a changed skyColor returns
        // false, so neither colour is overwritten.
        if (target.fogColor != DEFAULT_FOG_COLOR || target.skyColor != DEFAULT_SKY_COLOR) {
            return false;
        }
        // Any exception from parsing biomeId or reading the registry is caught and reported as
        // false instead of reaching the caller.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.level == null) {
                return false;
            }
            Registry<Biome> registry = client.level.registryAccess().registryOrThrow(Registries.BIOME);
            Optional<Holder.Reference<Biome>> holderOpt = registry.getHolder(ResourceKey.create(
                    Registries.BIOME,
                    Identifier.parse(biomeId)));
            if (holderOpt.isEmpty()) {
                return false;
            }
            Biome biome = holderOpt.get().value();
            // The mask drops the top byte and keeps the 24-bit RGB, the same form sanitize
            // enforces, e.g. 0xFF96C8FA becomes 0x96C8FA.
            target.fogColor = biome.getSpecialEffects().getFogColor() & 0xFF_FF_FF;
            target.skyColor = biome.getSpecialEffects().getSkyColor() & 0xFF_FF_FF;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clamps values in place and is meant to be run after the fields are loaded or edited; the
     * night and underwater end distances only get the relative bound, not the absolute floor of 1
     * that endDistance gets.
     */
    public void sanitize() {
        if (intensity < 0.0f) intensity = 0.0f;
        if (intensity > 4.0f) intensity = 4.0f;
        if (fogDensity < 0.2f) fogDensity = 0.2f;
        if (fogDensity > 5.0f) fogDensity = 5.0f;
        if (startDistance < -100.0f) startDistance = -100.0f;
        // The floor of 1 is applied first and the start+1 rule second, so a start of 40 with an
        // end of 20 ends at 41.
        if (endDistance < 1.0f) endDistance = 1.0f;
        if (endDistance < startDistance + 1.0f) endDistance = startDistance + 1.0f;
        if (nightStartDistance < -100.0f) nightStartDistance = -100.0f;
        if (nightEndDistance < nightStartDistance + 1.0f) nightEndDistance = nightStartDistance + 1.0f;
        if (nightFogDensity < 0.2f) nightFogDensity = 0.2f;
        if (nightFogDensity > 5.0f) nightFogDensity = 5.0f;
        if (underwaterFogDensity < 0.1f) underwaterFogDensity = 0.1f;
        if (underwaterFogDensity > 5.0f) underwaterFogDensity = 5.0f;
        if (underwaterFogStartDistance < -100.0f) underwaterFogStartDistance = -100.0f;
        if (underwaterFogEndDistance < underwaterFogStartDistance + 1.0f) {
            underwaterFogEndDistance = underwaterFogStartDistance + 1.0f;
        }

        fogColor &= 0xFFFFFF;
        skyColor &= 0xFFFFFF;
        skyZenithColor &= 0xFFFFFF;
        cloudColor &= 0xFFFFFF;
        nightFogColor &= 0xFFFFFF;
        nightSkyColor &= 0xFFFFFF;
        nightCloudColor &= 0xFFFFFF;

        // A nested object is rebuilt before its sanitize is called, so none of these three calls
        // runs on null.
        if (haze == null) {
            haze = new HazeSettings();
        }
        haze.sanitize();
        if (backHaze == null) {
            backHaze = createBackHaze();
        }
        backHaze.sanitize();
        if (airHaze == null) {
            airHaze = new AirHazeSettings();
        }
        airHaze.sanitize();
        if (weatherOverride != null) {
            weatherOverride.sanitize();
        }
    }

    /**
     * Same values for day and night, with the layer disabled until something turns it on.
     */
    private static HazeSettings createBackHaze() {
        HazeSettings settings = new HazeSettings();
        settings.enabled = false;
        settings.strength = 100.0f;
        settings.middleY = -10.0f;
        settings.topY = 20.0f;
        settings.radius = 80.0f;
        settings.nightStrength = 100.0f;
        settings.nightMiddleY = -10.0f;
        settings.nightTopY = 20.0f;
        settings.nightRadius = 80.0f;
        return settings;
    }
}
