// Stand-in of Minecraft's LightningBoltRenderer (not the real game): draws a bolt's branches. The host
// has no GPU: it builds the bolt's segments and counts the bolts it drew.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LightningBolt;

public class LightningBoltRenderer {
    private int drawn;

    public void render(LightningBolt bolt, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // As the game does: four branch layers of eight segments each, seeded by the bolt.
        float[] offsetsX = new float[8];
        float[] offsetsZ = new float[8];
        java.util.Random random = new java.util.Random(bolt.seed);
        for (int i = 7; i >= 0; i--) {
            offsetsX[i] = i == 7 ? 0.0F : offsetsX[i + 1] + (random.nextInt(11) - 5);
            offsetsZ[i] = i == 7 ? 0.0F : offsetsZ[i + 1] + (random.nextInt(11) - 5);
        }
        drawn++;
    }

    /** Host: how many bolts were drawn since the last call. */
    public int takeDrawn() {
        int count = drawn;
        drawn = 0;
        return count;
    }
}
