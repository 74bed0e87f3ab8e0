/*
 * Shows a centered panel with a header, a wrapped message and Yes/No buttons, and reports the
 * choice to onDecision. Yes passes true; No and closing the screen pass false. The screen never
 * switches screens itself, so leaving it is up to the callback. The panel's position and size come
 * from helpers recomputed from the current width and height, so init, renderBackground and render
 * all place things alike.
 */
package com.briletro.atmospherics.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Small confirmation prompt offering a recommended GUI scale.
 *
 * <p>Left (Yes) / Right (No). Returns the decision via a callback.</p>
 * <ul>
 *   <li>{@code true}  &mdash; the suggestion was accepted</li>
 *   <li>{@code false} &mdash; the suggestion was declined or dismissed</li>
 * </ul>
 */
public final class GuiScaleSuggestionScreen extends Screen {
    private final Screen returnScreen;
    private final Consumer<Boolean> onDecision;

    private final Component header;
    private final Component message;

    public GuiScaleSuggestionScreen(Screen returnScreen, Consumer<Boolean> onDecision) {
        super(Component.translatable("screen.ambientfog.gui_scale.suggest.title"));
        this.returnScreen = returnScreen;
        this.onDecision = onDecision;

        this.header = Component.translatable("screen.ambientfog.gui_scale.suggest.title");
        this.message = Component.translatable("screen.ambientfog.gui_scale.suggest.message");
    }

    @Override
    protected void init() {
        // Example: width 854 gives a 430-wide panel at x 212. The two 120 px buttons and their 10
        // px gap span 250, so they start at 212 + 90 = 302.
        int panelW = panelWidth();
        int panelH = panelHeight();

        int panelX = (this.width - panelW) / 2;
        int panelY = (this.height - panelH) / 2;

        int buttonW = 120;
        int buttonH = 20;
        int gap = 10;

        int totalButtonsW = buttonW * 2 + gap;
        int buttonsX = panelX + (panelW - totalButtonsW) / 2;
        // The 20 px button row ends 10 px above the panel's bottom edge.
        int buttonsY = panelY + panelH - 30;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.yes"), b -> finish(true))
            .pos(buttonsX, buttonsY)
            .size(buttonW, buttonH)
            .build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.no"), b -> finish(false))
            .pos(buttonsX + buttonW + gap, buttonsY)
            .size(buttonW, buttonH)
            .build());
    }

    private void finish(boolean accepted) {
        // The decision is only passed on; what happens next is the callback's choice.
        onDecision.accept(accepted);
    }

    @Override
    public void onClose() {
        // Treat dismiss as "No".
        finish(false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while the prompt is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The backdrop is drawn first, then the panel using the same helper geometry as the
        // buttons.
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
        UiStyle.drawPanel(context, panelX(), panelY(), panelWidth(), panelHeight());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int panelX = panelX();
        int panelY = panelY();
        int panelW = panelWidth();

        // super.render draws the backdrop, panel and buttons first; the header and message go on top.
        super.render(context, mouseX, mouseY, delta);
        // The header is drawn without a subtitle.
        UiStyle.drawPanelHeader(context, this.font, new UiStyle.PanelBounds(panelX, panelY, panelW, panelHeight()), header, (Component) null);

        // Message body.
        UiStyle.drawWrappedTextWithShadow(context, this.font, message, panelX + 14, panelY + 34, panelW - 28, 0xFFD6D6D6);

        // Highlights are drawn last, so they sit over the buttons and text.
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
    }

    private int panelWidth() {
        // The width is capped at 430 and otherwise keeps a 12 px margin on each side; width 300
        // gives 276.
        return Math.min(430, this.width - 24);
    }

    private int panelHeight() {
        return 120;
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - panelHeight()) / 2;
    }
}
