/*
 * Before FogRenderer writes its fog buffer, pushes the sky fog end outward by the square of the
 * configured sky radius whenever that radius is above 1.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {
	@Inject(method = "updateBuffer(Lnet/minecraft/client/renderer/fog/FogData;)V", at = @At("HEAD"))
	private void ambientfog$applySkyRadius(FogData fogData, CallbackInfo ci) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null || cfg.sky == null || fogData == null)
			return;

		// Clamps skyRadius to 1..5 in place on the shared config, so the factor is at most 25; for
		// example, radius 2 turns a skyEnd of 100 into 400.
		cfg.sky.sanitize();
		if (cfg.sky.skyRadius <= 1.0f)
			return;

		// Leave a non-positive skyEnd untouched.
		if (fogData.skyEnd <= 0.0f)
			return;

		// Scale sky_end by the squared sky radius multiplier.
		fogData.skyEnd *= cfg.sky.skyRadius * cfg.sky.skyRadius;
	}
}
