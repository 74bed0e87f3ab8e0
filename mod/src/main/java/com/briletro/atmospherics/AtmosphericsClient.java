/*
 * Client-side setup and per-tick coordination for the atmospherics mod. Startup registers the
 * built-in pack, particles, sounds, the renderer and a key mapping, loads the shared config, and
 * makes one-time edits to Sodium and vanilla option files. After that, the end-of-tick handler
 * drives the environment controllers and several small state machines: the config screen key,
 * preset preview capture, shader diagnostics, resource-pack preset auto-apply and the first-world
 * hint. The static state is shared by all callers. It holds the live config, a capped stack of
 * JSON undo snapshots, and per-key nanosecond deadlines that decide when rendering skips smoothing
 * and applies values instantly. A smooth-transition deadline overrides those instant-apply
 * deadlines while it runs.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.mixin.accessor.HudAccessor;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.particle.ParticleEmitterRuntime;
import com.briletro.atmospherics.particle.WindStreakTuning;
import com.briletro.atmospherics.screen.AtmosphericsGuiScale;
import com.briletro.atmospherics.screen.FogConfigScreen;
import com.briletro.atmospherics.sound.AtmosphericsSounds;
import com.briletro.atmospherics.sound.SandstormSoundController;
import com.briletro.atmospherics.tumbleweed.TumbleweedHitDetector;
import com.briletro.atmospherics.tumbleweed.TumbleweedManager;
import com.briletro.atmospherics.tumbleweed.TumbleweedRenderer;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.EnvironmentAttributesController;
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
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AtmosphericsClient implements ClientModInitializer {
    public static final String MOD_ID = "atmospherics";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * The single live config, loaded lazily by getConfig. Undo copies a snapshot into this same
     * instance rather than replacing it, so references held elsewhere stay current.
     */
    private static FogConfig config;
    private static KeyMapping openScreenKey;

    /**
     * Maps a biome id, or one of the keys "sky", "clouds", "stars" and "weather", to a
     * System.nanoTime deadline. Expired entries are removed only when shouldInstantApplyFor looks
     * them up.
     */
    private static final Map<String, Long> instantApplyUntilNanos = new HashMap<>();
    /**
     * Zero means no smooth transition is running; any other value is a nanoTime deadline.
     */
    private static long smoothTransitionUntilNanos = 0L;
    /**
     * One-shot flag: applyConfigImmediately sets it, and consumeCloudRendererRefreshRequest reads
     * and clears it.
     */
    private static boolean cloudRendererRefreshRequested = false;
    /**
     * Non-null only while a preset preview screenshot is being staged across ticks.
     */
    private static PendingPresetPreview pendingPresetPreview = null;
    private static long presetBlendGeneration = 0L;
    private static String lastResourcePackPresetFingerprint = "";
    /**
     * Resource manager seen by the last resource-pack preset check. It is compared by identity, so
     * the check reruns only when a different manager instance appears.
     */
    private static Object lastResourcePackPresetManager = null;
    /**
     * Ticks left for the first-world hint; zero or less means it is not drawn.
     */
    private static int firstWorldHintTicksRemaining = 0;
    /**
     * Together with previousStoreModeState, limits shader diagnostics to one log per entry into
     * store mode or per resource reload.
     */
    private static boolean shaderDiagLogged;
    private static boolean previousStoreModeState;

    private static final int FIRST_WORLD_HINT_TOTAL_TICKS = 200;
    private static final int FIRST_WORLD_HINT_FADE_TICKS = 20;
    /**
     * Fraction of the screenshot's width and height kept around the centre before it is scaled
     * back to full size.
     */
    private static final float PRESET_PREVIEW_CROP_SCALE = 0.78F;

    @Override
    public void onInitializeClient() {
        // The built-in pack is registered only when the mod's own container is found.
        FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(container -> {
            ResourceManagerHelper.registerBuiltinResourcePack(
                    Identifier.parse("atmospherics:atmospherics_pack"),
                    container,
                    "Atmospherics_Clouds",
                    ResourcePackActivationType.ALWAYS_ENABLED
            );
        });
        AtmosphericsParticles.register();
        AtmosphericsSounds.register();
        // The config must be loaded before the wind streak tuning and the one-time Sodium and
        // chunk-fade steps, which all read or set fields on it.
        config = FogConfigManager.loadOrCreate();
        WindStreakTuning.loadFromConfig();
        tryApplySodiumOptionsOnce();
        resetRemovedChunksFadeOnce();
        // Persists the config once after the startup steps. The next call then takes the undo
        // baseline from this saved state, so the first undo step cannot roll back past startup.
        FogConfigManager.save(config);
        refreshUndoStableSnapshot();
        AtmosphericsParticles.registerFactories();

        LevelRenderEvents.COLLECT_SUBMITS.register(TumbleweedRenderer::render);

        KeyMapping.Category category = KeyMapping.Category.MISC;

        // Presses of this key are drained in the end-of-tick handler, which opens the config
        // screen.
        openScreenKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.atmospherics.open",
                InputConstants.Type.KEYBOARD,
                5,
                category
        ));

        // At the start of the tick an attack click is still pending, before the game's own key
        // handling takes it.
        ClientTickEvents.START_CLIENT_TICK.register(TumbleweedHitDetector::onClientTick);
        // Runs once per client tick after the game's own tick work. The biome profile is ensured
        // first, so the controllers that follow find a config entry for the current biome.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ensureCurrentBiomeProfile(client);
            EnvironmentAttributesController.tick(client);
            ParticleEmitterRuntime.tick(client);
            SandstormSoundController.tick(client);
            TumbleweedManager.get().tick(client);
            // consumeClick is drained in a loop so that queued presses do not carry over to later
            // ticks. The screen opens only when no screen is already shown, so several presses in
            // one tick still open just one screen.
            while (openScreenKey.consumeClick()) {
                if (client.gui.screen() == null) {
                    client.gui.setScreen(new FogConfigScreen(null));
                }
            }
            tickPendingPresetPreview(client);
            tickShaderDiagnostics(client);
            tickResourcePackPresetPrompt(client);
            tickFirstWorldHint(client);
        });

        // One HUD element drawn after the vanilla misc overlays. It draws both the debug biome
        // label and the first-world hint.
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
     * Makes sure the config has an entry for the biome at the player's block position. When one is
     * missing, the method creates it, clears the blend cache so the next lookup sees it, saves,
     * and resets the undo baseline so undo does not treat the new entry as a user edit.
     */
    private static void ensureCurrentBiomeProfile(Minecraft client) {
        FogConfig cfg = getConfig();
        if (client == null || client.level == null || client.player == null || cfg == null) {
            return;
        }
        String biomeId = BiomeBlendUtil.getBiomeId(client.level, client.player.blockPosition());
        // Fast path taken on almost every tick: the file is saved only the first time a new biome
        // id is met.
        if (cfg.biomes != null && cfg.biomes.get(biomeId) != null) {
            return;
        }
        FogConfigManager.ensureBiome(cfg, biomeId);
        BiomeBlendUtil.invalidateCache();
        FogConfigManager.save(cfg);
        refreshUndoStableSnapshot();
    }

    /**
     * One-time edit of sodium-options.json that turns fog occlusion off and sets the cloud
     * distance to 128. It records done-flags in the config, so later launches skip the file once
     * both flags are set. It is skipped when VulkanMod is loaded or Sodium is not. Both nested
     * objects and flat dotted keys at the root are handled. Any exception, including a non-boolean
     * fog value, abandons the in-memory edits without writing the file or the flags.
     */
    private static void tryApplySodiumOptionsOnce() {
        FogConfig cfg = getConfig();
        if (cfg == null) {
            return;
        }
        // Only touch sodium-options.json when Sodium is present and VulkanMod is not.
        if (FabricLoader.getInstance().isModLoaded("vulkanmod")) return;
        if (!FabricLoader.getInstance().isModLoaded("sodium")) return;
        if (cfg.sodiumFogOcclusionAutoDisabled && cfg.sodiumCloudDistanceAutoSet) {
            return;
        }
        Path sodiumOptionsPath = FabricLoader.getInstance().getConfigDir().resolve("sodium-options.json");
        if (!Files.isRegularFile(sodiumOptionsPath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(sodiumOptionsPath)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            if (rootElement == null || !rootElement.isJsonObject()) {
                return;
            }
            JsonObject root = rootElement.getAsJsonObject();
            boolean changed = false;
            boolean flagsChanged = false;
            // Either object is null when the key is absent or is not a JSON object, and later
            // steps skip null objects.
            JsonObject performance = root.has("performance") && root.get("performance").isJsonObject()
                    ? root.getAsJsonObject("performance")
                    : null;
            JsonObject quality = root.has("quality") && root.get("quality").isJsonObject()
                    ? root.getAsJsonObject("quality")
                    : null;

            if (!cfg.sodiumFogOcclusionAutoDisabled) {
                boolean fogKeyFound = false;
                if (performance != null && performance.has("use_fog_occlusion")) {
                    fogKeyFound = true;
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
                // These are literal root-level keys whose names contain dots, not paths into the
                // nested objects.
                String[] flatFogKeys = {"performance.use_fog_occlusion", "quality.enable_fog_occlusion"};
                for (String key : flatFogKeys) {
                    if (root.has(key)) {
                        fogKeyFound = true;
                        if (root.get(key).getAsBoolean()) {
                            root.addProperty(key, false);
                            changed = true;
                        }
                    }
                }
                // When no fog key exists anywhere, a flat root key is added turning occlusion off.
                // This leaves fogKeyFound true on every path, so the done-flag below is recorded
                // whenever this block runs.
                if (!fogKeyFound) {
                    root.addProperty("performance.use_fog_occlusion", false);
                    changed = true;
                    fogKeyFound = true;
                }
                if (fogKeyFound) {
                    cfg.sodiumFogOcclusionAutoDisabled = true;
                    flagsChanged = true;
                }
            }

            if (!cfg.sodiumCloudDistanceAutoSet) {
                boolean cloudKeyFound = false;
                String[] cloudKeys = {
                        "cloud_render_distance",
                        "clouds_render_distance",
                        "cloud_distance",
                        "render_distance_clouds",
                        "cloudRenderDistance"
                };
                JsonObject clouds = root.has("clouds") && root.get("clouds").isJsonObject()
                        ? root.getAsJsonObject("clouds")
                        : null;
                // Every listed key in each of the three objects is checked, not just the first
                // match, so each copy of the setting ends up at 128.
                JsonObject[] objects = {quality, performance, clouds};
                for (JsonObject obj : objects) {
                    if (obj == null) {
                        continue;
                    }
                    for (String key : cloudKeys) {
                        if (obj.has(key)) {
                            cloudKeyFound = true;
                            int current;
                            try {
                                current = obj.get(key).getAsInt();
                            } catch (Exception ignored) {
                                // A non-numeric value becomes MIN_VALUE, which never equals 128,
                                // so that value is overwritten with 128.
                                current = Integer.MIN_VALUE;
                            }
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
                // The flag is recorded only when some cloud key exists. Otherwise the options.txt
                // fallback below gets a chance.
                if (cloudKeyFound) {
                    cfg.sodiumCloudDistanceAutoSet = true;
                    flagsChanged = true;
                }
            }

            // Used only when no Sodium cloud key was found. It succeeds if options.txt has a
            // cloudRange line, even one already at 128.
            if (!cfg.sodiumCloudDistanceAutoSet && trySetCloudRangeInOptionsTxt(128)) {
                cfg.sodiumCloudDistanceAutoSet = true;
                flagsChanged = true;
            }

            // The file is rewritten only when a value actually changed. The flags are saved
            // separately, so a file already at the target values still marks the step as done.
            if (changed) {
                try (Writer writer = Files.newBufferedWriter(sodiumOptionsPath)) {
                    JSON_PRETTY.toJson(root, writer);
                }
            }
            if (flagsChanged) {
                // saveConfig also refreshes the undo baseline and ends the current undo step.
                saveConfig();
            }
        } catch (Exception ignored) {
        }
    }

    /** Sets the chunk section fade-in time to 0 once when Sodium is loaded. */
    private static void resetRemovedChunksFadeOnce() {
        FogConfig cfg = getConfig();
        if (cfg == null || cfg.sodiumChunksFadeResetAfterRemoval) {
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("sodium")) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return;
        }
        // Only the in-memory option value is set here. The persisted flag below keeps this from
        // running again for this config, even if the user later changes the fade time.
        client.options.chunkSectionFadeInTime().set(0.0D);
        cfg.sodiumChunksFadeResetAfterRemoval = true;
        saveConfig();
    }

    /**
     * Rewrites the first line that starts with "cloudRange:"; for example, "cloudRange:64" becomes
     * "cloudRange:128". It returns true whenever such a line exists, whether or not it changed. It
     * returns false when the file is missing, has no such line, or reading or writing fails.
     */
    private static boolean trySetCloudRangeInOptionsTxt(int value) {
        Path optionsPath = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        if (!Files.isRegularFile(optionsPath)) {
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(optionsPath);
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
                // Only the first matching line is considered; any later duplicates are left as
                // they are.
                break;
            }
            if (!found) {
                return false;
            }
            if (changed) {
                // The file is rewritten only when the line differed, so a file already at the
                // value is not touched.
                Files.write(optionsPath, lines);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Loads on first use, so callers that run before onInitializeClient still get a config.
     */
    public static FogConfig getConfig() {
        if (config == null) {
            config = FogConfigManager.loadOrCreate();
        }
        return config;
    }

    /**
     * Wind streak tuning is copied into the config before writing, so the saved file includes it.
     * Clearing undoSnapshotCaptured afterwards makes the next edit begin a new undo step.
     */
    public static void saveConfig() {
        WindStreakTuning.storeToConfig();
        FogConfigManager.save(getConfig());
        refreshUndoStableSnapshot();
        undoSnapshotCaptured = false;
    }

    private static final Gson JSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson UNDO_GSON = new GsonBuilder().create();
    /**
     * Serialized configs, oldest first, capped at MAX_UNDO_STEPS. The last element is the most
     * recent restore point.
     */
    private static final List<String> undoSnapshotStack = new ArrayList<>();
    /**
     * JSON of the config as last saved or refreshed. This is what a new undo step pushes, so it
     * holds the state from before the edit.
     */
    private static String lastStableSnapshotJson = null;
    private static boolean undoSnapshotCaptured = false;
    private static final int MAX_UNDO_STEPS = 10;
    private static final long UNDO_EDIT_COALESCE_MILLIS = 800L;
    private static long undoLastEditCaptureAtMillis = 0L;

    /**
     * Called before an edit to push a restore point. While a step is open, calls within 800 ms of
     * that step's capture are merged into it. The window counts from the last capture, not the
     * last call. For example, calls at 0, 300 and 700 ms push one snapshot, and a call at 900 ms
     * pushes a second one.
     */
    public static void captureUndoSnapshotIfNeeded() {
        long now = System.currentTimeMillis();
        if (undoSnapshotCaptured && (now - undoLastEditCaptureAtMillis) < UNDO_EDIT_COALESCE_MILLIS) {
            return;
        }
        // A previous step is still open, so the edits made since it was captured have not been
        // saved. The baseline is retaken from the live config so the new restore point includes
        // them.
        if (undoSnapshotCaptured) {
            refreshUndoStableSnapshot();
        }

        if (lastStableSnapshotJson == null || lastStableSnapshotJson.isBlank()) {
            refreshUndoStableSnapshot();
        }
        if (lastStableSnapshotJson != null && !lastStableSnapshotJson.isBlank()) {
            undoSnapshotStack.add(lastStableSnapshotJson);
            // Once more than 10 snapshots are held, the oldest are discarded.
            while (undoSnapshotStack.size() > MAX_UNDO_STEPS) {
                undoSnapshotStack.removeFirst();
            }
        }
        undoSnapshotCaptured = true;
        undoLastEditCaptureAtMillis = now;
    }

    /**
     * Serializes the live config. A failure leaves null, which makes the next capture try to
     * serialize again.
     */
    public static void refreshUndoStableSnapshot() {
        try {
            lastStableSnapshotJson = UNDO_GSON.toJson(getConfig());
        } catch (Exception ignored) {
            lastStableSnapshotJson = null;
        }
    }

    public static int getUndoStepCount() {
        return undoSnapshotStack.size();
    }

    /**
     * Pops snapshots newest first, skipping any that equal the current JSON, since restoring them
     * would change nothing, and any that fail to parse. Popped entries are consumed even when
     * skipped. The first usable snapshot is copied into the live config and saved, and the render
     * state is then pushed out instantly. It returns false when the stack runs out first.
     */
    public static boolean undoLastConfigChange() {
        if (undoSnapshotStack.isEmpty()) {
            return false;
        }
        String currentJson;
        try {
            currentJson = UNDO_GSON.toJson(getConfig());
        } catch (Exception ignored) {
            return false;
        }
        FogConfig snapshot = null;
        while (!undoSnapshotStack.isEmpty() && snapshot == null) {
            String snapshotJson = undoSnapshotStack.removeLast();
            if (snapshotJson.equals(currentJson)) {
                continue;
            }
            try {
                snapshot = UNDO_GSON.fromJson(snapshotJson, FogConfig.class);
            } catch (Exception ignored) {
            }
        }
        if (snapshot == null) {
            return false;
        }
        FogConfigManager.copyInto(getConfig(), snapshot);
        saveConfig();
        markInstantApply("sky");
        markInstantApply("clouds");
        markInstantApply("stars");
        markInstantApply("weather");
        applyConfigImmediately();
        return true;
    }

    /**
     * Walks the focused object's class and its superclasses, comparing simple names. A subclass of
     * either widget type therefore matches, and null returns false.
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
     * Reads the key state directly from GLFW for the client window, so either control key counts
     * at the moment of the call.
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

    public static void logShaderDiagnostic(Identifier id, String source) {
        LOGGER.info("Shader diagnostic: {} source={}", id, source);
    }

    /** The version in the mod's fabric.mod.json, or "" without the mod container. */
    public static String getCurrentModVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /**
     * Called when the change log closes as seen. Nothing asks whether it was seen (the config keeps
     * no such flag and nothing opens the log on its own), so there is nothing to record.
     */
    public static void markWhatsNewSeen() {
    }

    /**
     * Starts a preset preview capture. It remembers whether the HUD was hidden and closes the
     * current screen. tickPendingPresetPreview then hides the HUD, takes the screenshot and
     * reopens returnScreen. It returns false without changing anything when there is no world or
     * player, or when no preview path can be derived.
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
        pendingPresetPreview = new PendingPresetPreview(previewPath, returnScreen, ((HudAccessor) client.gui.hud).ambientfog$isHidden());
        client.gui.setScreen(null);
        return true;
    }

    /**
     * Marks one key for one second of instant apply. A later call for the same key replaces the
     * deadline and so extends it. Null or blank ids are ignored.
     */
    public static void markInstantApply(String biomeId) {
        if (biomeId == null || biomeId.isBlank()) {
            return;
        }
        long nanos = 1000000000L;
        instantApplyUntilNanos.put(biomeId, System.nanoTime() + nanos);
    }

    /**
     * Starts a transition that lasts (tau * 5 + 1) seconds, with tau clamped to 0.05–2.0. For
     * example, tau 2.0 gives 11000 ms and tau 0.05 gives 1250 ms. While it runs,
     * shouldInstantApplyFor returns false for every key.
     */
    public static void beginSmoothTransition() {
        float tau = 2.0F;
        FogConfig cfg = getConfig();
        if (cfg != null) {
            tau = Math.max(0.05F, Math.min(2.0F, cfg.transitionColorTau));
        }
        long millis = (long) ((tau * 5.0F + 1.0F) * 1000.0F);
        smoothTransitionUntilNanos = System.nanoTime() + millis * 1000000L;
    }

    /**
     * Clears the deadline on the first check after it passes, so later checks stop at the zero
     * test.
     */
    private static boolean isSmoothTransitionActive() {
        if (smoothTransitionUntilNanos == 0L) {
            return false;
        }
        if (System.nanoTime() < smoothTransitionUntilNanos) {
            return true;
        }
        smoothTransitionUntilNanos = 0L;
        return false;
    }

    /**
     * Read-and-clear, so each refresh request is seen by exactly one caller.
     */
    public static boolean consumeCloudRendererRefreshRequest() {
        boolean requested = cloudRendererRefreshRequested;
        cloudRendererRefreshRequested = false;
        return requested;
    }

    /**
     * Makes the next second of rendering bypass smooth transitions and pushes the current
     * config values out right away.
     */
    public static void applyConfigImmediately() {
        // Keep instant apply active for one second.
        long nanos = 1000000000L;
        // All four fixed keys and the live biome share one deadline.
        long until = System.nanoTime() + nanos;
        instantApplyUntilNanos.put("sky", until);
        instantApplyUntilNanos.put("clouds", until);
        instantApplyUntilNanos.put("stars", until);
        instantApplyUntilNanos.put("weather", until);

        Minecraft client = Minecraft.getInstance();
        if (client != null && client.level != null && client.player != null) {
            // The biome under the player is marked as well, so the blend for the player's current
            // biome also skips smoothing.
            String liveBiomeId = BiomeBlendUtil.getBiomeId(client.level, client.player.blockPosition());
            instantApplyUntilNanos.put(liveBiomeId, until);
        }
        // Invalidate blend caches so next frame recomputes using the now-instant values.
        BiomeBlendUtil.invalidateCache();
        AtmosphericEnvironmentVisuals.resetSmoothing();
        // One-shot request for the cloud renderer to refresh.
        cloudRendererRefreshRequested = true;
        // Push the new attribute values immediately.
        EnvironmentAttributesController.refreshNow(client);
    }

    public static void startPresetBlendAnimation() {
        // Bump the generation so listeners keyed off it know a new preset target is in flight.
        presetBlendGeneration++;
    }

    public static float getPresetBlendTauMultiplier() {
        return 1.0F;
    }

    public static float getPresetBlendProgress() {
        return 1.0F;
    }

    public static long getPresetBlendGeneration() {
        return presetBlendGeneration;
    }

    /**
     * Checks in this order. An active smooth transition wins and returns false. An open
     * atmospherics config screen returns true for any id, blank ones included. Otherwise, the id's
     * deadline decides. For example, one marked 0.4 s ago returns true, and one marked 1.2 s ago
     * returns false and its entry is removed.
     */
    public static boolean shouldInstantApplyFor(String biomeId) {
        if (isSmoothTransitionActive()) {
            return false;
        }
        if (isAtmosphericsConfigScreenOpen()) {
            return true;
        }
        if (biomeId == null || biomeId.isBlank()) {
            return false;
        }
        Long until = instantApplyUntilNanos.get(biomeId);
        if (until == null) {
            return false;
        }
        long now = System.nanoTime();
        if (now > until) {
            // Expired — drop the entry so the hot path short-circuits via `until == null` next time.
            instantApplyUntilNanos.remove(biomeId);
            return false;
        }
        return true;
    }

    /**
     * Matches only screens that AtmosphericsGuiScale recognises as this mod's own screens; any
     * other open screen gives false.
     */
    public static boolean isAtmosphericsConfigScreenOpen() {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.gui.screen() != null && AtmosphericsGuiScale.isAtmosphericsScreen(client.gui.screen());
    }

    public static void reloadClientResources() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.reloadResourcePacks();
            // After a reload, diagnostics are logged again on the next tick in store mode.
            shaderDiagLogged = false;
        }
    }

    /**
     * Logs shader conflict diagnostics once each time store-mode clouds become enabled. Turning
     * store mode off resets the state, so enabling it again logs again, and a resource reload also
     * allows one new log.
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

    private static Boolean shaderPackActive = null;
    private static long lastShaderCheckTime = 0;

    /**
     * The result is cached for 500 ms, so frequent callers do not repeat the reflective lookup
     * each time.
     */
    public static boolean isShaderPackActive() {
        long now = System.currentTimeMillis();
        if (shaderPackActive == null || now - lastShaderCheckTime > 500) {
            shaderPackActive = detectShaderPackActive();
            lastShaderCheckTime = now;
        }
        return shaderPackActive;
    }

    /**
     * Looks up the Iris API by reflection, only after checking that the iris mod is loaded. Any
     * failure to find or call it counts as no shader pack.
     */
    private static boolean detectShaderPackActive() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return false;
        }
        try {
            Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method getInstance = irisApiClass.getMethod("getInstance");
            Object irisApi = getInstance.invoke(null);
            Method isShaderPackInUse = irisApiClass.getMethod("isShaderPackInUse");
            return (Boolean) isShaderPackInUse.invoke(irisApi);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Moves the preview capture forward one stage per tick. Stage 0 hides the HUD and closes any
     * screen. Stage 1 only advances, which leaves a tick for a frame to be drawn without them.
     * Stage 2 takes the screenshot, and its callback writes the file and restores the screen.
     * Leaving the world at any stage restores state right away.
     */
    private static void tickPendingPresetPreview(Minecraft client) {
        if (pendingPresetPreview == null || client == null) {
            return;
        }
        if (client.level == null || client.player == null) {
            restorePresetPreviewState(client);
            return;
        }
        switch (pendingPresetPreview.stage) {
            case 0:
                ((HudAccessor) client.gui.hud).ambientfog$setHidden(true);
                client.gui.setScreen(null);
                pendingPresetPreview.stage = 1;
                break;
            case 1:
                pendingPresetPreview.stage = 2;
                break;
            case 2:
                Path target = pendingPresetPreview.previewPath;
                try {
                    if (target.getParent() != null) {
                        Files.createDirectories(target.getParent());
                    }
                    // The callback closes the image and restores the HUD and screen in finally, so
                    // both happen even when writing the file fails.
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
                    // If directory creation or the screenshot call fails, state is restored at
                    // once instead of waiting for a callback.
                    restorePresetPreviewState(client);
                }
                break;
            default:
                restorePresetPreviewState(client);
                break;
        }
    }

    /**
     * Puts back the HUD visibility recorded when capture was scheduled and reopens the saved
     * screen. It always clears the pending capture, even when no client is available.
     */
    private static void restorePresetPreviewState(Minecraft client) {
        if (pendingPresetPreview == null || client == null) {
            pendingPresetPreview = null;
            return;
        }
        ((HudAccessor) client.gui.hud).ambientfog$setHidden(pendingPresetPreview.previousHudHidden);
        client.gui.setScreen(pendingPresetPreview.returnScreen);
        pendingPresetPreview = null;
    }

    /**
     * Copies the image pixel by pixel into an RGB buffer. Each value is read as ARGB, and its
     * alpha is dropped, since the JPEG writer gets no alpha channel. The buffer is then cropped
     * and zoomed before writing.
     */
    private static void writePreviewJpg(NativeImage image, Path target) throws Exception {
        BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getPixel(x, y);
                int red = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int blue = argb & 0xFF;
                buffered.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        BufferedImage output = applyPresetPreviewZoom(buffered);
        ImageIO.write(output, "jpg", target.toFile());
    }

    /**
     * Crops the centre of the image and scales it back to the original size with bilinear
     * filtering. For example, 1920x1080 at 0.78 keeps a 1498x842 region starting at (211, 119).
     * Images 2 pixels or smaller in either dimension are returned unchanged.
     */
    private static BufferedImage applyPresetPreviewZoom(BufferedImage source) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (w <= 2 || h <= 2) {
            return source;
        }
        float scale = Math.max(0.35F, Math.min(1.0F, PRESET_PREVIEW_CROP_SCALE));
        int cropW = Math.max(2, Math.round(w * scale));
        int cropH = Math.max(2, Math.round(h * scale));
        int cropX = (w - cropW) / 2;
        int cropY = (h - cropH) / 2;
        BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = output.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source,
                    0, 0, w, h,
                    cropX, cropY, cropX + cropW, cropY + cropH,
                    null);
        } finally {
            g.dispose();
        }
        return output;
    }


    /**
     * Draws the current biome id in the top-left corner when debugBiomeOnly is set and the HUD is
     * visible. If the biome has no registry key, "minecraft:plains" is shown.
     */
    private static void renderDebugBiomeOverlay(GuiGraphicsExtractor context) {
        Minecraft client = Minecraft.getInstance();
        FogConfig cfg = getConfig();
        if (client == null || client.level == null || client.player == null || cfg == null || !cfg.debugBiomeOnly) {
            return;
        }
        if (((HudAccessor) client.gui.hud).ambientfog$isHidden()) {
            return;
        }
        String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
        Component label = Component.translatable("screen.ambientfog.debug.biome_overlay", biomeId);

        float scale = 0.85F;
        int textX = 4;
        int textY = 28;
        int pad = 2;
        int textW = client.font.width(label);

        context.pose().pushMatrix();
        context.pose().scale(scale, scale);
        // Positions are divided by the scale so the label lands near screen pixel (4, 28) after
        // scaling. For example, 4 / 0.85 rounds to 5, and 5 * 0.85 is 4.25.
        int drawX = Math.round(textX / scale);
        int drawY = Math.round(textY / scale);
        // The background spans the text width plus padding on each side, with 9 used as the text
        // height.
        context.fill(drawX - pad, drawY - pad, drawX + textW + pad, drawY + 9 + pad, 0x66000000);
        context.text(client.font, label, drawX, drawY, 0xFFFFFFFF, false);
        context.pose().popMatrix();
    }


    /**
     * Applies a resource pack's preset once for each new set of pack presets. The check runs once
     * per resource manager instance, while in a world with no screen open. It builds a fingerprint
     * of the pack preset ids, and if that differs from the one stored as seen, it applies the
     * first preset and stores the fingerprint.
     */
    private static void tickResourcePackPresetPrompt(Minecraft client) {
        if (client == null) {
            return;
        }
        if (client.level == null || client.player == null) {
            lastResourcePackPresetManager = null;
            return;
        }
        // Returns before recording the manager, so the check waits until no screen is shown
        // instead of being skipped.
        if (client.gui.screen() != null) {
            return;
        }

        Object currentResourceManager = client.getResourceManager();
        if (currentResourceManager == null) {
            lastResourcePackPresetManager = null;
            return;
        }
        if (currentResourceManager == lastResourcePackPresetManager) {
            return;
        }
        lastResourcePackPresetManager = currentResourceManager;

        List<FogConfigManager.PresetEntry> packPresets = FogConfigManager.listResourcePackPresets();
        String fingerprint = resourcePackPresetFingerprint(packPresets);
        if (!fingerprint.equals(lastResourcePackPresetFingerprint)) {
            lastResourcePackPresetFingerprint = fingerprint;
        }

        FogConfig cfg = getConfig();
        if (cfg == null) {
            return;
        }
        // A blank fingerprint means no resource-pack presets exist. A matching fingerprint means
        // this set of presets was already handled.
        if (fingerprint.isBlank() || fingerprint.equals(cfg.resourcePackPromptSeenFingerprint)) {
            return;
        }

        // The list cannot be empty here, because a non-blank fingerprint needs at least one entry.
        // If the first entry is null or not a resource-pack preset, nothing is recorded and the
        // check waits for the next manager.
        FogConfigManager.PresetEntry preset = packPresets.getFirst();
        if (preset == null || preset.kind() != FogConfigManager.PresetKind.RESOURCEPACK) {
            return;
        }
        if (FogConfigManager.applyPresetAndReload(cfg, preset)) {
            startPresetBlendAnimation();
        }
        // The fingerprint is stored even when applying the preset fails, so the same set is not
        // tried again.
        cfg.resourcePackPromptSeenFingerprint = fingerprint;
        saveConfig();
    }

    /**
     * Joins the ids of non-null resource-pack entries with '|' in list order; for example, ids a
     * and b give "a|b". It gives "" when there are none, so a reordered list produces a different
     * fingerprint.
     */
    private static String resourcePackPresetFingerprint(List<FogConfigManager.PresetEntry> packPresets) {
        if (packPresets == null || packPresets.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (FogConfigManager.PresetEntry preset : packPresets) {
            if (preset == null || preset.kind() != FogConfigManager.PresetKind.RESOURCEPACK || preset.id() == null) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append('|');
            }
            out.append(preset.id());
        }
        return out.toString();
    }

    /**
     * The first time a world is entered with the hint flag unset, this sets and saves the flag and
     * starts the 200-tick countdown. Because the flag is saved, the hint appears once per config.
     * The countdown runs only on ticks after the flag is set.
     */
    private static void tickFirstWorldHint(Minecraft client) {
        FogConfig cfg = getConfig();
        if (client == null || cfg == null) {
            return;
        }
        if (cfg.firstWorldHintShown) {
            if (firstWorldHintTicksRemaining > 0) {
                firstWorldHintTicksRemaining--;
            }
            return;
        }
        if (client.level != null && client.player != null) {
            cfg.firstWorldHintShown = true;
            saveConfig();
            firstWorldHintTicksRemaining = FIRST_WORLD_HINT_TOTAL_TICKS;
        }
    }

    /**
     * Draws the hint panel in the top-right corner with an 8-pixel margin. Its width is the wider
     * of the two text lines plus 16. The panel and text all share the faded alpha.
     */
    private static void renderFirstWorldHint(GuiGraphicsExtractor context) {
        if (firstWorldHintTicksRemaining <= 0) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null || ((HudAccessor) client.gui.hud).ambientfog$isHidden()) {
            return;
        }
        float alpha = firstWorldHintAlpha();
        if (alpha <= 0.0F) {
            return;
        }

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
     * Fades in over the first 20 ticks and out over the last 20, taking whichever fade is lower.
     * For example, 190 ticks left gives elapsed 10 and alpha 0.5, 100 left gives 1.0, and 10 left
     * gives 0.5.
     */
    private static float firstWorldHintAlpha() {
        if (firstWorldHintTicksRemaining <= 0) {
            return 0.0F;
        }
        int elapsed = FIRST_WORLD_HINT_TOTAL_TICKS - firstWorldHintTicksRemaining;
        float fadeIn = Math.min(1.0F, elapsed / (float) FIRST_WORLD_HINT_FADE_TICKS);
        float fadeOut = Math.min(1.0F, firstWorldHintTicksRemaining / (float) FIRST_WORLD_HINT_FADE_TICKS);
        return Math.max(0.0F, Math.min(fadeIn, fadeOut));
    }

    /**
     * Fills the background, draws a one-pixel border, then adds three accent strips on the top and
     * bottom edges at multiples of seg. seg is a quarter of the width but at least 24; for
     * example, a width of 120 gives seg 30.
     */
    private static void drawFadingHintPanel(GuiGraphicsExtractor context, int x, int y, int w, int h, float alpha) {
        int x2 = x + w;
        int y2 = y + h;
        int bg = withAlpha(0x9907090D, alpha);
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
     * Scales the colour's own alpha byte rather than replacing it. For example, a base alpha of
     * 0x99 (153) at alpha 0.5 becomes round(76.5) = 77, while the RGB bits stay the same.
     */
    private static int withAlpha(int argb, float alpha) {
        alpha = Math.max(0.0F, Math.min(1.0F, alpha));
        int baseA = (argb >>> 24) & 0xFF;
        int a = Math.round(baseA * alpha);
        return (argb & 0x00FFFFFF) | (a << 24);
    }

    /**
     * State for one preview capture: where to write the image, which screen to reopen, whether the
     * HUD was already hidden, and the current tick stage, which starts at 0.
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
