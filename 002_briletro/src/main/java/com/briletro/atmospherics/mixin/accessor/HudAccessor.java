/*
 * Gives read and write access to Hud's private isHidden field through generated accessor methods.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Hud.class)
public interface HudAccessor {
	@Accessor("isHidden")
	boolean ambientfog$isHidden();

	@Accessor("isHidden")
	void ambientfog$setHidden(boolean value);
}
