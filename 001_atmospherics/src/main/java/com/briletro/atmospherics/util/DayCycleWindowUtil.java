/*
 * Turns a game day time into a 0..1 strength for a window of the 24000-tick day, fading in and out
 * with smoothstep ramps at both ends. factor clamps the window bounds, measures its span (wrapping
 * past midnight when end < start), finds how far the current time lies past start, and ramps over
 * a transition length derived from the span. A window of 0..24000 is always full strength, and a
 * zero-length window is always 0.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.config.DayCycleWindow;

import net.minecraft.util.Mth;

public final class DayCycleWindowUtil {
    private static final int DAY_LENGTH = 24000;

    private DayCycleWindowUtil() {}

    public static float factor(long dayTime, DayCycleWindow window) {
        if (window == null) {
            return 0f;
        }

        int start = Mth.clamp(window.start, 0, DAY_LENGTH);
        int end = Mth.clamp(window.end, 0, DAY_LENGTH);
        // Wrapping example: start 22000 and end 2000 give span (24000 - 22000) + 2000 = 4000.
        int span = span(start, end);

        if (start == 0 && end == DAY_LENGTH) {
            return 1f;
        }
        if (span <= 0) {
            return 0f;
        }
        if (span >= DAY_LENGTH) {
            return 1f;
        }

        float time = normalize(dayTime);
        float position = distanceFromStart(time, start);
        // The time lies outside the window, counted forward from start.
        if (position < 0f || position > span) {
            return 0f;
        }

        // Each ramp is 25% of the span, kept within 180..1800 ticks; a span of 4000 gives 1000. If
        // two ramps do not fit, each becomes half the span: a span of 300 first gives 180, and
        // since 300 <= 360 it becomes 150.
        float transition = Math.min(1800f, Math.max(180f, span * 0.25f));
        if (span <= transition * 2f) {
            transition = Math.max(1f, span * 0.5f);
        }
        if (transition <= 1f) {
            return 1f;
        }

        if (position < transition) {
            return smoothstep(0f, transition, position);
        }
        if (position > span - transition) {
            return 1f - smoothstep(span - transition, span, position);
        }
        return 1f;
    }

    /**
     * Java % keeps the sign of the dividend, so -1000 becomes 23000 here.
     */
    private static float normalize(long dayTime) {
        long mod = dayTime % DAY_LENGTH;
        if (mod < 0L) {
            mod += DAY_LENGTH;
        }
        return (float) mod;
    }

    private static int span(int start, int end) {
        if (start == 0 && end == DAY_LENGTH) {
            return DAY_LENGTH;
        }
        if (end >= start) {
            return end - start;
        }
        return (DAY_LENGTH - start) + end;
    }

    private static float distanceFromStart(float time, int start) {
        float delta = time - start;
        if (delta < 0f) {
            delta += DAY_LENGTH;
        }
        return delta;
    }

    /**
     * Cubic Hermite ease 3t² - 2t³ with t clamped to 0..1; equal edges act as a hard step.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge1 <= edge0) {
            return x < edge0 ? 0f : 1f;
        }

        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
