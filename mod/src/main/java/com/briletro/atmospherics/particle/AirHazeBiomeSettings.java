/*
 * Produces the air haze settings for the player's location, blended across nearby biome samples
 * and then eased over time. Each call to current() recomputes the blended target and returns
 * SMOOTHED. The smoothed values step forward at most once per game tick: on the first call they
 * copy the target, in biomes flagged for instant apply they snap to it, and otherwise they follow
 * it exponentially with time constants from the config. All state is static and the returned
 * instances are reused, so a returned object changes on later calls.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.AirHazeSettings;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.BiomeBlendUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AirHazeBiomeSettings {
	/**
	 * Default settings returned whenever there is no level, player, config or biome sample.
	 */
	private static final AirHazeSettings FALLBACK = new AirHazeSettings();
	/**
	 * Scratch instance that target() overwrites on every call.
	 */
	private static final AirHazeSettings TARGET = new AirHazeSettings();
	/**
	 * Eased output that every current() caller shares.
	 */
	private static final AirHazeSettings SMOOTHED = new AirHazeSettings();
	private static boolean hasSmoothed;
	/**
	 * Wall-clock time of the last smoothing step. The elapsed time since then drives the
	 * exponential blend.
	 */
	private static long lastNanos;
	/**
	 * Game tick of the last smoothing step. Starting at -1 marks that no step has happened yet.
	 */
	private static int lastSmoothTick = -1;

	private AirHazeBiomeSettings() {
	}

	public static AirHazeSettings current() {
		AirHazeSettings target = target();
		return smooth(target);
	}

	/**
	 * This runs on every current() call, even when smooth() then returns the cached value for the
	 * same tick.
	 */
	private static AirHazeSettings target() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null || client.player == null) {
			FALLBACK.sanitize();
			return FALLBACK;
		}

		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null || cfg.biomes == null) {
			FALLBACK.sanitize();
			return FALLBACK;
		}

		Vec3 pos = new Vec3(client.player.getX(), client.player.getY(), client.player.getZ());
		List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, client.level, pos);
		if (samples.isEmpty()) {
			FALLBACK.sanitize();
			return FALLBACK;
		}

		// Disabled biomes count as zero intensity and zero spawn rate, so they pull the blend down
		// near their borders.
		TARGET.intensity = BiomeBlendUtil.blendFloat(
				samples,
				settings -> {
					AirHazeSettings airHaze = resolveAirHaze(settings);
					return airHaze.enabled ? airHaze.intensity : 0.0D;
				},
				1.0f
		);
		TARGET.spawnRate = BiomeBlendUtil.blendFloat(
				samples,
				settings -> {
					AirHazeSettings airHaze = resolveAirHaze(settings);
					return airHaze.enabled ? airHaze.spawnRate : 0.0D;
				},
				1.0f
		);
		TARGET.size = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).size, 1.0f);
		TARGET.startDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).startDistance, 1.0f);
		TARGET.endDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).endDistance, 1.0f);
		TARGET.color = BiomeBlendUtil.blendRgb(samples, settings -> resolveAirHaze(settings).color, 0xFFFFFF);
		// Enabled is derived from the blended intensity rather than from any single biome's flag.
		TARGET.enabled = TARGET.intensity > 0.01f;
		TARGET.sanitize();
		return TARGET;
	}

	/**
	 * Mutates the config's biome entry: a missing airHaze gets a default instance and is sanitized
	 * in place.
	 */
	private static AirHazeSettings resolveAirHaze(BiomeFogSettings settings) {
		if (settings.airHaze == null) {
			settings.airHaze = new AirHazeSettings();
		}
		settings.airHaze.sanitize();
		return settings.airHaze;
	}

	private static AirHazeSettings smooth(AirHazeSettings target) {
		target.sanitize();

		long now = System.nanoTime();
		Minecraft client = Minecraft.getInstance();
		// Game time is cast to int, so equality with lastSmoothTick is only meaningful tick to
		// tick.
		int tick = client != null && client.level != null ? (int) client.level.getGameTime() : 0;
		if (!hasSmoothed) {
			copyInto(target, SMOOTHED);
			lastNanos = now;
			lastSmoothTick = tick;
			hasSmoothed = true;
			return SMOOTHED;
		}

		// current() is called by every particle each tick, so without this gate the smoothing
		// would advance once per caller instead of once per tick.
		if (tick == lastSmoothTick) {
			return SMOOTHED;
		}
		lastSmoothTick = tick;

		String biomeId = client != null && client.level != null && client.player != null
				? client.level.getBiome(client.player.blockPosition()).unwrapKey()
				.map(key -> key.location().toString())
				.orElse("minecraft:plains")
				: "minecraft:plains";
		if (AtmosphericsClient.shouldInstantApplyFor(biomeId)) {
			copyInto(target, SMOOTHED);
			lastNanos = now;
			return SMOOTHED;
		}
		// Elapsed seconds are capped at 0.5, so a long pause moves at most one bounded step toward
		// the target.
		float dt = Math.max(0.0f, Math.min(0.5f, (now - lastNanos) / 1_000_000_000.0f));
		lastNanos = now;

		FogConfig cfg = AtmosphericsClient.getConfig();
		float blendBoost = AtmosphericsClient.getPresetBlendTauMultiplier();
		// Config taus are clamped to 0.05 to 2 seconds, scaled by the preset multiplier, and then
		// clamped again to 0.05 to 12 seconds.
		float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * blendBoost;
		float valueTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f)) * blendBoost;
		colorTau = Mth.clamp(colorTau, 0.05f, 12.0f);
		valueTau = Mth.clamp(valueTau, 0.05f, 12.0f);
		// Example: one 20 Hz tick, dt 0.05, with tau 2 gives alpha = 1 - e^-0.025, which is about
		// 0.0247, or about 2.5% of the gap per tick.
		float colorAlpha = expAlpha(dt, colorTau);
		float valueAlpha = expAlpha(dt, valueTau);

		float targetIntensity = target.enabled ? target.intensity : 0.0f;
		SMOOTHED.intensity = Mth.lerp(valueAlpha, SMOOTHED.intensity, targetIntensity);
		SMOOTHED.spawnRate = Mth.lerp(valueAlpha, SMOOTHED.spawnRate, target.enabled ? target.spawnRate : 0.0f);
		SMOOTHED.size = Mth.lerp(valueAlpha, SMOOTHED.size, target.size);
		SMOOTHED.startDistance = Mth.lerp(valueAlpha, SMOOTHED.startDistance, target.startDistance);
		SMOOTHED.endDistance = Mth.lerp(valueAlpha, SMOOTHED.endDistance, target.endDistance);
		SMOOTHED.color = blendColor(SMOOTHED.color, target.color, colorAlpha);
		// Haze stays enabled while it fades out, until the smoothed intensity falls to 0.01.
		SMOOTHED.enabled = target.enabled || SMOOTHED.intensity > 0.01f;
		SMOOTHED.sanitize();
		return SMOOTHED;
	}

	private static void copyInto(AirHazeSettings source, AirHazeSettings target) {
		target.enabled = source.enabled;
		target.intensity = source.intensity;
		target.spawnRate = source.spawnRate;
		target.size = source.size;
		target.startDistance = source.startDistance;
		target.endDistance = source.endDistance;
		target.color = source.color;
		target.sanitize();
	}

	/**
	 * Blends only the RGB bytes; the alpha byte of the result is always zero.
	 */
	private static int blendColor(int from, int to, float alpha) {
		int r = lerpChannel(alpha, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
		int g = lerpChannel(alpha, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
		int b = lerpChannel(alpha, from & 0xFF, to & 0xFF);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Forces a step of at least one unit toward the target, so a small alpha cannot stall the
	 * color short of it. Example: alpha 0.02 from 100 to 110 rounds 0.2 to 0, then steps 1.
	 */
	private static int lerpChannel(float alpha, int from, int to) {
		int step = Math.round(alpha * (to - from));
		if (step == 0 && from != to && alpha > 0.0f) {
			step = Integer.signum(to - from);
		}
		return from + step;
	}

	private static float expAlpha(float dt, float tau) {
		// This is the fraction of the remaining gap covered in dt seconds for time constant tau.
		// Tau is floored at 0.001 so the division stays finite.
		return 1.0f - (float) Math.exp(-dt / Math.max(0.001f, tau));
	}
}
