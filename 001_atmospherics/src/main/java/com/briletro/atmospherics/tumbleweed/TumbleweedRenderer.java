package com.briletro.atmospherics.tumbleweed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders each active tumbleweed instance as a dead bush block using
 * a world-space transform.
 *
 * The block is drawn into the main buffer source through a PoseStack that
 * rolls and scales it around the block's center.
 */
public final class TumbleweedRenderer {

    private TumbleweedRenderer() {}

    /**
     * Squared distances are never negative, so a zero threshold never skips anything.
     */
    private static final double MIN_RENDER_DISTANCE_SQ = 0.0;

    public static void render(RenderLevelStageEvent event) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        if (world == null) return;

        TumbleweedManager manager = TumbleweedManager.get();
        if (manager.aliveCount() == 0) return;

        PoseStack matrices = event.getPoseStack();
        if (matrices == null) return;

        MultiBufferSource.BufferSource source = Minecraft.getInstance().renderBuffers().bufferSource();
        if (source == null) return;

        Vec3 camPos = client.gameRenderer.getMainCamera().getPosition();
        BlockState state = Blocks.DEAD_BUSH.defaultBlockState();

        BlockRenderDispatcher brm = client.getBlockRenderer();
        // Partial tick between game ticks, used for every lerped value below.
        float tickDelta = client.getTimer().getGameTimeDeltaPartialTick(true);

        for (TumbleweedInstance tw : manager.all()) {
            if (tw.dead) continue;
            float visibility = tw.alpha;
            // Alpha is used only as a cutoff here; the draw call takes no alpha.
            if (visibility <= 0.01f) continue;

            Vec3 pos = tw.lerpedPosition(tickDelta);
            if (pos.distanceToSqr(camPos) < MIN_RENDER_DISTANCE_SQ) continue;

            // Light is sampled 0.25 above the base so it comes from the body's block, not the
            // floor beneath.
            BlockPos bp = BlockPos.containing(pos.x, pos.y + 0.25, pos.z);
            int light = LevelRenderer.getLightColor(world, bp);

            // Use the per-instance roll for a visibly rotating bush.
            float roll = tw.lerpedRoll(tickDelta);
            float appearanceScale = tw.lerpedAppearanceScale(tickDelta);

            // Order matters: camera-relative translate, raise the pivot to the center, roll,
            // scale, then shift back by half a block. Any other order spins or grows the bush
            // around its corner.
            matrices.pushPose();
            // Translate to world-space tumbleweed position
            matrices.translate(
                pos.x - camPos.x,
                pos.y - camPos.y,
                pos.z - camPos.z
            );
            // Move pivot to the block's geometric center so rotation and
            // scale act around the tumbleweed's body, not its floor-corner origin.
            matrices.translate(0, 0.5, 0);
            // Roll is around X only; yaw is not applied to the model.
            matrices.mulPose(Axis.XP.rotation(roll));
            float sizeBoost = 1.15f;
            // At full scale the bush draws 1.15 blocks, larger than the 0.9 hitbox.
            matrices.scale(appearanceScale * sizeBoost, appearanceScale * sizeBoost, appearanceScale * sizeBoost);
            // The block model spans 0..1, so -0.5 centers it on the pivot and on the tumbleweed's
            // x/z.
            matrices.translate(-0.5, -0.5, -0.5);

            brm.renderSingleBlock(state, matrices, source, light,
                OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }
    }
}
