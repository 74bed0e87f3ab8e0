/*
 * Intercepts the color-to-vector conversion inside renderSkyDisc so the sky disc keeps its
 * original RGB, while the fourth component carries a horizon radius instead of the color's alpha.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.util.ARGB;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {
	@Redirect(method = "renderSkyDisc(I)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/ARGB;vector4fFromARGB32(I)Lorg/joml/Vector4f;"))
	private Vector4f ambientfog$skyColorModulator(int color) {
		Vector4f v = ARGB.vector4fFromARGB32(color);

		// Keep the sky disc RGB and carry a horizon radius derived from the configured
		// sky radius in W (clamped to 1..4).
		FogConfig cfg = AtmosphericsClient.getConfig();
		// Without a config the plain converted color is returned, so W stays the color's alpha.
		if (cfg == null || cfg.sky == null) {
			return v;
		}

		cfg.sky.sanitize();

		// Maps skyRadius 1..5 linearly onto 1..4, e.g. 1 gives 1.0, 2 gives 1.75 and 5 gives 4.0.
		float horizonRadius = (float) Math.max(1.0, Math.min(4.0, 1.0 + ((double) cfg.sky.skyRadius - 1.0) * 0.75));
		return new Vector4f(v.x(), v.y(), v.z(), horizonRadius);
	}
}
