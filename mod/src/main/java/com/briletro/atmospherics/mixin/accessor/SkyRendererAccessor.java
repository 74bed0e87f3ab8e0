/*
 * Exposes the sky renderer's private render target through a Mixin-generated getter; with no
 * setter, callers can read the target but not replace it.
 */
package com.briletro.atmospherics.mixin.accessor;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses the render target used by {@link SkyRenderer}.
 */
@Mixin(SkyRenderer.class)
public interface SkyRendererAccessor {
    @Accessor("renderTarget")
    RenderTarget ambientfog$getRenderTarget();
}
