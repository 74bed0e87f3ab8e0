/*
 * Mixin accessor that exposes private fields of class_9955 to code that casts an instance to this
 * interface.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_9955.class)
public interface CloudRendererAccessor {
    @Accessor("field_53057")
    class_9955.class_9957 ambientfog$getCells();

    @Accessor("field_53057")
    void ambientfog$setCells(class_9955.class_9957 value);

    /**
     * Getter only, so field_53052 can be read but not written through this interface.
     */
    @Accessor("field_53052")
    boolean ambientfog$getRebuild();
}
