// Stand-in of Minecraft's EnvironmentAttributes (not the real game): the attributes the mod and the
// host's level use. Colours are 0..1 RGB (sunrise/sunset: RGBA), distances are blocks, the sun angle
// is degrees.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color", new Vector3f());
    public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = new EnvironmentAttribute<>("visual/fog_start_distance", 0.0F);
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/fog_end_distance", 1024.0F);
    public static final EnvironmentAttribute<Float> WATER_FOG_START_DISTANCE = new EnvironmentAttribute<>("visual/water_fog_start_distance", -8.0F);
    public static final EnvironmentAttribute<Float> WATER_FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/water_fog_end_distance", 96.0F);
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color", new Vector3f());
    public static final EnvironmentAttribute<Vector4fc> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("visual/sunrise_sunset_color", new Vector4f());
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("visual/sun_angle", 0.0F);

    private EnvironmentAttributes() {
    }
}
