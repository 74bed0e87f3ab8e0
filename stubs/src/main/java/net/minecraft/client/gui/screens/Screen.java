// Stand-in of Minecraft's Screen (not the real game). Holds both GUI generations that the mod's
// screens use: the newest (extractRenderState) and the older one (render with GuiGraphics); the
// host calls the newest form, which falls back to the older one, so each screen draws once.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    public void resize(int width, int height) {
        init(width, height);
    }

    protected void init() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Host: the frame's entry point (the game calls it each frame with tooltips and subtitles). */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        render((GuiGraphics) graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
