// Stand-in of Minecraft's Level (not the real game): what the mod reads of a level.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

/**
 * Takes only a registry view, unlike the game's Level, and derives its dimension type from it on
 * first request.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final RegistryAccess registryAccess;
    private DimensionType dimensionType;

    protected Level(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public abstract Holder<Biome> getBiome(BlockPos pos);

    public abstract long getDayTime();

    /** Host: every level is the overworld. */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    /** The overworld's type: its day is the overworld day timeline of the level's registries. */
    public DimensionType dimensionType() {
        if (dimensionType == null) {
            // Built once; a missing timeline registry or day entry yields an empty list.
            dimensionType = new DimensionType(registryAccess.lookup(Registries.TIMELINE)
                    .flatMap(registry -> registry.get(Timelines.OVERWORLD_DAY))
                    .<Holder<Timeline>>map(holder -> holder)
                    .map(List::of)
                    .orElse(List.of()));
        }
        return dimensionType;
    }
}
