/*
 * Holds star rendering options as public mutable fields, with a parallel set of day values beside
 * the night ones, and a sanitize method that clamps every numeric field into fixed ranges.
 * Assigning a field performs no range check, so out-of-range values remain until sanitize runs.
 */
package com.briletro.atmospherics.config;

public final class StarsSettings {
    public boolean enabled = false;
    public float amount = 100.0f;
    public float brightness = 1.0f;
    public float twinkle = 0.35f;
    public float size = 1.0f;
    public float sizeSpread = 0.5f;
    public boolean dayStars = false;
    public float dayAmount = 100.0f;
    public float dayBrightness = 1.0f;
    public float dayTwinkle = 0.35f;
    public float daySize = 1.0f;
    public float daySizeSpread = 0.5f;
    public boolean colored = false;

    /**
     * Clamps in place: amount to 0..1500, brightness to 0..2, twinkle to 0..1, size to 0.5..3 and
     * sizeSpread to 0..5. The day fields use the same bounds, and the boolean flags are left
     * untouched.
     */
    public void sanitize() {
        // A NaN value passes both comparisons unchanged, since any comparison with NaN is false.
        if (amount < 0.0f)
            amount = 0.0f;
        if (amount > 1_500.0f)
            amount = 1_500.0f;
        if (brightness < 0.0f)
            brightness = 0.0f;
        if (brightness > 2.0f)
            brightness = 2.0f;
        if (twinkle < 0.0f)
            twinkle = 0.0f;
        if (twinkle > 1.0f)
            twinkle = 1.0f;
        // Size has a floor of 0.5 rather than zero, so a value of 0.2 becomes 0.5.
        if (size < 0.5f)
            size = 0.5f;
        if (size > 3.0f)
            size = 3.0f;
        if (sizeSpread < 0.0f)
            sizeSpread = 0.0f;
        if (sizeSpread > 5.0f)
            sizeSpread = 5.0f;
        // Day values are clamped even when dayStars is false.
        if (dayAmount < 0.0f)
            dayAmount = 0.0f;
        if (dayAmount > 1_500.0f)
            dayAmount = 1_500.0f;
        if (dayBrightness < 0.0f)
            dayBrightness = 0.0f;
        if (dayBrightness > 2.0f)
            dayBrightness = 2.0f;
        if (dayTwinkle < 0.0f)
            dayTwinkle = 0.0f;
        if (dayTwinkle > 1.0f)
            dayTwinkle = 1.0f;
        if (daySize < 0.5f)
            daySize = 0.5f;
        if (daySize > 3.0f)
            daySize = 3.0f;
        if (daySizeSpread < 0.0f)
            daySizeSpread = 0.0f;
        if (daySizeSpread > 5.0f)
            daySizeSpread = 5.0f;
    }
}
