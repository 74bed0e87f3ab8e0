/*
 * Exposes ClientLevel's environment attribute system to mod code: one call runs the level's own
 * layer-adding step on a supplied builder, and a getter and setter read or replace the stored
 * system.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * ambientfog$ prefixes keep these accessor names from clashing with methods on the target class.
 */
@Mixin(ClientLevel.class)
public interface ClientWorldAccessor {
    /**
     * Passes the given builder through the target's method and returns whatever builder that
     * method returns.
     */
    @Invoker("addEnvironmentAttributeLayers")
    EnvironmentAttributeSystem.Builder ambientfog$callAddClientSideAttributes(EnvironmentAttributeSystem.Builder background);

    @Accessor("environmentAttributes")
    EnvironmentAttributeSystem ambientfog$getEnvironmentAttributeAccess();

    @Mutable
    @Accessor("environmentAttributes")
    void ambientfog$setEnvironmentAttributeAccess(EnvironmentAttributeSystem value);
}
