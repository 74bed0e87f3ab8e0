package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.class_12205;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * ambientfog$ prefixes keep these accessor names from clashing with methods on the target class.
 */
@Mixin(class_638.class)
public interface ClientWorldAccessor {
    @Invoker("method_76541")
    class_12205.class_12314 ambientfog$callAddClientSideAttributes(class_12205.class_12314 background);

    @Accessor("field_64444")
    class_12205 ambientfog$getEnvironmentAttributeAccess();

    @Mutable
    @Accessor("field_64444")
    void ambientfog$setEnvironmentAttributeAccess(class_12205 value);
}
