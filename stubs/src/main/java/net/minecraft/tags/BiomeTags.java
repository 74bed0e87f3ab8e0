// Stand-in of Minecraft's BiomeTags (not the real game): the biome tags the mod reads, with the
// game's members.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/**
 * Members are fixed in code, so data packs that change these tags in the game change nothing here.
 */
public final class BiomeTags {
    public static final TagKey<Biome> HAS_CLOSER_WATER_FOG = new TagKey<>(Registries.BIOME,
            Identifier.withDefaultNamespace("has_closer_water_fog"),
            Set.of(Identifier.withDefaultNamespace("swamp"), Identifier.withDefaultNamespace("mangrove_swamp")));
    public static final TagKey<Biome> IS_NETHER = new TagKey<>(Registries.BIOME,
            Identifier.withDefaultNamespace("is_nether"),
            Set.of(Identifier.withDefaultNamespace("nether_wastes"), Identifier.withDefaultNamespace("soul_sand_valley"),
                    Identifier.withDefaultNamespace("crimson_forest"), Identifier.withDefaultNamespace("warped_forest"),
                    Identifier.withDefaultNamespace("basalt_deltas")));
    public static final TagKey<Biome> IS_END = new TagKey<>(Registries.BIOME,
            Identifier.withDefaultNamespace("is_end"),
            Set.of(Identifier.withDefaultNamespace("the_end"), Identifier.withDefaultNamespace("end_highlands"),
                    Identifier.withDefaultNamespace("end_midlands"), Identifier.withDefaultNamespace("small_end_islands"),
                    Identifier.withDefaultNamespace("end_barrens")));

    private BiomeTags() {
    }
}
