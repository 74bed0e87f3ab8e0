/*
 * Keeps each client world running on an attribute system built by this class, in which five
 * entries are routed through AtmosphericEnvironmentVisuals. tick compares the world's current
 * system with the one last installed for that world. It rebuilds and installs a new one when they
 * differ or when the recorded one has been collected.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.mixin.accessor.ClientWorldAccessor;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.class_12205;
import net.minecraft.class_12206;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class EnvironmentAttributesController {
	/**
	 * Weak keys let an unloaded client world be collected together with the system built for it;
	 * the values reference that system weakly, since its layers hold the world.
	 */
	private static final WeakHashMap<class_638, WeakReference<class_12205>> customSystems = new WeakHashMap<>();

	private EnvironmentAttributesController() {}

	public static void tick(class_310 client) {
		// Does nothing while no world is loaded.
		if (client == null || client.field_1687 == null) {
			return;
		}

		class_638 world = client.field_1687;
		ClientWorldAccessor accessor = (ClientWorldAccessor) world;

		class_12205 current = accessor.ambientfog$getEnvironmentAttributeAccess();
		WeakReference<class_12205> customRef = customSystems.get(world);
		// custom is null both when nothing was recorded for this world and when the recorded
		// system has been collected, so both cases rebuild.
		class_12205 custom = customRef == null ? null : customRef.get();

		// Rebuild only when the world no longer uses our own system.
		if (custom != null && current == custom) {
			return;
		}

		// If other code replaces the world's system, the identity check fails and the next tick
		// installs a fresh one.
		class_12205 rebuilt = build(world, accessor);
		accessor.ambientfog$setEnvironmentAttributeAccess(rebuilt);
		customSystems.put(world, new WeakReference<>(rebuilt));
	}

	private static class_12205 build(class_638 world, ClientWorldAccessor accessor) {
		class_12205.class_12314 builder = class_12205.method_76394();
		// The world's own client-side attributes go in first. The lambdas below get the original
		// value and position, pass them to AtmosphericEnvironmentVisuals with the captured world,
		// and ignore weights.
		accessor.ambientfog$callAddClientSideAttributes(builder);

		builder.method_76413(
				class_12206.field_63742,
				(original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogColor(world, pos, (Integer) original)
		);

		builder.method_76413(
				class_12206.field_64120,
				(original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogStart(world, pos, (Float) original)
		);

		builder.method_76413(
				class_12206.field_64121,
				(original, pos, weights) -> AtmosphericEnvironmentVisuals.getFogEnd(world, pos, (Float) original)
		);

		builder.method_76413(
				class_12206.field_63746,
				(original, pos, weights) -> AtmosphericEnvironmentVisuals.getSkyColor(world, pos, (Integer) original)
		);

		builder.method_76413(
				class_12206.field_64339,
				(original, pos, weights) -> AtmosphericEnvironmentVisuals.getSunriseSunsetColor(world, pos, (Integer) original)
		);

		return builder.method_76410();
	}
}
