/*
 * Weather tint settings: fog, sky, cloud and haze colors for rain and thunder, three night
 * darkening factors, and one darkening profile each for rain and thunder. The thunder profile
 * starts with stronger values than the rain default. Both the constructor and sanitize build it
 * with those values, so a thunder profile rebuilt from null matches a new one. copy is deep and
 * builds new profiles from the originals' values.
 */
package com.briletro.atmospherics.config;

public final class WeatherSettings {

    public int rainFogColor = 0xFFFFFF;
    public int rainSkyColor = 0xFFFFFF;
    public int rainCloudColor = 0xFFFFFF;
    public int rainHazeColor = 0xFFFFFF;

    public int thunderFogColor = 0xFFFFFF;
    public int thunderSkyColor = 0xFFFFFF;
    public int thunderCloudColor = 0xFFFFFF;
    public int thunderHazeColor = 0xFFFFFF;

    public float fogNightColorDarkening = 0.00f;
    public float hazeNightColorDarkening = 0.00f;
    public float cloudNightColorDarkening = 0.00f;

    public WeatherDarkeningProfile rain = new WeatherDarkeningProfile();
    /**
     * Left uninitialized here so the constructor can create it and then raise its values.
     */
    public WeatherDarkeningProfile thunder;

    public WeatherSettings() {
        this.thunder = new WeatherDarkeningProfile();
        this.thunder.fog = 0.18f;
        this.thunder.sky = 0.18f;
        this.thunder.clouds = 0.20f;
        this.thunder.haze = 0.18f;
    }

    public WeatherSettings copy() {
        WeatherSettings c = new WeatherSettings();
        c.rainFogColor = this.rainFogColor;
        c.rainSkyColor = this.rainSkyColor;
        c.rainCloudColor = this.rainCloudColor;
        c.rainHazeColor = this.rainHazeColor;
        c.thunderFogColor = this.thunderFogColor;
        c.thunderSkyColor = this.thunderSkyColor;
        c.thunderCloudColor = this.thunderCloudColor;
        c.thunderHazeColor = this.thunderHazeColor;
        c.fogNightColorDarkening = this.fogNightColorDarkening;
        c.hazeNightColorDarkening = this.hazeNightColorDarkening;
        c.cloudNightColorDarkening = this.cloudNightColorDarkening;
        c.rain = copyProfile(this.rain);
        c.thunder = copyProfile(this.thunder);
        return c;
    }

    /**
     * Colors keep only their low 24 RGB bits, and the darkening factors go into 0..1; for example,
     * 1.4 becomes 1.0.
     */
    public void sanitize() {
        rainFogColor &= 0xFF_FF_FF;
        rainSkyColor &= 0xFF_FF_FF;
        rainCloudColor &= 0xFF_FF_FF;
        rainHazeColor &= 0xFF_FF_FF;
        thunderFogColor &= 0xFF_FF_FF;
        thunderSkyColor &= 0xFF_FF_FF;
        thunderCloudColor &= 0xFF_FF_FF;
        thunderHazeColor &= 0xFF_FF_FF;
        fogNightColorDarkening = clamp01(fogNightColorDarkening);
        hazeNightColorDarkening = clamp01(hazeNightColorDarkening);
        cloudNightColorDarkening = clamp01(cloudNightColorDarkening);

        // A null rain gets the plain profile defaults, while a null thunder below gets the same
        // raised values as the constructor.
        if (rain == null) {
            rain = new WeatherDarkeningProfile();
        }
        rain.sanitize();

        if (thunder == null) {
            thunder = new WeatherDarkeningProfile();
            thunder.fog = 0.18f;
            thunder.sky = 0.18f;
            thunder.clouds = 0.20f;
            thunder.haze = 0.18f;
        }
        thunder.sanitize();
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }

    /**
     * A null source gives a new profile with WeatherDarkeningProfile's own defaults (fog 0.15),
     * not the raised thunder values, so a copy never holds a null profile.
     */
    private static WeatherDarkeningProfile copyProfile(WeatherDarkeningProfile source) {
        WeatherDarkeningProfile profile = new WeatherDarkeningProfile();
        if (source == null) {
            return profile;
        }
        profile.fog = source.fog;
        profile.sky = source.sky;
        profile.clouds = source.clouds;
        profile.haze = source.haze;
        profile.fogStart = source.fogStart;
        profile.fogEnd = source.fogEnd;
        return profile;
    }
}
