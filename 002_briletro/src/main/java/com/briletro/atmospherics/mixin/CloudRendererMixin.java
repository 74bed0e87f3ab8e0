/*
 * Recolours and reshapes the clouds drawn by CloudRenderer and, in store mode, draws a second
 * cloud layer with an extra renderer. Each prepare call passes through HEAD hooks that rewrite its
 * colour, height, camera position and tick count, and through two putVec3 hooks that rewrite the
 * cell offset and cell size. Extra settings are packed into the colour's alpha byte and into the
 * low fraction of the cell-size Y. Colour, fog tint, horizon haze and cell size are eased over
 * real time in static fields, which every renderer instance shares. The TAIL of the primary
 * prepare swaps in the second layer's saved easing state, sets the layer index to 1, prepares the
 * secondary renderer, then swaps everything back; later render, renderOit and close hooks draw or
 * close the secondary alongside the primary.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.BiomeBlendUtil;
import com.briletro.atmospherics.util.DayCycleWindowUtil;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Most hooks target prepare with its seven arguments; the int, float, Vec3 and long rewrites each
 * pick the first argument of that type, which are the colour, the cloud height, the camera
 * position and the tick count.
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
	/**
	 * Logger for the throttled messages written by dbgLog.
	 */
	private static final Logger AMBIENTFOG_DBG = LoggerFactory.getLogger("AmbientFogDBG");
	/**
	 * Last nanoTime at which each log key was written, read by dbgLog to throttle output.
	 */
	@Unique
	private static final java.util.Map<String, Long> ambientfog$dbgLast = new java.util.HashMap<>();
	/**
	 * Writes msg at most about once per second for each key: a key never seen before logs at once,
	 * and after that a message is dropped unless more than 1,000,000,000 ns have passed since that
	 * key last logged.
	 */
	@Unique private static void ambientfog$dbgLog(String key, String msg) {
		long now = System.nanoTime();
		Long last = ambientfog$dbgLast.get(key);
		if (last == null || now - last > 1_000_000_000L) {
			ambientfog$dbgLast.put(key, now);
			AMBIENTFOG_DBG.info("[SMC][" + key + "] " + msg);
		}
	}
	/**
	 * Alpha used when colour is passed through unencoded; encoded alpha bytes fall in 0x80–0xBF or
	 * 0xC0–0xFE, so 0xFF stays distinct.
	 */
	private static final int AMBIENTFOG_VANILLA_ALPHA = 0xFF000000;
	/**
	 * Eased cloud colour, components 0–1. When the flag is false, the next getSmoothedTarget call
	 * snaps to its target instead of easing. These fields are static, so all instances share them,
	 * and they are swapped out while the second layer prepares.
	 */
	private static boolean ambientfog$hasSmooth = false;
	private static float ambientfog$r;
	private static float ambientfog$g;
	private static float ambientfog$b;
	/**
	 * nanoTime of the last colour easing step, used to compute its time delta.
	 */
	private static long ambientfog$lastNanos = 0L;
	/**
	 * Eased fog tint, with the same snap flag and timestamp scheme as the colour state.
	 */
	private static boolean ambientfog$hasFogTintSmooth = false;
	private static float ambientfog$fogTintR;
	private static float ambientfog$fogTintG;
	private static float ambientfog$fogTintB;
	private static long ambientfog$fogTintLastNanos = 0L;
	/**
	 * Eased automatic horizon haze amount, in the 0–1000 range used by horizonFogBlend.
	 */
	private static boolean ambientfog$hasAutoHazeSmooth = false;
	private static float ambientfog$autoHazeBlend;
	private static long ambientfog$autoHazeLastNanos = 0L;

	/**
	 * tickProgress captured at the HEAD of the latest prepare, read by getStoryCloudTime and by
	 * the camera shift.
	 */
	@Unique
	private static float ambientfog$storyTickProgress = 0.0f;
	/**
	 * Eased store-mode cell width and length in blocks; a negative value means there is no value
	 * yet, so the next call snaps.
	 */
	@Unique
	private static float ambientfog$storySmoothCellX = -1.0f;
	@Unique
	private static float ambientfog$storySmoothCellZ = -1.0f;
	/**
	 * nanoTime of the last cell-size step; a value of 0 also forces a snap.
	 */
	@Unique
	private static long ambientfog$storyCellLastNanos = 0L;
	/**
	 * Preset blend generation seen last; a different value restarts cell easing from 36.
	 */
	@Unique
	private static long ambientfog$storyPresetBlendGeneration = Long.MIN_VALUE;
	/**
	 * 0 while the primary renderer prepares and 1 while the secondary does;
	 * getEnabledCloudSettings and the tick rewrite branch on it.
	 */
	@Unique
	private static int ambientfog$storyLayerIndex = 0;
	/**
	 * Set only after the secondary has prepared in this frame; the render and renderOit hooks draw
	 * the second layer only while it is true.
	 */
	@Unique
	private static boolean ambientfog$secondPreparedThisFrame;
	/**
	 * Saved second-layer copies of the eased colour, fog tint, haze and cell-size state. They are
	 * loaded before and stored after each secondary prepare, so the two layers ease independently.
	 */
	@Unique
	private static boolean ambientfog$secondHasSmooth;
	@Unique
	private static float ambientfog$secondR;
	@Unique
	private static float ambientfog$secondG;
	@Unique
	private static float ambientfog$secondB;
	@Unique
	private static long ambientfog$secondLastNanos;
	@Unique
	private static boolean ambientfog$secondHasFogTintSmooth;
	@Unique
	private static float ambientfog$secondFogTintR;
	@Unique
	private static float ambientfog$secondFogTintG;
	@Unique
	private static float ambientfog$secondFogTintB;
	@Unique
	private static long ambientfog$secondFogTintLastNanos;
	@Unique
	private static boolean ambientfog$secondHasAutoHazeSmooth;
	@Unique
	private static float ambientfog$secondAutoHazeBlend;
	@Unique
	private static long ambientfog$secondAutoHazeLastNanos;
	@Unique
	private static float ambientfog$secondStorySmoothCellX = -1.0f;
	@Unique
	private static float ambientfog$secondStorySmoothCellZ = -1.0f;
	@Unique
	private static long ambientfog$secondStoryCellLastNanos;
	@Unique
	private static long ambientfog$secondStoryPresetBlendGeneration = Long.MIN_VALUE;
	/**
	 * Camera position as passed to the latest prepare, reused as the secondary renderer's camera.
	 */
	@Unique
	private static net.minecraft.world.phys.Vec3 ambientfog$storyCameraPos;
	/**
	 * Extra renderer for the second store-mode layer, shared by all instances; its calls run
	 * through these same hooks with the layer index set to 1.
	 */
	@Unique
	private static final net.minecraft.client.renderer.CloudRenderer ambientfog$secondaryRenderer =
		new net.minecraft.client.renderer.CloudRenderer();
	/**
	 * Guard set while the secondary is being closed, so close does not recurse.
	 */
	@Unique
	private static boolean ambientfog$closingSecondaryRenderer;

	/**
	 * Rewrites the first int argument, the cloud colour, as the tinted and eased colour with
	 * settings packed into its alpha byte.
	 */
	@ModifyVariable(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private int ambientfog$modifyCloudColor(int originalColor) {
		// With vulkanmod loaded, the RGB is left as it is and only the alpha is forced to 0xFF, so
		// no settings are packed.
		if (FabricLoader.getInstance().isModLoaded("vulkanmod")) {
			return ambientfog$forceVanillaColor(originalColor);
		}
		FogConfig cfg = AtmosphericsClient.getConfig();
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
		// For missing config, disabled clouds or a missing biome table, the easing flags are
		// cleared so the next usable frame starts fresh rather than easing from stale values.
		if (cfg == null || clouds == null || cfg.biomes == null) {
			ambientfog$hasSmooth = false;
			ambientfog$hasFogTintSmooth = false;
			return ambientfog$forceVanillaColor(originalColor);
		}
		Minecraft mc = Minecraft.getInstance();
			if (mc == null || mc.level == null || mc.player == null) {
				ambientfog$hasSmooth = false;
				ambientfog$hasFogTintSmooth = false;
				return ambientfog$forceVanillaColor(originalColor);
			}
			// The biome at the player's block picks the instant-apply rule, while the blend
			// samples come from the exact position.
			net.minecraft.core.BlockPos playerPos = net.minecraft.core.BlockPos.containing(
				mc.player.getX(), mc.player.getY(), mc.player.getZ()
			);
			String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
			java.util.List<BiomeBlendUtil.WeightedBiomeSample> samples =
				BiomeBlendUtil.collect(cfg, mc.level, new net.minecraft.world.phys.Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
			// With no biome samples there is nothing to blend, so the vanilla colour goes out with
			// alpha 0xFF.
			if (samples.isEmpty()) {
				ambientfog$hasSmooth = false;
				ambientfog$hasFogTintSmooth = false;
				return ambientfog$forceVanillaColor(originalColor);
			}
			// The original alpha is carried into the packed value, but encodeShaderMetadata
			// replaces that byte because clouds is non-null at this point.
			int origRgb = originalColor & 0x00FFFFFF;
			int alpha = originalColor & 0xFF000000;
			float weatherDark = ambientfog$getWeatherDarken(mc.level);
			float rain = Mth.clamp(mc.level.getRainLevel(1.0f), 0.0f, 1.0f);
			float thunder = Mth.clamp(mc.level.getThunderLevel(1.0f), 0.0f, 1.0f);
			int rainCloudColor = ambientfog$getRainCloudColor();
			int thunderCloudColor = ambientfog$getThunderCloudColor();
			float weatherNightDarkening = ambientfog$getWeatherCloudNightDarkening();
			// Biome colours are blended across the samples by BiomeBlendUtil; the third argument
			// is the default RGB passed in for each blend.
			int blendedCloudColor = BiomeBlendUtil.blendRgb(samples, s -> s.cloudColor, 0x00FFFFFF);
			// With globalNightColors set, one configured night cloud colour replaces the per-biome
			// blend.
			int blendedNightCloudColor = cfg.globalNightColors
				? (cfg.nightCloudColor & 0x00FFFFFF)
				: BiomeBlendUtil.blendRgb(samples, s -> s.nightCloudColor, 0x00080819);
			int blendedFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x0096C8FA);
			int blendedNightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x003A4D66);
			// Store mode eases the day/night fog tint over time; otherwise the tint follows the
			// clock at once and the fog-tint easing is reset.
			float[] smoothedFogTint = clouds.storeModeCloud
				? ambientfog$getSmoothedFogTint(cfg, biomeId, blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime())
				: ambientfog$getImmediateFogTint(blendedFogColor, blendedNightFogColor, mc.level.getOverworldClockTime());
			// The twilight factor is passed as resolveTarget's eveningViolet weight toward
			// twilightCloudColor.
			float[] target = ambientfog$resolveTarget(
				clouds,
				blendedCloudColor,
				smoothedFogTint,
				mc.level.getOverworldClockTime(),
				origRgb,
				weatherDark,
				rain,
				thunder,
				rainCloudColor,
				thunderCloudColor,
				weatherNightDarkening,
				ambientfog$getTwilightCloudTimeFactor(cfg, mc.level.getOverworldClockTime()),
				cfg.twilightCloudColor,
				blendedNightCloudColor
			);
			// The resolved target is eased, then each 0–1 component is scaled to 0–255, rounded
			// and clamped; for example, 0.5 becomes round(127.5) = 128.
			float[] smooth = ambientfog$getSmoothedTarget(cfg, biomeId, target);
			int r = Mth.clamp(java.lang.Math.round(smooth[0] * 255.0f), 0, 255);
			int g = Mth.clamp(java.lang.Math.round(smooth[1] * 255.0f), 0, 255);
			int b = Mth.clamp(java.lang.Math.round(smooth[2] * 255.0f), 0, 255);
			int packed = alpha | (r << 16) | (g << 8) | b;
			// The packed colour's alpha byte is replaced with encoded settings before it is
			// returned as prepare's colour.
			int dbgOut = ambientfog$encodeShaderMetadata(packed, clouds);
			ambientfog$dbgLog("color", "COLOR in=0x" + Integer.toHexString(originalColor) + " out=0x" + Integer.toHexString(dbgOut) + " aByte=" + ((dbgOut >>> 24) & 0xFF));
			return dbgOut;
	}

	/**
	 * Records tickProgress and the camera position from the call, for the camera shift,
	 * getStoryCloudTime and the secondary renderer's camera.
	 */
	@Inject(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"))
	private void ambientfog$captureStoryTickProgress(int color, CloudStatus cloudRenderMode, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
		ambientfog$storyTickProgress = tickProgress;
		ambientfog$storyCameraPos = cameraPos;
	}

	/**
	 * In store mode, raises the first float argument, the cloud height, by the layer's
	 * storeModeCloudLayerHeight; outside store mode the height is unchanged.
	 */
	@ModifyVariable(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private float ambientfog$modifyStoryCloudHeight(float original) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
		float result = clouds == null ? original : original + clouds.storeModeCloudLayerHeight;
		ambientfog$dbgLog("height", "HEIGHT " + original + " -> " + result + (clouds == null ? " (NO ACTIVE STORY)" : ""));
		return result;
	}

	/**
	 * In store mode, shifts the camera X so that cloud drift comes from game time times
	 * storeModeCloudSpeed. Example: game time 1000, tickProgress 0.5 and speed 2 give 1000.5 ×
	 * 0.03 × 2 = 60.03, minus 0.5 × 0.03 = 0.015, so X grows by 60.015.
	 */
	@ModifyVariable(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true)
	private Vec3 ambientfog$modifyStoryCloudCameraPos(Vec3 original) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
		// Outside store mode, or with no camera, the cell-size easing is reset so that it snaps
		// when store mode returns.
		if (original == null || clouds == null) {
			ambientfog$resetStoryCloudCellSmoothing();
			return original;
		}
		double time = ambientfog$getStoryCloudTime();
		double distance = time * 0.03 * clouds.storeModeCloudSpeed;
		double vanillaXCompensation = ambientfog$storyTickProgress * 0.03;
		net.minecraft.world.phys.Vec3 result = new net.minecraft.world.phys.Vec3(original.x + (distance - vanillaXCompensation), original.y, original.z);
		ambientfog$dbgLog("cam", "CAM " + original.x + " -> " + result.x + " speed=" + clouds.storeModeCloudSpeed);
		return result;
	}

	/**
	 * In store mode, the primary layer gets ticks 0 and the second layer keeps the original ticks;
	 * outside store mode, ticks pass through unchanged.
	 */
	@ModifyVariable(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), argsOnly = true)
	private long ambientfog$modifyStoryCloudTicks(long original) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
		if (clouds == null) {
			return original;
		}
		long result = ambientfog$storyLayerIndex == 1 ? original : 0L;
		ambientfog$dbgLog("ticks", "TICKS " + original + " -> " + result);
		return result;
	}

	/**
	 * Rewrites the second putVec3 call in prepare, the cell size. Store mode replaces X and Z with
	 * the eased cell width and length, and every enabled mode hides extra settings in the fraction
	 * of Y.
	 */
	@ModifyArgs(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 1))
	private void ambientfog$modifyStoryCloudCellSize(org.spongepowered.asm.mixin.injection.invoke.arg.Args args) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
		if (clouds == null) {
			return;
		}
		if (clouds.storeModeCloud) {
			float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
			args.set(0, smoothedCell[0]);
			args.set(2, smoothedCell[1]);
		}
		// Y is rewritten in every enabled mode, since encodeCloudCellY adds the packed settings to
		// it.
		args.set(1, ambientfog$encodeCloudCellY((Float) args.get(1), clouds));
		ambientfog$dbgLog("cell", "CELL (" + args.get(0) + ", " + args.get(1) + ", " + args.get(2) + ") store=" + clouds.storeModeCloud);
	}

	/**
	 * Rewrites the first putVec3 call, the cell offset, scaling X and Z by the eased cell size
	 * over 12 blocks, so a cell width of 24 doubles the X offset. Both putVec3 hooks call
	 * getSmoothedStoryCellSize, so one prepare can step the cell easing twice.
	 */
	@ModifyArgs(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/Std140Builder;putVec3(FFF)Lcom/mojang/blaze3d/buffers/Std140Builder;", ordinal = 0))
	private void ambientfog$modifyStoryCloudOffset(org.spongepowered.asm.mixin.injection.invoke.arg.Args args) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getActiveStoryCloudSettings();
		if (clouds == null) {
			return;
		}
		float[] smoothedCell = ambientfog$getSmoothedStoryCellSize(clouds);
		float scaleX = smoothedCell[0] / 12.0f;
		float scaleZ = smoothedCell[1] / 12.0f;
		args.set(0, ((Float) args.get(0)) * scaleX);
		args.set(2, ((Float) args.get(2)) * scaleZ);
	}

	/**
	 * Packs settings into the alpha byte of an ARGB colour and keeps the RGB. Outside store mode
	 * the byte is 10dddhhh, where d is round(renderDistanceScale × 7) and h is
	 * round(horizonFogBlend / 1000 × 7). Scale 1.0 and blend 420 give 7 and round(2.94) = 3, so
	 * the byte is 0x80 | 0x38 | 3 = 0xBB. In store mode the byte is 0xC0 | round(opacity × 62), so
	 * opacity 1.0 gives 0xFE and 0.5 gives 0xDF.
	 */
	private static int ambientfog$encodeShaderMetadata(int color, com.briletro.atmospherics.config.CloudsSettings clouds) {
		if (clouds == null) {
			return color;
		}
		// sanitize runs on the passed settings before they are read.
		clouds.sanitize();
		int alphaByte = (color >>> 24) & 0xFF;
		int red = (color >>> 16) & 0xFF;
		int green = (color >>> 8) & 0xFF;
		int blue = color & 0xFF;
		// Distance is quantised to 0–7 to fit three bits.
		int distanceIndex = Mth.clamp(java.lang.Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
		if (!clouds.storeModeCloud) {
			int hazeIndex = Mth.clamp(java.lang.Math.round((clouds.horizonFogBlend / 1000.0f) * 7.0f), 0, 7);
			alphaByte = 0x80 | (distanceIndex << 3) | hazeIndex;
			return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
		}
		int horizonBlendIndex = Mth.clamp(java.lang.Math.round((clouds.horizonFogBlend / 1000.0f) * 15.0f), 0, 15);
		// Opacity is capped at 62 so the byte stays below 0xFF, the unencoded alpha.
		int opacityIndex = Mth.clamp(java.lang.Math.round(clouds.storeModeCloudOpacity * 62.0f), 0, 62);
		alphaByte = 0xC0 | opacityIndex;
		red &= 0xFF;
		green &= 0xFF;
		blue &= 0xFF;
		return (alphaByte << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Keeps the RGB and sets the alpha to 0xFF, the marker for an unencoded colour.
	 */
	private static int ambientfog$forceVanillaColor(int color) {
		return AMBIENTFOG_VANILLA_ALPHA | (color & 0x00FFFFFF);
	}

	/**
	 * Builds the target cloud colour, 0–1 per channel, by applying steps in a fixed order: biome
	 * tint, fog mix, night darkening, twilight, rain, thunder, night colour, weather-at-night
	 * darkening, weather darkening, then a clamp. Later blends win over earlier ones, so at full
	 * night the night colour replaces everything before it and only the darkening steps still
	 * change it.
	 */
	private static float[] ambientfog$resolveTarget(com.briletro.atmospherics.config.CloudsSettings clouds,
													int cloudColor,
													float[] fogTint,
													long worldTime,
													int originalRgb,
													float weatherDark,
													float rainBlend,
													float thunderBlend,
													int rainCloudColor,
													int thunderCloudColor,
													float weatherNightDarkening,
													float eveningViolet,
													int twilightCloudColor,
													int nightCloudColor) {
		// Strength and fog mix are clamped to 0–1 before they are used as lerp weights.
		float strength = Mth.clamp(clouds.tintStrength, 0.0f, 1.0f);
		float fogMix = Mth.clamp(clouds.fogColorMixStrength, 0.0f, 1.0f);
		float or = ((originalRgb >> 16) & 0xFF) / 255.0f;
		float og = ((originalRgb >> 8) & 0xFF) / 255.0f;
		float ob = (originalRgb & 0xFF) / 255.0f;

		float tr = ((cloudColor >> 16) & 0xFF) / 255.0f;
		float tg = ((cloudColor >> 8) & 0xFF) / 255.0f;
		float tb = (cloudColor & 0xFF) / 255.0f;

		float fr = fogTint[0];
		float fg = fogTint[1];
		float fb = fogTint[2];

		float nightBlend = ambientfog$getNightBlend(worldTime);

		// The tint multiplies the original colour by the biome colour, and strength blends toward
		// the result. Example: an original of white and a cloud colour of 0xFFCC99 give (1, 0.8,
		// 0.6), and strength 0.5 gives (1, 0.9, 0.8).
		float tintedR = or * tr;
		float tintedG = og * tg;
		float tintedB = ob * tb;

		float r = Mth.lerp(strength, or, tintedR);
		float g = Mth.lerp(strength, og, tintedG);
		float b = Mth.lerp(strength, ob, tintedB);

		// Optional extra cue: blend toward runtime-computed fog sphere color when slider > 0.
		r = Mth.lerp(fogMix, r, fr);
		g = Mth.lerp(fogMix, g, fg);
		b = Mth.lerp(fogMix, b, fb);

		// Night darkening scales with nightDarkening × nightBlend, so nightDarkening 0.4 at full
		// night keeps 60% of each channel.
		float nightDark = Mth.clamp(clouds.nightDarkening, 0.0f, 1.0f) * nightBlend;
		float nightKeep = 1.0f - nightDark;
		r *= nightKeep;
		g *= nightKeep;
		b *= nightKeep;
		// Twilight, rain and thunder each blend toward their colour only when their weight is
		// above 0.
		if (eveningViolet > 0.0f) {
			float twilightR = ((twilightCloudColor >> 16) & 0xFF) / 255.0f;
			float twilightG = ((twilightCloudColor >> 8) & 0xFF) / 255.0f;
			float twilightB = (twilightCloudColor & 0xFF) / 255.0f;
			r = Mth.lerp(eveningViolet, r, twilightR);
			g = Mth.lerp(eveningViolet, g, twilightG);
			b = Mth.lerp(eveningViolet, b, twilightB);
		}

		if (rainBlend > 0.0f) {
			float weatherR = ((rainCloudColor >> 16) & 0xFF) / 255.0f;
			float weatherG = ((rainCloudColor >> 8) & 0xFF) / 255.0f;
			float weatherB = (rainCloudColor & 0xFF) / 255.0f;
			r = Mth.lerp(rainBlend, r, weatherR);
			g = Mth.lerp(rainBlend, g, weatherG);
			b = Mth.lerp(rainBlend, b, weatherB);
		}
		if (thunderBlend > 0.0f) {
			float weatherR = ((thunderCloudColor >> 16) & 0xFF) / 255.0f;
			float weatherG = ((thunderCloudColor >> 8) & 0xFF) / 255.0f;
			float weatherB = (thunderCloudColor & 0xFF) / 255.0f;
			r = Mth.lerp(thunderBlend, r, weatherR);
			g = Mth.lerp(thunderBlend, g, weatherG);
			b = Mth.lerp(thunderBlend, b, weatherB);
		}

		// The night cloud colour is blended in last, after weather, with weight nightBlend.
		if (nightBlend > 0.0f) {
			float nightR = ((nightCloudColor >> 16) & 0xFF) / 255.0f;
			float nightG = ((nightCloudColor >> 8) & 0xFF) / 255.0f;
			float nightB = (nightCloudColor & 0xFF) / 255.0f;
			r = Mth.lerp(nightBlend, r, nightR);
			g = Mth.lerp(nightBlend, g, nightG);
			b = Mth.lerp(nightBlend, b, nightB);
		}

		// Extra weather darkening at night applies only while it is raining or thundering, and it
		// scales with nightBlend.
		if ((rainBlend > 0.0f || thunderBlend > 0.0f)) {
			float weatherNightDark = nightBlend * weatherNightDarkening;
			if (weatherNightDark > 0.0f) {
				float keep = 1.0f - weatherNightDark;
				r *= keep;
				g *= keep;
				b *= keep;
			}
		}
		if (weatherDark > 0.0f) {
			float keep = 1.0f - weatherDark;
			r *= keep;
			g *= keep;
			b *= keep;
		}
		// Each channel is clamped to 0–1 before the array is returned.
		return new float[] { Mth.clamp(r, 0.0f, 1.0f), Mth.clamp(g, 0.0f, 1.0f), Mth.clamp(b, 0.0f, 1.0f) };
	}

	/**
	 * Eases the fog tint toward the fog colour blended with the night fog colour by nightBlend.
	 * The first call snaps and sets the flag, and instant-apply for the biome, clouds or weather
	 * snaps again. Otherwise the tint eases by the time since the last step.
	 */
	private static float[] ambientfog$getSmoothedFogTint(FogConfig cfg, String biomeId, int fogColor, int nightFogColor, long worldTime) {
		float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
		float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
		float fb = (fogColor & 0xFF) / 255.0f;

		float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
		float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
		float nfb = (nightFogColor & 0xFF) / 255.0f;

		float nightBlend = ambientfog$getNightBlend(worldTime);

		float targetR = Mth.lerp(nightBlend, fr, nfr);
		float targetG = Mth.lerp(nightBlend, fg, nfg);
		float targetB = Mth.lerp(nightBlend, fb, nfb);

		long now = System.nanoTime();
		if (!ambientfog$hasFogTintSmooth) {
			ambientfog$fogTintR = targetR;
			ambientfog$fogTintG = targetG;
			ambientfog$fogTintB = targetB;
			ambientfog$fogTintLastNanos = now;
			ambientfog$hasFogTintSmooth = true;
			return new float[] { targetR, targetG, targetB };
		}

		if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds") || AtmosphericsClient.shouldInstantApplyFor("weather")) {
			ambientfog$fogTintR = targetR;
			ambientfog$fogTintG = targetG;
			ambientfog$fogTintB = targetB;
			ambientfog$fogTintLastNanos = now;
			return new float[] { ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB };
		}

		// The step is capped at 0.5 s, so after a long pause the tint moves by at most one capped
		// step.
		float dt = java.lang.Math.max(0.0f, java.lang.Math.min(0.5f, (now - ambientfog$fogTintLastNanos) / 1_000_000_000.0f));
		ambientfog$fogTintLastNanos = now;

		// tau is transitionColorTau clamped to 0.05–2 s (2 s without config), times 4, kept within
		// 0.35–8 s. A tau of 1 gives 4 s, so a 0.05 s frame moves about 1.2% of the way.
		float baseTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
		float fogTintTau = Mth.clamp(baseTau * 4.0f, 0.35f, 8.0f);
		float alpha = ambientfog$expAlpha(dt, fogTintTau);
		ambientfog$fogTintR = Mth.lerp(alpha, ambientfog$fogTintR, targetR);
		ambientfog$fogTintG = Mth.lerp(alpha, ambientfog$fogTintG, targetG);
		ambientfog$fogTintB = Mth.lerp(alpha, ambientfog$fogTintB, targetB);
		return new float[] { ambientfog$fogTintR, ambientfog$fogTintG, ambientfog$fogTintB };
	}

	/**
	 * Computes the same day/night fog tint without easing and clears the fog-tint flag, so store
	 * mode snaps when it resumes.
	 */
	private static float[] ambientfog$getImmediateFogTint(int fogColor, int nightFogColor, long worldTime) {
		ambientfog$hasFogTintSmooth = false;
		float fr = ((fogColor >> 16) & 0xFF) / 255.0f;
		float fg = ((fogColor >> 8) & 0xFF) / 255.0f;
		float fb = (fogColor & 0xFF) / 255.0f;

		float nfr = ((nightFogColor >> 16) & 0xFF) / 255.0f;
		float nfg = ((nightFogColor >> 8) & 0xFF) / 255.0f;
		float nfb = (nightFogColor & 0xFF) / 255.0f;

		float nightBlend = ambientfog$getNightBlend(worldTime);
		return new float[] {
			Mth.lerp(nightBlend, fr, nfr),
			Mth.lerp(nightBlend, fg, nfg),
			Mth.lerp(nightBlend, fb, nfb)
		};
	}

	/**
	 * Returns 0 for any level, so the final darkening step in resolveTarget is skipped.
	 */
	private static float ambientfog$getWeatherDarken(ClientLevel world) {
		return 0.0f;
	}

	/**
	 * Rain cloud RGB from the weather settings resolved at the player's position; white when there
	 * is no level or player.
	 */
	private static int ambientfog$getRainCloudColor() {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null || mc.player == null) {
			return 0x00FFFFFF;
		}
		com.briletro.atmospherics.config.WeatherSettings settings = com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals.resolveWeatherSettings(
			mc.level,
			new net.minecraft.world.phys.Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
		);
		return settings.rainCloudColor & 0x00FFFFFF;
	}

	/**
	 * Thunder cloud RGB from the weather settings resolved at the player's position; white when
	 * there is no level or player.
	 */
	private static int ambientfog$getThunderCloudColor() {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null || mc.player == null) {
			return 0x00FFFFFF;
		}
		com.briletro.atmospherics.config.WeatherSettings settings = com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals.resolveWeatherSettings(
			mc.level,
			new net.minecraft.world.phys.Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
		);
		return settings.thunderCloudColor & 0x00FFFFFF;
	}

	/**
	 * Weather night darkening at the player's position, or 0 without a level or player;
	 * resolveTarget multiplies it by nightBlend.
	 */
	private static float ambientfog$getWeatherCloudNightDarkening() {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null || mc.player == null) {
			return 0.0f;
		}
		com.briletro.atmospherics.config.WeatherSettings settings = com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals.resolveWeatherSettings(
			mc.level,
			new net.minecraft.world.phys.Vec3(mc.player.getX(), mc.player.getY(), mc.player.getZ())
		);
		return settings.cloudNightColorDarkening;
	}

	/**
	 * Eases the resolved colour toward its target like the fog tint, but with tau = base × 2.5
	 * kept within 0.2–6 s. A base of 1 gives 2.5 s, so a 0.05 s step moves 1 − e^(−0.02) ≈ 2% of
	 * the way. The first call returns the target array itself, and later calls return new arrays.
	 */
	private static float[] ambientfog$getSmoothedTarget(FogConfig cfg, String biomeId, float[] target) {
		long now = System.nanoTime();
		if (!ambientfog$hasSmooth) {
			ambientfog$r = target[0];
			ambientfog$g = target[1];
			ambientfog$b = target[2];
			ambientfog$lastNanos = now;
			ambientfog$hasSmooth = true;
			return target;
		}
		if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds") || AtmosphericsClient.shouldInstantApplyFor("weather")) {
			ambientfog$r = target[0];
			ambientfog$g = target[1];
			ambientfog$b = target[2];
			ambientfog$lastNanos = now;
			return new float[] { ambientfog$r, ambientfog$g, ambientfog$b };
		}
		float dt = java.lang.Math.max(0.0f, java.lang.Math.min(0.5f, (now - ambientfog$lastNanos) / 1_000_000_000.0f));
		ambientfog$lastNanos = now;
		float baseTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
		float colorTau = Mth.clamp(baseTau * 2.5f, 0.2f, 6.0f);
		float alpha = ambientfog$expAlpha(dt, colorTau);
		ambientfog$r = Mth.lerp(alpha, ambientfog$r, target[0]);
		ambientfog$g = Mth.lerp(alpha, ambientfog$g, target[1]);
		ambientfog$b = Mth.lerp(alpha, ambientfog$b, target[2]);
		return new float[] { ambientfog$r, ambientfog$g, ambientfog$b };
	}

	/**
	 * Frame-rate independent weight 1 − e^(−dt/tau). A tau of 0 or less snaps to 1, and two 0.1 s
	 * steps reach the same point as one 0.2 s step.
	 */
	private static float ambientfog$expAlpha(float dtSeconds, float tauSeconds) {
		if (tauSeconds <= 0.0f) {
			return 1.0f;
		}
		return (float) (1.0 - java.lang.Math.exp(-dtSeconds / tauSeconds));
	}

	/**
	 * Maps the clock to a night weight: 0 before 12000, a smoothstep up to 1 over 12000–14000, 1
	 * through 22000, then a smoothstep down over 22000–24000. For example, 13000 and 23000 both
	 * give 0.5. A negative time is shifted into range, so −1000 becomes 23000.
	 */
	private static float ambientfog$getNightBlend(long worldTime) {
		long dayTime = worldTime % 24000L;
		if (dayTime < 0L) {
			dayTime += 24000L;
		}
		if (dayTime < 12000L) {
			return 0.0f;
		}
		if (dayTime < 14000L) {
			return ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
		}
		if (dayTime <= 22000L) {
			return 1.0f;
		}
		if (dayTime <= 24000L) {
			return 1.0f - ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
		}
		return 0.0f;
	}

	/**
	 * The twilight weight is the larger of the sunset and sunrise window factors, or 0 without
	 * config.
	 */
	private static float ambientfog$getTwilightCloudTimeFactor(FogConfig cfg, long worldTime) {
		if (cfg == null) {
			return 0.0f;
		}
		float sunset = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunsetTime);
		float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.twilightCloudSunriseTime);
		return Math.max(sunset, sunrise);
	}

	private static float ambientfog$getEveningVioletBlend(long worldTime) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) {
			return 0.0f;
		}
		float sunset = DayCycleWindowUtil.factor(worldTime, cfg.violetSunsetTime);
		float sunrise = DayCycleWindowUtil.factor(worldTime, cfg.violetSunriseTime);
		return Math.max(sunset, sunrise);
	}

	/**
	 * Full night is 14100–21900, just inside the span where nightBlend is 1.
	 */
	@Unique
	private static boolean ambientfog$isFullNight(long worldTime) {
		long dayTime = worldTime % 24000L;
		if (dayTime < 0L) {
			dayTime += 24000L;
		}
		return dayTime >= 14100L && dayTime <= 21900L;
	}

	/**
	 * The inverse of nightBlend: 1 by day, 0 through the night, with a smoothstep fade between;
	 * 13000 gives 0.5.
	 */
	@Unique
	private static float ambientfog$getNightCloudVisibility(long worldTime) {
		long dayTime = worldTime % 24000L;
		if (dayTime < 0L) {
			dayTime += 24000L;
		}
		if (dayTime < 12000L) {
			return 1.0f;
		}
		if (dayTime < 14000L) {
			return 1.0f - ambientfog$smoothstep(12000.0f, 14000.0f, dayTime);
		}
		if (dayTime <= 22000L) {
			return 0.0f;
		}
		if (dayTime <= 24000L) {
			return ambientfog$smoothstep(22000.0f, 24000.0f, dayTime);
		}
		return 1.0f;
	}

	/**
	 * Quantises cloud visibility to 0–15, returning 15 when night clouds are rendered or there is
	 * no level. At 13000, visibility 0.5 gives round(7.5) = 8.
	 */
	@Unique
	private static int ambientfog$getCloudVisibilityIndex(com.briletro.atmospherics.config.CloudsSettings clouds) {
		if (clouds == null || clouds.renderNightClouds) {
			return 15;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null) {
			return 15;
		}
		return Mth.clamp(java.lang.Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 15.0f), 0, 15);
	}

	/**
	 * The same visibility on a 0–7 scale for store mode; 13000 gives round(3.5) = 4.
	 */
	@Unique
	private static int ambientfog$getStoreCloudVisibilityIndex(com.briletro.atmospherics.config.CloudsSettings clouds) {
		if (clouds == null || clouds.renderNightClouds) {
			return 7;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null) {
			return 7;
		}
		return Mth.clamp(java.lang.Math.round(ambientfog$getNightCloudVisibility(mc.level.getOverworldClockTime()) * 7.0f), 0, 7);
	}

	/**
	 * Cubic 3t² − 2t³ of x's position between the edges, so halfway gives 0.5. When edge1 ≤ edge0,
	 * it becomes a step at edge0.
	 */
	private static float ambientfog$smoothstep(float edge0, float edge1, float x) {
		if (edge1 <= edge0) {
			return x < edge0 ? 0.0f : 1.0f;
		}
		float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * The enabled settings for the current layer, but only when store mode is on; null otherwise.
	 */
	@Unique
	private static com.briletro.atmospherics.config.CloudsSettings ambientfog$getActiveStoryCloudSettings() {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
		return clouds != null && clouds.storeModeCloud ? clouds : null;
	}

	/**
	 * Chooses the settings for the current layer: the config clouds for index 0, or a freshly
	 * built second layer for index 1. Returns null when the config, the clouds or that layer is
	 * missing, or when clouds are disabled. sanitize runs on the chosen settings first.
	 */
	@Unique
	private static com.briletro.atmospherics.config.CloudsSettings ambientfog$getEnabledCloudSettings() {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null || cfg.clouds == null) {
			ambientfog$dbgLog("gate", "GATE cfg=" + (cfg == null ? "NULL" : "clouds=null"));
			return null;
		}
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$storyLayerIndex == 1
			? ambientfog$buildSecondStoryCloudLayer(cfg.clouds)
			: cfg.clouds;
		if (clouds == null) {
			ambientfog$dbgLog("gate", "GATE layer=null idx=" + ambientfog$storyLayerIndex);
			return null;
		}
		clouds.sanitize();
		if (!clouds.enabled) {
			ambientfog$dbgLog("gate", "GATE clouds.disabled idx=" + ambientfog$storyLayerIndex);
			return null;
		}
		ambientfog$dbgLog("gate", "GATE OK idx=" + ambientfog$storyLayerIndex + " store=" + clouds.storeModeCloud + " w=" + clouds.storeModeCloudWidth + " len=" + clouds.storeModeCloudLength + " h=" + clouds.storeModeCloudHeight + " op=" + clouds.storeModeCloudOpacity);
		return clouds;
	}

	/**
	 * Builds the second layer's settings from the source's second* fields plus the shared tint,
	 * fog, distance and haze values. Returns null unless the source is enabled with store mode and
	 * the second layer turned on. Its layer height is 0.75 above the configured value, and each
	 * call creates a new object.
	 */
	@Unique
	private static com.briletro.atmospherics.config.CloudsSettings ambientfog$buildSecondStoryCloudLayer(com.briletro.atmospherics.config.CloudsSettings source) {
		if (source == null || !source.enabled || !source.storeModeCloud || !source.secondStoreModeCloud) {
			return null;
		}
		com.briletro.atmospherics.config.CloudsSettings layer = new com.briletro.atmospherics.config.CloudsSettings();
		layer.enabled = source.enabled;
		layer.renderNightClouds = source.renderNightClouds;
		layer.vanillaShading = source.vanillaShading;
		layer.storeModeCloud = true;
		layer.storeModeCloudHeight = source.secondStoreModeCloudHeight;
		layer.storeModeCloudLayerHeight = source.secondStoreModeCloudLayerHeight + 0.75f;
		layer.storeModeCloudOpacity = source.secondStoreModeCloudOpacity;
		layer.storeModeCloudSpeed = source.secondStoreModeCloudSpeed;
		layer.storeModeCloudWidth = source.secondStoreModeCloudWidth;
		layer.storeModeCloudLength = source.secondStoreModeCloudLength;
		layer.storeModeCloudFade = source.secondStoreModeCloudFade;
		layer.storeModeCloudTopFade = source.secondStoreModeCloudTopFade;
		layer.renderDistanceScale = source.renderDistanceScale;
		layer.tintStrength = source.tintStrength;
		layer.fogColorMixStrength = source.fogColorMixStrength;
		layer.nightDarkening = source.nightDarkening;
		layer.horizonFogBlend = source.horizonFogBlend;
		layer.autoHorizonFogBlend = source.autoHorizonFogBlend;
		layer.sanitize();
		return layer;
	}

	/**
	 * Game time plus tickProgress, so motion is continuous between ticks; 0 without a level.
	 */
	@Unique
	private static double ambientfog$getStoryCloudTime() {
		Minecraft mc = Minecraft.getInstance();
		if (mc != null && mc.level != null) {
			return mc.level.getGameTime() + ambientfog$storyTickProgress;
		}
		return 0.0;
	}

	/**
	 * Negative sizes and a timestamp of 0 make the next getSmoothedStoryCellSize call snap.
	 */
	@Unique
	private static void ambientfog$resetStoryCloudCellSmoothing() {
		ambientfog$storySmoothCellX = -1.0f;
		ambientfog$storySmoothCellZ = -1.0f;
		ambientfog$storyCellLastNanos = 0L;
	}

	/**
	 * Eases the cell size toward 12 blocks × width and 12 blocks × length. When the preset
	 * generation changes, which also happens on the first call unless it returns Long.MIN_VALUE,
	 * both axes restart from 36 with a fresh timestamp and ease from there. After
	 * resetStoryCloudCellSmoothing, they snap instead.
	 */
	@Unique
	private static float[] ambientfog$getSmoothedStoryCellSize(com.briletro.atmospherics.config.CloudsSettings clouds) {
		float targetX = 12.0f * clouds.storeModeCloudWidth;
		float targetZ = 12.0f * clouds.storeModeCloudLength;
		long now = System.nanoTime();
		long presetGen = AtmosphericsClient.getPresetBlendGeneration();
		if (presetGen != ambientfog$storyPresetBlendGeneration) {
			ambientfog$storySmoothCellX = 36.0f;
			ambientfog$storySmoothCellZ = 36.0f;
			ambientfog$storyCellLastNanos = now;
			ambientfog$storyPresetBlendGeneration = presetGen;
		}
		if (ambientfog$storySmoothCellX < 0.0f || ambientfog$storySmoothCellZ < 0.0f || ambientfog$storyCellLastNanos == 0L) {
			ambientfog$storySmoothCellX = targetX;
			ambientfog$storySmoothCellZ = targetZ;
			ambientfog$storyCellLastNanos = now;
			return new float[] { ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ };
		}
		// The step is capped at 0.25 s, and tau is 0.18 s, so a 1/60 s frame moves about 8.8% of
		// the way. For example, width 2 (target 24) starting from 36 reaches about 34.9 after one
		// frame.
		float dt = java.lang.Math.max(0.0f, java.lang.Math.min(0.25f, (now - ambientfog$storyCellLastNanos) / 1_000_000_000.0f));
		ambientfog$storyCellLastNanos = now;
		float alpha = ambientfog$expAlpha(dt, 0.18f);
		ambientfog$storySmoothCellX = Mth.lerp(alpha, ambientfog$storySmoothCellX, targetX);
		ambientfog$storySmoothCellZ = Mth.lerp(alpha, ambientfog$storySmoothCellZ, targetZ);
		return new float[] { ambientfog$storySmoothCellX, ambientfog$storySmoothCellZ };
	}

	/**
	 * Adds the packed settings to the cell Y as packed / 2^20, and packed stays below 2^20, so the
	 * added part is under 1. Outside store mode: bits 0–3 hold visibility, bit 4 vanillaShading,
	 * and bits 5–10 haze on 0–63. In store mode: bits 0–2 hold distance, 3–6 haze on 0–15, 7–10
	 * the height index, 11–13 visibility, 14–16 fade and 17–19 top fade.
	 */
	@Unique
	private static float ambientfog$encodeCloudCellY(float baseY, com.briletro.atmospherics.config.CloudsSettings clouds) {
		int visibilityIndex = ambientfog$getCloudVisibilityIndex(clouds);
		if (!clouds.storeModeCloud) {
			int hazeIndex = Mth.clamp(java.lang.Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f) * 63.0f), 0, 63);
			int packed = visibilityIndex | (clouds.vanillaShading ? 0x10 : 0) | (hazeIndex << 5);
			return baseY + packed / 1_048_576.0f;
		}
		int distanceIndex = Mth.clamp(java.lang.Math.round(clouds.renderDistanceScale * 7.0f), 0, 7);
		int hazeIndex = Mth.clamp(java.lang.Math.round((ambientfog$getResolvedHorizonFogBlend(clouds) / 1000.0f) * 15.0f), 0, 15);
		// The height index counts half steps above 0.5, so height 1.5 gives (1.5 − 0.5) / 0.5 = 2.
		int heightIndex = Mth.clamp(java.lang.Math.round((clouds.storeModeCloudHeight - 0.5f) / 0.5f), 0, 15);
		int storeVisibilityIndex = ambientfog$getStoreCloudVisibilityIndex(clouds);
		// Fade and top fade are clamped to 0–0.95 and mapped to 0–7; 0.95 gives 7, and 0.475 gives
		// round(3.5) = 4.
		int fadeIndex = Mth.clamp(java.lang.Math.round((Mth.clamp(clouds.storeModeCloudFade, 0.0f, 0.95f) / 0.95f) * 7.0f), 0, 7);
		int topFadeIndex = Mth.clamp(java.lang.Math.round((Mth.clamp(clouds.storeModeCloudTopFade, 0.0f, 0.95f) / 0.95f) * 7.0f), 0, 7);
		int packed = distanceIndex | (hazeIndex << 3) | (heightIndex << 7) | (storeVisibilityIndex << 11) | (fadeIndex << 14) | (topFadeIndex << 17);
		return baseY + packed / 1_048_576.0f;
	}

	/**
	 * Haze amount on 0–1000: the configured horizonFogBlend unless auto is on, or 420 without
	 * settings. Auto mode uses 1000 minus the player's biome fog endDistance, falling back to
	 * plains, and eases with tau 0.9 s; an endDistance of 300 gives 700.
	 */
	@Unique
	private static float ambientfog$getResolvedHorizonFogBlend(com.briletro.atmospherics.config.CloudsSettings clouds) {
		if (clouds == null || !clouds.autoHorizonFogBlend) {
			// Clearing the flag makes auto haze snap when it is turned back on.
			ambientfog$hasAutoHazeSmooth = false;
			return clouds == null ? 420.0f : clouds.horizonFogBlend;
		}
		FogConfig cfg = AtmosphericsClient.getConfig();
		Minecraft mc = Minecraft.getInstance();
		if (cfg == null || cfg.biomes == null || mc == null || mc.level == null || mc.player == null) {
			return clouds.horizonFogBlend;
		}
		net.minecraft.core.BlockPos playerPos = net.minecraft.core.BlockPos.containing(
			mc.player.getX(),
			mc.player.getY(),
			mc.player.getZ()
		);
		String biomeId = BiomeBlendUtil.getBiomeId(mc.level, playerPos);
		com.briletro.atmospherics.config.BiomeFogSettings settings = cfg.biomes.get(biomeId);
		if (settings == null) {
			settings = cfg.biomes.get("minecraft:plains");
		}
		if (settings == null) {
			return clouds.horizonFogBlend;
		}
		settings.sanitize();
		float target = Mth.clamp(1000.0f - settings.endDistance, 0.0f, 1000.0f);
		long now = System.nanoTime();
		if (!ambientfog$hasAutoHazeSmooth) {
			ambientfog$autoHazeBlend = target;
			ambientfog$autoHazeLastNanos = now;
			ambientfog$hasAutoHazeSmooth = true;
			return ambientfog$autoHazeBlend;
		}
		if (AtmosphericsClient.shouldInstantApplyFor(biomeId) || AtmosphericsClient.shouldInstantApplyFor("clouds")) {
			ambientfog$autoHazeBlend = target;
			ambientfog$autoHazeLastNanos = now;
			return ambientfog$autoHazeBlend;
		}
		float dt = java.lang.Math.max(0.0f, java.lang.Math.min(0.5f, (now - ambientfog$autoHazeLastNanos) / 1_000_000_000.0f));
		ambientfog$autoHazeLastNanos = now;
		float alpha = ambientfog$expAlpha(dt, 0.90f);
		ambientfog$autoHazeBlend = Mth.lerp(alpha, ambientfog$autoHazeBlend, target);
		return ambientfog$autoHazeBlend;
	}

	/**
	 * When night clouds are off and the clock is in full night, cancels prepare. The colour flags
	 * for both layers are cleared, so clouds snap to the current colour when they return. A
	 * cancelled prepare skips the TAIL hook, so no second layer is prepared in that frame.
	 */
	@Inject(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("HEAD"), cancellable = true)
	private void ambientfog$cancelNightCloudRender(int color, CloudStatus cloudRenderMode, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
		if (clouds == null || clouds.renderNightClouds) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null) {
			return;
		}
		if (ambientfog$isFullNight(mc.level.getOverworldClockTime())) {
			ambientfog$hasSmooth = false;
			ambientfog$secondHasSmooth = false;
			ci.cancel();
		}
	}

	/**
	 * Prepares the second store-mode layer after the primary, only while the layer index is 0. The
	 * secondary's own prepare re-enters this hook with index 1 and returns at once.
	 */
	@Inject(method = "prepare(ILnet/minecraft/client/CloudStatus;FILnet/minecraft/world/phys/Vec3;JF)V", at = @At("TAIL"))
	private void ambientfog$renderSecondStoryLayer(int color, CloudStatus cloudRenderMode, float cloudHeight, int cloudDistance, Vec3 cameraPos, long ticks, float tickProgress, CallbackInfo ci) {
		// Cleared first so that any early return leaves the second layer undrawn this frame.
		ambientfog$secondPreparedThisFrame = false;
		if (ambientfog$storyLayerIndex != 0) {
			return;
		}
		com.briletro.atmospherics.config.CloudsSettings clouds = ambientfog$getEnabledCloudSettings();
		if (clouds == null || !clouds.storeModeCloud || !clouds.secondStoreModeCloud) {
			return;
		}
		com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor primaryAccessor =
			(com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor) this;
		com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor secondaryAccessor =
			(com.briletro.atmospherics.mixin.accessor.CloudRendererAccessor) ambientfog$secondaryRenderer;
		CloudRenderer.TextureData primaryTexture =
			primaryAccessor.ambientfog$getTexture();
		if (primaryTexture == null) {
			return;
		}
		// The secondary samples the primary's cloud texture, so both layers share one cloud shape.
		// With no texture there is nothing to mesh, hence the return above. A new texture rebuilds
		// the secondary mesh.
		boolean textureChanged = secondaryAccessor.ambientfog$getTexture() != primaryTexture;
		secondaryAccessor.ambientfog$setTexture(primaryTexture);

		// The secondary uses the camera recorded at the HEAD of prepare, or this call's camera if
		// none was recorded.
		net.minecraft.world.phys.Vec3 secondaryCameraPos = ambientfog$storyCameraPos == null
			? cameraPos
			: ambientfog$storyCameraPos;
		ambientfog$dbgLog("anchor", "STORYCAM=(" + secondaryCameraPos.x + "," + secondaryCameraPos.y + "," + secondaryCameraPos.z + ") t=" + ambientfog$getStoryCloudTime() + " pt=" + tickProgress + " pX=" + primaryAccessor.ambientfog$getPrevCellX() + " pZ=" + primaryAccessor.ambientfog$getPrevCellZ());
		// The secondary is rebuilt when it has just received a new texture or when the primary is
		// flagged for rebuild.
		if (textureChanged || primaryAccessor.ambientfog$getNeedsRebuild()) {
			ambientfog$secondaryRenderer.markForRebuild();
		}

		// The primary's easing state is saved in locals, then the shared statics are loaded with
		// the second layer's state.
		boolean primaryHasSmooth = ambientfog$hasSmooth;
		float primaryR = ambientfog$r;
		float primaryG = ambientfog$g;
		float primaryB = ambientfog$b;
		long primaryLastNanos = ambientfog$lastNanos;
		boolean primaryHasFogTintSmooth = ambientfog$hasFogTintSmooth;
		float primaryFogTintR = ambientfog$fogTintR;
		float primaryFogTintG = ambientfog$fogTintG;
		float primaryFogTintB = ambientfog$fogTintB;
		long primaryFogTintLastNanos = ambientfog$fogTintLastNanos;
		boolean primaryHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
		float primaryAutoHazeBlend = ambientfog$autoHazeBlend;
		long primaryAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
		float primaryStorySmoothCellX = ambientfog$storySmoothCellX;
		float primaryStorySmoothCellZ = ambientfog$storySmoothCellZ;
		long primaryStoryCellLastNanos = ambientfog$storyCellLastNanos;
		long primaryStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;

		ambientfog$hasSmooth = ambientfog$secondHasSmooth;
		ambientfog$r = ambientfog$secondR;
		ambientfog$g = ambientfog$secondG;
		ambientfog$b = ambientfog$secondB;
		ambientfog$lastNanos = ambientfog$secondLastNanos;
		ambientfog$hasFogTintSmooth = ambientfog$secondHasFogTintSmooth;
		ambientfog$fogTintR = ambientfog$secondFogTintR;
		ambientfog$fogTintG = ambientfog$secondFogTintG;
		ambientfog$fogTintB = ambientfog$secondFogTintB;
		ambientfog$fogTintLastNanos = ambientfog$secondFogTintLastNanos;
		ambientfog$hasAutoHazeSmooth = ambientfog$secondHasAutoHazeSmooth;
		ambientfog$autoHazeBlend = ambientfog$secondAutoHazeBlend;
		ambientfog$autoHazeLastNanos = ambientfog$secondAutoHazeLastNanos;
		// The second layer resumes its colour, fog-tint, haze and cell-size smoothing from its own
		// saved values.
		ambientfog$storySmoothCellX = ambientfog$secondStorySmoothCellX;
		ambientfog$storySmoothCellZ = ambientfog$secondStorySmoothCellZ;
		ambientfog$storyCellLastNanos = ambientfog$secondStoryCellLastNanos;
		ambientfog$storyPresetBlendGeneration = ambientfog$secondStoryPresetBlendGeneration;
		// Index 1 makes every hook inside the secondary's prepare use the second layer's settings.
		ambientfog$storyLayerIndex = 1;
		try {
			ambientfog$secondaryRenderer.prepare(
				color,
				cloudRenderMode,
				cloudHeight,
				cloudDistance,
				secondaryCameraPos,
				ticks,
				tickProgress
			);
		} finally {
			// The finally block stores the second layer's updated state and restores index 0 and
			// the primary's state even if prepare throws, so the primary never eases from
			// second-layer values.
			ambientfog$secondHasSmooth = ambientfog$hasSmooth;
			ambientfog$secondR = ambientfog$r;
			ambientfog$secondG = ambientfog$g;
			ambientfog$secondB = ambientfog$b;
			ambientfog$secondLastNanos = ambientfog$lastNanos;
			ambientfog$secondHasFogTintSmooth = ambientfog$hasFogTintSmooth;
			ambientfog$secondFogTintR = ambientfog$fogTintR;
			ambientfog$secondFogTintG = ambientfog$fogTintG;
			ambientfog$secondFogTintB = ambientfog$fogTintB;
			ambientfog$secondFogTintLastNanos = ambientfog$fogTintLastNanos;
			ambientfog$secondHasAutoHazeSmooth = ambientfog$hasAutoHazeSmooth;
			ambientfog$secondAutoHazeBlend = ambientfog$autoHazeBlend;
			ambientfog$secondAutoHazeLastNanos = ambientfog$autoHazeLastNanos;
			ambientfog$secondStorySmoothCellX = ambientfog$storySmoothCellX;
			ambientfog$secondStorySmoothCellZ = ambientfog$storySmoothCellZ;
			ambientfog$secondStoryCellLastNanos = ambientfog$storyCellLastNanos;
			ambientfog$secondStoryPresetBlendGeneration = ambientfog$storyPresetBlendGeneration;
			ambientfog$storyLayerIndex = 0;
			ambientfog$hasSmooth = primaryHasSmooth;
			ambientfog$r = primaryR;
			ambientfog$g = primaryG;
			ambientfog$b = primaryB;
			ambientfog$lastNanos = primaryLastNanos;
			ambientfog$hasFogTintSmooth = primaryHasFogTintSmooth;
			ambientfog$fogTintR = primaryFogTintR;
			ambientfog$fogTintG = primaryFogTintG;
			ambientfog$fogTintB = primaryFogTintB;
			ambientfog$fogTintLastNanos = primaryFogTintLastNanos;
			ambientfog$hasAutoHazeSmooth = primaryHasAutoHazeSmooth;
			ambientfog$autoHazeBlend = primaryAutoHazeBlend;
			ambientfog$autoHazeLastNanos = primaryAutoHazeLastNanos;
			ambientfog$storySmoothCellX = primaryStorySmoothCellX;
			ambientfog$storySmoothCellZ = primaryStorySmoothCellZ;
			ambientfog$storyCellLastNanos = primaryStoryCellLastNanos;
			ambientfog$storyPresetBlendGeneration = primaryStoryPresetBlendGeneration;
		}
		ambientfog$dbgLog("anchor2", "SEC actual=(" + secondaryAccessor.ambientfog$getPrevCellX() + "," + secondaryAccessor.ambientfog$getPrevCellZ() + ")");
		// Set only after a completed secondary prepare.
		ambientfog$secondPreparedThisFrame = true;
	}

	/**
	 * Logs the render status and the quadCount field, read by reflection; quadCount stays −1 if
	 * the read fails.
	 */
	@Inject(method = "render(Lnet/minecraft/client/CloudStatus;Lcom/mojang/renderpearl/api/commands/RenderPass;)V", at = @At("HEAD"))
	private void ambientfog$dbgRender(CloudStatus status, com.mojang.renderpearl.api.commands.RenderPass pass, CallbackInfo ci) {
		CloudRenderer self = (CloudRenderer) (Object) this;
		int qc = -1;
		try {
			java.lang.reflect.Field f = CloudRenderer.class.getDeclaredField("quadCount");
			f.setAccessible(true);
			qc = (Integer) f.get(self);
		} catch (Throwable t) {}
		ambientfog$dbgLog("render", "STATUS=" + status + " quadCount=" + qc);
	}

	/**
	 * Logs the pipeline passed to render.
	 */
	@Inject(method = "render(Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)V", at = @At("HEAD"))
	private void ambientfog$dbgRenderPipeline(com.mojang.renderpearl.api.commands.RenderPass pass, com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, CallbackInfo ci) {
		ambientfog$dbgLog("pipeline", "PIPE=" + pipeline);
	}

	/**
	 * After the primary renders, draws the prepared second layer into the same pass. The flag is
	 * cleared before the nested render, so the secondary's own pass through this hook returns.
	 */
	@Inject(method = "render(Lnet/minecraft/client/CloudStatus;Lcom/mojang/renderpearl/api/commands/RenderPass;)V", at = @At("TAIL"))
	private void ambientfog$renderSecondStoryLayerMesh(CloudStatus cloudStatus, com.mojang.renderpearl.api.commands.RenderPass renderPass, CallbackInfo ci) {
		if (!ambientfog$secondPreparedThisFrame) {
			return;
		}
		ambientfog$secondPreparedThisFrame = false;
		ambientfog$secondaryRenderer.render(cloudStatus, renderPass);
	}

	/**
	 * After the primary's renderOit pass, draws the second layer through the same stage. Calls
	 * made on the secondary itself are skipped, so it does not draw itself again.
	 */
	@Inject(method = "renderOit(Lnet/minecraft/client/CloudStatus;Lnet/minecraft/client/renderer/oit/OitStage;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lnet/minecraft/client/renderer/oit/OitRenderPassProvider$Parameters;)V", at = @At("TAIL"))
	private void ambientfog$renderSecondStoryLayerOit(CloudStatus cloudStatus, net.minecraft.client.renderer.oit.OitStage stage, com.mojang.renderpearl.api.textures.GpuTextureView textureView, net.minecraft.client.renderer.oit.OitRenderPassProvider.Parameters params, CallbackInfo ci) {
		if (!ambientfog$secondPreparedThisFrame || (Object) this == ambientfog$secondaryRenderer) {
			return;
		}
		ambientfog$secondaryRenderer.renderOit(cloudStatus, stage, textureView, params);
	}

	/**
	 * Closing any other renderer also closes the shared secondary. The identity check and the
	 * guard keep the secondary's own close from recursing.
	 */
	@Inject(method = "close", at = @At("TAIL"))
	private void ambientfog$closeSecondaryRenderer(CallbackInfo ci) {
		if ((Object) this == ambientfog$secondaryRenderer || ambientfog$closingSecondaryRenderer) {
			return;
		}
		ambientfog$closingSecondaryRenderer = true;
		try {
			ambientfog$secondaryRenderer.close();
		} finally {
			ambientfog$closingSecondaryRenderer = false;
		}
	}
}
