/*
 * Keeps each client level running a custom environment attribute system. Every client tick
 * compares the system installed on the level, reached through the ClientWorldAccessor mixin, with
 * the one last built for that level, and installs a fresh build whenever they differ. The build
 * starts from the vanilla client-side attributes and adds positional layers that send fog color,
 * fog start and end distance, sky color and sunrise/sunset color through
 * AtmosphericEnvironmentVisuals for the sampled position.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.mixin.accessor.ClientWorldAccessor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

/**
 * Replaces the client level's EnvironmentAttributeSystem with one that layers
 * fog and sky adjustments on top of the vanilla client-side attributes.
 */
public final class EnvironmentAttributesController {
    /**
     * Holds one custom system per client level, weakly, since its layers hold the level.
     */
    private static final WeakHashMap<ClientLevel, WeakReference<EnvironmentAttributeSystem>> customSystems = new WeakHashMap<>();

    private EnvironmentAttributesController() {
    }

    /**
     * Returns at once while no level is loaded, so it can be called from any client tick.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }

        ClientLevel world = client.level;
        // While the config screen is open, the installed system's tick cache is cleared on each
        // tick, so cached attribute values are recomputed from the current settings when next
        // read.
        if (AtmosphericsClient.isAtmosphericsConfigScreenOpen()) {
            ClientWorldAccessor accessor = (ClientWorldAccessor) world;
            EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributeAccess();
            if (current != null) {
                current.invalidateTickCache();
            }
        }

        ClientWorldAccessor accessor = (ClientWorldAccessor) world;
        EnvironmentAttributeSystem current = accessor.ambientfog$getEnvironmentAttributeAccess();
        // A missing map entry or a weak reference that has been cleared both leave custom null,
        // which forces a rebuild below.
        WeakReference<EnvironmentAttributeSystem> customRef = customSystems.get(world);
        EnvironmentAttributeSystem custom = customRef == null ? null : customRef.get();

        // Already using our custom system — nothing to do
        if (custom != null && current == custom) {
            return;
        }

        // Build and install the custom system
        EnvironmentAttributeSystem rebuilt = build(world, accessor);
        accessor.ambientfog$setEnvironmentAttributeAccess(rebuilt);
        customSystems.put(world, new WeakReference<>(rebuilt));
    }

    private static EnvironmentAttributeSystem build(ClientLevel world, ClientWorldAccessor accessor) {
        // The vanilla client-side attributes are added first. Each layer then passes its
        // attribute's incoming value as original, with the level and position, to the matching
        // AtmosphericEnvironmentVisuals call, and ignores weights.
        EnvironmentAttributeSystem.Builder builder = EnvironmentAttributeSystem.builder();
        accessor.ambientfog$callAddClientSideAttributes(builder);
        builder.addPositionalLayer(
            EnvironmentAttributes.FOG_COLOR,
            (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogColor(world, pos, original)
        );
        builder.addPositionalLayer(
            EnvironmentAttributes.FOG_START_DISTANCE,
            (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogStart(world, pos, original)
        );
        builder.addPositionalLayer(
            EnvironmentAttributes.FOG_END_DISTANCE,
            (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getFogEnd(world, pos, original)
        );
        builder.addPositionalLayer(
            EnvironmentAttributes.SKY_COLOR,
            (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getSkyColor(world, pos, original)
        );
        builder.addPositionalLayer(
            EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
            (original, pos, weights) ->
                AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, original)
        );
        return builder.build();
    }
}
