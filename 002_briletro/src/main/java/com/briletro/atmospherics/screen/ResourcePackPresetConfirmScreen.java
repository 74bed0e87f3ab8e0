/*
 * Shows a centered yes/no confirmation panel for a resource-pack preset. Yes runs the supplied
 * callback, or returns to the parent screen when no callback was given, and No always returns to
 * the parent. method_25426 computes the layout and stores it in panelBounds, which both draw
 * methods then read.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ResourcePackPresetConfirmScreen extends class_437 {
    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 138;

    private final class_437 parent;
    private final Runnable onConfirm;
    /**
     * Placeholder bounds, used until method_25426 computes the real layout from the screen size.
     */
    private UiStyle.PanelBounds panelBounds = new UiStyle.PanelBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);

    public ResourcePackPresetConfirmScreen(class_437 parent, Runnable onConfirm) {
        super(class_2561.method_43471("screen.ambientfog.preset.resourcepack_confirm.title"));
        this.parent = parent;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void method_25426() {
        // The panel shrinks to leave 10 pixels on each side of small screens: a width of 300 gives
        // panelW 280 at x 10.
        int panelW = Math.min(PANEL_WIDTH, this.field_22789 - 20);
        int panelH = Math.min(PANEL_HEIGHT, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;
        this.panelBounds = new UiStyle.PanelBounds(panelX, panelY, panelW, panelH);

        // The two buttons share the width left after 12-pixel side margins and a 12-pixel gap, so
        // panelW 500 gives 232 each.
        int buttonW = (panelW - 12 - 24) / 2;
        int x = panelX + 12;
        int y = panelY + panelH - 30;

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), b -> {
            // With a callback set, this screen does not navigate by itself, and any screen change
            // is up to onConfirm.
            if (this.onConfirm != null) {
                this.onConfirm.run();
            } else {
                class_310.method_1551().method_1507(this.parent);
            }
        }).method_46433(x, y).method_46437(buttonW, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), b -> class_310.method_1551().method_1507(this.parent))
                .method_46433(x + buttonW + 12, y).method_46437(buttonW, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The super call draws the widgets first, and the highlights, header and message are then
        // drawn over them.
        super.method_25394(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.method_25396(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, this.field_22793, this.panelBounds, this.field_22785, null);
        int centerX = this.panelBounds.x() + this.panelBounds.width() / 2;
        int textY = this.panelBounds.y() + 36;
        UiStyle.drawCenteredTextWithShadow(context, this.field_22793,
                class_2561.method_43471("screen.ambientfog.preset.resourcepack_confirm.message"), centerX, textY, -1184275);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Replaces the default background with the backdrop and the panel body at the stored
        // bounds.
        UiStyle.drawScreenBackdrop(context, this.field_22789, this.field_22790);
        UiStyle.drawPanel(context, this.panelBounds.x(), this.panelBounds.y(), this.panelBounds.width(), this.panelBounds.height());
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
