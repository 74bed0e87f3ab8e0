/*
 * Holds the sandstorm toggles and one profile each for clear, rain and thunder weather. sanitize
 * fills in missing profiles, separates shared references so each weather state owns its profile,
 * sanitizes all three and then caps the clear profile further. profileForWeather picks the profile
 * that matches the current weather flags.
 */
package com.briletro.atmospherics.config;

public final class SandstormWeatherSettings {
    public boolean tumbleweedEnabled = true;
    public boolean particlesEnabled = true;
    public SandstormWeatherProfile clear = new SandstormWeatherProfile();
    public SandstormWeatherProfile rain = new SandstormWeatherProfile();
    public SandstormWeatherProfile thunder = new SandstormWeatherProfile();

    public SandstormWeatherSettings copy() {
        SandstormWeatherSettings copy = new SandstormWeatherSettings();
        copy.tumbleweedEnabled = this.tumbleweedEnabled;
        copy.particlesEnabled = this.particlesEnabled;
        copy.clear = this.clear == null ? new SandstormWeatherProfile() : this.clear.copy();
        copy.rain = this.rain == null ? new SandstormWeatherProfile() : this.rain.copy();
        copy.thunder = this.thunder == null ? new SandstormWeatherProfile() : this.thunder.copy();
        return copy;
    }

    public void sanitize() {
        if (this.clear == null) {
            this.clear = new SandstormWeatherProfile();
        }
        if (this.rain == null) {
            this.rain = new SandstormWeatherProfile();
        }
        if (this.thunder == null) {
            this.thunder = new SandstormWeatherProfile();
        }

        // If two fields hold the same object, copying it first keeps the clear-only caps below
        // from also lowering rain or thunder.
        if (this.clear == this.rain) {
            this.rain = this.rain.copy();
        }
        if (this.clear == this.thunder) {
            this.thunder = this.thunder.copy();
        }
        if (this.rain == this.thunder) {
            this.thunder = this.thunder.copy();
        }

        this.clear.sanitize();
        this.rain.sanitize();
        this.thunder.sanitize();

        // Runs last, so these caps apply after the profile's own sanitize. For example, a clear
        // countMult of 4.0 that survives it ends at 2.5, while rain and thunder keep theirs.
        sanitizeClearProfile(this.clear);
    }

    /**
     * Thunder takes precedence: with both flags true the thunder profile is returned, and with
     * both false the clear one.
     */
    public SandstormWeatherProfile profileForWeather(boolean thundering, boolean raining) {
        if (thundering) {
            return this.thunder;
        }
        return raining ? this.rain : this.clear;
    }

    /**
     * Applies only upper bounds, so values already below a cap are kept.
     */
    private static void sanitizeClearProfile(SandstormWeatherProfile profile) {
        // Keep sandstorm visuals dialed down when it is not raining.
        profile.speedMult = Math.min(profile.speedMult, 1.0f);
        profile.countMult = Math.min(profile.countMult, 2.5f);
        profile.sizeMult = Math.min(profile.sizeMult, 1.35f);
        profile.distanceMult = Math.min(profile.distanceMult, 1.5f);
        profile.alphaMult = Math.min(profile.alphaMult, 1.0f);
        profile.lifetimeMult = Math.min(profile.lifetimeMult, 2.0f);
    }
}
