/*
 * Edits the global fog toggle and its start and end distances on the shared client config, with
 * every change applied live. The toggle button flips the enabled flag, locks or unlocks both
 * sliders, then saves and applies at once. Slider moves go through updateDistance, which keeps end
 * at least one above start and applies immediately but only marks the screen dirty, so the save
 * waits for flushDirty on the next toggle or on close. The mouse handlers track a left-button drag
 * on a slider so that rendering hides every other widget and the panel while the drag lasts, and
 * the undo key rebuilds all widgets from the restored config.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class GlobalFogScreen extends Screen {
    /**
     * Width of the central column; widgets extend past it (the toggle and Done buttons by 24 on
     * each side, the sliders by 4), and the panel is sized 50 wider.
     */
    private static final int CONTENT_WIDTH = 300;

    private final Screen parent;
    private final FogConfig config;

    private int left;
    private GlobalFogSlider startSlider;
    private GlobalFogSlider endSlider;
    private UiButton enabledButton;
    /**
     * Set by slider changes that were applied but not yet saved; cleared by flushDirty or by a
     * successful undo.
     */
    private boolean dirty;
    /**
     * While true, only activeDraggedSlider stays visible; both fields are set by a left click over
     * a slider and cleared by any left release.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;

    public GlobalFogScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.global_fog.title"));
        this.parent = parent;
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        clearWidgets();

        // Centres the content column; for example a width of 400 gives left 50, so the 348-wide
        // toggle starts at x 26.
        left = (width - CONTENT_WIDTH) / 2;
        int y = UiStyle.mainMenuTop(height) + 10;
        enabledButton = addRenderableWidget(UiButton.builder(globalFogLabel(), button -> toggleGlobalFog())
                .pos(left - 24, y)
                .size(CONTENT_WIDTH + 48, 22)
                .build());
        // Called after the button exists because its colour depends on the current enabled flag.
        updateEnabledButtonStyle();
        y += 28;

        startSlider = addRenderableWidget(new GlobalFogSlider(left - 4, y, CONTENT_WIDTH + 8, true));
        UiSlider.applySubtitle(startSlider, "screen.ambientfog.start.label");
        startSlider.setRowBleed(34, 34);
        // Sliders start locked when global fog is off, with a tooltip explaining how to unlock
        // them; toggleGlobalFog repeats this logic so rebuilt and toggled states match.
        startSlider.active = config.globalFogEnabled;
        startSlider.setTooltip(config.globalFogEnabled ? null : Tooltip.create(Component.translatable("screen.ambientfog.global_fog.slider_locked.enable")));
        y += 45;

        endSlider = addRenderableWidget(new GlobalFogSlider(left - 4, y, CONTENT_WIDTH + 8, false));
        UiSlider.applySubtitle(endSlider, "screen.ambientfog.end.label");
        endSlider.setRowBleed(34, 34);
        endSlider.active = config.globalFogEnabled;
        endSlider.setTooltip(config.globalFogEnabled ? null : Tooltip.create(Component.translatable("screen.ambientfog.global_fog.slider_locked.enable")));
        y += 55;

        addRenderableWidget(UiButton.builder(Component.translatable("gui.done"), button -> onClose())
                .pos(left - 24, y)
                .size(CONTENT_WIDTH + 48, 20)
                .build());
    }

    /**
     * Saves pending slider edits and captures an undo snapshot before flipping the flag, so the
     * snapshot holds the pre-toggle state; it then syncs both sliders' lock state, the label and
     * the colour, and saves and applies immediately.
     */
    private void toggleGlobalFog() {
        flushDirty();
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        config.globalFogEnabled = !config.globalFogEnabled;
        startSlider.active = config.globalFogEnabled;
        endSlider.active = config.globalFogEnabled;
        startSlider.setTooltip(config.globalFogEnabled ? null : Tooltip.create(Component.translatable("screen.ambientfog.global_fog.slider_locked.enable")));
        endSlider.setTooltip(config.globalFogEnabled ? null : Tooltip.create(Component.translatable("screen.ambientfog.global_fog.slider_locked.enable")));
        enabledButton.setMessage(globalFogLabel());
        updateEnabledButtonStyle();
        AtmosphericsClient.saveConfig();
        AtmosphericsClient.applyConfigImmediately();
    }

    private void updateEnabledButtonStyle() {
        enabledButton.setPalette(config.globalFogEnabled ? KeiStyle.BTN_GREEN : KeiStyle.BTN_RED);
    }

    private Component globalFogLabel() {
        return Component.translatable(config.globalFogEnabled
                ? "screen.ambientfog.global_fog.enabled.on"
                : "screen.ambientfog.global_fog.enabled.off");
    }

    /**
     * Writes a slider value into the config while keeping end at least start + 1. Raising start
     * past end drags end along, capped at 1000; for example start 120 with end 100 makes end 121.
     * Lowering end below start + 1 snaps it back up, and the end slider is repositioned to show
     * the corrected value.
     */
    private void updateDistance(boolean start, double value) {
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        if (start) {
            config.globalFogStartDistance = (float) value;
            if (config.globalFogEndDistance < config.globalFogStartDistance + 1.0F) {
                config.globalFogEndDistance = Math.min(1000.0F, config.globalFogStartDistance + 1.0F);
                if (endSlider != null) {
                    endSlider.setCurrentValue(config.globalFogEndDistance);
                }
            }
        } else {
            config.globalFogEndDistance = Math.max(config.globalFogStartDistance + 1.0F, (float) value);
            if (endSlider != null) {
                endSlider.setCurrentValue(config.globalFogEndDistance);
            }
        }
        // Final clamps hold start to the start slider's range and end to between start + 1 and
        // 1000.
        config.globalFogStartDistance = Mth.clamp(config.globalFogStartDistance, -100.0F, 256.0F);
        config.globalFogEndDistance = Mth.clamp(config.globalFogEndDistance, config.globalFogStartDistance + 1.0F, 1000.0F);
        // The visual change is applied now, but writing to disk waits for flushDirty.
        dirty = true;
        AtmosphericsClient.applyConfigImmediately();
    }

    /**
     * Saves at most once per batch of slider moves, and does nothing when there is no unsaved
     * change.
     */
    private void flushDirty() {
        if (!dirty) {
            return;
        }
        dirty = false;
        AtmosphericsClient.saveConfig();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed every frame from the drag fields, so after a release all
        // widgets reappear on the next frame.
        updateWidgetVisibilityForSliderDrag();
        // During a left-button drag only the dragged slider is drawn, with no panel, header or
        // hint.
        if (hideUiWhileSliderDrag) {
            super.extractRenderState(context, mouseX, mouseY, delta);
            return;
        }

        // Panel size is derived from the current children; the outline is redrawn after the
        // widgets and highlights so it sits on top of them.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, CONTENT_WIDTH + 50, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.redrawPanelOutline(context, panel.x(), panel.y(), panel.width(), panel.height());
        UiStyle.drawPanelHeader(context, font, panel, UiStyle.withTenFont(title), null);
        // The lock hint is also shown from the screen itself while the pointer is over a locked
        // slider, using pointerOver's bounds test.
        if (!config.globalFogEnabled
                && (pointerOver(startSlider, mouseX, mouseY) || pointerOver(endSlider, mouseX, mouseY))) {
            context.setTooltipForNextFrame(font, Component.translatable("screen.ambientfog.global_fog.slider_locked.enable"), mouseX, mouseY);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // The slider is found before super handles the click; a non-left click, or a click off
        // every slider, leaves the drag state unchanged.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Super handles the release first, and only afterwards is the drag state cleared.
        boolean handled = super.mouseReleased(click);
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
        }
        return handled;
    }

    /**
     * Returns the first visible slider under the pointer in child order, or null.
     */
    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (Object child : children()) {
            if (child instanceof AbstractSliderButton slider
                    && slider.visible
                    && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (Object child : children()) {
            if (child instanceof AbstractWidget widget) {
                // Every widget is visible unless a drag is active, in which case only the dragged
                // slider is.
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    /**
     * Half-open rectangle test on the widget's bounds; a null or hidden widget never counts.
     */
    private boolean pointerOver(AbstractWidget widget, int mouseX, int mouseY) {
        return widget != null
                && widget.visible
                && mouseX >= widget.getX()
                && mouseX < widget.getX() + widget.getWidth()
                && mouseY >= widget.getY()
                && mouseY < widget.getY() + widget.getHeight();
    }

    @Override
    public void onClose() {
        // Pending slider edits are saved before returning to the parent screen.
        flushDirty();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        // Undo shortcut: reverts the last config change and rebuilds the widgets
        if (event.key() == 90 && (event.modifiers() & 2) != 0) {
            // After a successful undo the pending edits no longer apply, so dirty is cleared
            // without saving, and init rebuilds the widgets so the sliders and toggle show the
            // restored values.
            if (AtmosphericsClient.undoLastConfigChange()) {
                dirty = false;
                clearWidgets();
                init();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Maps the normalised slider value from 0 to 1 onto a distance range, -100 to 256 for start
     * and 1 to 1000 for end; for example, a start slider at 0.5 reads -100 + 0.5 × 356 = 78.
     */
    private final class GlobalFogSlider extends UiSlider {
        private final boolean start;
        private final double min;
        private final double max;

        private GlobalFogSlider(int x, int y, int width, boolean start) {
            super(x, y, width, 45, Component.empty(), 0.0D);
            this.start = start;
            this.min = start ? -100.0D : 1.0D;
            this.max = start ? 256.0D : 1000.0D;
            // The initial position comes from the config, converted by setCurrentValue.
            setCurrentValue(start ? config.globalFogStartDistance : config.globalFogEndDistance);
            setRowValueText(true);
        }

        @Override
        protected void updateMessage() {
            String key = start
                    ? "screen.ambientfog.start.label.slider"
                    : "screen.ambientfog.end.label.slider";
            // The label shows the distance rounded to a whole number.
            setMessage(Component.translatable(key, Integer.toString((int) Math.round(getCurrentValue()))));
        }

        @Override
        protected void applyValue() {
            // updateDistance may also reposition the end slider; this slider's own label is
            // refreshed afterwards.
            updateDistance(start, getCurrentValue());
            updateMessage();
        }

        private double getCurrentValue() {
            return min + value * (max - min);
        }

        private void setCurrentValue(double next) {
            // Out-of-range distances are clamped, so an end of 1500 gives a value of 1.0, which
            // reads back as 1000.
            value = Mth.clamp((next - min) / (max - min), 0.0D, 1.0D);
            updateMessage();
        }
    }
}
