/*
 * Turns a time of day on the 0..24000 config scale into a 0..1 weight, either for a configured
 * window or for night, with smoothstep ramps at the edges. factor clamps window ends into
 * 0..24000, handles windows that wrap past midnight, and fades in and out over a transition width
 * taken from the window's span. twilightFactor takes the stronger of the sunset and sunrise
 * windows, and the Level overload of factor first rescales raw ticks through DayCycleUtil.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class DayCycleWindowUtil {
    /**
     * Same value as DayCycleUtil.CONFIG_DAY_LENGTH; window bounds and times use this scale.
     */
    private static final int DAY_LENGTH = 24000;

    private DayCycleWindowUtil() {
    }

    /**
     * dayTime is read on the config scale; where the sunset and sunrise windows overlap, the
     * higher weight wins.
     */
    public static float twilightFactor(FogConfig cfg, long dayTime) {
        if (cfg == null) {
            return 0.0f;
        }
        float sunset = factor(dayTime, cfg.twilightSunsetTime);
        float sunrise = factor(dayTime, cfg.twilightSunriseTime);
        return Math.max(sunset, sunrise);
    }

    /**
     * Zero before 14000, smoothstep ramp up to 16000, full through 22000, then a smoothstep ramp
     * down to zero at 24000. Input is not wrapped, so values outside 0..24000 give zero.
     */
    public static float nightFactor(long dayTime) {
        if (dayTime < 14000) {
            return 0.0f;
        }
        if (dayTime < 16000) {
            // Same curve as smoothstep(14000, 16000, dayTime).
            float t = Mth.clamp((dayTime - 14000.0f) / 2000.0f, 0.0f, 1.0f);
            return t * t * (3.0f - 2.0f * t);
        }
        if (dayTime <= 22000) {
            return 1.0f;
        }
        return 1.0f - smoothstep(22000.0f, 24000.0f, dayTime);
    }

    public static float factor(Level level, long rawTicks, DayCycleWindow window) {
        return factor(DayCycleUtil.toConfigTicks(level, rawTicks), window);
    }

    /**
     * A null window gives zero weight.
     */
    public static float factor(long dayTime, DayCycleWindow window) {
        if (window == null) {
            return 0.0f;
        }

        int start = Mth.clamp(window.start, 0, DAY_LENGTH);
        int end = Mth.clamp(window.end, 0, DAY_LENGTH);
        int span = span(start, end);

        // The whole-day window 0..24000 always gives full weight; a window with equal start and
        // end has span 0 and gives zero.
        if (start == 0 && end == DAY_LENGTH) {
            return 1.0f;
        }

        if (span <= 0) {
            return 0.0f;
        }
        if (span >= DAY_LENGTH) {
            return 1.0f;
        }

        float time = normalize(dayTime);
        // Distance forward from start, wrapping past midnight. Example: window 22000 to 2000 has
        // span 4000, and time 1000 gives 1000 - 22000 + 24000 = 3000.
        float position = distanceFromStart(time, start);
        if (position < 0.0f || position > span) {
            return 0.0f;
        }

        // The ramp width is a quarter of the span, kept between 180 and 1800; if both ramps would
        // not fit, it becomes half the span. Span 4000 gives 1000; span 300 gives 150.
        float transition = Math.min(1800.0f, Math.max(180.0f, span * 0.25f));
        if (span <= transition * 2.0f) {
            transition = Math.max(1.0f, span * 0.5f);
        }

        // Spans of 1 or 2 ticks leave no room for a ramp, so they give full weight across the
        // window.
        if (transition <= 1.0f) {
            return 1.0f;
        }
        if (position < transition) {
            return smoothstep(0.0f, transition, position);
        }
        // Falling edge: with span 4000 and transition 1000, position 3500 gives 1 -
        // smoothstep(3000, 4000, 3500) = 0.5.
        if (position > span - transition) {
            return 1.0f - smoothstep(span - transition, span, position);
        }
        return 1.0f;
    }

    /**
     * Floor modulo, so negative times wrap into 0..23999.
     */
    private static float normalize(long dayTime) {
        long mod = dayTime % DAY_LENGTH;
        if (mod < 0) {
            mod += DAY_LENGTH;
        }
        return mod;
    }

    /**
     * When end is before start the window crosses midnight: start 22000, end 2000 gives 24000 -
     * 22000 + 2000 = 4000.
     */
    private static int span(int start, int end) {
        if (start == 0 && end == DAY_LENGTH) {
            return DAY_LENGTH;
        }
        if (end >= start) {
            return end - start;
        }
        return DAY_LENGTH - start + end;
    }

    private static float distanceFromStart(float time, int start) {
        float delta = time - start;
        if (delta < 0.0f) {
            delta += DAY_LENGTH;
        }
        return delta;
    }

    /**
     * Equal or reversed edges act as a hard step at edge0 instead of dividing by zero.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0.0f : 1.0f;
        }
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
