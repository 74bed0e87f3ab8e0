/*
 * Samples biome fog settings on a 3x3 grid around a point and exposes weighted averages of any
 * color or number taken from them. collect reads the biome at each grid point, resolves its
 * settings from the config and weights each sample by its inverse squared grid distance; blendRgb
 * and blendFloat then average one property over that list. The result of collect is cached in
 * static fields keyed on the config and world references, the 4-block XZ cell and the exact block
 * Y. Calls that stay inside one cell reuse the same list, and an invalid call clears the cache.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Samples nearby biome settings and computes distance-weighted fog parameters.
 */
public final class BiomeBlendUtil {
    /**
     * A radius of 1 gives 3x3 = 9 sample points spaced GRID_STEP_BLOCKS apart, so the samples span
     * 8 blocks on each horizontal axis.
     */
    private static final int GRID_RADIUS = 1;
    private static final int GRID_STEP_BLOCKS = 4;
    /**
     * Size of the XZ cache cell; with floorDiv, block x 0..3 maps to cell 0 and x -1 maps to cell
     * -1.
     */
    private static final int CACHE_CELL_BLOCKS_XZ = 4;

    /**
     * Cache key and cached result; config and world are compared by reference, so an equal but
     * distinct config object still recomputes.
     */
    private static FogConfig lastConfig;
    private static ClientLevel lastWorld;
    private static int lastCellX = Integer.MIN_VALUE;
    private static int lastBlockY = Integer.MIN_VALUE;
    private static int lastCellZ = Integer.MIN_VALUE;
    private static List<WeightedBiomeSample> lastSamples = List.of();

    private BiomeBlendUtil() {}

    public record WeightedBiomeSample(String biomeId, BiomeFogSettings settings, float weight) {}

    public static List<WeightedBiomeSample> collect(FogConfig cfg, ClientLevel world, Vec3 center) {
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty() || world == null || center == null) {
            resetCache();
            return List.of();
        }

        BlockPos basePos = BlockPos.containing(center);
        int cellX = Math.floorDiv(basePos.getX(), CACHE_CELL_BLOCKS_XZ);
        int cellZ = Math.floorDiv(basePos.getZ(), CACHE_CELL_BLOCKS_XZ);
        // Y is compared per block rather than per cell, so moving up or down one block forces a
        // new sample pass.
        if (cfg == lastConfig && world == lastWorld && cellX == lastCellX && basePos.getY() == lastBlockY && cellZ == lastCellZ) {
            return lastSamples;
        }

        // Capacity for all 9 grid points; disabled or unresolved biomes are skipped, so the list
        // can be shorter.
        List<WeightedBiomeSample> samples = new ArrayList<>((GRID_RADIUS * 2 + 1) * (GRID_RADIUS * 2 + 1));
        for (int x = -GRID_RADIUS; x <= GRID_RADIUS; x++) {
            for (int z = -GRID_RADIUS; z <= GRID_RADIUS; z++) {
                // Offsets are added to the exact center, not to basePos, so the grid follows
                // sub-block movement when recomputed.
                double px = center.x + x * GRID_STEP_BLOCKS;
                double pz = center.z + z * GRID_STEP_BLOCKS;
                // A biome holder without a resource key is treated as plains.
                String biomeId = world.getBiome(BlockPos.containing(px, center.y, pz))
                    .unwrapKey()
                    .map(key -> key.location().toString())
                    .orElse("minecraft:plains");
                BiomeFogSettings settings = resolveSettings(cfg, biomeId);
                if (settings == null) {
                    continue;
                }
                // Worked weights: center 1/(1+0) = 1, edge neighbours 1/2, corners 1/3; a full
                // grid totals 1 + 4*0.5 + 4/3 ≈ 4.33.
                double dist2 = x * x + z * z;
                float weight = (float) (1.0 / (1.0 + dist2));
                samples.add(new WeightedBiomeSample(biomeId, settings, weight));
            }
        }

