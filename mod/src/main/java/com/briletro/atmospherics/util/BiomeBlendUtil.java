/*
 * Samples the biome on a 3x3 grid around a point, maps each biome to its enabled fog settings, and
 * gives each sample a weight that falls off with grid distance, so callers can average colors with
 * blendRgb and numbers with blendFloat. collect and getBiomeId each keep a separate one-entry
 * static cache keyed on level identity, a coarse 16x8x16-block cell and the game tick, so repeated
 * calls in the same tick and cell reuse the earlier result. A null or empty config passed to
 * collect clears both caches through resetCache, as invalidateCache does.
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

public final class BiomeBlendUtil {
    /**
     * With a step of 4 blocks this gives X and Z offsets of -4, 0 and +4 from the center, nine
     * sample points in all.
     */
    private static final int GRID_RADIUS = 1;
    private static final int GRID_STEP_BLOCKS = 4;
    /**
     * Cache cell size: moving the center within one 16x8x16 cell during the same tick returns the
     * cached samples, even though the grid points would differ.
     */
    private static final int CACHE_CELL_BLOCKS_XZ = 16;
    private static final int CACHE_CELL_BLOCKS_Y = 8;

    private static FogConfig lastConfig;
    private static ClientLevel lastWorld;
    private static int lastCellX = Integer.MIN_VALUE;
    private static int lastCellY = Integer.MIN_VALUE;
    private static int lastCellZ = Integer.MIN_VALUE;
    /**
     * Long.MIN_VALUE never matches a real game time here, so the first call after a reset always
     * resamples.
     */
    private static long lastSampleTick = Long.MIN_VALUE;
    /**
     * Handed back as is on every cache hit, so callers within one tick and cell receive the same
     * list instance.
     */
    private static List<WeightedBiomeSample> lastSamples = List.of();

    private static ClientLevel lastBiomeIdWorld;
    private static int lastBiomeIdCellX = Integer.MIN_VALUE;
    private static int lastBiomeIdCellY = Integer.MIN_VALUE;
    private static int lastBiomeIdCellZ = Integer.MIN_VALUE;
    private static long lastBiomeIdTick = Long.MIN_VALUE;
    /**
     * Fallback id used when a biome has no registry key, when inputs are null, and after a reset.
     */
    private static String lastBiomeId = "minecraft:plains";

    /**
     * weight is 1 / (1 + squared grid distance) for samples built by collect, so it is always
     * positive.
     */
    public record WeightedBiomeSample(String biomeId, BiomeFogSettings settings, float weight) {
    }

    private BiomeBlendUtil() {
    }

    /**
     * Returns an empty list when the config has no biome entries or when the level or center is
     * missing.
     */
    public static List<WeightedBiomeSample> collect(FogConfig cfg, ClientLevel world, Vec3 center) {
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty() || world == null || center == null) {
            resetCache();
            return List.of();
        }

        BlockPos basePos = BlockPos.containing(center);
        int cellX = Math.floorDiv(basePos.getX(), CACHE_CELL_BLOCKS_XZ);
        int cellY = Math.floorDiv(basePos.getY(), CACHE_CELL_BLOCKS_Y);
        int cellZ = Math.floorDiv(basePos.getZ(), CACHE_CELL_BLOCKS_XZ);
        long tick = world.getGameTime();

        // Config and level are compared by identity, so a new FogConfig instance with equal
        // contents still forces resampling; the tick test limits any cached result to one game
        // tick.
        if (cfg == lastConfig
                && world == lastWorld
                && cellX == lastCellX
                && cellY == lastCellY
                && cellZ == lastCellZ
                && tick == lastSampleTick) {
            return lastSamples;
        }

        List<WeightedBiomeSample> samples = new ArrayList<>((GRID_RADIUS * 2 + 1) * (GRID_RADIUS * 2 + 1));

        for (int x = -GRID_RADIUS; x <= GRID_RADIUS; x++) {
            for (int z = -GRID_RADIUS; z <= GRID_RADIUS; z++) {
                double px = center.x + x * GRID_STEP_BLOCKS;
                double pz = center.z + z * GRID_STEP_BLOCKS;
                // Every grid point uses the center's Y; a biome without a key is treated as
                // plains.
                String biomeId = world.getBiome(BlockPos.containing(px, center.y, pz))
                        .unwrapKey()
                        .map(key -> key.identifier().toString())
                        .orElse("minecraft:plains");

                // A point is dropped when neither its biome nor plains is enabled, so the list can
                // hold fewer than nine samples, or none.
                BiomeFogSettings settings = resolveSettings(cfg, biomeId);
                if (settings == null) {
                    continue;
                }

                // Grid distance, not block distance: center 1/(1+0)=1, edge neighbours
                // 1/(1+1)=0.5, corners 1/(1+2)≈0.333, for a full-grid total of about 4.33.
                double dist2 = (x * x + z * z);
                float weight = (float) (1.0 / (1.0 + dist2));
                samples.add(new WeightedBiomeSample(biomeId, settings, weight));
            }
        }

        lastConfig = cfg;
        lastWorld = world;
        lastCellX = cellX;
        lastCellY = cellY;
        lastCellZ = cellZ;
        lastSampleTick = tick;
        // An empty result is stored as an immutable empty list.
        lastSamples = samples.isEmpty() ? List.of() : samples;
        return lastSamples;
    }

    /**
     * Looks up the biome's entry and falls back to the plains entry when the first is missing or
     * disabled; the chosen entry's sanitize() is run on every call, on the config's own object.
     */
    public static BiomeFogSettings resolveSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null) {
            return null;
        }

        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (isEnabled(settings)) {
            settings.sanitize();
            return settings;
        }

        BiomeFogSettings plains = cfg.biomes.get("minecraft:plains");
        if (isEnabled(plains)) {
            plains.sanitize();
            return plains;
        }

        return null;
    }

    public static String getBiomeId(ClientLevel world, Vec3 center) {
        if (world == null || center == null) {
            return "minecraft:plains";
        }
        return getBiomeId(world, BlockPos.containing(center));
    }

    /**
     * Uses its own cache, keyed on the cell rather than the exact position, so two positions in
     * one cell during the same tick get the biome of whichever was looked up first.
     */
    public static String getBiomeId(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return "minecraft:plains";
        }

        int cellX = Math.floorDiv(pos.getX(), CACHE_CELL_BLOCKS_XZ);
        int cellY = Math.floorDiv(pos.getY(), CACHE_CELL_BLOCKS_Y);
        int cellZ = Math.floorDiv(pos.getZ(), CACHE_CELL_BLOCKS_XZ);
        long tick = world.getGameTime();

        if (world == lastBiomeIdWorld
                && cellX == lastBiomeIdCellX
                && cellY == lastBiomeIdCellY
                && cellZ == lastBiomeIdCellZ
                && tick == lastBiomeIdTick) {
            return lastBiomeId;
        }

        String biomeId = world.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");

        lastBiomeIdWorld = world;
        lastBiomeIdCellX = cellX;
        lastBiomeIdCellY = cellY;
        lastBiomeIdCellZ = cellZ;
        lastBiomeIdTick = tick;
        lastBiomeId = biomeId;

        return biomeId;
    }

    public static void invalidateCache() {
        resetCache();
    }

    private static boolean isEnabled(BiomeFogSettings settings) {
        return settings != null && settings.enabled;
    }

    /**
     * Weighted average of each 8-bit channel. Example: red 0xFF0000 at weight 1 and black at
     * weight 0.5 gives r = 255 / 1.5 = 170, so 0xAA0000.
     */
    public static int blendRgb(
            List<WeightedBiomeSample> samples,
            ToIntFunction<BiomeFogSettings> getter,
            int fallback
    ) {
        if (samples == null || samples.isEmpty()) {
            // The fallback is masked to 24 bits, so any alpha byte is dropped.
            return fallback & 0xFFFFFF;
        }

        double total = 0.0;
        double r = 0.0;
        double g = 0.0;
        double b = 0.0;

        for (WeightedBiomeSample sample : samples) {
            int color = getter.applyAsInt(sample.settings()) & 0xFFFFFF;
            float w = sample.weight();
            total += w;
            r += ((color >> 16) & 0xFF) * w;
            g += ((color >> 8) & 0xFF) * w;
            b += (color & 0xFF) * w;
        }

        // Guards the division for lists whose weights add up to zero or less.
        if (total <= 0.0) {
            return fallback & 0xFFFFFF;
        }

        int rr = Mth.clamp((int) Math.round(r / total), 0, 255);
        int gg = Mth.clamp((int) Math.round(g / total), 0, 255);
        int bb = Mth.clamp((int) Math.round(b / total), 0, 255);
        return (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Weighted mean of the value the getter reads from each sample's settings; the same fallback
     * rules apply as in blendRgb.
     */
    public static float blendFloat(
            List<WeightedBiomeSample> samples,
            ToDoubleFunction<BiomeFogSettings> getter,
            float fallback
    ) {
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

        if (total <= 0.0) {
            return fallback;
        }
        return (float) (value / total);
    }

    /**
     * Clears both the grid-sample cache and the single-biome cache, so the next call to either
     * method recomputes.
     */
    private static void resetCache() {
        lastConfig = null;
        lastWorld = null;
        lastCellX = Integer.MIN_VALUE;
        lastCellY = Integer.MIN_VALUE;
        lastCellZ = Integer.MIN_VALUE;
        lastSampleTick = Long.MIN_VALUE;
        lastSamples = List.of();

        lastBiomeIdWorld = null;
        lastBiomeIdCellX = Integer.MIN_VALUE;
        lastBiomeIdCellY = Integer.MIN_VALUE;
        lastBiomeIdCellZ = Integer.MIN_VALUE;
        lastBiomeIdTick = Long.MIN_VALUE;
        lastBiomeId = "minecraft:plains";
    }
}
