// Stand-in of Minecraft's DimensionType (not the real game): what the mod reads of a dimension's type,
// its timelines.
package net.minecraft.world.level.dimension;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.timeline.Timeline;

public final class DimensionType {
    private final List<Holder<Timeline>> timelines;

    public DimensionType(List<Holder<Timeline>> timelines) {
        this.timelines = List.copyOf(timelines);
    }

    public List<Holder<Timeline>> timelines() {
        return timelines;
    }
}
