/*
 * Holds one biome's fog, sky and cloud settings for day and night, plus nested haze, air haze and
 * an optional weather override. copy makes a deep copy and turns missing haze objects into
 * defaults. applyRegistryColors fills fog and sky colors from the loaded client level's biome
 * registry, but only while both still hold their defaults. sanitize clamps the numeric fields and
 * reduces colors to 24-bit RGB. fromBiomeId joins construction with that registry lookup.
 */
package com.briletro.atmospherics.config;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeFogSettings {

    public boolean enabled = true;

    public int fogColor = 0x96C8FA;
    public int skyColor = 0x96C8FA;
    public int cloudColor = 0xFFFFFF;
    public int nightSkyColor = 0x000000;
    public int nightFogColor = 0x3A4D66;
    public int nightCloudColor = 0x080819;

    public float intensity = 1.0f;
    public float fogDensity = 1.0f;
    public float startDistance = 2.0f;
    public float endDistance = 150.0f;
    public float nightStartDistance = 2.0f;
    public float nightEndDistance = 120.0f;
    public float nightFogDensity = 1.0f;
    public HazeSettings haze = new HazeSettings();
    public AirHazeSettings airHaze = new AirHazeSettings();
    /**
     * Unlike haze and airHaze this starts as null, and both copy and sanitize leave a null
     * override as null instead of filling in a default.
     */
    public WeatherSettings weatherOverride;

    /**
     * These equal the field defaults of fogColor and skyColor, and applyRegistryColors compares
     * against them to tell untouched colors from changed ones.
     */
    private static final int DEFAULT_FOG_COLOR = 0x96C8FA;
    private static final int DEFAULT_SKY_COLOR = 0x96C8FA;

    public BiomeFogSettings copy() {
        BiomeFogSettings c = new BiomeFogSettings();
        c.enabled = this.enabled;
        c.fogColor = this.fogColor;
        c.skyColor = this.skyColor;
        c.cloudColor = this.cloudColor;
        c.nightSkyColor = this.nightSkyColor;
        c.nightFogColor = this.nightFogColor;
        c.nightCloudColor = this.nightCloudColor;
        c.intensity = this.intensity;
        c.fogDensity = this.fogDensity;
        c.startDistance = this.startDistance;
        c.endDistance = this.endDistance;
        c.nightStartDistance = this.nightStartDistance;
        c.nightEndDistance = this.nightEndDistance;
        c.nightFogDensity = this.nightFogDensity;
        c.haze = this.haze == null ? new HazeSettings() : this.haze.copy();
        c.airHaze = this.airHaze == null ? new AirHazeSettings() : this.airHaze.copy();
        c.weatherOverride = this.weatherOverride == null ? null : this.weatherOverride.copy();
        return c;
    }

    /**
     * If no level is loaded or the id is not in the registry, the result keeps the plain field
     * defaults.
     */
    public static BiomeFogSettings fromBiomeId(String biomeId) {
        BiomeFogSettings s = new BiomeFogSettings();
        applyRegistryColors(s, biomeId);
        return s;
    }

    /**
     * Returns true only when both colors were replaced. It returns false and leaves target
     * unchanged when target is null, either color differs from its default, no client level is
     * loaded, the biome is not found, or any step throws.
     */
    public static boolean applyRegistryColors(BiomeFogSettings target, String biomeId) {
        if (target == null)
            return false;
        // If only one of the pair was changed, both stay as they are, so the pair is never half
        // filled from the registry.
        if (target.fogColor != DEFAULT_FOG_COLOR || target.skyColor != DEFAULT_SKY_COLOR) {
            return false;
        }
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.level == null) {
                return false;
            }
            Registry<Biome> registry = client.level.registryAccess().registryOrThrow(Registries.BIOME);
            Optional<Holder.Reference<Biome>> holderOpt = registry.getHolder(ResourceKey.create(
                    Registries.BIOME,
                    ResourceLocation.parse(biomeId)));
            if (holderOpt.isEmpty()) {
                return false;
            }
            Biome biome = holderOpt.get().value();
            // The mask drops the top byte, so stored colors are plain 0xRRGGBB values like the
            // defaults.
            target.fogColor = biome.getSpecialEffects().getFogColor() & 0xFF_FF_FF;
            target.skyColor = biome.getSpecialEffects().getSkyColor() & 0xFF_FF_FF;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps intensity within 0..4 and both densities within 0.2..5. Start distances may not go
     * below -100, and each end distance must sit at least 1 past its start. For example,
     * startDistance 200 with endDistance 150 gives endDistance 201.
     */
    public void sanitize() {
        if (intensity < 0.0f)
            intensity = 0.0f;
        if (intensity > 4.0f)
            intensity = 4.0f;
        if (fogDensity < 0.2f)
            fogDensity = 0.2f;
        if (fogDensity > 5.0f)
            fogDensity = 5.0f;
        if (startDistance < -100.0f)
            startDistance = -100.0f;
        if (endDistance < 1.0f)
            endDistance = 1.0f;
        // This runs after the floor of 1, so with startDistance -100 and endDistance 0.5 the
        // result is 1, not -99.
        if (endDistance < startDistance + 1.0f)
            endDistance = startDistance + 1.0f;
        if (nightStartDistance < -100.0f)
            nightStartDistance = -100.0f;
        // For night only the gap to the start is enforced, so with nightStartDistance -100 the
        // value of nightEndDistance can be as low as -99.
        if (nightEndDistance < nightStartDistance + 1.0f)
            nightEndDistance = nightStartDistance + 1.0f;
        if (nightFogDensity < 0.2f)
            nightFogDensity = 0.2f;
        if (nightFogDensity > 5.0f)
            nightFogDensity = 5.0f;
        // Masking clears any alpha byte; for example, 0xFF96C8FA becomes 0x96C8FA.
        fogColor &= 0xFF_FF_FF;
        skyColor &= 0xFF_FF_FF;
        cloudColor &= 0xFF_FF_FF;
        nightSkyColor &= 0xFF_FF_FF;
        nightFogColor &= 0xFF_FF_FF;
        nightCloudColor &= 0xFF_FF_FF;
        // A null haze or airHaze is replaced before it is sanitized, so after sanitize both are
        // always non-null.
        if (haze == null) {
            haze = new HazeSettings();
        }
        haze.sanitize();

        if (airHaze == null) {
            airHaze = new AirHazeSettings();
        }
        airHaze.sanitize();

        if (weatherOverride != null) {
            weatherOverride.sanitize();
        }

    }
}
