/*
 * Client entry point for the mod. It registers two built-in resource packs, particles, a world
 * renderer, an open-menu key, end-of-tick work and a HUD element, and it keeps static state that
 * the mod's screens share. At start it loads the config, syncs the optional sun pack, may patch
 * Sodium's option file or options.txt, then saves the config and records an undo baseline. Each
 * end tick advances the environment, particles and tumbleweeds, handles the key, steps a staged
 * preset-preview screenshot, logs shader diagnostics, auto-applies resource-pack presets and
 * counts down a first-world hint. Config edits use an undo cycle: capture before the first change,
 * save to set a new baseline, and undo to pop an earlier JSON snapshot back into the live config.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.mixin.accessor.HudAccessor;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.particle.ParticleEmitterRuntime;
import com.briletro.atmospherics.screen.BiomeListScreen;
import com.briletro.atmospherics.screen.CometsConfigScreen;
import com.briletro.atmospherics.screen.FogConfigScreen;
import com.briletro.atmospherics.screen.NightFogScreen;
import com.briletro.atmospherics.screen.NightHazeScreen;
import com.briletro.atmospherics.screen.PresetLibraryScreen;
import com.briletro.atmospherics.screen.SkyConfigScreen;
import com.briletro.atmospherics.screen.StarsConfigScreen;
import com.briletro.atmospherics.screen.WeatherConfigScreen;
import com.briletro.atmospherics.tumbleweed.TumbleweedHitDetector;
import com.briletro.atmospherics.tumbleweed.TumbleweedManager;
import com.briletro.atmospherics.tumbleweed.TumbleweedRenderer;
import com.briletro.atmospherics.util.EnvironmentAttributesController;
import com.briletro.atmospherics.util.ShaderConflictDetector;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so the tick callback, the HUD callback and the screens calling in from
 * outside all read and write the same fields.
 */
public final class AtmosphericsClient implements ClientModInitializer {
	public static final String MOD_ID = "atmospherics";
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final String SUN_PACK_ID = "atmospherics:atmospherics_sun_pack";

	private static FogConfig config;
	private static net.minecraft.client.KeyMapping openScreenKey;
	/**
	 * Maps an id to a System.nanoTime deadline one second ahead. Entries are dropped lazily by
	 * shouldInstantApplyFor once the deadline has passed.
	 */
	private static final java.util.Map<String, Long> instantApplyUntilNanos = new java.util.HashMap<>();
	/**
	 * Guards ShaderConflictDetector.logDiagnostics so it runs once per store-mode activation. A
	 * resource reload, requestStoryCloudDiagnostics or store mode turning off re-arms it.
	 */
	private static boolean shaderDiagLogged;
	/**
	 * Store-mode state from the previous tick. A false-to-true change re-arms diagnostics logging.
	 */
	private static boolean previousStoreModeState;
	/**
	 * Non-null only while a preview capture is in progress. tickPendingPresetPreview advances it
	 * and restorePresetPreviewState clears it.
	 */
	private static PendingPresetPreview pendingPresetPreview;
	/**
	 * Grows by one on each startPresetBlendAnimation call, so a reader that keeps the last value
	 * it saw can tell that a new blend started.
	 */
	private static long presetBlendGeneration;
	private static String lastResourcePackPresetFingerprint = "";
	/**
	 * Identity of the resource manager already handled. A different instance means a reload, or
	 * re-entry into a world after this field was cleared.
	 */
	private static Object lastResourcePackPresetManager;
	/**
	 * Ticks the hint still shows. 200 ticks is ten seconds at the game's 20 ticks per second, with
	 * 20-tick fades at each end.
	 */
	private static int firstWorldHintTicksRemaining;
	private static final int FIRST_WORLD_HINT_TOTAL_TICKS = 200;
	private static final int FIRST_WORLD_HINT_FADE_TICKS = 20;
	/**
	 * Fraction of width and height kept from the centre of a preview screenshot. For 1920x1080
	 * that is 1498x842, offset (211,119), and it is scaled back up to 1920x1080.
	 */
	private static final float PRESET_PREVIEW_CROP_SCALE = 0.78f;
	/**
	 * Pretty printing is used only when rewriting sodium-options.json. UNDO_GSON keeps in-memory
	 * snapshots compact.
	 */
	private static final com.google.gson.Gson JSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();
	private static final com.google.gson.Gson UNDO_GSON = new GsonBuilder().create();
	/**
	 * Oldest snapshot at index 0, newest at the end, trimmed to MAX_UNDO_STEPS from the front.
	 */
	private static final java.util.List<String> undoSnapshotStack = new java.util.ArrayList<>();
	/**
	 * JSON of the config as of the last save. This baseline, not the live config, is pushed on
	 * capture, so the snapshot holds the state before the edit.
	 */
	private static String lastStableSnapshotJson;
	/**
	 * True once a snapshot has been pushed since the last save, so any number of edits before one
	 * save cost a single undo step.
	 */
	private static boolean undoSnapshotCaptured;
	private static final int MAX_UNDO_STEPS = 10;
	
