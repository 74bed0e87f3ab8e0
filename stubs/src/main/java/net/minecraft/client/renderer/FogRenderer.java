// Stand-in of Minecraft's FogRenderer of the older generation (not the real game): the fog colour
// (the biome's fog colour, darkened by night and weather; the water colour under water) and the fog
// distances of the sky and the terrain, handed to RenderSystem as the game does.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.material.FogType;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount) {
        BiomeSpecialEffects effects = level.getBiome(camera.getBlockPosition()).value().getSpecialEffects();
        // Only water gets its own fog colour in this stub; the game also colours the fog for lava,
        // powder snow and effects such as blindness, which here fall through to the open-air
        // branch.
        if (camera.getFluidInCamera() == FogType.WATER) {
            int water = effects.getWaterColor();
            fogRed = (water >> 16 & 0xFF) / 255.0F;
            fogGreen = (water >> 8 & 0xFF) / 255.0F;
            fogBlue = (water & 0xFF) / 255.0F;
        } else {
            int fog = effects.getFogColor();
            float brightness = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
            fogRed = (fog >> 16 & 0xFF) / 255.0F * (brightness * 0.94F + 0.06F);
            fogGreen = (fog >> 8 & 0xFF) / 255.0F * (brightness * 0.94F + 0.06F);
            fogBlue = (fog & 0xFF) / 255.0F * (brightness * 0.91F + 0.09F);
            float rain = level.getRainLevel(partialTick);
            if (rain > 0.0F) {
                float keep = 1.0F - rain * 0.5F;
                fogRed *= keep;
                fogGreen *= keep;
                fogBlue *= 1.0F - rain * 0.4F;
            }
            float thunder = level.getThunderLevel(partialTick);
            if (thunder > 0.0F) {
                float keep = 1.0F - thunder * 0.5F;
                fogRed *= keep;
                fogGreen *= keep;
                fogBlue *= keep;
            }
        }
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }

    public static void setupNoFog() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    /**
     * thickFog is ignored in this stub; in the game it pulls the terrain fog in close.
     */
    public static void setupFog(Camera camera, FogMode fogMode, float renderDistance, boolean thickFog, float partialTick) {
        float start;
        float end;
        FogShape shape = FogShape.SPHERE;
        if (camera.getFluidInCamera() == FogType.WATER) {
            start = -8.0F;
            // Water fog ends at a fixed 96 here, while the game shortens it by the player's water
            // vision and by the biome.
            end = 96.0F;
        } else if (fogMode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = renderDistance;
            shape = FogShape.CYLINDER;
        } else {
            float distance = Mth.clamp(renderDistance / 10.0F, 4.0F, 64.0F);
            start = renderDistance - distance;
            end = renderDistance;
            shape = FogShape.CYLINDER;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
    }

    public static void levelFogColor() {
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
