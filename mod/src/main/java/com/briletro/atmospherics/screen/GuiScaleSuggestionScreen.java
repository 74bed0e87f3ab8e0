/*
 * Shows a centred yes/no prompt about GUI scale and reports the answer. Both buttons and closing
 * the screen go through finish, and closing counts as no. If a callback was given, it receives the
 * choice and decides what happens next; otherwise the screen returns to returnScreen. Panel
 * geometry is recomputed from the current screen size by the helper methods, so the layout,
 * background and text stay aligned after a resize.
 */
package com.briletro.atmospherics.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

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
        clearWidgets();
        int panelW = panelWidth();
        int panelH = panelHeight();
        int panelX = panelX();
        int panelY = panelY();
        int buttonW = 120;
        int gap = 10;
        // Centres the button pair, which is 120 + 10 + 120 = 250 wide, so a 430-wide panel leaves
        // 90 on each side.
        int buttonsX = panelX + (panelW - ((buttonW * 2) + gap)) / 2;
        // The buttons sit 30 above the panel's bottom edge.
        int buttonsY = panelY + panelH - 30;

        addRenderableWidget(UiButton.builder(Component.translatable("gui.yes"), button -> finish(true))
                .pos(buttonsX, buttonsY)
                .size(buttonW, 20)
                .build());
        addRenderableWidget(UiButton.builder(Component.translatable("gui.no"), button -> finish(false))
                .pos(buttonsX + buttonW + gap, buttonsY)
                .size(buttonW, 20)
                .build());
    }

    /**
     * The callback takes precedence, so when one is given it is responsible for leaving this
     * screen; returnScreen is used only when no callback was supplied.
     */
    private void finish(boolean accepted) {
        if (onDecision != null) {
            onDecision.accept(accepted);
        } else {
            Minecraft.getInstance().gui.setScreen(returnScreen);
        }
    }

    @Override
    public void onClose() {
        finish(false);
    }

    /**
     * The header and wrapped message are drawn before the widgets; the message is inset 14 from
     * the left and wraps within the panel width minus 28.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawPanelHeader(context, font, new UiStyle.PanelBounds(panelX(), panelY(), panelWidth(), panelHeight()), header, null);
        UiStyle.drawWrappedTextWithShadow(context, font, message, panelX() + 14, panelY() + 34, panelWidth() - 28, -2697514);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
        // The panel is drawn as part of the background so that the text and buttons render on top
        // of it.
        UiStyle.drawPanel(context, panelX(), panelY(), panelWidth(), panelHeight());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * At most 430 wide, and on narrow screens it keeps a 12 margin on each side; for example, a
     * width of 300 gives 276.
     */
    private int panelWidth() {
        return Math.min(430, width - 24);
    }

    private int panelHeight() {
        return 120;
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }
}
