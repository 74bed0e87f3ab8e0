// Stand-in of Minecraft's FallingBlockRenderState (not the real game): a falling block as it is drawn.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockRenderState extends EntityRenderState {
    public BlockState blockState;
}
