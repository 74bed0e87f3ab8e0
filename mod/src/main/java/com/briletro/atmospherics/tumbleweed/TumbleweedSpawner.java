/*
 * Each client tick, may add tumbleweeds to the manager at random sand columns around the player.
 * tick reads the weather, takes a multiplier from the sandstorm weather profile in the config,
 * caps the alive count, and computes a per-roll spawn chance. For each roll that passes, it tries
 * up to four random columns and accepts the first one that is far enough away, topped with sand,
 * in an allowed biome, open to the sky and empty. Rates and radii come from the static fields of
 * TumbleweedTuning.
 */
package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns tumbleweeds in sand-biome open sky with weather-dependent rates.
 */
public final class TumbleweedSpawner {
    /**
     * Only these four biome keys allow spawns.
     */
    private static final List<ResourceKey<Biome>> ALLOWED_BIOMES = List.of(
        Biomes.DESERT,
        Biomes.BADLANDS,
        Biomes.ERODED_BADLANDS,
        Biomes.WOODED_BADLANDS
    );

    /**
     * At most this many columns are tried for each roll that passes, and the first valid column
     * ends that roll.
     */
    private static final int ATTEMPTS_PER_TICK = 4;
    /** Minimum horizontal distance from the player. */
    private static final int MIN_SPAWN_DISTANCE = 18;

    private TumbleweedSpawner() {
    }

    public static void tick(Minecraft client, TumbleweedManager manager, Random random) {
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) {
            return;
        }

        float rain = world.getRainLevel(1.0f);
        boolean thundering = world.isThundering();
        float spawnMult = AtmosphericsClient.getConfig().sandstormWeather.profileForWeather(thundering, rain > 0.001f).tumbleweedSpawnMult;
        // The cap multiplier never drops below 0.25. Example: maxAlive 18 with spawnMult 0 gives
        // round(4.5) = 5 alive, and spawnMult 2 gives 36.
        float maxAliveMult = Math.max(0.25f, spawnMult);
        int effectiveMaxAlive = Math.max(0, Math.round(TumbleweedTuning.maxAlive * maxAliveMult));
        if (manager.aliveCount() >= effectiveMaxAlive) {
            return;
        }

        // Example chances: thunder 0.075*1.3 = 0.0975; rain 0.05*1.3 scaled by 0.5..1 with rain
        // level, so 0.065 at full rain. Each is then multiplied by spawnMult.
        float perTick;
        if (thundering) {
            perTick = TumbleweedTuning.spawnPerTickThunder * 1.3f;
        } else if (rain > 0.001f) {
            perTick = TumbleweedTuning.spawnPerTickRain * 1.3f * (0.5f + 0.5f * rain);
        } else {
            perTick = TumbleweedTuning.spawnPerTickClear;
        }
        perTick *= spawnMult;

        // Multipliers above 1 add rolls: 2.5 gives 3 rolls, each using the full perTick chance,
        // and a chance of 1 or more always passes.
        int spawnRolls = Math.max(1, (int) Math.ceil(spawnMult));
        int rad = TumbleweedTuning.scanHorizontalRadius;
        int px = (int) Math.floor(player.getX());
        int pz = (int) Math.floor(player.getZ());

        for (int roll = 0; roll < spawnRolls; roll++) {
            // The cap is rechecked on every roll because an earlier roll in this tick may have
            // added one.
            if (manager.aliveCount() >= effectiveMaxAlive || random.nextFloat() >= perTick) {
                continue;
            }

            for (int attempt = 0; attempt < ATTEMPTS_PER_TICK; attempt++) {
                // Offsets are uniform over a square of side 2*rad+1, not a circle.
                int bx = px + random.nextInt(rad * 2 + 1) - rad;
                int bz = pz + random.nextInt(rad * 2 + 1) - rad;
                int dx = bx - px;
                int dz = bz - pz;
                // Squared distances avoid a square root. With scanHorizontalRadius at 12 or less,
                // even the corner offset (12² + 12² = 288 < 324) is inside 18 blocks, so no column
                // ever qualifies.
                if (dx * dx + dz * dz < MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE) {
                    continue;
                }

                BlockPos col = new BlockPos(bx, 0, bz);
                // The heightmap position is the first open block above the highest motion-blocking
                // non-leaf block, so below() is the surface block.
                BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
                if (top.getY() < world.getMinBuildHeight() + 1) {
                    continue;
                }

                BlockState surface = world.getBlockState(top.below());
                if (!surface.is(Blocks.SAND) && !surface.is(Blocks.RED_SAND)) {
                    continue;
                }

                Holder<Biome> biomeEntry = world.getBiome(top);
                if (!matchesAllowedBiome(biomeEntry)) {
                    continue;
                }

                if (!world.canSeeSky(top) || !world.isEmptyBlock(top)) {
                    continue;
                }

                // The spawn point is jittered by ±0.5 around the block center and sits 0.75 above
                // the top of the surface block.
                double sx = bx + 0.5 + (random.nextDouble() - 0.5);
                double sz = bz + 0.5 + (random.nextDouble() - 0.5);
                double sy = top.getY() + 0.75;
                manager.add(new TumbleweedInstance(sx, sy, sz, random));
                break;
            }
        }
    }

    /**
     * True if the holder matches any key in ALLOWED_BIOMES.
     */
    private static boolean matchesAllowedBiome(Holder<Biome> entry) {
        for (ResourceKey<Biome> key : ALLOWED_BIOMES) {
            if (entry.is(key)) {
                return true;
            }
        }
        return false;
    }
}
