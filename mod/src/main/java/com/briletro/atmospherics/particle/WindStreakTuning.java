/*
 * Holds the wind streak particle parameters as mutable static fields and keeps them in step with
 * the wind streak section of the client config. loadFromConfig sanitizes the stored settings and
 * copies them in, or falls back to the defaults when no config exists. storeToConfig clamps the
 * static values and writes them back. The two weather speed accessors read the config directly
 * rather than the static copies. sanitize enforces each range and keeps every min/max pair
 * ordered.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.WindStreakSettings;

import net.minecraft.util.Mth;

public final class WindStreakTuning {
	public static final float DEFAULT_BASE_CHANCE   = 0.15f;
	public static final float DEFAULT_RAIN_BONUS    = 0.045f;
	public static final int   DEFAULT_BURST_MIN     = 1;
	public static final int   DEFAULT_BURST_MAX     = 1;
	public static final float DEFAULT_RADIUS        = 400.0f;
	public static final float DEFAULT_OFFSET_X      = 0.0f;
	public static final float DEFAULT_OFFSET_Y      = 0.0f;
	public static final float DEFAULT_OFFSET_Z      = 0.0f;
	public static final float DEFAULT_HEIGHT        = 14.0f;
	public static final float DEFAULT_HEIGHT_SPREAD = 6.2f;
	public static final float DEFAULT_SPEED         = 0.25f;
	public static final int   DEFAULT_LIFETIME_MIN  = 60;
	public static final int   DEFAULT_LIFETIME_MAX  = 80;
	public static final float DEFAULT_SIZE_MIN      = 0.8f;
	public static final float DEFAULT_SIZE_MAX      = 3.5f;
	public static final float DEFAULT_ALPHA         = 0.7f;
	public static final boolean DEFAULT_ENABLED     = true;

	/**
	 * Live values read elsewhere; they start at the defaults and are replaced by loadFromConfig or
	 * resetDefaults.
	 */
	public static float baseChance   = DEFAULT_BASE_CHANCE;
	public static float rainBonus    = DEFAULT_RAIN_BONUS;
	public static int   burstMin     = DEFAULT_BURST_MIN;
	public static int   burstMax     = DEFAULT_BURST_MAX;
	public static float radius        = DEFAULT_RADIUS;
	public static float offsetX       = DEFAULT_OFFSET_X;
	public static float offsetY       = DEFAULT_OFFSET_Y;
	public static float offsetZ       = DEFAULT_OFFSET_Z;
	public static float height        = DEFAULT_HEIGHT;
	public static float heightSpread  = DEFAULT_HEIGHT_SPREAD;
	public static float speed         = DEFAULT_SPEED;
	public static int   lifetimeMin   = DEFAULT_LIFETIME_MIN;
	public static int   lifetimeMax   = DEFAULT_LIFETIME_MAX;
	public static float sizeMin       = DEFAULT_SIZE_MIN;
	public static float sizeMax       = DEFAULT_SIZE_MAX;
	public static float alpha         = DEFAULT_ALPHA;
	public static boolean enabled     = DEFAULT_ENABLED;

	/**
	 * Rain and thunder speeds; resetDefaults and the accessors use these same values, 6.8 and 8.6,
	 * when no config is loaded.
	 */
	public static double weatherRainSpeed    = 6.8;
	public static double weatherThunderSpeed = 8.6;

	private WindStreakTuning() {
	}

	public static void loadFromConfig() {
		FogConfig config = AtmosphericsClient.getConfig();
		// Without a config the fields are reset rather than left at whatever was last loaded.
		if (config == null) {
			resetDefaults();
			return;
		}

		// A missing section is created and then sanitized in place, so loading also alters the
		// config object itself.
		if (config.windStreaks == null) config.windStreaks = new WindStreakSettings();
		config.windStreaks.sanitize();
		enabled         = config.windStreaks.enabled;
		baseChance      = config.windStreaks.baseChance;
		rainBonus       = config.windStreaks.rainBonus;
		burstMin        = config.windStreaks.burstMin;
		burstMax        = config.windStreaks.burstMax;
		radius          = config.windStreaks.radius;
		offsetX         = config.windStreaks.offsetX;
		offsetY         = config.windStreaks.offsetY;
		offsetZ         = config.windStreaks.offsetZ;
		height          = config.windStreaks.height;
		heightSpread    = config.windStreaks.heightSpread;
		speed           = config.windStreaks.speed;
		lifetimeMin     = config.windStreaks.lifetimeMin;
		lifetimeMax     = config.windStreaks.lifetimeMax;
		sizeMin         = config.windStreaks.sizeMin;
		sizeMax         = config.windStreaks.sizeMax;
		alpha           = config.windStreaks.alpha;
		weatherRainSpeed    = config.windStreaks.weatherRainSpeed;
		weatherThunderSpeed = config.windStreaks.weatherThunderSpeed;
	}

	public static void storeToConfig() {
		FogConfig config = AtmosphericsClient.getConfig();
		if (config == null) return;

		if (config.windStreaks == null) config.windStreaks = new WindStreakSettings();
		// The static fields are clamped before the copy, so the config never receives out-of-range
		// values from them; the settings object is sanitized again afterwards.
		sanitize();

		config.windStreaks.enabled         = enabled;
		config.windStreaks.baseChance      = baseChance;
		config.windStreaks.rainBonus       = rainBonus;
		config.windStreaks.burstMin        = burstMin;
		config.windStreaks.burstMax        = burstMax;
		config.windStreaks.radius          = radius;
		config.windStreaks.offsetX         = offsetX;
		config.windStreaks.offsetY         = offsetY;
		config.windStreaks.offsetZ         = offsetZ;
		config.windStreaks.height          = height;
		config.windStreaks.heightSpread    = heightSpread;
		config.windStreaks.speed           = speed;
		config.windStreaks.lifetimeMin     = lifetimeMin;
		config.windStreaks.lifetimeMax     = lifetimeMax;
		config.windStreaks.sizeMin         = sizeMin;
		config.windStreaks.sizeMax         = sizeMax;
		config.windStreaks.alpha           = alpha;
		config.windStreaks.weatherRainSpeed    = weatherRainSpeed;
		config.windStreaks.weatherThunderSpeed = weatherThunderSpeed;
		config.windStreaks.sanitize();
	}

	/**
	 * Reads the config rather than the static field, so the result reflects the stored settings
	 * even if loadFromConfig has not run; it creates and sanitizes the section as a side effect.
	 */
	public static double weatherRainSpeed() {
		FogConfig config = AtmosphericsClient.getConfig();
		if (config == null) return 6.8;
		if (config.windStreaks == null) config.windStreaks = new WindStreakSettings();
		config.windStreaks.sanitize();
		return config.windStreaks.weatherRainSpeed;
	}

	public static double weatherThunderSpeed() {
		FogConfig config = AtmosphericsClient.getConfig();
		if (config == null) return 8.6;
		if (config.windStreaks == null) config.windStreaks = new WindStreakSettings();
		config.windStreaks.sanitize();
		return config.windStreaks.weatherThunderSpeed;
	}

	/**
	 * Assigns the same values as the DEFAULT_ constants above.
	 */
	public static void resetDefaults() {
		baseChance      = 0.15f;
		rainBonus       = 0.045f;
		burstMin        = 1;
		burstMax        = 1;
		radius          = 400.0f;
		offsetX         = 0.0f;
		offsetY         = 0.0f;
		offsetZ         = 0.0f;
		height          = 14.0f;
		heightSpread    = 6.2f;
		speed           = 0.25f;
		lifetimeMin     = 60;
		lifetimeMax     = 80;
		sizeMin         = 0.8f;
		sizeMax         = 3.5f;
		alpha           = 0.7f;
		enabled         = true;
		weatherRainSpeed    = 6.8;
		weatherThunderSpeed = 8.6;
	}

	/**
	 * Each max is clamped after its min, using the min as its lower limit, so the pair always ends
	 * ordered: burstMin 5 with burstMax 3 leaves burstMax at 5. The min is first capped at the
	 * same upper limit, so the range given for the max is never inverted.
	 */
	public static void sanitize() {
		baseChance = Mth.clamp(baseChance, 0.0f, 0.25f);
		rainBonus  = Mth.clamp(rainBonus, 0.0f, 0.25f);
		burstMin   = Mth.clamp(burstMin, 1, 8);
		burstMax   = Mth.clamp(burstMax, burstMin, 8);
		radius     = Mth.clamp(radius, 0.5f, 1000.0f);
		offsetX    = Mth.clamp(offsetX, -64.0f, 64.0f);
		offsetY    = Mth.clamp(offsetY, -32.0f, 32.0f);
		offsetZ    = Mth.clamp(offsetZ, -64.0f, 64.0f);
		height     = Mth.clamp(height, 0.5f, 16.0f);
		heightSpread = Mth.clamp(heightSpread, 0.0f, 8.0f);
		speed      = Mth.clamp(speed, 0.01f, 1.5f);
		lifetimeMin = Mth.clamp(lifetimeMin, 4, 200);
		lifetimeMax = Mth.clamp(lifetimeMax, lifetimeMin, 200);
		sizeMin    = Mth.clamp(sizeMin, 0.1f, 6.0f);
		sizeMax    = Mth.clamp(sizeMax, sizeMin, 6.0f);
		alpha      = Mth.clamp(alpha, 0.01f, 1.0f);
		weatherRainSpeed    = Mth.clamp(weatherRainSpeed, 0.1, 20.0);
		// Thunder speed is kept at or above rain speed; with rain at 9.0 and thunder at 7.0,
		// thunder becomes 9.0.
		weatherThunderSpeed = Mth.clamp(weatherThunderSpeed, weatherRainSpeed, 20.0);
	}
}
