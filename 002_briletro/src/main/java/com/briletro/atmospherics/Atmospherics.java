/*
 * Client-only mod entry point that loads the fog configuration, registers particles, sounds and a
 * key binding, and runs per-tick client work. The constructor loads the shared config, adjusts
 * Sodium and options.txt cloud and fog settings once, and records an undo baseline. Tick handlers
 * drive tumbleweeds, particle emitters, sandstorm sound, the config-screen key, a three-tick
 * screenshot sequence for preset previews, shader diagnostics, auto-applying resource-pack presets
 * and a first-world hint. All state is static and shared through getConfig, saveConfig and the
 * undo snapshot pair, which callers elsewhere use while editing settings.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.screen.BiomeListScreen;
import com.briletro.atmospherics.screen.CometsConfigScreen;
import com.briletro.atmospherics.screen.FogConfigScreen;
import com.briletro.atmospherics.screen.NightFogScreen;
import com.briletro.atmospherics.screen.NightHazeScreen;
import com.briletro.atmospherics.screen.PresetLibraryScreen;
import com.briletro.atmospherics.screen.SkyConfigScreen;
import com.briletro.atmospherics.screen.StarsConfigScreen;
import com.briletro.atmospherics.screen.WeatherConfigScreen;
import com.briletro.atmospherics.sound.AtmosphericsSounds;
import com.briletro.atmospherics.tumbleweed.TumbleweedHitDetector;
import com.briletro.atmospherics.tumbleweed.TumbleweedManager;
import com.briletro.atmospherics.util.ShaderConflictDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(value = Atmospherics.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = Atmospherics.MOD_ID, value = Dist.CLIENT)
public final class Atmospherics {
	public static final String MOD_ID = "atmospherics";

	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Cached config instance shared with every caller; getConfig loads it lazily, and undo copies
	 * into it rather than replacing it.
	 */
	private static FogConfig config;
	private static KeyMapping openScreenKey;
	/**
	 * Biome id mapped to a System.nanoTime deadline; entries are removed lazily when
	 * shouldInstantApplyFor finds them expired.
	 */
	private static final Map<String, Long> instantApplyUntilNanos = new HashMap<>();
	private static boolean shaderDiagLogged;
	/**
	 * Remembers whether store-mode clouds were on last tick, so a switch from off to on re-arms
	 * the one-time diagnostics log.
	 */
	private static boolean previousStoreModeState;
	/**
	 * Non-null only while a preview screenshot is in progress; tickPendingPresetPreview advances
	 * it and restorePresetPreviewState clears it.
	 */
	private static PendingPresetPreview pendingPresetPreview;
	private static long presetBlendUntilNanos;
	/**
	 * Incremented on every startPresetBlendAnimation call, so readers can spot a new blend by
	 * comparing generations.
	 */
	private static long presetBlendGeneration;
	private static String lastResourcePackPresetFingerprint = "";
	/**
	 * Compared by identity, not equals, to run the resource-pack preset check once per resource
	 * manager object.
	 */
	private static Object lastResourcePackPresetManager;
	/**
	 * Counts down once per client tick while the hint is visible; zero means hidden.
	 */
	private static int firstWorldHintTicksRemaining;
	/**
	 * 200 ticks is ten seconds at the normal 20 ticks per second, with 20-tick fades at each end.
	 */
	private static final int FIRST_WORLD_HINT_TOTAL_TICKS = 200;
	private static final int FIRST_WORLD_HINT_FADE_TICKS = 20;
	private static final long PRESET_BLEND_DURATION_NANOS = 0L;
	/**
	 * Fraction of the frame kept by the centered crop before it is scaled back to full size;
	 * clamped to 0.35..1 where used.
	 */
	private static final float PRESET_PREVIEW_CROP_SCALE = 0.78f;
	/**
	 * Pretty printing is used only when rewriting sodium-options.json; compact UNDO_GSON is used
	 * for in-memory undo snapshots.
	 */
	private static final Gson JSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();
	private static final Gson UNDO_GSON = new GsonBuilder().create();
	/**
	 * undoSnapshotJson is the state that undo returns to, taken from lastStableSnapshotJson, the
	 * config as of the last save; undoSnapshotCaptured stops later edits from overwriting it
	 * before a save.
	 */
	private static String undoSnapshotJson;
	private static String lastStableSnapshotJson;
	private static boolean undoSnapshotCaptured;

	// The constructor for the mod class is the first code that is run when your mod is loaded.
	// FML passes in the IEventBus automatically.
	public Atmospherics(IEventBus eventBus) {
		AtmosphericsParticles.register(eventBus);
		AtmosphericsSounds.register(eventBus);

		// The config must be loaded before WindStreakTuning reads from it and before the Sodium
		// step checks its one-shot flags.
		config = FogConfigManager.loadOrCreate();
		com.briletro.atmospherics.particle.WindStreakTuning.loadFromConfig();
		tryApplySodiumOptionsOnce();
		// Saved right away so any flags the Sodium step set and any defaults from loading reach
		// disk at startup.
		FogConfigManager.save(config);
		// Sets the baseline that the first captureUndoSnapshotIfNeeded call will copy.
		refreshUndoStableSnapshot();
	}

	@SubscribeEvent
	static void onRenderGui(RenderGuiEvent.Post event) {
		GuiGraphics context = event.getGuiGraphics();
		renderDebugBiomeOverlay(context);
		renderFirstWorldHint(context);
	}

	@SubscribeEvent
	static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		// Defaults to the B key in the miscellaneous category; players can rebind it.
		openScreenKey = new KeyMapping(
				"key.atmospherics.open",
				InputConstants.Type.KEYSYM,
				GLFW.GLFW_KEY_B,
				"key.categories.misc"
		);
		event.register(openScreenKey);
	}

	// At the start of the tick an attack click is still pending, before the game's own key
	// handling takes it.
	@SubscribeEvent
	static void onClientTickPre(ClientTickEvent.Pre event) {
		TumbleweedHitDetector.onClientTick(Minecraft.getInstance());
	}

	@SubscribeEvent
	static void onClientTick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		com.briletro.atmospherics.particle.ParticleEmitterRuntime.tick(client);
		com.briletro.atmospherics.sound.SandstormSoundController.tick(client);
		TumbleweedManager.get().tick(client);
		// Drains every queued press in one tick, but opens the screen only when no other screen is
		// showing, so extra presses are discarded.
		while (openScreenKey.consumeClick()) {
			if (client.screen == null) {
				client.setScreen(new FogConfigScreen(null));
			}
		}
		tickPendingPresetPreview(client);
		tickShaderDiagnostics(client);
		tickResourcePackPresetPrompt(client);
		tickFirstWorldHint(client);
	}

	/**
	 * Turns off Sodium fog occlusion and sets cloud distance to 128 once per installation. Each
	 * half is skipped when its config flag is set, and a flag is set only after the matching key
	 * was found or written, so a half that found nothing is tried again on the next launch.
	 * Nothing happens unless Sodium is loaded and its options file exists as a regular file.
	 */
	private static void tryApplySodiumOptionsOnce() {
		FogConfig cfg = getConfig();
		if (cfg == null || !ModList.get().isLoaded("sodium")) {
			return;
		}
		if (cfg.sodiumFogOcclusionAutoDisabled && cfg.sodiumCloudDistanceAutoSet) {
			return;
		}

		Path sodiumOptionsPath = FMLPaths.CONFIGDIR.get().resolve("sodium-options.json");
		if (!Files.isRegularFile(sodiumOptionsPath)) {
			return;
		}

		try (Reader reader = Files.newBufferedReader(sodiumOptionsPath, StandardCharsets.UTF_8)) {
			JsonElement rootElement = JsonParser.parseReader(reader);
			if (rootElement == null || !rootElement.isJsonObject()) {
				return;
			}
			JsonObject root = rootElement.getAsJsonObject();
			boolean changed = false;
			boolean flagsChanged = false;

			// Each section is used only when present as a JSON object; otherwise it stays null and
			// its checks are skipped.
			JsonObject performance = null;
			if (root.has("performance") && root.get("performance").isJsonObject()) {
				performance = root.getAsJsonObject("performance");
			}
			JsonObject quality = null;
			if (root.has("quality") && root.get("quality").isJsonObject()) {
				quality = root.getAsJsonObject("quality");
			}

			if (!cfg.sodiumFogOcclusionAutoDisabled) {
				boolean fogKeyFound = false;
				if (performance != null && performance.has("use_fog_occlusion")) {
					fogKeyFound = true;
					boolean current = performance.get("use_fog_occlusion").getAsBoolean();
					if (current) {
						performance.addProperty("use_fog_occlusion", false);
						changed = true;
					}
				}
				if (quality != null && quality.has("enable_fog_occlusion")) {
					fogKeyFound = true;
					boolean current = quality.get("enable_fog_occlusion").getAsBoolean();
					if (current) {
						quality.addProperty("enable_fog_occlusion", false);
						changed = true;
					}
				}
				// Top-level keys whose names contain a literal dot are handled separately from the
				// nested sections above.
				String[] flatFogKeys = {
					"performance.use_fog_occlusion",
					"quality.enable_fog_occlusion"
				};
				for (String key : flatFogKeys) {
					if (root.has(key)) {
						fogKeyFound = true;
						boolean current = root.get(key).getAsBoolean();
						if (current) {
							root.addProperty(key, false);
							changed = true;
						}
					}
				}

				// Force to false even if the key is missing so Sodium does not apply fog occlusion.
				if (!fogKeyFound) {
					root.addProperty("performance.use_fog_occlusion", false);
					changed = true;
					fogKeyFound = true;
				}

				// fogKeyFound is always true by this point, so whenever this branch runs the flag
				// is set and the fog step is not attempted again.
				if (fogKeyFound) {
					cfg.sodiumFogOcclusionAutoDisabled = true;
					flagsChanged = true;
				}
			}

			if (!cfg.sodiumCloudDistanceAutoSet) {
				boolean cloudKeyFound = false;
				// Several possible key names are checked in the quality, performance and clouds
				// sections, and every one found is set to 128.
				String[] cloudKeys = {
					"cloud_render_distance",
					"clouds_render_distance",
					"cloud_distance",
					"render_distance_clouds",
					"cloudRenderDistance"
				};
				JsonObject[] objects = {
					quality,
					performance,
					root.has("clouds") && root.get("clouds").isJsonObject() ? root.getAsJsonObject("clouds") : null
				};
				for (JsonObject obj : objects) {
					if (obj == null) {
						continue;
					}
					for (String key : cloudKeys) {
						if (obj.has(key)) {
							cloudKeyFound = true;
							int current;
							try {
								// A value that cannot be read as an int becomes Integer.MIN_VALUE,
								// which never equals 128, so the entry is overwritten.
								current = obj.get(key).getAsInt();
							} catch (Exception ignored) {
								current = Integer.MIN_VALUE;
							}
							// For example a stored 64 is replaced with 128 and marks the file for
							// writing, while an existing 128 leaves the file untouched.
							if (current != 128) {
								obj.addProperty(key, 128);
								changed = true;
							}
						}
					}
				}
				String[] flatCloudKeys = {
					"quality.cloud_render_distance",
					"quality.clouds_render_distance",
					"quality.cloud_distance",
					"quality.render_distance_clouds",
					"clouds.render_distance",
					"render_distance_clouds"
				};
				for (String key : flatCloudKeys) {
					if (root.has(key)) {
						cloudKeyFound = true;
						int current;
						try {
							current = root.get(key).getAsInt();
						} catch (Exception ignored) {
							current = Integer.MIN_VALUE;
						}
						if (current != 128) {
							root.addProperty(key, 128);
							changed = true;
						}
					}
				}

				if (cloudKeyFound) {
					cfg.sodiumCloudDistanceAutoSet = true;
					flagsChanged = true;
				}
			}

			// When Sodium's file had no cloud key, the vanilla cloudRange line in options.txt is
			// tried instead.
			if (!cfg.sodiumCloudDistanceAutoSet) {
				boolean appliedInOptionsTxt = trySetCloudRangeInOptionsTxt(128);
				if (appliedInOptionsTxt) {
					cfg.sodiumCloudDistanceAutoSet = true;
					flagsChanged = true;
				}
			}

			// The Sodium file is rewritten only when a value actually changed, but the config is
			// saved whenever a flag changed, even if the file did not.
			if (changed) {
				try (Writer writer = Files.newBufferedWriter(sodiumOptionsPath, StandardCharsets.UTF_8)) {
					JSON_PRETTY.toJson(root, writer);
				}
				LOGGER.info("Applied Sodium compatibility options in {}", sodiumOptionsPath);
			}
			if (flagsChanged) {
				saveConfig();
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to apply Sodium compatibility options: {}", e.getMessage());
		}
	}

	/**
	 * Replaces only the first line that starts with "cloudRange:", for example "cloudRange:64"
	 * becomes "cloudRange:128". Returns true when such a line exists, even if it already had the
	 * value, and false when the file or line is missing or IO fails, so the caller sets its flag
	 * only on true.
	 */
	private static boolean trySetCloudRangeInOptionsTxt(int value) {
		Path optionsPath = FMLPaths.GAMEDIR.get().resolve("options.txt");
		if (!Files.isRegularFile(optionsPath)) {
			return false;
		}
		try {
			List<String> lines = Files.readAllLines(optionsPath, StandardCharsets.UTF_8);
			boolean found = false;
			boolean changed = false;
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (!line.startsWith("cloudRange:")) {
					continue;
				}
				found = true;
				String wanted = "cloudRange:" + value;
				if (!line.equals(wanted)) {
					lines.set(i, wanted);
					changed = true;
				}
				break;
			}
			if (!found) {
				return false;
			}
			if (changed) {
				Files.write(optionsPath, lines, StandardCharsets.UTF_8);
				LOGGER.info("Set cloudRange={} in {}", value, optionsPath);
			}
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to set cloudRange in options.txt: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Lazy load guards against callers that run before the constructor has set the config.
	 */
	public static FogConfig getConfig() {
		if (config == null) {
			config = FogConfigManager.loadOrCreate();
		}
		return config;
	}

	/**
	 * Order matters: wind streak tuning is copied into the config before it is written, the stable
	 * snapshot then matches what was saved, and clearing the captured flag lets the next edit take
	 * a fresh undo point.
	 */
	public static void saveConfig() {
		com.briletro.atmospherics.particle.WindStreakTuning.storeToConfig();
		FogConfigManager.save(getConfig());
		refreshUndoStableSnapshot();
		undoSnapshotCaptured = false;
	}

	/**
	 * Only the first call after a save or undo copies the stable snapshot; later calls do nothing,
	 * so undo goes back to the state as of the last save rather than to an in-between edit.
	 */
	public static void captureUndoSnapshotIfNeeded() {
		if (undoSnapshotCaptured) return;
		if (lastStableSnapshotJson == null || lastStableSnapshotJson.isBlank()) {
			refreshUndoStableSnapshot();
		}
		undoSnapshotJson = lastStableSnapshotJson;
		undoSnapshotCaptured = true;
	}

	/**
	 * A failed serialization leaves null, which captureUndoSnapshotIfNeeded treats as missing and
	 * tries to rebuild.
	 */
	public static void refreshUndoStableSnapshot() {
		try {
			lastStableSnapshotJson = UNDO_GSON.toJson(getConfig());
		} catch (Exception e) {
			lastStableSnapshotJson = null;
		}
	}

	/**
	 * Returns false when there is no undo point or the JSON cannot be parsed. On success the
	 * values are copied into the existing config object, so code holding that reference sees them,
	 * then saved; clearing undoSnapshotJson makes a second undo return false.
	 */
	public static boolean undoLastConfigChange() {
		if (undoSnapshotJson == null || undoSnapshotJson.isBlank()) return false;
		FogConfig snapshot;
		try {
			snapshot = UNDO_GSON.fromJson(undoSnapshotJson, FogConfig.class);
		} catch (Exception e) {
			return false;
		}
		if (snapshot == null) return false;
		FogConfigManager.copyInto(getConfig(), snapshot);
		saveConfig();
		undoSnapshotJson = null;
		undoSnapshotCaptured = false;
		return true;
	}

	/**
	 * Walks the class and its superclasses comparing simple names, so subclasses of either text
	 * field type also count; null returns false.
	 */
	public static boolean isTextInputFocused(Object focused) {
		Class<?> type = focused == null ? null : focused.getClass();
		while (type != null) {
			String simpleName = type.getSimpleName();
			if ("EditBox".equals(simpleName) || "TextFieldWidget".equals(simpleName)) {
				return true;
			}
			type = type.getSuperclass();
		}
		return false;
	}

	/**
	 * Reads the raw GLFW key state of the game window, so either Ctrl key counts whether or not a
	 * screen handles the input.
	 */
	public static boolean isCtrlKeyDown() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.getWindow() == null) {
			return false;
		}
		long handle = client.getWindow().getWindow();
		return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
			|| GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
	}

	/**
	 * Returns false and changes nothing unless a world and player exist and a preview path can be
	 * derived. Otherwise it records the current hideGui setting for later restore and closes the
	 * screen so the next ticks render only the world.
	 */
	public static boolean scheduleLocalPresetPreviewCapture(Path presetPath, Screen returnScreen) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || presetPath == null || returnScreen == null) return false;
		if (client.level == null || client.player == null) return false;
		Path previewPath = FogConfigManager.getLocalPresetPreviewPath(presetPath);
		if (previewPath == null) return false;

		pendingPresetPreview = new PendingPresetPreview(previewPath, returnScreen, client.options.hideGui);
		client.setScreen(null);
		return true;
	}

	public static void markInstantApply(String biomeId) {
		if (biomeId == null || biomeId.isBlank()) return;
		// Sets a one-second window; for example a call at nanoTime 5e9 lets shouldInstantApplyFor
		// return true for that biome until 6e9.
		instantApplyUntilNanos.put(biomeId, System.nanoTime() + 1_000_000_000L);
	}

	/**
	 * Only the generation counter has an effect on readers; the deadline is reset to zero.
	 */
	public static void startPresetBlendAnimation() {
		presetBlendUntilNanos = 0L;
		presetBlendGeneration++;
	}

	/**
	 * Returns 1.0 whatever the blend state.
	 */
	public static float getPresetBlendTauMultiplier() {
		return 1.0F;
	}

	/**
	 * Returns 1.0 whatever the blend state.
	 */
	public static float getPresetBlendProgress() {
		return 1.0f;
	}

	public static long getPresetBlendGeneration() {
		return presetBlendGeneration;
	}

	/**
	 * Always false, so shouldInstantApplyFor never returns early on this check.
	 */
	private static boolean isPresetBlendActive() {
		return false;
	}

	/**
	 * An open config screen counts for every biome, including a null id; otherwise the biome needs
	 * an unexpired markInstantApply deadline, and an expired one is removed when found.
	 */
	public static boolean shouldInstantApplyFor(String biomeId) {
		if (isPresetBlendActive()) return false;
		if (isAtmosphericsConfigScreenOpen()) return true;
		if (biomeId == null || biomeId.isBlank()) return false;
		Long until = instantApplyUntilNanos.get(biomeId);
		if (until == null) return false;
		long now = System.nanoTime();
		if (now > until) {
			instantApplyUntilNanos.remove(biomeId);
			return false;
		}
		return true;
	}

	/**
	 * True only for the nine config screens listed; any other screen or no screen gives false.
	 */
	private static boolean isAtmosphericsConfigScreenOpen() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.screen == null) return false;
		return client.screen instanceof FogConfigScreen
			|| client.screen instanceof SkyConfigScreen
			|| client.screen instanceof NightFogScreen
			|| client.screen instanceof NightHazeScreen
			|| client.screen instanceof WeatherConfigScreen
			|| client.screen instanceof StarsConfigScreen
			|| client.screen instanceof CometsConfigScreen
			|| client.screen instanceof PresetLibraryScreen
			|| client.screen instanceof BiomeListScreen;
	}

	/**
	 * Resetting the flag lets the store-mode diagnostics log again after the reload.
	 */
	public static void reloadClientResources() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) return;
		client.reloadResourcePacks();
		shaderDiagLogged = false;
	}

	public static void requestStoryCloudDiagnostics() {
		shaderDiagLogged = false;
	}

	/**
	 * Logs shader conflict diagnostics once each time store-mode clouds go from off to on; turning
	 * store mode off resets both flags so the next switch on logs again.
	 */
	private static void tickShaderDiagnostics(Minecraft client) {
		FogConfig cfg = getConfig();
		boolean storeMode = cfg != null
			&& cfg.clouds != null
			&& cfg.clouds.storeModeCloud;
		if (!storeMode) {
			previousStoreModeState = false;
			shaderDiagLogged = false;
			return;
		}
		if (!previousStoreModeState) {
			shaderDiagLogged = false;
		}
		previousStoreModeState = true;
		if (shaderDiagLogged) return;
		if (client == null) return;
		ShaderConflictDetector.logDiagnostics();
		shaderDiagLogged = true;
	}

	public static ShaderConflictDetector.ShaderConflict getStoryCloudConflict() {
		return ShaderConflictDetector.getStoryCloudConflict();
	}

	public static void logShaderDiagnostic(ResourceLocation id, String source) {
		LOGGER.info("Shader diagnostic: {} source={}", id, source);
	}

	/**
	 * Runs the capture as a tick-by-tick sequence through stage values 0, 1 and 2; leaving the
	 * world at any point restores the saved screen and HUD state and drops the request.
	 */
	private static void tickPendingPresetPreview(Minecraft client) {
		if (pendingPresetPreview == null) return;
		if (client == null) return;
		if (client.level == null || client.player == null) {
			restorePresetPreviewState(client);
			return;
		}

		switch (pendingPresetPreview.stage) {
			// Repeats the hide and close done when scheduling, in case something reopened a screen
			// in between.
			case 0 -> {
				// Frame 1: hide HUD and free screen so world can render.
				client.options.hideGui = true;
				client.setScreen(null);
				pendingPresetPreview.stage = 1;
			}
			case 1 -> {
				// Frame 2: let one full frame render with HUD hidden.
				pendingPresetPreview.stage = 2;
			}
			case 2 -> {
				// Frame 3: capture after render completes and GUI buffer flushes.
				Path target = pendingPresetPreview.previewPath;
				// A failure creating the directory is caught by the outer handler, which still
				// restores the screen and HUD.
				try {
					if (target.getParent() != null) {
						Files.createDirectories(target.getParent());
					}
					// The NativeImage is closed by try-with-resources; the finally restores state
					// after success or failure and clears the request.
					try (NativeImage image = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
						// Save locally as JPEG preview image.
						writePreviewJpg(image, target);
					} catch (Exception ignored) {
						// Best-effort: the screen and HUD are restored either way.
					} finally {
						restorePresetPreviewState(Minecraft.getInstance());
					}
				} catch (Exception ignored) {
					restorePresetPreviewState(client);
				}
			}
			// Any other stage value restores state rather than leaving the HUD hidden.
			default -> restorePresetPreviewState(client);
		}
	}

	/**
	 * Clearing pendingPresetPreview makes repeat calls do nothing, so the screen and HUD setting
	 * are restored once.
	 */
	private static void restorePresetPreviewState(Minecraft client) {
		if (pendingPresetPreview == null) return;
		if (client == null) {
			pendingPresetPreview = null;
			return;
		}
		// Restore HUD and previous screen exactly once.
		client.options.hideGui = pendingPresetPreview.previousHudHidden;
		client.setScreen(pendingPresetPreview.returnScreen);
		pendingPresetPreview = null;
	}

	/**
	 * Red is read from the low byte, green from bits 8 to 15 and blue from bits 16 to 23, with
	 * alpha dropped, then repacked as 0xRRGGBB because a JPEG has no alpha. For example 0xFF3366CC
	 * becomes red 0xCC, green 0x66, blue 0x33 and is stored as 0xCC6633.
	 */
	private static void writePreviewJpg(NativeImage image, Path target) throws Exception {
		BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = image.getPixelRGBA(x, y);
				int red = color & 0xFF;
				int green = (color >> 8) & 0xFF;
				int blue = (color >> 16) & 0xFF;
				buffered.setRGB(x, y, (red << 16) | (green << 8) | blue);
			}
		}
		BufferedImage output = applyPresetPreviewZoom(buffered);
		ImageIO.write(output, "jpg", target.toFile());
	}

	/**
	 * Crops the center and stretches it back to the source size with bilinear scaling. For
	 * 1920x1080 at 0.78 the crop is 1498x842 at offset (211, 119). Images of 2 pixels or less on a
	 * side come back unchanged.
	 */
	private static BufferedImage applyPresetPreviewZoom(BufferedImage source) {
		if (source == null) return null;
		int w = source.getWidth();
		int h = source.getHeight();
		if (w <= 2 || h <= 2) return source;
		float scale = PRESET_PREVIEW_CROP_SCALE;
		scale = Math.max(0.35f, Math.min(1.0f, scale));
		int cropW = Math.max(2, Math.round(w * scale));
		int cropH = Math.max(2, Math.round(h * scale));
		int cropX = (w - cropW) / 2;
		int cropY = (h - cropH) / 2;
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = output.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(source, 0, 0, w, h, cropX, cropY, cropX + cropW, cropY + cropH, (ImageObserver) null);
		} finally {
			g.dispose();
		}
		return output;
	}

	/**
	 * Shown only when debugBiomeOnly is on and the HUD is visible; the biome comes from the
	 * player's block position, falling back to minecraft:plains when it has no registry key.
	 */
	private static void renderDebugBiomeOverlay(GuiGraphics context) {
		Minecraft client = Minecraft.getInstance();
		FogConfig cfg = getConfig();
		if (client == null || client.level == null || client.player == null || cfg == null) return;
		if (!cfg.debugBiomeOnly || client.options.hideGui) return;
		String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
			.unwrapKey()
			.map(key -> key.location().toString())
			.orElse("minecraft:plains");
		Component label = Component.translatable("screen.ambientfog.debug.biome_overlay", biomeId);
		int x = 4;
		int y = 18;
		int pad = 2;
		int width = client.font.width(label);
		// The 9-pixel height plus padding fits one text line; 0xAA000000 is a translucent black
		// backing.
		context.fill(x - pad, y - pad, x + width + pad, y + 9 + pad, 0xAA000000);
		context.drawString(client.font, label, x, y, 0xFFFFFFFF);
	}

	/**
	 * Runs only in a world with no screen open, and only when the resource manager object differs
	 * from the last one seen. If the set of resource-pack presets is non-empty and unseen, the
	 * first listed preset is applied, its fingerprint recorded and the config saved.
	 */
	private static void tickResourcePackPresetPrompt(Minecraft client) {
		if (client == null) return;
		if (client.level == null || client.player == null) {
			lastResourcePackPresetManager = null;
			return;
		}
		if (client.screen != null) return;
		Object currentResourceManager = client.getResourceManager();
		if (currentResourceManager == null) {
			lastResourcePackPresetManager = null;
			return;
		}
		// Identity comparison makes this a one-check-per-manager gate rather than a per-tick scan.
		if (currentResourceManager == lastResourcePackPresetManager) return;
		lastResourcePackPresetManager = currentResourceManager;

		java.util.List<com.briletro.atmospherics.config.FogConfigManager.PresetEntry> packPresets = com.briletro.atmospherics.config.FogConfigManager.listResourcePackPresets();
		String fingerprint = resourcePackPresetFingerprint(packPresets);
		if (!fingerprint.equals(lastResourcePackPresetFingerprint)) {
			lastResourcePackPresetFingerprint = fingerprint;
		}
		FogConfig cfg = getConfig();
		if (cfg == null) return;
		if (fingerprint.isBlank()) return;
		if (fingerprint.equals(cfg.resourcePackPromptSeenFingerprint)) return;

		// A non-blank fingerprint means the list is non-empty, so getFirst does not throw here.
		com.briletro.atmospherics.config.FogConfigManager.PresetEntry preset = packPresets.getFirst();
		if (preset == null || preset.kind() != com.briletro.atmospherics.config.FogConfigManager.PresetKind.RESOURCEPACK) return;
		if (com.briletro.atmospherics.config.FogConfigManager.applyPresetAndReload(cfg, preset)) {
			startPresetBlendAnimation();
		}
		// Recorded even when applying failed, so the same set of presets is not tried again.
		cfg.resourcePackPromptSeenFingerprint = fingerprint;
		saveConfig();
	}

	/**
	 * Joins the ids of resource-pack presets with '|', skipping nulls and other kinds; for example
	 * ids a and b give "a|b". Order matters, so a reordered list counts as new.
	 */
	private static String resourcePackPresetFingerprint(java.util.List<com.briletro.atmospherics.config.FogConfigManager.PresetEntry> packPresets) {
		if (packPresets == null || packPresets.isEmpty()) return "";
		StringBuilder out = new StringBuilder();
		for (com.briletro.atmospherics.config.FogConfigManager.PresetEntry preset : packPresets) {
			if (preset == null) continue;
			if (preset.kind() != com.briletro.atmospherics.config.FogConfigManager.PresetKind.RESOURCEPACK) continue;
			if (preset.id() == null) continue;
			if (!out.isEmpty()) out.append('|');
			out.append(preset.id());
		}
		return out.toString();
	}

	/**
	 * Same biome lookup as the debug overlay, returning minecraft:plains when there is no world or
	 * player.
	 */
	private static String currentBiomeId() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null || client.player == null) {
			return "minecraft:plains";
		}
		return client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
			.unwrapKey()
			.map(key -> key.location().toString())
			.orElse("minecraft:plains");
	}

	/**
	 * On the first tick in a world while the flag is unset, the flag is saved and the 200-tick
	 * countdown starts; from the next tick on it drops by one per tick and never runs again for
	 * this config.
	 */
	private static void tickFirstWorldHint(Minecraft client) {
		FogConfig cfg = getConfig();
		if (client == null || cfg == null) return;
		if (cfg.firstWorldHintShown) {
			if (firstWorldHintTicksRemaining > 0) firstWorldHintTicksRemaining--;
			return;
		}
		if (client.level == null || client.player == null) return;
		cfg.firstWorldHintShown = true;
		saveConfig();
		firstWorldHintTicksRemaining = FIRST_WORLD_HINT_TOTAL_TICKS;
	}

	/**
	 * Draws a panel in the top-right corner 8 pixels from the edges, 16 pixels wider than the
	 * longer of the two lines, and hidden whenever the HUD is hidden.
	 */
	private static void renderFirstWorldHint(GuiGraphics context) {
		if (firstWorldHintTicksRemaining <= 0) return;
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.options == null || client.options.hideGui) return;

		float alpha = firstWorldHintAlpha();
		if (alpha <= 0.0f) return;

		Component title = Component.translatable("screen.ambientfog.hint.title");
		Component body = Component.translatable("screen.ambientfog.hint.open_menu");
		int textW = Math.max(client.font.width(title), client.font.width(body));
		int w = textW + 16;
		int h = 32;
		int x = client.getWindow().getGuiScaledWidth() - w - 8;
		int y = 8;

		drawFadingHintPanel(context, x, y, w, h, alpha);
		context.drawString(client.font, title, x + 8, y + 6, withAlpha(0xFFFFA43A, alpha));
		context.drawString(client.font, body, x + 8, y + 18, withAlpha(0xFFE8E8E8, alpha));
	}

	/**
	 * Takes the smaller of the fade-in and fade-out ramps. With 195 ticks left, 5 have elapsed, so
	 * fade-in is 0.25; with 10 left, fade-out is 0.5; in between both are capped at 1.
	 */
	private static float firstWorldHintAlpha() {
		if (firstWorldHintTicksRemaining <= 0) return 0.0f;
		int elapsed = FIRST_WORLD_HINT_TOTAL_TICKS - firstWorldHintTicksRemaining;
		float fadeIn = Math.min(1.0f, elapsed / (float) FIRST_WORLD_HINT_FADE_TICKS);
		float fadeOut = Math.min(1.0f, firstWorldHintTicksRemaining / (float) FIRST_WORLD_HINT_FADE_TICKS);
		return Math.max(0.0f, Math.min(fadeIn, fadeOut));
	}

	/**
	 * Fills the background, draws a one-pixel border, then adds darker and lighter accent segments
	 * on the top and bottom edges at about a quarter, half and three quarters of the width, spaced
	 * at least 24 pixels.
	 */
	private static void drawFadingHintPanel(GuiGraphics context, int x, int y, int w, int h, float alpha) {
		int x2 = x + w;
		int y2 = y + h;
		int bg = withAlpha(0xCC07090D, alpha);
		int edgeMain = withAlpha(0xFFE68A2A, alpha);
		int edgeDark = withAlpha(0xFFCC6D1D, alpha);
		int edgeLight = withAlpha(0xFFFFB347, alpha);
		context.fill(x, y, x2, y2, bg);

		context.fill(x, y, x2, y + 1, edgeMain);
		context.fill(x, y2 - 1, x2, y2, edgeMain);
		context.fill(x, y, x + 1, y2, edgeMain);
		context.fill(x2 - 1, y, x2, y2, edgeMain);

		int seg = Math.max(24, w / 4);
		context.fill(x + seg - 4, y, x + seg + 8, y + 1, edgeDark);
		context.fill(x + seg * 2 - 6, y, x + seg * 2 + 10, y + 1, edgeLight);
		context.fill(x + seg * 3 - 8, y, x + seg * 3 + 8, y + 1, edgeDark);

		context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, edgeDark);
		context.fill(x + seg * 2 - 6, y2 - 1, x + seg * 2 + 10, y2, edgeLight);
		context.fill(x + seg * 3 - 8, y2 - 1, x + seg * 3 + 8, y2, edgeDark);
	}

	/**
	 * Scales the color's own alpha rather than replacing it; for example 0xCC07090D at 0.5 gives
	 * alpha round(204 * 0.5) = 102, so 0x6607090D.
	 */
	private static int withAlpha(int argb, float alpha) {
		alpha = Math.max(0.0f, Math.min(1.0f, alpha));
		int baseA = (argb >>> 24) & 0xFF;
		int a = Math.round(baseA * alpha);
		return (argb & 0x00FFFFFF) | (a << 24);
	}

	/**
	 * Capture request state: where to write, which screen and hideGui value to restore, and the
	 * current stage, which starts at 0.
	 */
	private static final class PendingPresetPreview {
		private final Path previewPath;
		private final Screen returnScreen;
		private final boolean previousHudHidden;
		private int stage;

		private PendingPresetPreview(Path previewPath, Screen returnScreen, boolean previousHudHidden) {
			this.previewPath = previewPath;
			this.returnScreen = returnScreen;
			this.previousHudHidden = previousHudHidden;
		}
	}

}
