/*
 * Mixin accessor that lets code read and overwrite the int field_63097 of class_12076 after
 * casting an instance to this interface.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.class_12076;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_12076.class)
public interface SkyRenderStateAccessor {
    @Accessor("field_63097")
    int ambientfog$getSkyColor();

    @Accessor("field_63097")
    void ambientfog$setSkyColor(int value);
}
