/*
 * Generates accessors on CloudRenderer for its private texture data, needsRebuild flag and
 * prevCellX/prevCellZ fields, each with a getter and a setter, so mod code can read or replace
 * cloud renderer state that the class does not expose.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CloudRenderer.class)
public interface CloudRendererAccessor {
	@Accessor("texture")
	CloudRenderer.TextureData ambientfog$getTexture();

	@Accessor("texture")
	void ambientfog$setTexture(CloudRenderer.TextureData value);

	@Accessor("needsRebuild")
	boolean ambientfog$getNeedsRebuild();

	@Accessor("needsRebuild")
	void ambientfog$setNeedsRebuild(boolean value);

	@Accessor("prevCellX")
	int ambientfog$getPrevCellX();

	@Accessor("prevCellZ")
	int ambientfog$getPrevCellZ();

	@Accessor("prevCellX")
	void ambientfog$setPrevCellX(int value);

	@Accessor("prevCellZ")
	void ambientfog$setPrevCellZ(int value);
}
