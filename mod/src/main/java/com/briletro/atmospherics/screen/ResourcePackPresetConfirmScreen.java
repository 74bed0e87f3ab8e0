/*
 * Asks for confirmation before a resource-pack preset is applied, showing a panel with a title,
 * one centered message line and Yes/No buttons. init fits the panel to the screen and stores it in
 * panelBounds, which renderBackground and render read on every frame. No returns to the parent;
 * Yes hands control to onConfirm, and the screen stays open unless that action changes screens.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Confirmation screen shown before applying a resource-pack preset.
 */
public final class ResourcePackPresetConfirmScreen extends AbstractConfigScreen {
    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 138;

    private final Runnable onConfirm;
    /**
     * The bounds start at the origin with full size until init replaces them with centered bounds.
     */
    private UiStyle.PanelBounds panelBounds = new UiStyle.PanelBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);

    public ResourcePackPresetConfirmScreen(Screen parent, Runnable onConfirm) {
        super(parent, Component.translatable("screen.ambientfog.preset.resourcepack_confirm.title"));
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        // The panel keeps at least 10 px from each screen edge; a width of 400 gives 380 instead
        // of 500.
        int panelW = Math.min(PANEL_WIDTH, this.width - 20);
        int panelH = Math.min(PANEL_HEIGHT, this.height - 20);
        int panelX = (this.width - panelW) / 2;
        int panelY = (this.height - panelH) / 2;
        this.panelBounds = new UiStyle.PanelBounds(panelX, panelY, panelW, panelH);

        // Two buttons share the panel width with 12 px margins and a 12 px gap. At 500, each is
        // (500 - 36) / 2 = 232 wide, and the second ends at panelX + 488, leaving 12 px on the
        // right.
        int buttonW = (panelW - 12 - 12 * 2) / 2;
        int x = panelX + 12;
        int y = panelY + panelH - 30;

        // Yes: run the confirm action, or return to the parent when none is set.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.yes"),
            b -> {
                if (onConfirm != null) onConfirm.run();
                else Minecraft.getInstance().setScreen(parent);
            })
            .pos(x, y)
            .size(buttonW, 20)
            .build());

        // No: return without applying.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.no"),
            b -> Minecraft.getInstance().setScreen(parent))
            .pos(x + buttonW + 12, y)
            .size(buttonW, 20)
            .build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The header and message are drawn after the widgets and highlights, so the text stays on
        // top.
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);

        UiStyle.drawPanelHeader(context, this.font, panelBounds, this.title, (Component) null);

        int centerX = panelBounds.x() + panelBounds.width() / 2;
        // The message sits 36 px below the panel top, below the header area.
        int textY = panelBounds.y() + 36;

        UiStyle.drawCenteredTextWithShadow(
            context,
            this.font,
            Component.translatable("screen.ambientfog.preset.resourcepack_confirm.message"),
            centerX,
            textY,
            0xFFEDEDED
        );
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The panel is drawn after the inherited background so that it covers it.
        super.renderBackground(context, mouseX, mouseY, delta);
        UiStyle.drawPanel(context, panelBounds.x(), panelBounds.y(), panelBounds.width(), panelBounds.height());
    }
}
