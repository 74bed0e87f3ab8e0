// Stand-in of Minecraft's Biomes (not the real game): the biome keys, and the host's table of biomes
// (temperature, rain, fog/sky/water colour) from which the level's biome registry is built.
package net.minecraft.world.level.biome;

import java.awt.Color;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;

/**
 * Builds keys for a few biomes and a registry from a fixed table, where every row, nether and end
 * included, gets the same fog and water colour and a sky colour from temperature alone, unlike the
 * game, whose biomes set their own colours.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> SAVANNA_PLATEAU = key("savanna_plateau");
    public static final ResourceKey<Biome> WINDSWEPT_SAVANNA = key("windswept_savanna");
    public static final ResourceKey<Biome> BADLANDS = key("badlands");
    public static final ResourceKey<Biome> ERODED_BADLANDS = key("eroded_badlands");
    public static final ResourceKey<Biome> WOODED_BADLANDS = key("wooded_badlands");

    /** id, temperature, has rain (overworld unless named below). */
    private static final Object[][] TABLE = {
            {"plains", 0.8F, true}, {"sunflower_plains", 0.8F, true}, {"snowy_plains", 0.0F, true}, {"ice_spikes", 0.0F, true},
            {"desert", 2.0F, false}, {"swamp", 0.8F, true}, {"mangrove_swamp", 0.8F, true}, {"forest", 0.7F, true},
            {"flower_forest", 0.7F, true}, {"birch_forest", 0.6F, true}, {"dark_forest", 0.7F, true}, {"pale_garden", 0.7F, true},
            {"old_growth_birch_forest", 0.6F, true}, {"old_growth_pine_taiga", 0.3F, true}, {"old_growth_spruce_taiga", 0.25F, true},
            {"taiga", 0.25F, true}, {"snowy_taiga", -0.5F, true}, {"savanna", 2.0F, false}, {"savanna_plateau", 2.0F, false},
            {"windswept_hills", 0.2F, true}, {"windswept_gravelly_hills", 0.2F, true}, {"windswept_forest", 0.2F, true},
            {"windswept_savanna", 2.0F, false}, {"jungle", 0.95F, true}, {"sparse_jungle", 0.95F, true}, {"bamboo_jungle", 0.95F, true},
            {"badlands", 2.0F, false}, {"eroded_badlands", 2.0F, false}, {"wooded_badlands", 2.0F, false}, {"meadow", 0.5F, true},
            {"cherry_grove", 0.5F, true}, {"grove", -0.2F, true}, {"snowy_slopes", -0.3F, true}, {"frozen_peaks", -0.7F, true},
            {"jagged_peaks", -0.7F, true}, {"stony_peaks", 1.0F, true}, {"river", 0.5F, true}, {"frozen_river", 0.0F, true},
            {"beach", 0.8F, true}, {"snowy_beach", 0.05F, true}, {"stony_shore", 0.2F, true}, {"warm_ocean", 0.5F, true},
            {"lukewarm_ocean", 0.5F, true}, {"deep_lukewarm_ocean", 0.5F, true}, {"ocean", 0.5F, true}, {"deep_ocean", 0.5F, true},
            {"cold_ocean", 0.5F, true}, {"deep_cold_ocean", 0.5F, true}, {"frozen_ocean", 0.0F, true}, {"deep_frozen_ocean", 0.5F, true},
            {"mushroom_fields", 0.9F, true}, {"dripstone_caves", 0.8F, true}, {"lush_caves", 0.5F, true}, {"deep_dark", 0.8F, true},
            {"nether_wastes", 2.0F, false}, {"warped_forest", 2.0F, false}, {"crimson_forest", 2.0F, false},
            {"soul_sand_valley", 2.0F, false}, {"basalt_deltas", 2.0F, false}, {"the_end", 0.5F, false},
            {"end_highlands", 0.5F, false}, {"end_midlands", 0.5F, false}, {"small_end_islands", 0.5F, false},
            {"end_barrens", 0.5F, false}, {"the_void", 0.5F, false},
    };

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(path));
    }

    /** Host: a registry of the table's biomes, with the overworld's sky colour drawn from the temperature. */
    public static Registry<Biome> createRegistry() {
        Registry<Biome> registry = new Registry<>(Registries.BIOME);
        for (Object[] row : TABLE) {
            float temperature = (Float) row[1];
            // Temperature over three, clamped to -1..1; for plains, 0.8 gives t≈0.267, so
            // hue≈0.609 and saturation≈0.527 at full brightness.
            float t = Mth.clamp(temperature / 3.0F, -1.0F, 1.0F);
            int sky = Color.HSBtoRGB(0.62222224F - t * 0.05F, 0.5F + t * 0.1F, 1.0F) & 0xFFFFFF;
            int fog = 0xC0D8FF;
            Registry.register(registry, Identifier.withDefaultNamespace((String) row[0]),
                    new Biome(temperature, (Boolean) row[2], new BiomeSpecialEffects(fog, sky, 0x3F76E4)));
        }
        return registry;
    }
}
