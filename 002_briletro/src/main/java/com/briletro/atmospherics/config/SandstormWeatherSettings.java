/*
 * Holds sandstorm settings as three per-weather profiles plus two toggles. sanitize replaces null
 * profiles, splits shared ones, runs each profile's own sanitize, then caps the clear profile.
 * profileForWeather picks the profile to use, with thunder taking precedence over rain.
 */
package com.briletro.atmospherics.config;

public final class SandstormWeatherSettings {
	public boolean tumbleweedEnabled = true;
	public boolean particlesEnabled = true;
	public SandstormWeatherProfile clear = new SandstormWeatherProfile();
	public SandstormWeatherProfile rain = new SandstormWeatherProfile();
	public SandstormWeatherProfile thunder = new SandstormWeatherProfile();

	public SandstormWeatherSettings copy() {
		var copy = new SandstormWeatherSettings();
		copy.tumbleweedEnabled = tumbleweedEnabled;
		copy.particlesEnabled = particlesEnabled;
		copy.clear = clear == null ? new SandstormWeatherProfile() : clear.copy();
		copy.rain = rain == null ? new SandstormWeatherProfile() : rain.copy();
		copy.thunder = thunder == null ? new SandstormWeatherProfile() : thunder.copy();
		return copy;
	}

	public void sanitize() {
		if (clear == null) {
			clear = new SandstormWeatherProfile();
		}
		if (rain == null) {
			rain = new SandstormWeatherProfile();
		}
		if (thunder == null) {
			thunder = new SandstormWeatherProfile();
		}
		// Profiles shared by reference are split into copies so sanitizing one weather state
		// cannot change another; if all three fields point to one object, rain gets a copy, then
		// thunder gets its own copy.
		if (clear == rain) {
			rain = rain.copy();
		}
		if (clear == thunder) {
			thunder = thunder.copy();
		}
		if (rain == thunder) {
			thunder = thunder.copy();
		}
		clear.sanitize();
		rain.sanitize();
		thunder.sanitize();
		// Clear-weather caps run after the profile's own sanitize, so they win; values below a cap
		// stay as they are, e.g. countMult 3.0 becomes 2.5 and 1.2 is kept.
		sanitizeClearProfile(clear);
	}

	/**
	 * Thunder is checked first, so thundering and raining both true yields the thunder profile.
	 */
	public SandstormWeatherProfile profileForWeather(boolean thundering, boolean raining) {
		if (thundering) {
			return thunder;
		}
		if (raining) {
			return rain;
		}
		return clear;
	}

	private static void sanitizeClearProfile(SandstormWeatherProfile profile) {
		profile.speedMult = Math.min(profile.speedMult, 1.0f);
		profile.countMult = Math.min(profile.countMult, 2.5f);
		profile.sizeMult = Math.min(profile.sizeMult, 1.35f);
		profile.distanceMult = Math.min(profile.distanceMult, 1.5f);
		profile.alphaMult = Math.min(profile.alphaMult, 1.0f);
		profile.lifetimeMult = Math.min(profile.lifetimeMult, 2.0f);
	}
}
