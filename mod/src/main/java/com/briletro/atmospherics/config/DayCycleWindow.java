/*
 * A start and an end value, each clamped into 0..24000 with no ordering between them, so start may
 * exceed end.
 */
package com.briletro.atmospherics.config;

public final class DayCycleWindow {
    public int start = 0;
    public int end = 24_000;

    /**
     * Skips sanitize and keeps the field defaults, which already cover the full range.
     */
    public DayCycleWindow() {
    }

    public DayCycleWindow(int start, int end) {
        this.start = start;
        this.end = end;
        sanitize();
    }

    public void sanitize() {
        start = clamp(start);
        end = clamp(end);
    }

    public DayCycleWindow copy() {
        return new DayCycleWindow(start, end);
    }

    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, 24_000);
    }
}
