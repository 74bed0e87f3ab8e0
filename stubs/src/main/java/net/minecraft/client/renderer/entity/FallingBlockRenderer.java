// Stand-in of Minecraft's FallingBlockRenderer (not the real game): draws a falling block's model,
// centred on the entity's position.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.item.FallingBlockEntity;

public class FallingBlockRenderer extends EntityRenderer<FallingBlockEntity, FallingBlockRenderState> {
    @Override
    public FallingBlockRenderState createRenderState(FallingBlockEntity entity, float partialTick) {
        // Only the block state is copied, unlike the game, which also records the block's
        // positions and level.
        FallingBlockRenderState state = new FallingBlockRenderState();
        state.blockState = entity.getBlockState();
        return state;
    }

    public void submit(FallingBlockRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(-0.5, 0.0, -0.5);
        collector.submitBlock(poseStack, state.blockState);
        poseStack.popPose();
    }
}
