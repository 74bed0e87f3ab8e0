package com.briletro.ambientfog.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Root config object. */
public final class FogConfig
{
  public int version = 31;
  public String resourcePackPromptSeenFingerprint = "";
  public boolean firstWorldHintShown = false;
  public boolean sodiumFogOcclusionAutoDisabled = false;
  public boolean sodiumCloudDistanceAutoSet = false;

  /** Master render toggle; off by default. */
  public boolean masterEnabled = false;

  /** Toggle for suppressing the vanilla twilight ring. */
  public boolean disableTwilightRing = false;

  /** Removes sky rendering only when the player is in vanilla void fog. */
  public boolean removeSkyInVoid = false;

  /** Sunset/sunrise colors. */
  public int twilightColor = 0xFF9B00;
  public int twilightFogColor = 0xFF9B00;
  public int twilightHazeColor = 0xFF9B00;
  public int twilightSkyColor = 0xFF7086D8;

  /** Night colors, separate from the day colors. */
  public int violetSkyColor = 0x692C8F;
  public int violetFogColor = 0x692C8F;
  public int violetHazeColor = 0x692C8F;

  /**
   * Each window is built through the two-argument constructor, so its bounds are already within 0
   * to 24000.
   */
  public DayCycleWindow fogTime = new DayCycleWindow(0, 24000);
  public DayCycleWindow nightFogTime = new DayCycleWindow(11700, 24000);
  public DayCycleWindow hazeTime = new DayCycleWindow(0, 24000);
  public DayCycleWindow nightHazeTime = new DayCycleWindow(11700, 23100);
  public DayCycleWindow skyTime = new DayCycleWindow(0, 24000);

  /** Sky sunset and sunrise windows. */
  public DayCycleWindow twilightSunsetTime = new DayCycleWindow(11500, 13600);
  /**
   * End is below start here, and nothing in DayCycleWindow reorders it, because each bound is
   * clamped on its own.
   */
  public DayCycleWindow twilightSunriseTime = new DayCycleWindow(22750, 1000);

  /** Night-phase tuning is also split into sunset and sunrise windows. */
  public DayCycleWindow violetSunsetTime = new DayCycleWindow(11000, 15500);
  public DayCycleWindow violetSunriseTime = new DayCycleWindow(22000, 24000);
  public DayCycleWindow violetFogSunsetTime = new DayCycleWindow(11000, 15500);
  public DayCycleWindow violetFogSunriseTime = new DayCycleWindow(22000, 24000);
  public DayCycleWindow violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
  public DayCycleWindow violetHazeSunriseTime = new DayCycleWindow(22000, 24000);

  /** Sun/moon texture size and bloom controls. */
  public float sunTextureScale = 1.0F;
  public float moonTextureScale = 1.0F;
  public float sunBloomScale = 5.0F;
  public float sunBloomBrightness = 0.65F;
  public float moonBloomScale = 5.0F;
  public float moonBloomBrightness = 0.40F;

  /** Master fog density multiplier. */
  public float fogDensity = 1.0F;

  /** Transition time constants. */
  public float transitionColorTau = 2.0F;
  public float transitionDistanceTau = 2.0F;

  /** Debug-only override. */
  public boolean debugBiomeOnly = false;

  /**
   * CloudsSettings, HazeSettings, StarsSettings, CometSettings and WeatherSettings clamp their own
   * fields in sanitize. This root class does no clamping of its own.
   */
  public SkySettings sky = new SkySettings();
  public HazeSettings haze = new HazeSettings();
  public CloudsSettings clouds = new CloudsSettings();
  public StarsSettings stars = new StarsSettings();
  public CometSettings comets = new CometSettings();
  public WeatherSettings weather = new WeatherSettings();

  /**
   * The lists and the map start empty rather than null.
   */
  public List<Integer> savedColors = new ArrayList<>();
  public List<String> completedBiomes = new ArrayList<>();
  public List<String> selectedBiomes = new ArrayList<>();
  /**
   * LinkedHashMap returns biome entries in insertion order when iterated.
   */
  public Map<String, BiomeFogSettings> biomes = new LinkedHashMap<>();
}
