/*
 * Maps the biome at a position to one of three fixed multiplier sets, which the ground emitter
 * applies to burst count, spawn radius, wind speed, minimum-height offset and maximum-height
 * scale. resolve checks the three badlands keys first, then the three savanna keys, and returns
 * DESERT for any other biome.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public record DryBiomeProfile(
  float burstMultiplier,
  float radiusMultiplier,
  float speedMultiplier,
  float minHeightOffset,
  float maxHeightMultiplier) {
  public static final DryBiomeProfile DESERT = new DryBiomeProfile(1.0F, 1.0F, 1.0F, 0.0F, 1.0F);
  public static final DryBiomeProfile BADLANDS = new DryBiomeProfile(1.15F, 0.82F, 1.12F, -0.05F, 0.78F);
  public static final DryBiomeProfile SAVANNA = new DryBiomeProfile(0.72F, 1.18F, 0.86F, -0.15F, 0.72F);

  public static DryBiomeProfile resolve(ClientLevel world, BlockPos pos) {
    Holder<Biome> biome = world.getBiome(pos);
    if (biome.is(Biomes.BADLANDS) || biome.is(Biomes.ERODED_BADLANDS) || biome.is(Biomes.WOODED_BADLANDS)) {
      return BADLANDS;
    }
    if (biome.is(Biomes.SAVANNA) || biome.is(Biomes.SAVANNA_PLATEAU) || biome.is(Biomes.WINDSWEPT_SAVANNA)) {
      return SAVANNA;
    }
    return DESERT;
  }
}
