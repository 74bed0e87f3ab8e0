// Stand-in of Minecraft's Timelines (not the real game): the timeline keys, and the host's overworld
// day (24000 ticks: the sun angle and the sunrise/sunset glow) from which the timeline registry is
// built.
package net.minecraft.world.timeline;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector4f;

public final class Timelines {
    public static final ResourceKey<Timeline> OVERWORLD_DAY = ResourceKey.create(Registries.TIMELINE, Identifier.withDefaultNamespace("overworld_day"));

    private Timelines() {
    }

    /** Host: a registry holding the overworld day. */
    public static Registry<Timeline> createRegistry() {
        Registry<Timeline> registry = new Registry<>(Registries.TIMELINE);
        Timeline day = new Timeline(Optional.of(24000))
                .track(EnvironmentAttributes.SUN_ANGLE, (angle, ticks) -> sunPosition(ticks) * 360.0F)
                .track(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, (color, ticks) -> sunriseColor(sunPosition(ticks)));
        Registry.register(registry, OVERWORLD_DAY.identifier(), day);
        return registry;
    }

    /** The sun's way round, 0 to 1 from noon (0 at tick 6000, 0.5 at midnight), eased at the horizons. */
    private static float sunPosition(long ticks) {
        double d = ticks / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    /** The glow near the horizon: orange, strongest at sunrise and sunset, transparent otherwise. */
    private static Vector4f sunriseColor(float sunPosition) {
        float c = Mth.cos(sunPosition * Mth.TWO_PI);
        if (c < -0.4F || c > 0.4F) {
            return new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
        }
        float i = c / 0.4F * 0.5F + 0.5F;
        float alpha = 1.0F - (1.0F - Mth.sin(i * Mth.PI)) * 0.99F;
        return new Vector4f(i * 0.3F + 0.7F, i * i * 0.7F + 0.2F, 0.2F, alpha * alpha);
    }
}
