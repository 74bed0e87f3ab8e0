// Stand-in of Minecraft's SkyRenderState (not the real game): what the sky pass draws this frame,
// extracted from the level before drawing.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.MoonPhase;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class SkyRenderState {
    private Vector3fc skyColor = new Vector3f();
    public boolean isSunriseOrSunset;
    public Vector4fc sunriseAndSunsetColor = new Vector4f();
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public float rainBrightness;
    public float starBrightness;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;

    /** Host: the sky colour of the frame (the game sets it while extracting the state). */
    public void setSkyColor(Vector3fc skyColor) {
        this.skyColor = skyColor;
    }

    public Vector3fc skyColor() {
        return skyColor;
    }
}
