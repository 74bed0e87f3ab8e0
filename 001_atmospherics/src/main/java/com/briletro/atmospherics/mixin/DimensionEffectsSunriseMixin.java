/*
 * Adjusts the sky's sunrise and sunset glow by hooking the vanilla color lookup as it returns. The
 * returned RGBA floats are packed into one ARGB int and passed with the level and camera position
 * to AtmosphericEnvironmentVisuals. If that returns a different color, the same array is
 * overwritten with it. Nothing is changed in a "nomansland"-namespace dimension while that mod is
 * loaded, or when the config turns custom sunset colors off.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.util.AtmosphericEnvironmentVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DimensionSpecialEffects.class)
public abstract class DimensionEffectsSunriseMixin {
	@Inject(
			method = "getSunriseColor(FF)[F",
			at = @At("RETURN"),
			cancellable = true
	)
	private void atmospherics$overrideSunriseColor(float skyAngle, float tickDelta, CallbackInfoReturnable<float[]> cir) {
		// Leave that mod's own sunrise color alone, but only when it is loaded and the player is
		// in one of its dimensions.
		if (Atmospherics.isNoMansLandLoaded()) {
			Minecraft client = Minecraft.getInstance();
			if (client != null && client.level != null
					&& "nomansland".equals(client.level.dimension().location().getNamespace())) {
				return;
			}
		}

		// A missing config does not stop the override; only a loaded config with the flag off
		// does.
		if (Atmospherics.getConfig() != null && !Atmospherics.getConfig().customSunsetColors) {
			return;
		}
		float[] original = cir.getReturnValue();
		// There is no glow at this sky angle, so there is nothing to recolor.
		if (original == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null) {
			return;
		}
		ClientLevel world = client.level;
		Vec3 pos = client.gameRenderer.getMainCamera().getPosition();
		int packed = packArgb(original);
		int result = AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, packed);
		// An identical int means nothing changed, so the vanilla array is returned untouched.
		if (result == packed) {
			return;
		}

		// Unpack in the same byte order packArgb used, writing into the returned array in place.
		// The unsigned shift keeps alpha from sign-extending.
		original[0] = ((result >> 16) & 0xFF) / 255.0f;
		original[1] = ((result >> 8) & 0xFF) / 255.0f;
		original[2] = (result & 0xFF) / 255.0f;
		original[3] = ((result >>> 24) & 0xFF) / 255.0f;
		cir.setReturnValue(original);
	}

	/**
	 * Example: (1.0, 0.5, 0.0, 1.0) gives r=255, g=round(127.5)=128, b=0, a=255, so 0xFFFF8000.
	 * The clamps keep out-of-range floats from spilling into neighbouring bytes.
	 */
	private static int packArgb(float[] rgba) {
		int r = Mth.clamp(Math.round(rgba[0] * 255.0f), 0, 255);
		int g = Mth.clamp(Math.round(rgba[1] * 255.0f), 0, 255);
		int b = Mth.clamp(Math.round(rgba[2] * 255.0f), 0, 255);
		int a = Mth.clamp(Math.round(rgba[3] * 255.0f), 0, 255);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
