/*
 * Holds the mod's settings as public mutable fields, each with a default value. Scalars cover
 * flags, distances, intensities, colours and day-cycle windows. Nested objects group the sky,
 * haze, clouds, stars, comets, weather, sandstorm and wind-streak settings, and a map holds
 * per-biome settings. This class has no methods and does no range checking itself. Clamping is
 * done by the nested types' own sanitize methods, as HazeSettings and SkySettings show.
 */
package com.briletro.atmospherics.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FogConfig {
   public int version = 50;
   public String resourcePackPromptSeenFingerprint = "";
   public boolean firstWorldHintShown = false;
   public boolean sodiumFogOcclusionAutoDisabled = false;
   public boolean sodiumCloudDistanceAutoSet = false;
   public boolean sodiumChunksFadeResetAfterRemoval = false;
   public boolean masterEnabled = false;
   public boolean globalFogEnabled = false;
   public float globalFogStartDistance = 100.0F;
   public float globalFogEndDistance = 700.0F;
   public boolean airHazeEnabled = false;
   public float airHazeIntensity = 1.0F;
   public float airHazeSpawnRate = 1.0F;
   public float airHazeSize = 1.0F;
   public float airHazeStartDistance = 1.0F;
   public float airHazeEndDistance = 1.0F;
   public float hazeYOffset = 0.0F;
   public boolean disableTwilightRing = false;
   public boolean removeSkyInVoid = false;
   /**
    * Colours are stored as plain ints and nothing in this class masks or checks them, so values
    * with the high bits set stay as written. An example is twilightSkyColor, which is negative.
    * HazeSettings.sanitize, by contrast, masks its colours.
    */
   public int twilightColor = 16488517;
   public int twilightFogColor = 16751360;
   public int twilightHazeColor = 16751360;
   public int twilightSkyColor = -9402664;
   public int twilightCloudColor = 12552318;
   public int nightSkyColor = 0;
   public int nightCloudColor = 526361;
   public boolean globalNightColors = false;
   public boolean globalBackHaze = false;
   public boolean globalHaze = false;
   public int violetSkyColor = 6892687;
   public int violetFogColor = 6892687;
   public int violetHazeColor = 6892687;
   /**
    * Each field initializer builds its own DayCycleWindow. Two windows with equal numbers, such as
    * the twilight sunset and cloud sunset pairs, are separate objects, so changing one does not
    * change the other.
    */
   public DayCycleWindow fogTime = new DayCycleWindow(0, 24000);
   public DayCycleWindow nightFogTime = new DayCycleWindow(11700, 24000);
   public DayCycleWindow hazeTime = new DayCycleWindow(0, 24000);
   public DayCycleWindow nightHazeTime = new DayCycleWindow(11700, 23100);
   public DayCycleWindow skyTime = new DayCycleWindow(0, 24000);
   public DayCycleWindow twilightSunsetTime = new DayCycleWindow(11500, 13600);
   public DayCycleWindow twilightSunriseTime = new DayCycleWindow(22750, 1000);
   public DayCycleWindow twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
   public DayCycleWindow twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
   public DayCycleWindow violetSunsetTime = new DayCycleWindow(11000, 15500);
   public DayCycleWindow violetSunriseTime = new DayCycleWindow(22000, 24000);
   public DayCycleWindow violetFogSunsetTime = new DayCycleWindow(11000, 15500);
   public DayCycleWindow violetFogSunriseTime = new DayCycleWindow(22000, 24000);
   public DayCycleWindow violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
   public DayCycleWindow violetHazeSunriseTime = new DayCycleWindow(22000, 24000);
   public float sunTextureScale = 1.0F;
   public float moonTextureScale = 1.0F;
   public float sunTextureRotation = 0.0F;
   public float moonTextureRotation = 0.0F;
   public boolean customSunsetColors = true;
   public float twilightSkyDarkening = 0.5F;
   public float fogDensity = 1.0F;
   public float transitionColorTau = 2.0F;
   public float transitionDistanceTau = 2.0F;
   public boolean debugBiomeOnly = false;
   /**
    * Each FogConfig gets fresh nested settings objects. haze and backHaze share a type and
    * defaults but are distinct instances that can diverge independently.
    */
   public SkySettings sky = new SkySettings();
   public HazeSettings haze = new HazeSettings();
   public HazeSettings backHaze = new HazeSettings();
   public CloudsSettings clouds = new CloudsSettings();
   public StarsSettings stars = new StarsSettings();
   public CometSettings comets = new CometSettings();
   public WeatherSettings weather = new WeatherSettings();
   public SandstormWeatherSettings sandstormWeather = new SandstormWeatherSettings();
   public WindStreakSettings windStreaks = new WindStreakSettings();
   /**
    * The lists start empty rather than null, so code can iterate or add to them without a null
    * check on a freshly built config.
    */
   public List<Integer> savedColors = new ArrayList<>();
   public List<String> completedBiomes = new ArrayList<>();
   public List<String> selectedBiomes = new ArrayList<>();
   /**
    * LinkedHashMap keeps biome entries in insertion order, so iterating this map returns biomes in
    * the order they were put in.
    */
   public Map<String, BiomeFogSettings> biomes = new LinkedHashMap<>();
}