	// Shader detection cache
	private static Boolean shaderPackActive;
	/**
	 * Milliseconds when shaderPackActive was computed. A null cached value forces a fresh check
	 * whatever this holds.
	 */
	private static long lastShaderCheckTime;

	/**
	 * Called once by Fabric at client start. If the mod container lookup returns empty, neither
	 * built-in pack is registered and no error is raised.
	 */
	@Override
	public void onInitializeClient() {
		net.fabricmc.loader.api.FabricLoader.getInstance()
			.getModContainer(MOD_ID)
			.ifPresent(container -> ResourceManagerHelper.registerBuiltinResourcePack(
				Identifier.parse("atmospherics:atmospherics_pack"),
				container,
				"Atmospherics_Clouds",
				ResourcePackActivationType.ALWAYS_ENABLED
			));

		// Sun texture is optional and not enabled by default. Registering
		// the built-in pack lets users move/enable it from Resource Packs.
		net.fabricmc.loader.api.FabricLoader.getInstance()
			.getModContainer(MOD_ID)
			.ifPresent(container -> ResourceManagerHelper.registerBuiltinResourcePack(
				Identifier.parse(SUN_PACK_ID),
				container,
				"Atmospherics_Sun",
				ResourcePackActivationType.NORMAL
			));

		AtmosphericsParticles.register();

		// The config must be loaded before syncSunTexturePackState, which reads sunTextureEnabled.
		// Passing false keeps init from starting a resource reload.
		config = FogConfigManager.loadOrCreate();
		syncSunTexturePackState(false);
		
		// Auto-configure Sodium settings once if Sodium is present
		tryApplySodiumOptionsOnce();
		// Saving after the Sodium step persists any defaults from loadOrCreate as well as flags
		// set in memory. The undo baseline is refreshed right after, so it matches the file on
		// disk.
		FogConfigManager.save(config);
		refreshUndoStableSnapshot();

		// Particle types are registered before the config load, and their factories only here.
		AtmosphericsParticles.registerFactories();

		LevelRenderEvents.COLLECT_SUBMITS.register(TumbleweedRenderer::render);

		// The mapping is kept in openScreenKey and polled in the end-tick callback, not through a
		// listener.
		openScreenKey = KeyMappingHelper.registerKeyMapping(new net.minecraft.client.KeyMapping(
			"key.atmospherics.open",
			InputConstants.Type.KEYBOARD,
			5,
			net.minecraft.client.KeyMapping.Category.MISC
		));

		// At the start of the tick an attack click is still pending, before the game's own key
		// handling takes it.
		ClientTickEvents.START_CLIENT_TICK.register(TumbleweedHitDetector::onClientTick);
		// Each step runs once per tick, so the preview stages and the hint countdown advance
		// exactly one step per client tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			EnvironmentAttributesController.tick(client);
			ParticleEmitterRuntime.tick(client);
			TumbleweedManager.get().tick(client);
			// Draining every queued press, even while a screen is open, stops presses from piling
			// up and opening the menu later.
			while (openScreenKey.consumeClick()) {
				// Don't open screen if another screen is already open
				if (client.gui.screen() == null) {
					client.gui.setScreen(new FogConfigScreen(null));
				}
			}
			tickPendingPresetPreview(client);
			tickShaderDiagnostics(client);
			tickResourcePackPresetPrompt(client);
			tickFirstWorldHint(client);
		});

		// The callback draws both overlays. Each returns early when its own conditions are not
		// met.
		HudElementRegistry.attachElementAfter(
			VanillaHudElements.MISC_OVERLAYS,
			Identifier.parse("atmospherics:debug_biome_overlay"),
			(context, tickCounter) -> {
				renderDebugBiomeOverlay(context);
				renderFirstWorldHint(context);
			}
		);
	}

	/**
	 * Patches sodium-options.json so fog occlusion is off and the cloud distance is 128, trying
	 * nested sections and flat dotted keys. Success for each part is recorded in a config flag so
	 * it happens once; any exception only logs a warning.
	 */
	private static void tryApplySodiumOptionsOnce() {
		FogConfig cfg = getConfig();
		// getConfig loads lazily, so this is null only if loadOrCreate itself returned null.
		if (cfg == null) return;
		if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("vulkanmod")) {
			// Do not touch Sodium options when VulkanMod is present.
			LOGGER.info("VulkanMod detected; skipping Sodium compatibility adjustments.");
			return;
		}
		if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) return;
		// Apply only once; the config flags record what has already been done.
		if (cfg.sodiumFogOcclusionAutoDisabled && cfg.sodiumCloudDistanceAutoSet) return;

		Path sodiumOptionsPath = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("sodium-options.json");
		// With no options file the flags stay false, so the whole attempt repeats on the next
		// launch.
		if (!Files.isRegularFile(sodiumOptionsPath)) return;

		try (java.io.Reader reader = Files.newBufferedReader(sodiumOptionsPath)) {
			com.google.gson.JsonElement root = com.google.gson.JsonParser.parseReader(reader);
			// A root that is not an object ends the attempt without setting either flag.
			if (root == null || !root.isJsonObject()) return;

			com.google.gson.JsonObject obj = root.getAsJsonObject();
			boolean changed = false;
			boolean flagsChanged = false;

			// Each section is null when absent or not an object, and is checked before every use.
			com.google.gson.JsonObject performance = obj.has("performance") && obj.get("performance").isJsonObject()
				? obj.getAsJsonObject("performance")
				: null;
			com.google.gson.JsonObject quality = obj.has("quality") && obj.get("quality").isJsonObject()
				? obj.getAsJsonObject("quality")
				: null;

			// 1) Disable Sodium fog occlusion.
			if (!cfg.sodiumFogOcclusionAutoDisabled) {
				boolean fogKeyFound = false;
				if (performance != null && performance.has("use_fog_occlusion")) {
					fogKeyFound = true;
					// getAsBoolean throws on a non-boolean value. The catch at the end then skips
					// both the write and the flag save.
					if (performance.get("use_fog_occlusion").getAsBoolean()) {
						performance.addProperty("use_fog_occlusion", false);
						changed = true;
					}
				}

				if (quality != null && quality.has("enable_fog_occlusion")) {
					fogKeyFound = true;
					if (quality.get("enable_fog_occlusion").getAsBoolean()) {
						quality.addProperty("enable_fog_occlusion", false);
						changed = true;
					}
				}

				// Some layouts store "section.option" as a literal top-level key. These are
				// matched by the exact string, dot included.
				String[] flatFogKeys = {
					"performance.use_fog_occlusion",
					"quality.enable_fog_occlusion"
				};
				for (String key : flatFogKeys) {
					if (!obj.has(key)) continue;
					fogKeyFound = true;
					if (obj.get(key).getAsBoolean()) {
						obj.addProperty(key, false);
						changed = true;
					}
				}

				// If no fog key exists in any form, a top-level "performance.use_fog_occlusion":
				// false is added, so the flag is still set and this never repeats.
				if (!fogKeyFound) {
					obj.addProperty("performance.use_fog_occlusion", false);
					changed = true;
					fogKeyFound = true;
				}

				if (fogKeyFound) {
					cfg.sodiumFogOcclusionAutoDisabled = true;
					flagsChanged = true;
				}
			}

			// 2) Cloud distance: set Sodium cloud range to 128, probing several possible key names.
			if (!cfg.sodiumCloudDistanceAutoSet) {
				String[] cloudKeys = new String[] {
					"cloud_render_distance",
					"clouds_render_distance",
					"cloud_distance",
					"render_distance_clouds",
					"cloudRenderDistance"
				};
				boolean cloudKeyFound = false;

				// Check nested objects first.
				com.google.gson.JsonObject clouds = obj.has("clouds") && obj.get("clouds").isJsonObject()
					? obj.getAsJsonObject("clouds")
					: null;
				// Every listed key in every present section is forced to 128, not just the first
				// match.
				for (com.google.gson.JsonObject section : new com.google.gson.JsonObject[] { quality, performance, clouds }) {
					if (section == null) continue;
					for (String key : cloudKeys) {
						if (!section.has(key)) continue;
						cloudKeyFound = true;
						int current;
						// A value that is not numeric, such as a string, gets the MIN_VALUE
						// sentinel, which is never 128, so it is overwritten.
						try {
							current = section.get(key).getAsInt();
						} catch (Exception ignored) {
							current = Integer.MIN_VALUE;
						}
						if (current != 128) {
							section.addProperty(key, 128);
							changed = true;
						}
					}
				}

				// Flat keys stored as "category.option".
				String[] flatCloudKeys = new String[] {
					"quality.cloud_render_distance",
					"quality.clouds_render_distance",
					"quality.cloud_distance",
					"quality.render_distance_clouds",
					"clouds.render_distance",
					"render_distance_clouds"
				};
				for (String key : flatCloudKeys) {
					if (!obj.has(key)) continue;
					cloudKeyFound = true;
					int current;
					try {
						current = obj.get(key).getAsInt();
					} catch (Exception ignored) {
						current = Integer.MIN_VALUE;
					}
					if (current != 128) {
						obj.addProperty(key, 128);
						changed = true;
					}
				}

				// Unlike fog, a missing cloud key adds nothing to the JSON and leaves the flag
				// false, so the options.txt fallback below can try.
				if (cloudKeyFound) {
					cfg.sodiumCloudDistanceAutoSet = true;
					flagsChanged = true;
				}
			}

			// 2b) Fall back to the vanilla cloudRange option in options.txt.
			if (!cfg.sodiumCloudDistanceAutoSet && trySetCloudRangeInOptionsTxt(128)) {
				cfg.sodiumCloudDistanceAutoSet = true;
				flagsChanged = true;
			}

			// The file is rewritten only if a value changed. The flags are saved separately, so
			// already-correct values are still recorded as handled.
			if (changed) {
				try (java.io.Writer writer = Files.newBufferedWriter(sodiumOptionsPath)) {
					JSON_PRETTY.toJson(obj, writer);
				}
				LOGGER.info("Applied Sodium compatibility options in {}", sodiumOptionsPath);
			}
			if (flagsChanged) {
				// saveConfig also resets the undo baseline to the config with the new flags.
				AtmosphericsClient.saveConfig();
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to apply Sodium compatibility options: {}", e.getMessage());
		}
	}

	/**
	 * Replaces the first line starting with "cloudRange:", for example cloudRange:64 becoming
	 * cloudRange:128. It never appends a line. It returns true when such a line exists, and false
	 * for a missing file, no matching line or an I/O error.
	 */
	private static boolean trySetCloudRangeInOptionsTxt(int value) {
		Path optionsPath = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("options.txt");
		if (!Files.isRegularFile(optionsPath)) {
			return false;
		}
		try {
			java.util.List<String> lines = Files.readAllLines(optionsPath);
			boolean found = false;
			boolean changed = false;
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (!line.startsWith("cloudRange:")) continue;
				found = true;
				String wanted = "cloudRange:" + value;
				if (!line.equals(wanted)) {
					lines.set(i, wanted);
					changed = true;
				}
				// Only the first matching line is considered, and later duplicates are left as
				// they are.
				break;
			}

			if (!found) {
				return false;
			}

			if (changed) {
				Files.write(optionsPath, lines);
				LOGGER.info("Set cloudRange={} in {}", value, optionsPath);
			}
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to set cloudRange in options.txt: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Lazy loading lets screens and helpers called before onInitializeClient still get a loaded
	 * config.
	 */
	public static FogConfig getConfig() {
		if (config == null) {
			config = FogConfigManager.loadOrCreate();
		}
		return config;
	}

	/**
	 * After writing, the saved state becomes the undo baseline and the capture flag clears, so the
	 * next edit pushes this state.
	 */
	public static void saveConfig() {
		FogConfigManager.save(getConfig());
		refreshUndoStableSnapshot();
		undoSnapshotCaptured = false;
	}

	/**
	 * Callers use this before changing the config. Example: after saving state A, a capture pushes
	 * A; after saving B, the next capture pushes B. An eleventh push drops the oldest.
	 */
	public static void captureUndoSnapshotIfNeeded() {
		if (undoSnapshotCaptured) return;
		// When the baseline is missing, it is rebuilt from the live config as it stands now.
		if (lastStableSnapshotJson == null || lastStableSnapshotJson.isBlank()) {
			refreshUndoStableSnapshot();
		}
		if (lastStableSnapshotJson != null && !lastStableSnapshotJson.isBlank()) {
			undoSnapshotStack.add(lastStableSnapshotJson);
			while (undoSnapshotStack.size() > MAX_UNDO_STEPS) {
				undoSnapshotStack.removeFirst();
			}
		}
		// Set even when nothing was pushed, so a failed serialization is not retried until the
		// next save.
		undoSnapshotCaptured = true;
	}

	/**
	 * A serialization failure leaves the baseline null, and captureUndoSnapshotIfNeeded then tries
	 * to rebuild it.
	 */
	public static void refreshUndoStableSnapshot() {
		try {
			lastStableSnapshotJson = UNDO_GSON.toJson(getConfig());
		} catch (Exception ignored) {
			lastStableSnapshotJson = null;
		}
	}

	/**
	 * Pops the newest snapshot and copies it into the existing config object. saveConfig then
	 * makes the restored state the new baseline. Returns false on an empty stack or an unreadable
	 * entry, and in that case the entry has already been removed.
	 */
	public static boolean undoLastConfigChange() {
		if (undoSnapshotStack.isEmpty()) return false;
		FogConfig snapshot;
		try {
			snapshot = UNDO_GSON.fromJson(undoSnapshotStack.removeLast(), FogConfig.class);
		} catch (Exception ignored) {
			return false;
		}
		if (snapshot == null) return false;
		FogConfigManager.copyInto(getConfig(), snapshot);
		saveConfig();
		// These four keys each get a one-second instant-apply window, so shouldInstantApplyFor
		// returns true for them.
		markInstantApply("sky");
		markInstantApply("clouds");
		markInstantApply("stars");
		markInstantApply("weather");
		return true;
	}

	/**
	 * Checks if a given GUI element is a text input field
	 */
	public static boolean isTextInputFocused(Object focused) {
		// Walks the superclass chain by simple name, so subclasses of either widget also match,
		// without a compile-time reference to the widget types.
		if (focused == null) return false;
		Class<?> clazz = focused.getClass();
		while (clazz != null) {
			String className = clazz.getSimpleName();
			if ("EditBox".equals(className) || "TextFieldWidget".equals(className)) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Requires a world, a player and a resolvable preview path. It records whether the HUD was
	 * already hidden so that state can be restored, and closes the screen. The capture itself
	 * happens over the next ticks.
	 */
	public static boolean scheduleLocalPresetPreviewCapture(Path presetPath, Screen returnScreen) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || presetPath == null || returnScreen == null || client.level == null || client.player == null) {
			return false;
		}

		Path previewPath = FogConfigManager.getLocalPresetPreviewPath(presetPath);
		if (previewPath == null) {
			return false;
		}

		pendingPresetPreview = new PendingPresetPreview(previewPath, returnScreen, ((HudAccessor)client.gui.hud).ambientfog$isHidden());
		client.gui.setScreen(null);
		return true;
	}

	public static void markInstantApply(String biomeId) {
		if (biomeId == null || biomeId.isBlank()) return;
		// A repeated call extends the window to one second from the latest call.
		instantApplyUntilNanos.put(biomeId, System.nanoTime() + 1_000_000_000L);
	}

	public static void startPresetBlendAnimation() {
		presetBlendGeneration++;
	}

	public static float getPresetBlendTauMultiplier() {
		return 1.0f;
	}

	public static float getPresetBlendProgress() {
		return 1.0f;
	}

	public static long getPresetBlendGeneration() {
		return presetBlendGeneration;
	}

	/**
	 * Returns true whenever one of the mod's screens is open, even for a null id. Otherwise the
	 * id's deadline must not have passed, and an expired entry is removed on read.
	 */
	public static boolean shouldInstantApplyFor(String biomeId) {
		// Always apply instantly while Atmospherics GUI screens are open
		if (isAtmosphericsConfigScreenOpen()) {
			return true;
		}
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
	 * Uses instanceof, so subclasses of these nine screens also count. Any other screen, or none,
	 * gives false.
	 */
	public static boolean isAtmosphericsConfigScreenOpen() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.gui.screen() == null) return false;
		return client.gui.screen() instanceof FogConfigScreen
			|| client.gui.screen() instanceof SkyConfigScreen
			|| client.gui.screen() instanceof NightFogScreen
			|| client.gui.screen() instanceof NightHazeScreen
			|| client.gui.screen() instanceof WeatherConfigScreen
			|| client.gui.screen() instanceof StarsConfigScreen
			|| client.gui.screen() instanceof CometsConfigScreen
			|| client.gui.screen() instanceof PresetLibraryScreen
			|| client.gui.screen() instanceof BiomeListScreen;
	}

	public static void reloadClientResources() {
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			client.reloadResourcePacks();
			// Re-arms diagnostics so they log again after the reload if store mode is on.
			shaderDiagLogged = false;
		}
	}

	/**
	 * Makes the selected pack list match sunTextureEnabled and always removes the sun pack from
	 * the incompatible list. Options are written to disk only on a change, but the selection goes
	 * to the repository on every call.
	 */
	public static void syncSunTexturePackState(boolean reloadResources) {
		Minecraft client = Minecraft.getInstance();
		FogConfig cfg = getConfig();
		if (client == null || client.options == null || cfg == null) return;

		// A fresh copy is edited, and a null list is treated as empty.
		java.util.List<String> selected = client.options.resourcePacks == null
			? new java.util.ArrayList<>()
			: new java.util.ArrayList<>(client.options.resourcePacks);
		boolean changed = false;

		if (cfg.sunTextureEnabled) {
			if (!selected.contains(SUN_PACK_ID)) {
				selected.add(SUN_PACK_ID);
				changed = true;
			}
		} else if (selected.removeIf(packId -> SUN_PACK_ID.equals(packId))) {
			changed = true;
		}

		if (client.options.incompatibleResourcePacks != null
			&& client.options.incompatibleResourcePacks.removeIf(packId -> SUN_PACK_ID.equals(packId))) {
			changed = true;
		}

		client.options.resourcePacks = selected;
		client.getResourcePackRepository().setSelected(selected);
		if (changed) {
			client.options.save();
		}
		if (reloadResources) {
			client.reloadResourcePacks();
			shaderDiagLogged = false;
		}
	}

	public static void requestStoryCloudDiagnostics() {
		shaderDiagLogged = false;
	}

	/**
	 * Logs once per activation of store mode. For example, turning it on logs on the next tick,
	 * keeping it on logs nothing more, and a resource reload logs again.
	 */
	private static void tickShaderDiagnostics(Minecraft client) {
		FogConfig cfg = getConfig();
		boolean storeMode = cfg != null && cfg.clouds != null && cfg.clouds.storeModeCloud;
		if (!storeMode) {
			previousStoreModeState = false;
			shaderDiagLogged = false;
			return;
		}

		if (!previousStoreModeState) {
			shaderDiagLogged = false;
		}
		previousStoreModeState = true;

		if (!shaderDiagLogged && client != null) {
			ShaderConflictDetector.logDiagnostics();
			shaderDiagLogged = true;
		}
	}

	public static ShaderConflictDetector.ShaderConflict getStoryCloudConflict() {
		return ShaderConflictDetector.getStoryCloudConflict();
	}

	/**
	 * Checks if Iris shader pack is currently active.
	 */
	public static boolean isShaderPackActive() {
		long now = System.currentTimeMillis();
		// Cache check result for 2 seconds to avoid repeated reflection calls
		if (shaderPackActive == null || now - lastShaderCheckTime > 2000) {
			shaderPackActive = detectShaderPackActive();
			lastShaderCheckTime = now;
		}
		return shaderPackActive;
	}

	/**
	 * Detects if Iris shader pack is in use using reflection to avoid hard dependency.
	 */
	private static boolean detectShaderPackActive() {
		// Any reflection failure, including a missing class or method, counts as no shader pack.
		if (!FabricLoader.getInstance().isModLoaded("iris")) {
			return false;
		}
		try {
			Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			java.lang.reflect.Method getInstance = irisApiClass.getMethod("getInstance");
			Object irisApi = getInstance.invoke(null);
			java.lang.reflect.Method isShaderPackInUse = irisApiClass.getMethod("isShaderPackInUse");
			return (Boolean) isShaderPackInUse.invoke(irisApi);
		} catch (Exception ignored) {
			return false;
		}
	}
	
	public static void logShaderDiagnostic(Identifier id, String source) {
		LOGGER.info("Shader diagnostic: {} source={}", id, source);
	}

	/**
	 * Stage 0 hides the HUD and closes the screen. Stage 1 waits one tick so a frame renders
	 * without them. Stage 2 requests the screenshot. Leaving the world at any stage cancels and
	 * restores the earlier state.
	 */
	private static void tickPendingPresetPreview(Minecraft client) {
		if (pendingPresetPreview == null || client == null) return;
		if (client.level == null || client.player == null) {
			restorePresetPreviewState(client);
			return;
		}

		switch (pendingPresetPreview.stage) {
			case 0 -> {
				((HudAccessor)client.gui.hud).ambientfog$setHidden(true);
				client.gui.setScreen(null);
				pendingPresetPreview.stage = 1;
			}
			case 1 -> pendingPresetPreview.stage = 2;
			case 2 -> {
				Path target = pendingPresetPreview.previewPath;
				try {
					// A path with no parent, such as a bare root, skips creating directories.
					if (target.getParent() != null) {
						Files.createDirectories(target.getParent());
					}
					// Inside the callback, finally closes the image and restores the HUD and
					// screen whether or not the JPEG write succeeded.
					Screenshot.takeScreenshot(client.gameRenderer.mainRenderTarget(), image -> {
						try {
							writePreviewJpg(image, target);
						} catch (Exception ignored) {
						} finally {
							image.close();
							restorePresetPreviewState(Minecraft.getInstance());
						}
					});
				} catch (Exception ignored) {
					restorePresetPreviewState(client);
				}
			}
			// Any stage value other than 0 to 2 just restores the earlier state.
			default -> restorePresetPreviewState(client);
		}
	}

	/**
	 * Restores the saved HUD-hidden state and the return screen. The pending preview is cleared in
	 * every case, including a null client.
	 */
	private static void restorePresetPreviewState(Minecraft client) {
		if (pendingPresetPreview == null || client == null) {
			pendingPresetPreview = null;
			return;
		}

		((HudAccessor)client.gui.hud).ambientfog$setHidden(pendingPresetPreview.previousHudHidden);
		client.gui.setScreen(pendingPresetPreview.returnScreen);
		pendingPresetPreview = null;
	}

	/**
	 * Copies each pixel into an RGB image with no alpha, since JPEG stores none. Each value is
	 * read as packed ARGB: 0xFF336699 gives red 0x33, green 0x66 and blue 0x99, which are written
	 * back as 0x336699.
	 */
	private static void writePreviewJpg(com.mojang.blaze3d.platform.NativeImage image, Path target) throws Exception {
		java.awt.image.BufferedImage buffered = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getPixel(x, y);
				int red = (argb >>> 16) & 0xFF;
				int green = (argb >>> 8) & 0xFF;
				int blue = argb & 0xFF;
				buffered.setRGB(x, y, (red << 16) | (green << 8) | blue);
			}
		}
		java.awt.image.BufferedImage output = applyPresetPreviewZoom(buffered);
		javax.imageio.ImageIO.write(output, "jpg", target.toFile());
	}

	/**
	 * Images 2 px or smaller on either side are returned unchanged. The scale is clamped to 0.35
	 * to 1.0, and each crop side is at least 2 px.
	 */
	private static java.awt.image.BufferedImage applyPresetPreviewZoom(java.awt.image.BufferedImage source) {
		if (source == null) {
			return null;
		}

		int w = source.getWidth();
		int h = source.getHeight();
		if (w <= 2 || h <= 2) return source;

		float scale = Math.max(0.35f, Math.min(1.0f, PRESET_PREVIEW_CROP_SCALE));
		int cropW = Math.max(2, Math.round(w * scale));
		int cropH = Math.max(2, Math.round(h * scale));
		int cropX = (w - cropW) / 2;
		int cropY = (h - cropH) / 2;

		java.awt.image.BufferedImage output = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = output.createGraphics();
		try {
			g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
			// The source-rectangle form of drawImage scales the centred crop up to the full output
			// size with bilinear filtering.
			g.drawImage(source, 0, 0, w, h, cropX, cropY, cropX + cropW, cropY + cropH, null);
		} finally {
			g.dispose();
		}
		return output;
	}

	/**
	 * Carries the output path, the screen to return to, the HUD-hidden state to restore and the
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

	/**
	 * Shown only with debugBiomeOnly set, in a world, and with the HUD visible. It reads the biome
	 * at the player's block and falls back to "minecraft:plains" when the biome has no key.
	 */
	private static void renderDebugBiomeOverlay(GuiGraphicsExtractor context) {
		Minecraft client = Minecraft.getInstance();
		FogConfig cfg = getConfig();
		if (client == null || client.level == null || client.player == null || cfg == null || !cfg.debugBiomeOnly) {
			return;
		}

		// Respect F1 HUD hide
		if (((HudAccessor)client.gui.hud).ambientfog$isHidden()) {
			return;
		}

		String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
			.unwrapKey()
			.map(key -> key.identifier().toString())
			.orElse("minecraft:plains");

		Component label = Component.translatable("screen.ambientfog.debug.biome_overlay", biomeId);
		int textX = 4;
		int textY = 18;
		int pad = 2;
		int textW = client.font.width(label);
		// Background box with 2 px padding around a 9 px-tall text line placed at (4,18).
		context.fill(textX - pad, textY - pad, textX + textW + pad, textY + 9 + pad, 0xAA000000);
		context.text(client.font, label, textX, textY, -1);
	}

	/**
	 * Runs in a world with no screen open, once per new resource-manager instance. If the joined
	 * ids of resource-pack presets are non-empty and differ from the ids saved in the config, it
	 * applies the first preset and stores those ids. Example: saved "a|b", and adding c gives
	 * "a|b|c", which triggers an apply.
	 */
	private static void tickResourcePackPresetPrompt(Minecraft client) {
		if (client == null) return;

		// Only prompt/apply when inside a world
		if (client.level == null || client.player == null) {
			lastResourcePackPresetManager = null;
			return;
		}

		// Returning here does not record the manager, so the check runs again once the screen
		// closes.
		if (client.gui.screen() != null) return;

		Object currentResourceManager = client.getResourceManager();
		if (currentResourceManager == null) {
			lastResourcePackPresetManager = null;
			return;
		}
		if (currentResourceManager == lastResourcePackPresetManager) return;
		lastResourcePackPresetManager = currentResourceManager;

		java.util.List<FogConfigManager.PresetEntry> packPresets = FogConfigManager.listResourcePackPresets();
		String fingerprint = resourcePackPresetFingerprint(packPresets);
		if (!fingerprint.equals(lastResourcePackPresetFingerprint)) {
			lastResourcePackPresetFingerprint = fingerprint;
		}

		FogConfig cfg = getConfig();
		if (cfg == null) return;
		if (fingerprint.isBlank() || fingerprint.equals(cfg.resourcePackPromptSeenFingerprint)) {
			return;
		}

		// A non-blank fingerprint means the list is non-empty, so getFirst cannot fail. A first
		// entry that is null or not a resource-pack preset returns without storing the
		// fingerprint.
		FogConfigManager.PresetEntry preset = packPresets.getFirst();
		if (preset == null || preset.kind() != FogConfigManager.PresetKind.RESOURCEPACK) {
			return;
		}

		if (FogConfigManager.applyPresetAndReload(cfg, preset)) {
			AtmosphericsClient.startPresetBlendAnimation();
		}
		// Stored even when the apply fails, so the same preset set is not retried.
		cfg.resourcePackPromptSeenFingerprint = fingerprint;
		AtmosphericsClient.saveConfig();
	}

	/**
	 * Joins ids with '|' in list order and skips null entries, non-resource-pack entries and null
	 * ids, so a change in order also changes the result.
	 */
	private static String resourcePackPresetFingerprint(java.util.List<FogConfigManager.PresetEntry> packPresets) {
		if (packPresets == null || packPresets.isEmpty()) return "";
		StringBuilder out = new StringBuilder();
		for (FogConfigManager.PresetEntry preset : packPresets) {
			if (preset == null || preset.kind() != FogConfigManager.PresetKind.RESOURCEPACK || preset.id() == null) continue;
			if (!out.isEmpty()) out.append('|');
			out.append(preset.id());
		}
		return out.toString();
	}

	/**
	 * On the first tick in a world with the flag unset, it sets the flag, saves it at once and
	 * starts the countdown. The hint therefore appears once ever, and the countdown keeps running
	 * even outside a world.
	 */
	private static void tickFirstWorldHint(Minecraft client) {
		FogConfig cfg = getConfig();
		if (client == null || cfg == null) return;

		if (cfg.firstWorldHintShown) {
			if (firstWorldHintTicksRemaining > 0) {
				firstWorldHintTicksRemaining--;
			}
			return;
		}

		if (client.level == null || client.player == null) {
			return;
		}

		cfg.firstWorldHintShown = true;
		AtmosphericsClient.saveConfig();
		firstWorldHintTicksRemaining = FIRST_WORLD_HINT_TOTAL_TICKS;
	}

	/**
	 * Panel anchored 8 px from the top-right corner. Its width is the wider text plus 16 and its
	 * height 32, with text rows at y+6 and y+18.
	 */
	private static void renderFirstWorldHint(GuiGraphicsExtractor context) {
		if (firstWorldHintTicksRemaining <= 0) return;
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.options == null || ((HudAccessor)client.gui.hud).ambientfog$isHidden()) {
			return;
		}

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
		context.text(client.font, title, x + 8, y + 6, withAlpha(0xFFFFA43A, alpha));
		context.text(client.font, body, x + 8, y + 18, withAlpha(0xFFE8E8E8, alpha));
	}

	/**
	 * Uses the smaller of a fade-in and a fade-out ramp. Remaining 200 gives 0, remaining 190
	 * gives 0.5, remaining 100 gives 1.0 and remaining 5 gives 0.25.
	 */
	private static float firstWorldHintAlpha() {
		if (firstWorldHintTicksRemaining <= 0) return 0.0f;
		int elapsed = FIRST_WORLD_HINT_TOTAL_TICKS - firstWorldHintTicksRemaining;
		float fadeIn = Math.min(1.0f, elapsed / (float) FIRST_WORLD_HINT_FADE_TICKS);
		float fadeOut = Math.min(1.0f, firstWorldHintTicksRemaining / (float) FIRST_WORLD_HINT_FADE_TICKS);
		return Math.max(0.0f, Math.min(fadeIn, fadeOut));
	}

	/**
	 * Every colour is scaled by alpha first. The segment spacing is a quarter of the width but at
	 * least 24; with w=120, seg=30 and the top segments span x+26..38, x+54..70 and x+82..98.
	 */
	private static void drawFadingHintPanel(GuiGraphicsExtractor context, int x, int y, int w, int h, float alpha) {
		int x2 = x + w;
		int y2 = y + h;
		int bg = withAlpha(0xCC07090D, alpha);
		int edgeMain = withAlpha(0xFFE68A2A, alpha);
		int edgeDark = withAlpha(0xFFCC6D1D, alpha);
		int edgeLight = withAlpha(0xFFFFB347, alpha);

		// Main fill
		context.fill(x, y, x2, y2, bg);

		// Outer border
		context.fill(x, y, x2, y + 1, edgeMain);
		context.fill(x, y2 - 1, x2, y2, edgeMain);
		context.fill(x, y, x + 1, y2, edgeMain);
		context.fill(x2 - 1, y, x2, y2, edgeMain);

		// Two-tone accent segments on the top and bottom edges
		int seg = Math.max(24, w / 4);
		context.fill(x + seg - 4, y, x + seg + 8, y + 1, edgeDark);
		context.fill(x + seg * 2 - 6, y, x + seg * 2 + 10, y + 1, edgeLight);
		context.fill(x + seg * 3 - 8, y, x + seg * 3 + 8, y + 1, edgeDark);

		context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, edgeDark);
		context.fill(x + seg * 2 - 6, y2 - 1, x + seg * 2 + 10, y2, edgeLight);
		context.fill(x + seg * 3 - 8, y2 - 1, x + seg * 3 + 8, y2, edgeDark);
	}

	/**
	 * Scales the colour's own alpha byte and keeps its RGB bits. A base alpha of 0xCC (204) at 0.5
	 * becomes 102 (0x66).
	 */
	private static int withAlpha(int argb, float alpha) {
		float clamped = Math.max(0.0f, Math.min(1.0f, alpha));
		int baseA = (argb >>> 24) & 0xFF;
		int a = Math.round(baseA * clamped);
		return (a << 24) | (argb & 0x00FFFFFF);
	}
}
