/*
 * Root settings object for the mod: a mutable holder of public fields with defaults and no logic
 * of its own. It groups global toggles and air-haze scalars, twilight and violet colors, and sun
 * and moon texture adjustments. It also holds day-cycle windows for the fog, haze, sky, twilight
 * and violet phases. Nested settings objects cover sky, haze, clouds, stars, comets, weather,
 * sandstorms and wind streaks, and a string-keyed map holds per-biome overrides.
 */
package com.briletro.atmospherics.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FogConfig {
    public int version = 42;
    public String resourcePackPromptSeenFingerprint = "";
    public boolean firstWorldHintShown = false;
    public boolean sodiumFogOcclusionAutoDisabled = false;
    public boolean sodiumCloudDistanceAutoSet = false;

    /**
     * Starts false, while most of the other feature toggles here start true.
     */
    public boolean masterEnabled = false;
    public boolean airHazeEnabled = true;
    public float airHazeIntensity = 1.0f;
    public float airHazeSpawnRate = 1.0f;
    public float airHazeSize = 1.0f;
    public float airHazeStartDistance = 1.0f;
    public float airHazeEndDistance = 1.0f;

    public boolean disableTwilightRing = false;
    public boolean removeSkyInVoid = false;

    public int twilightColor = 0xFF9B00;
    public int twilightFogColor = 0xFF9B00;
    public int twilightHazeColor = 0xFF9B00;
    public int twilightSkyColor = -9402664;
    public int nightSkyColor = 0x000000;
    public int twilightCloudColor = 0xBF683E;
    public int nightCloudColor = 0x080819;
    public int violetSkyColor = 0x692C8F;
    public int violetFogColor = 0x692C8F;
    public int violetHazeColor = 0x692C8F;

    public float sunTextureScale = 1.0f;
    public float moonTextureScale = 1.0f;
    public float sunTextureRotation = 0.0f;
    public float moonTextureRotation = 0.0f;

    public boolean sunTextureEnabled = true;
    public boolean sunsetFogEnabled = true;
    public boolean customSunsetColors = true;

    public float twilightSkyDarkening = 0.5f;
    /**
     * Every window is built with the two-argument constructor, which clamps start and end into
     * 0..24000. DayCycleWindow does not require start to be at most end, so windows such as
     * twilightSunriseTime keep a start larger than their end.
     */
    public DayCycleWindow fogTime = new DayCycleWindow(0, 24_000);
    public DayCycleWindow nightFogTime = new DayCycleWindow(0x2DB4, 24_000);
    public DayCycleWindow hazeTime = new DayCycleWindow(0, 24_000);
    public DayCycleWindow nightHazeTime = new DayCycleWindow(0x2DB4, 0x5A3C);
    public DayCycleWindow skyTime = new DayCycleWindow(0, 24_000);
    public DayCycleWindow twilightSunsetTime = new DayCycleWindow(0x2CEC, 0x3520);
    public DayCycleWindow twilightSunriseTime = new DayCycleWindow(0x58DE, 1_000);
    public DayCycleWindow twilightCloudSunsetTime = new DayCycleWindow(0x2CEC, 0x3520);
    public DayCycleWindow twilightCloudSunriseTime = new DayCycleWindow(0x58DE, 1_000);
    public DayCycleWindow violetSunsetTime = new DayCycleWindow(0x2AF8, 0x3C8C);
    public DayCycleWindow violetSunriseTime = new DayCycleWindow(0x55F0, 24_000);
    public DayCycleWindow violetFogSunsetTime = new DayCycleWindow(0x2AF8, 0x3C8C);
    public DayCycleWindow violetFogSunriseTime = new DayCycleWindow(0x55F0, 24_000);
    public DayCycleWindow violetHazeSunsetTime = new DayCycleWindow(0x2AF8, 0x3C8C);
    public DayCycleWindow violetHazeSunriseTime = new DayCycleWindow(0x55F0, 24_000);

    public float fogDensity = 1.0f;
    public float transitionColorTau = 2.0f;
    public float transitionDistanceTau = 2.0f;
    public boolean debugBiomeOnly = false;

    /**
     * Each FogConfig creates its own nested settings instances, so two configs never share them by
     * default.
     */
    public SkySettings sky = new SkySettings();
    public HazeSettings haze = new HazeSettings();
    public CloudsSettings clouds = new CloudsSettings();
    public StarsSettings stars = new StarsSettings();
    public CometSettings comets = new CometSettings();
    public WeatherSettings weather = new WeatherSettings();
    public SandstormWeatherSettings sandstormWeather = new SandstormWeatherSettings();
    public WindStreakSettings windStreaks = new WindStreakSettings();

    /**
     * These lists start empty and are mutable ArrayLists.
     */
    public List<Integer> savedColors = new ArrayList<>();
    public List<String> completedBiomes = new ArrayList<>();
    public List<String> selectedBiomes = new ArrayList<>();

    /**
     * LinkedHashMap keeps entries in insertion order, so iterating over biomes follows the order
     * in which the keys were added.
     */
    public Map<String, BiomeFogSettings> biomes = new LinkedHashMap<>();
}
