/*
 * Exposes SkyRenderer's render target through a generated getter; there is no setter here.
 */
package com.briletro.atmospherics.mixin.accessor;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SkyRenderer.class)
public interface SkyRendererAccessor {
	@Accessor("renderTarget")
	RenderTarget ambientfog$getRenderTarget();
}
