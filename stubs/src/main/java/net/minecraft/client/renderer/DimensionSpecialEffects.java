// Stand-in of Minecraft's DimensionSpecialEffects (not the real game), of the older generation: a
// dimension's cloud height and its sunrise/sunset glow.
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;

public class DimensionSpecialEffects {
    /** The overworld's effects: clouds at 192. */
    public static final DimensionSpecialEffects OVERWORLD = new DimensionSpecialEffects(192.0F);

    private final float cloudLevel;
    private final float[] sunriseCol = new float[4];

    public DimensionSpecialEffects(float cloudLevel) {
        this.cloudLevel = cloudLevel;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }

    /**
     * The glow near the horizon while the sun is within 0.4 of it (cosine of the sun angle), as
     * red, green, blue, alpha; null at other times of day.
     */
    public float[] getSunriseColor(float timeOfDay, float partialTick) {
        float cos = Mth.cos(timeOfDay * Mth.TWO_PI);
        if (cos >= -0.4F && cos <= 0.4F) {
            float t = cos / 0.4F * 0.5F + 0.5F;
            float alpha = 1.0F - (1.0F - Mth.sin(t * Mth.PI)) * 0.99F;
            alpha *= alpha;
            sunriseCol[0] = t * 0.3F + 0.7F;
            sunriseCol[1] = t * t * 0.7F + 0.2F;
            sunriseCol[2] = t * t * 0.0F + 0.2F;
            sunriseCol[3] = alpha;
            return sunriseCol;
        }
        return null;
    }
}
