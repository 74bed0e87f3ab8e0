/*
 * Mixin accessor interface that reads and writes the cloud renderer's private texture data,
 * rebuild flag and previous cell coordinates. Each annotated method is generated to get or set the
 * named field, and callers reach it by casting a CloudRenderer to this interface.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses internal {@link CloudRenderer} state.
 */
@Mixin(CloudRenderer.class)
public interface CloudRendererAccessor {
    @Accessor("texture")
    CloudRenderer.TextureData ambientfog$getTexture();

    @Accessor("texture")
    void ambientfog$setTexture(CloudRenderer.TextureData texture);

    @Accessor("needsRebuild")
    boolean ambientfog$getNeedsRebuild();

    @Accessor("needsRebuild")
    void ambientfog$setNeedsRebuild(boolean needsRebuild);

    @Accessor("prevCellX")
    int ambientfog$getPrevCellX();

    @Accessor("prevCellZ")
    int ambientfog$getPrevCellZ();

    @Accessor("prevCellX")
    void ambientfog$setPrevCellX(int prevCellX);

    @Accessor("prevCellZ")
    void ambientfog$setPrevCellZ(int prevCellZ);
}
