// Stand-in of Minecraft's SubmitNodeCollector (not the real game): what the level renderer is asked to
// draw in a frame. The host has no GPU: each block submitted is recorded with where its centre lands.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public class SubmitNodeCollector {
    /** Host: a block model submitted, and its centre after the pose (camera-relative). */
    public record BlockSubmit(BlockState state, Vector3f centre) {
    }

    private final List<BlockSubmit> blocks = new ArrayList<>();

    /** A block model spanning 0..1 on each axis of the pose. */
    public void submitBlock(PoseStack poseStack, BlockState state) {
        blocks.add(new BlockSubmit(state, poseStack.last().pose().transformPosition(0.5F, 0.5F, 0.5F, new Vector3f())));
    }

    /** Host: the blocks submitted. */
    public List<BlockSubmit> blocks() {
        return blocks;
    }
}
