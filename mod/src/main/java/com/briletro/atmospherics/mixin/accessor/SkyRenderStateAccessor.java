/*
 * Reads and replaces the sky color vector held by a SkyRenderState through Mixin-generated
 * accessors; the setter stores the reference it is given in place of the old one.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses the sky color stored in {@link SkyRenderState}.
 */
@Mixin(SkyRenderState.class)
public interface SkyRenderStateAccessor {
    @Accessor("skyColor")
    Vector3fc ambientfog$getSkyColor();

    @Accessor("skyColor")
    void ambientfog$setSkyColor(Vector3fc skyColor);
}
