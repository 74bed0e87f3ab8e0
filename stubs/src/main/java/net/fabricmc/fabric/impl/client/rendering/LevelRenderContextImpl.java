// Stand-in of Fabric API's level-render context (not the real Fabric API): the one the host's `frame`
// hands to the callbacks, with the frame's level render state.
package net.fabricmc.fabric.impl.client.rendering;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelRenderContextImpl(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, LevelRenderState levelState)
        implements LevelRenderContext {
}
