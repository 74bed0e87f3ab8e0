/*
 * Cancels lightning bolt rendering at its start when the client level is thundering and
 * DryStormBiomes.isAt accepts the local player's block position.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.DryStormBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBoltRenderer.class)
public abstract class LightningBoltRendererMixin {
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void atmospherics$hideDryStormLightning(CallbackInfo ci) {
		Minecraft client = Minecraft.getInstance();
		ClientLevel world = client == null ? null : client.level;
		// With no level or player there is no position to test, so the bolt renders normally.
		if (world == null || client.player == null) {
			return;
		}
		// The biome check is reached only during thunder, so bolts in clear or rain weather always
		// render.
		if (!world.isThundering()) {
			return;
		}
		if (DryStormBiomes.isAt(world, client.player.blockPosition())) {
			// Suppress only the visual lightning bolt.
			ci.cancel();
		}
	}
}
