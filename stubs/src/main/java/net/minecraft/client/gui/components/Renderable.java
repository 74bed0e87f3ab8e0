// Stand-in of Minecraft's Renderable (not the real game): something a screen draws each frame. The
// newest form (extractRenderState) falls back to the older one (render with GuiGraphics).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    default void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render(GuiGraphics.of(graphics), mouseX, mouseY, partialTick);
    }

    default void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
