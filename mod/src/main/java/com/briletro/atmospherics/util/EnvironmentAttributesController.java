/*
 * tick keeps the custom system in place: if the level still holds the system recorded for it, only
 * that system's tick cache is cleared; otherwise, on a level's first tick or after its system was
 * replaced or collected, a new one is built and installed. refreshNow rebuilds and installs
 * unconditionally. build starts from the level's own client-side attributes through the accessor,
 * then adds positional layers that pass each value, with the level and position, to
 * AtmosphericEnvironmentVisuals.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.mixin.accessor.ClientWorldAccessor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * Replaces the client level's environment attribute system with one that applies position-aware layers for fog,
 * water-fog, sky-color, and sunrise/sunset tinting.
 */
public final class EnvironmentAttributesController {
    /**
     * Weak keys let unloaded client levels be collected. Values weakly reference the systems this
     * class installed, compared by identity.
     */
    private static final WeakHashMap<ClientLevel, WeakReference<EnvironmentAttributeSystem>> customSystems = new WeakHashMap<>();

    private EnvironmentAttributesController() {
    }

    /**
     * Meant to be called every client tick; returns without action when there is no level.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }

        ClientLevel world = client.level;
        ClientWorldAccessor accessor = (ClientWorldAccessor) world;
        EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributeAccess();
        WeakReference<EnvironmentAttributeSystem> customRef = customSystems.get(world);
        EnvironmentAttributeSystem custom = customRef == null ? null : customRef.get();

        // Reference equality: the stored system counts only while it is the exact object installed
        // on the level.
        if (custom != null && current == custom) {
            current.invalidateTickCache();
            return;
        }

        // Reached when nothing is recorded, the weak reference was cleared, or another system
        // replaced ours; the rebuilt system is recorded so later ticks take the cheap path above.
        EnvironmentAttributeSystem rebuilt = build(world, accessor);
        accessor.ambientfog$setEnvironmentAttributeAccess(rebuilt);
        customSystems.put(world, new WeakReference<>(rebuilt));
    }

    /**
     * Rebuilds even when our system is still installed, so the new layers take effect at once
     * rather than waiting for the tick check.
     */
    public static void refreshNow(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }

        ClientLevel world = client.level;
        ClientWorldAccessor accessor = (ClientWorldAccessor) world;
        EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributeAccess();
        // Clears the outgoing system's tick cache before it is replaced.
        if (current != null) {
            current.invalidateTickCache();
        }
        EnvironmentAttributeSystem rebuilt = build(world, accessor);
        accessor.ambientfog$setEnvironmentAttributeAccess(rebuilt);
        customSystems.put(world, new WeakReference<>(rebuilt));
    }

    private static EnvironmentAttributeSystem build(ClientLevel world, ClientWorldAccessor accessor) {
        EnvironmentAttributeSystem.Builder builder = EnvironmentAttributeSystem.builder();
        // Adds the level's own client-side attributes first, so each layer below gets the
        // unmodified value as original and can fall back to it.
        accessor.ambientfog$callAddClientSideAttributes(builder);
        // Each layer ignores the weights argument and computes from the level, position and
        // original value.
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogColor(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_START_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogStart(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.FOG_END_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogEnd(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.WATER_FOG_START_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getUnderwaterFogStart(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.WATER_FOG_END_DISTANCE,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getUnderwaterFogEnd(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.SKY_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getSkyColor(world, pos, original)
        );
        builder.addPositionalLayer(
                EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
                (original, pos, weights) -> AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, original)
        );
        // Builds a fresh system on each call; callers install it and record it in customSystems.
        return builder.build();
    }
}
