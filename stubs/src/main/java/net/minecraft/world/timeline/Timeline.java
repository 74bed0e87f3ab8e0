// Stand-in of Minecraft's Timeline (not the real game): attribute tracks that follow the time of day
// over a period of ticks.
package net.minecraft.world.timeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.attribute.EnvironmentAttribute;

public final class Timeline {
    /** A track: the attribute's value at a time (ticks into the period), from the value before it. */
    @FunctionalInterface
    public interface Track<Value> {
        Value apply(Value base, long ticksInPeriod);
    }

    private final Optional<Integer> periodTicks;
    private final Map<EnvironmentAttribute<?>, Track<?>> tracks = new LinkedHashMap<>();

    public Timeline(Optional<Integer> periodTicks) {
        this.periodTicks = periodTicks;
    }

    public <Value> Timeline track(EnvironmentAttribute<Value> attribute, Track<Value> track) {
        tracks.put(attribute, track);
        return this;
    }

    public Optional<Integer> periodTicks() {
        return periodTicks;
    }

    public Set<EnvironmentAttribute<?>> attributes() {
        return Collections.unmodifiableSet(tracks.keySet());
    }

    /** The attribute's value at the time (raw ticks, wrapped into the period); base if not driven. */
    @SuppressWarnings("unchecked")
    public <Value> Value apply(EnvironmentAttribute<Value> attribute, Value base, long time) {
        Track<Value> track = (Track<Value>) tracks.get(attribute);
        if (track == null) {
            return base;
        }
        long ticks = periodTicks.map(period -> Math.floorMod(time, (long) period)).orElse(time);
        return track.apply(base, ticks);
    }
}
