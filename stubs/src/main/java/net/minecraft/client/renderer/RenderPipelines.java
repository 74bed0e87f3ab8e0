// Stand-in of Minecraft's RenderPipelines (not the real game): the game's own pipelines that the mod
// names; the host has no GPU, so they are descriptions only.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /** Textured GUI quads (GuiGraphicsExtractor.blit). */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation("minecraft:pipeline/gui_textured").build();

    private RenderPipelines() {
    }
}
