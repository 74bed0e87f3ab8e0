/*
 * Rescales raw tick counts onto a fixed 24000-tick scale, so config times in 0..24000 fit
 * dimensions whose day lasts another number of ticks. getPeriodTicks takes the first dimension
 * timeline that carries a sun-angle attribute, falls back to the overworld day timeline from the
 * registry, and returns 24000 when no timeline is found, the period is absent or not positive, or
 * any exception occurs. Each conversion wraps the input into [0, period) first; the overloads
 * without a level use the client's current level.
 */
package com.briletro.atmospherics.util;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

/**
 * Resolves the active dimension timeline period and exposes tick conversions for configured day-cycle values.
 */
public final class DayCycleUtil {
    /**
     * Length of the scale that configured day-cycle times are written in, and the default period.
     */
    public static final int CONFIG_DAY_LENGTH = 24_000;

    private DayCycleUtil() {
    }

    public static int getPeriodTicks(Level level) {
        if (level == null) {
            return CONFIG_DAY_LENGTH;
        }

        // Any exception during the lookup gives the default period rather than reaching the
        // caller.
        try {
            Timeline timeline = level.dimensionType().timelines()
                    .stream()
                    .map(Holder::value)
                    .filter(candidate -> candidate.attributes().contains(EnvironmentAttributes.SUN_ANGLE))
                    .findFirst()
                    .orElseGet(() -> resolveDefaultDayTimeline(level));
            if (timeline == null) {
                return CONFIG_DAY_LENGTH;
            }

            return timeline.periodTicks()
                    .filter(period -> period > 0)
                    .orElse(CONFIG_DAY_LENGTH);
        } catch (Exception ignored) {
            return CONFIG_DAY_LENGTH;
        }
    }

    public static int getPeriodTicks() {
        return getPeriodTicks(currentLevel());
    }

    /**
     * Wraps rawTicks into [0, period) and scales it to the config scale with integer division,
     * which truncates. Example: period 12000, rawTicks -3000 wraps to 9000, then 9000 * 24000 /
     * 12000 = 18000.
     */
    public static long toConfigTicks(Level level, long rawTicks) {
        int period = getPeriodTicks(level);
        if (period == CONFIG_DAY_LENGTH) {
            long wrapped = rawTicks % CONFIG_DAY_LENGTH;
            return wrapped < 0L ? wrapped + CONFIG_DAY_LENGTH : wrapped;
        }

        long wrapped = rawTicks % period;
        if (wrapped < 0L) {
            wrapped += period;
        }

        return (wrapped * (long) CONFIG_DAY_LENGTH) / period;
    }

    public static long toConfigTicks(long rawTicks) {
        return toConfigTicks(currentLevel(), rawTicks);
    }

    /**
     * Same mapping as toConfigTicks, but in floating point so partial ticks keep a smooth phase.
     */
    public static float toConfigPhase(Level level, double rawTicks) {
        int period = getPeriodTicks(level);
        double wrapped = rawTicks % period;
        if (wrapped < 0.0) {
            wrapped += period;
        }

        if (period == CONFIG_DAY_LENGTH) {
            return (float) wrapped;
        }

        return (float) (wrapped * CONFIG_DAY_LENGTH / period);
    }

    public static float toConfigPhase(double rawTicks) {
        return toConfigPhase(currentLevel(), rawTicks);
    }

    /**
     * Wraps into [0, period) without rescaling, so the result stays in the dimension's own ticks.
     */
    public static long toGameTicks(Level level, long rawTicks) {
        int period = getPeriodTicks(level);
        long wrapped = rawTicks % period;
        if (wrapped < 0L) {
            wrapped += period;
        }
        return wrapped;
    }

    public static long toGameTicks(long rawTicks) {
        return toGameTicks(currentLevel(), rawTicks);
    }

    /**
     * Returns null when the timeline registry or the overworld day entry cannot be found.
     */
    private static Timeline resolveDefaultDayTimeline(Level level) {
        Optional<Timeline> timeline = level.registryAccess().lookup(Registries.TIMELINE)
                .flatMap(registry -> registry.get(Timelines.OVERWORLD_DAY))
                .map(Holder::value);
        return timeline.orElse(null);
    }

    private static Level currentLevel() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.level;
    }
}