        lastConfig = cfg;
        lastWorld = world;
        lastCellX = cellX;
        lastBlockY = basePos.getY();
        lastCellZ = cellZ;
        // An immutable copy is cached, so callers cannot change the shared list that later calls
        // return.
        lastSamples = samples.isEmpty() ? List.of() : List.copyOf(samples);
        return lastSamples;
    }

    /**
     * Lookup order: an enabled entry for the biome; if the biome has no entry, one built by
     * BiomeFogSettings.fromBiomeId and stored in the config map; otherwise the plains entry. A
     * present but disabled entry skips straight to plains, and null comes back when plains is
     * missing or disabled. sanitize runs on every returned object, each time it is resolved.
     */
    private static BiomeFogSettings resolveSettings(FogConfig cfg, String biomeId) {
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (isEnabled(settings)) {
            settings.sanitize();
            return settings;
        }

        if (settings == null) {
            settings = cfg.biomes.computeIfAbsent(biomeId, BiomeFogSettings::fromBiomeId);
            if (isEnabled(settings)) {
                settings.sanitize();
                return settings;
            }
        }

        BiomeFogSettings plains = cfg.biomes.get("minecraft:plains");
        if (isEnabled(plains)) {
            plains.sanitize();
            return plains;
        }

        return null;
    }

    private static boolean isEnabled(BiomeFogSettings settings) {
        return settings != null && settings.enabled;
    }

    /**
     * Averages each 8-bit channel separately by weight, then rounds and clamps. Example: red
     * 0xFF0000 at weight 1 and blue 0x0000FF at weight 0.5 give r = 255/1.5 = 170 and b =
     * 127.5/1.5 = 85, so the result is 0xAA0055. The alpha byte is always dropped, including from
     * the fallback.
     */
    public static int blendRgb(List<WeightedBiomeSample> samples, ToIntFunction<BiomeFogSettings> getter, int fallback) {
        if (samples == null || samples.isEmpty()) {
            return fallback & 0x00FFFFFF;
        }

        double total = 0.0;
        double r = 0.0;
        double g = 0.0;
        double b = 0.0;

        for (WeightedBiomeSample sample : samples) {
            int c = getter.applyAsInt(sample.settings()) & 0x00FFFFFF;
            float w = sample.weight();
            total += w;
            r += ((c >> 16) & 0xFF) * w;
            g += ((c >> 8) & 0xFF) * w;
            b += (c & 0xFF) * w;
        }

        // Guards the division when every weight is zero or negative.
        if (total <= 0.0) {
            return fallback & 0x00FFFFFF;
        }

        int rr = Mth.clamp((int) Math.round(r / total), 0, 255);
        int gg = Mth.clamp((int) Math.round(g / total), 0, 255);
        int bb = Mth.clamp((int) Math.round(b / total), 0, 255);
        return (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Weighted mean of the getter's value over all samples; the fallback is used for a null or
     * empty list or a non-positive weight total.
     */
    public static float blendFloat(List<WeightedBiomeSample> samples, ToDoubleFunction<BiomeFogSettings> getter, float fallback) {
        if (samples == null || samples.isEmpty()) {
            return fallback;
        }

        double total = 0.0;
        double value = 0.0;
        for (WeightedBiomeSample sample : samples) {
            float w = sample.weight();
            total += w;
            value += getter.applyAsDouble(sample.settings()) * w;
        }

        return total <= 0.0 ? fallback : (float) (value / total);
    }

    /**
     * Resets every key to a value no real call can match, so the next valid call recomputes.
     */
    private static void resetCache() {
        lastConfig = null;
        lastWorld = null;
        lastCellX = Integer.MIN_VALUE;
        lastBlockY = Integer.MIN_VALUE;
        lastCellZ = Integer.MIN_VALUE;
        lastSamples = List.of();
    }
}
