package com.briletro.atmospherics.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root settings object. Every field is public and mutable with its default set inline, and each
 * nested group starts as a fresh instance.
 */
public final class FogConfig {
	// Config format version.
	public int version = 44;

	public String resourcePackPromptSeenFingerprint = "";

	public boolean firstWorldHintShown = false;

	// Sodium compatibility: set once Sodium's own fog occlusion has been disabled automatically,
	// so the change is applied only once and the user's setting is respected afterwards.
	public boolean sodiumFogOcclusionAutoDisabled = false;

	// Sodium compatibility: set once Sodium's cloud distance has been adjusted automatically,
	// so the change is applied only once and the user's setting is respected afterwards.
	public boolean sodiumCloudDistanceAutoSet = false;

	public boolean masterEnabled = false;

	public boolean airHazeEnabled = true;
	public float airHazeIntensity = 1.0f;
	public float airHazeSpawnRate = 1.0f;
	public float airHazeSize = 1.0f;
	public float airHazeStartDistance = 1.0f;
	public float airHazeEndDistance = 1.0f;

	public float hazeYOffset = 0.0f;

	public boolean disableTwilightRing = false;

	// When true, the vanilla sky draw is cleared in void-like spaces.
	public boolean removeSkyInVoid = false;

	/**
	 * These three hold 24-bit 0xRRGGBB values with no alpha byte, unlike twilightSkyColor below.
	 */
	public int twilightColor = 0xFB9845;
	public int twilightFogColor = 0xFF9B00;
	public int twilightHazeColor = 0xFF9B00;

	// Full ARGB (0xAARRGGBB).
	public int twilightSkyColor = 0xFF7086D8;
	public int twilightCloudColor = 0xBF887E;

	// Night sky base color (0xAARRGGBB).
	public int nightSkyColor = 0x00000000;

	// Night cloud tint.
	public int nightCloudColor = 0x080819;

	// When enabled, night tint colors inherit the global twilight tint colors instead of
	// using the per-bucket overrides.
	public boolean globalNightColors = false;

	// Violet twilight colors (0xRRGGBB).
	public int violetSkyColor = 0x692C8F;
	public int violetFogColor = 0x692C8F;
	public int violetHazeColor = 0x692C8F;

	/**
	 * Windows are in day-cycle ticks (0 to 24000). Start may be above end: twilightSunriseTime
	 * runs from 22750 across the 24000 rollover to 1000.
	 */
	public DayCycleWindow fogTime = new DayCycleWindow(0, 24000);
	public DayCycleWindow nightFogTime = new DayCycleWindow(11700, 24000);
	public DayCycleWindow hazeTime = new DayCycleWindow(0, 24000);
	public DayCycleWindow nightHazeTime = new DayCycleWindow(11700, 23100);
	public DayCycleWindow skyTime = new DayCycleWindow(0, 24000);
	public DayCycleWindow twilightSunsetTime = new DayCycleWindow(11500, 13600);
	/**
	 * Sunrise windows cross the day rollover, while the sunset windows stay within one day.
	 */
	public DayCycleWindow twilightSunriseTime = new DayCycleWindow(22750, 1000);
	public DayCycleWindow twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
	public DayCycleWindow twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);

	// Violet-specific twilight timings.
	public DayCycleWindow violetSunsetTime = new DayCycleWindow(11000, 15500);
	public DayCycleWindow violetSunriseTime = new DayCycleWindow(22000, 24000);

	// Violet-specific transition windows for twilight fog and haze colors.
	public DayCycleWindow violetFogSunsetTime = new DayCycleWindow(11000, 15500);
	public DayCycleWindow violetFogSunriseTime = new DayCycleWindow(22000, 24000);
	public DayCycleWindow violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
	public DayCycleWindow violetHazeSunriseTime = new DayCycleWindow(22000, 24000);

	public float sunTextureScale = 1.0f;
	public float moonTextureScale = 1.0f;
	public float sunTextureRotation = 0.0f;
	public float moonTextureRotation = 0.0f;
	public boolean sunTextureEnabled = true;

	public float fogDensity = 1.0f;
	// Time-constant (tau) for smoothing color transitions.
	public float transitionColorTau = 2.0f;

	// Time-constant (tau) for smoothing distance transitions.
	public float transitionDistanceTau = 2.0f;

	public boolean debugBiomeOnly = false;

	/**
	 * Nested groups. SkySettings clamps its own values in sanitize(), which the sky mixins call
	 * before every read.
	 */
	public SkySettings sky = new SkySettings();

	public HazeSettings haze = new HazeSettings();

	public CloudsSettings clouds = new CloudsSettings();

	public StarsSettings stars = new StarsSettings();

	public CometSettings comets = new CometSettings();

	public WeatherSettings weather = new WeatherSettings();

	public SandstormWeatherSettings sandstormWeather = new SandstormWeatherSettings();

	/**
	 * The lists start empty. The biomes map is a LinkedHashMap, so iteration follows insertion
	 * order.
	 */
	public List<Integer> savedColors = new ArrayList<>();
	public List<String> completedBiomes = new ArrayList<>();
	public List<String> selectedBiomes = new ArrayList<>();
	public Map<String, BiomeFogSettings> biomes = new LinkedHashMap<>();
}
