// Stand-in of Minecraft's EnvironmentAttributeSystem (not the real game): the layers that give a
// level's environment attributes. Reading an attribute starts at its default value, runs the constant
// and time-based layers in the order they were added (the dimension value, kept until the tick cache
// is invalidated), then the positional layers in order for the position asked.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.timeline.Timeline;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer<?>>> layers;
    private final Map<EnvironmentAttribute<?>, Object> dimensionValues = new HashMap<>();
    private int cacheTickId;

    private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer<?>>> layers) {
        this.layers = layers;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The level's base layers: its timelines (time-based) and the biome colours (positional). */
    public static void addDefaultLayers(Builder builder, Level level) {
        level.dimensionType().timelines().forEach(timeline -> builder.addTimelineLayer(timeline, level::getDayTime));
        builder.addPositionalLayer(EnvironmentAttributes.FOG_COLOR,
                (color, pos, weights) -> rgb(effectsAt(level, pos).getFogColor()));
        builder.addPositionalLayer(EnvironmentAttributes.SKY_COLOR,
                (color, pos, weights) -> rgb(effectsAt(level, pos).getSkyColor()));
    }

    private static BiomeSpecialEffects effectsAt(Level level, Vec3 pos) {
        return level.getBiome(BlockPos.containing(pos)).value().getSpecialEffects();
    }

    private static Vector3fc rgb(int color) {
        return new Vector3f(((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F);
    }

    /** Drops the dimension values, so the next read runs the time-based layers again. */
    public void invalidateTickCache() {
        cacheTickId++;
        dimensionValues.clear();
    }

    @SuppressWarnings("unchecked")
    public <Value> Value getDimensionValue(EnvironmentAttribute<Value> attribute) {
        Object cached = dimensionValues.get(attribute);
        if (cached != null) {
            return (Value) cached;
        }
        Value value = attribute.defaultValue();
        for (EnvironmentAttributeLayer<?> layer : layers.getOrDefault(attribute, List.of())) {
            if (layer instanceof EnvironmentAttributeLayer.Constant<?> constant) {
                value = ((EnvironmentAttributeLayer.Constant<Value>) constant).applyConstant(value);
            } else if (layer instanceof EnvironmentAttributeLayer.TimeBased<?> timeBased) {
                value = ((EnvironmentAttributeLayer.TimeBased<Value>) timeBased).applyTimeBased(value, cacheTickId);
            }
        }
        dimensionValues.put(attribute, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <Value> Value getValue(EnvironmentAttribute<Value> attribute, Vec3 pos) {
        Value value = getDimensionValue(attribute);
        for (EnvironmentAttributeLayer<?> layer : layers.getOrDefault(attribute, List.of())) {
            if (layer instanceof EnvironmentAttributeLayer.Positional<?> positional) {
                // Positional layers are always passed null in place of the biome blend weights the
                // game gives them, so a layer must not use those weights here.
                value = ((EnvironmentAttributeLayer.Positional<Value>) positional).applyPositional(value, pos, null);
            }
        }
        return value;
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer<?>>> layers = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder addDefaultLayers(Level level) {
            EnvironmentAttributeSystem.addDefaultLayers(this, level);
            return this;
        }

        public <Value> Builder addConstantLayer(EnvironmentAttribute<Value> attribute, EnvironmentAttributeLayer.Constant<Value> layer) {
            return add(attribute, layer);
        }

        public <Value> Builder addTimeBasedLayer(EnvironmentAttribute<Value> attribute, EnvironmentAttributeLayer.TimeBased<Value> layer) {
            return add(attribute, layer);
        }

        public <Value> Builder addPositionalLayer(EnvironmentAttribute<Value> attribute, EnvironmentAttributeLayer.Positional<Value> layer) {
            return add(attribute, layer);
        }

        /** A time-based layer for each attribute the timeline drives, read at the given time. */
        public Builder addTimelineLayer(Holder<Timeline> timeline, LongSupplier time) {
            for (EnvironmentAttribute<?> attribute : timeline.value().attributes()) {
                addTrack(timeline.value(), attribute, time);
            }
            return this;
        }

        private <Value> void addTrack(Timeline timeline, EnvironmentAttribute<Value> attribute, LongSupplier time) {
            addTimeBasedLayer(attribute, (base, cacheTickId) -> timeline.apply(attribute, base, time.getAsLong()));
        }

        private Builder add(EnvironmentAttribute<?> attribute, EnvironmentAttributeLayer<?> layer) {
            layers.computeIfAbsent(attribute, key -> new ArrayList<>()).add(layer);
            return this;
        }

        public EnvironmentAttributeSystem build() {
            Map<EnvironmentAttribute<?>, List<EnvironmentAttributeLayer<?>>> copy = new LinkedHashMap<>();
            layers.forEach((attribute, list) -> copy.put(attribute, List.copyOf(list)));
            return new EnvironmentAttributeSystem(copy);
        }
    }
}
