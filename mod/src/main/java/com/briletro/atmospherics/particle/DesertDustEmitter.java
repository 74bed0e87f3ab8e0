/*
 * Spawns drifting dust around the player each tick in dry biomes under clear weather. tick checks
 * the enabled flag, the context conditions and the biome at the player's position, then resolves a
 * DryBiomeProfile. It then rolls two independent bursts, background and gust, whose counts are
 * scaled by the profile and by sandstorm weather. spawnOne picks a point in a disc around the
 * player and lifts it above the terrain. It keeps the point only if that block is empty and
 * sky-visible, then emits a DESERT_DUST particle moving along a slowly shifting horizontal
 * heading.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

final class DesertDustEmitter implements ParticleEmitter {
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
            NotSubmergedCondition.INSTANCE,
            ClearWeatherCondition.INSTANCE
    );
    private static final BiomeIsCondition DESERT_BIOME = new BiomeIsCondition(
            Biomes.DESERT, Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA,
            Biomes.BADLANDS, Biomes.ERODED_BADLANDS, Biomes.WOODED_BADLANDS
    );

    @Override
    public void tick(EmitterContext context) {
        if (!DesertDustTuning.enabled) {
            return;
        }

        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }

        // Clamps the tuning values before the spawn settings below are read.
        DesertDustTuning.sanitize();
        LocalPlayer player = context.player();
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            return;
        }

        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());
        RandomSource random = context.random();
        // Game time divided by 200 changes once every 200 ticks, so the heading stays fixed within
        // a bucket. The sine term keeps the angle within ±0.6 radians around +X. For example,
        // bucket 0 gives angle 0, a heading straight along +X.
        long gameTimeBucket = context.world().getGameTime() / 200L;
        double directionAngle = Math.sin(gameTimeBucket * 0.37) * 0.6;
        double directionCos = Math.cos(directionAngle);
        double directionSin = Math.sin(directionAngle);

        if (random.nextFloat() < DesertDustTuning.backgroundChance) {
            // The span is clamped at 0, so a minimum above the maximum yields the minimum.
            // nextInt(span + 1) makes the maximum inclusive, so min 2 and max 5 give 2 to 5. The
            // scaled count is floored at 1, so a passed roll spawns at least one particle.
            int span = Math.max(0, DesertDustTuning.backgroundBurstMax - DesertDustTuning.backgroundBurstMin);
            int burst = DesertDustTuning.backgroundBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int scaledBurst = Math.max(1, Math.round(burst * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < scaledBurst; i++) {
                this.spawnOne(context, directionCos, directionSin, false, profile);
            }
        }

        if (random.nextFloat() < DesertDustTuning.gustChance) {
            int span = Math.max(0, DesertDustTuning.gustBurstMax - DesertDustTuning.gustBurstMin);
            int burst = DesertDustTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int scaledBurst = Math.max(1, Math.round(burst * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < scaledBurst; i++) {
                this.spawnOne(context, directionCos, directionSin, true, profile);
            }
        }
    }

    private void spawnOne(EmitterContext context, double directionCos, double directionSin, boolean gust, DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        double radius = DesertDustTuning.radius * profile.radiusMultiplier();
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Taking the square root of a uniform value spreads points evenly over the disc's area
        // instead of clustering them at the centre.
        double distance = Math.sqrt(random.nextDouble()) * radius;
        double xPos = player.getX() + 0.5 + Math.cos(angle) * distance;
        double zPos = player.getZ() + 0.5 + Math.sin(angle) * distance;
        BlockPos columnPos = BlockPos.containing(xPos, player.getY(), zPos);
        BlockPos topPos = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Columns whose top is below one block above minimum build height get no particle.
        if (topPos.getY() < world.getMinBuildHeight() + 1) {
            return;
        }

        float minHeight = Math.max(0.0F, DesertDustTuning.heightMin + profile.minHeightOffset());
        float maxHeight = Math.max(minHeight + 0.001F, DesertDustTuning.heightMax * profile.maxHeightMultiplier());
        // Uses the higher of one block above the terrain and two below the player. For example,
        // with terrain top 64 and the player at 70, max(65, 68) = 68.
        double baseY = Math.max(topPos.getY() + 1.0, player.getY() - 2.0);
        double yPos = baseY + minHeight + random.nextFloat() * Math.max(0.001F, maxHeight - minHeight);
        BlockPos spawnPos = BlockPos.containing(xPos, yPos, zPos);
        // The spawn is dropped when the point lies inside a block or has no sky view.
        if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) {
            return;
        }

        // Gusts multiply the speed further. Vertical velocity is always zero, so dust drifts only
        // horizontally.
        double speed = DesertDustTuning.speed
                * profile.speedMultiplier()
                * (gust ? DesertDustTuning.gustSpeedMult : 1.0)
                * SandstormWeatherTuning.speedMult(world);
        double xd = directionCos * speed;
        double zd = directionSin * speed;
        world.addParticle(AtmosphericsParticles.DESERT_DUST, xPos, yPos, zPos, xd, 0.0, zd);
    }
}
