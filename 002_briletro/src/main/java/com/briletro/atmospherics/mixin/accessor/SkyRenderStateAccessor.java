/*
 * Reads and replaces the skyColor held in a SkyRenderState, typed as JOML's read-only Vector3fc
 * view.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SkyRenderState.class)
public interface SkyRenderStateAccessor {
	@Accessor("skyColor")
	Vector3fc ambientfog$getSkyColor();

	@Accessor("skyColor")
	void ambientfog$setSkyColor(Vector3fc value);
}
