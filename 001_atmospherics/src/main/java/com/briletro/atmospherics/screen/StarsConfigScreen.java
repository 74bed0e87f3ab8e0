/*
 * Builds the star settings screen, with Day and Night tabs that each show four slider rows
 * (amount, brightness, twinkle, size), each slider paired with a text field; the Day tab also adds
 * a day-stars toggle. The stored StarsSettings are copied into local fields once, and edits go to
 * whichever set the current mode selects. saveLive writes every value back: slider and field edits
 * only mark the config dirty, while the toggle saves at once. Releasing the left mouse button
 * flushes pending changes, and while a slider is dragged every other widget and the panel are
 * hidden. The updatingSliderFields flag stops field responders from feeding text written by the
 * code back into the sliders.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class StarsConfigScreen extends AbstractConfigScreen {
    /**
     * Upper bound for the text field width; in init it is also limited to a tenth of the content
     * width, so with 330 the fields end up 33 wide.
     */
    private static final int STARS_SLIDER_FIELD_WIDTH = 36;
    private static final int STARS_SLIDER_GAP = 6;

    private final FogConfig config;
    private float amount;
    private float brightness;
    private float twinkle;
    private float size;
    private float dayAmount;
    private float dayBrightness;
    private float dayTwinkle;
    private float daySize;
    private boolean dayStars;
    /**
     * Makes the copy from config happen only once, so init running again on a tab switch or resize
     * keeps edits made here.
     */
    private boolean stateLoaded;
    private Mode mode = Mode.NIGHT;
    /**
     * Set by a left click on a visible slider and cleared on any left release; render and the
     * visibility pass read it together with activeDraggedSlider.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    /**
     * True while code, not the user, writes a field's text; every field responder returns early
     * while it is set.
     */
    private boolean updatingSliderFields;
    private AbstractSliderButton amountSlider;
    private AbstractSliderButton brightnessSlider;
    private AbstractSliderButton twinkleSlider;
    private AbstractSliderButton sizeSlider;
    private EditBox amountField;
    private EditBox brightnessField;
    private EditBox twinkleField;
    private EditBox sizeField;

    public StarsConfigScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.stars.title"));
        this.config = Atmospherics.getConfig();
    }

    @Override
    protected void init() {
        // init is also called from the tab buttons, so old widgets are removed and the slider and
        // field references are reset before the layout is rebuilt for the new mode.
        clearWidgets();
        loadStateIfNeeded();
        amountSlider = null;
        brightnessSlider = null;
        twinkleSlider = null;
        sizeSlider = null;
        amountField = null;
        brightnessField = null;
        twinkleField = null;
        sizeField = null;
        int contentWidth = 330;
        int left = (width - contentWidth) / 2;
        // Centers the block vertically but never above 12 pixels from the top; for example, a
        // height of 240 gives y = 16.
        int y = Math.max(12, (height - 208) / 2);
        // Two buttons of 162 with a 6-pixel gap fill the 330-wide row.
        int half = (contentWidth - 6) / 2;

        // Switching tabs only changes mode and rebuilds, so the sliders are recreated with the
        // values of the chosen mode.
        Button dayTab = addRenderableWidget(Button.builder(tabLabel(Mode.DAY), b -> {
            mode = Mode.DAY;
            init();
        }).pos(left, y).size(half, 20).build());
        // The tab for the current mode is disabled, which marks it as the selected one.
        dayTab.active = mode != Mode.DAY;
        Button nightTab = addRenderableWidget(Button.builder(tabLabel(Mode.NIGHT), b -> {
            mode = Mode.NIGHT;
            init();
        }).pos(left + half + 6, y).size(half, 20).build());
        nightTab.active = mode != Mode.NIGHT;
        y += 24;

        // max(24, min(36, 33)) = 33, so the slider starts at left + 39 and is 291 wide.
        int sliderFieldW = Math.max(24, Math.min(STARS_SLIDER_FIELD_WIDTH, contentWidth / 10));
        int sliderX = left + sliderFieldW + STARS_SLIDER_GAP;
        int sliderW = contentWidth - sliderFieldW - STARS_SLIDER_GAP;

        // The night amount has a floor of 4, the same floor that setCurrentAmount and saveLive
        // enforce, so the slider can't show a value that would be raised anyway.
        double amountMin = mode == Mode.DAY ? 0.0D : 4.0D;
        amountField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        amountField.setMaxLength(7);
        // The constructor calls updateMessage before any field is attached, so setSliderFieldText
        // skips the null field; setValueField below fills the field afterwards.
        amountSlider = addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, amountMin, 1500.0D, currentAmount(), "screen.ambientfog.stars.amount") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentAmount((float) value);
            }
        });
        ((StarsSlider) amountSlider).setValueField(amountField);
        // Typing in the field drives the slider, and text written by updateMessage is ignored
        // because the flag is set at that moment.
        amountField.setResponder(value -> {
            if (updatingSliderFields) {
                return;
            }
            ((StarsSlider) amountSlider).applyFromField(value);
        });
        y += 24;

        brightnessField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        brightnessField.setMaxLength(7);
        brightnessSlider = addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0D, 2.0D, currentBrightness(), "screen.ambientfog.stars.brightness") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentBrightness((float) value);
            }
        });
        ((StarsSlider) brightnessSlider).setValueField(brightnessField);
        brightnessField.setResponder(value -> {
            if (updatingSliderFields) {
                return;
            }
            ((StarsSlider) brightnessSlider).applyFromField(value);
        });
        y += 24;

        twinkleField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        twinkleField.setMaxLength(7);
        twinkleSlider = addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0D, 1.0D, currentTwinkle(), "screen.ambientfog.stars.twinkle") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentTwinkle((float) value);
            }
        });
        ((StarsSlider) twinkleSlider).setValueField(twinkleField);
        twinkleField.setResponder(value -> {
            if (updatingSliderFields) {
                return;
            }
            ((StarsSlider) twinkleSlider).applyFromField(value);
        });
        y += 24;

        sizeField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        sizeField.setMaxLength(7);
        sizeSlider = addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.5D, 3.0D, currentSize(), "screen.ambientfog.stars.size") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentSize((float) value);
            }
        });
        ((StarsSlider) sizeSlider).setValueField(sizeField);
        sizeField.setResponder(value -> {
            if (updatingSliderFields) {
                return;
            }
            ((StarsSlider) sizeSlider).applyFromField(value);
        });
        y += 24;

        if (mode == Mode.DAY) {
            // The toggle saves straight away (persist true) instead of waiting for a mouse release
            // to flush.
            addRenderableWidget(Button.builder(dayStarsLabel(dayStars), b -> {
                dayStars = !dayStars;
                b.setMessage(dayStarsLabel(dayStars));
                saveLive(true);
            }).pos(left, y).size(contentWidth, 20).build());
            y += 24;
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .pos(left, y).size(half, 20).build());
        // Goes straight back to the parent screen without running onClose.
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left + half + 6, y).size(half, 20).build());
    }

    /**
     * Creates the settings object if the config has none and sanitizes it on every call, so
     * callers always get a non-null, sanitized instance.
     */
    private StarsSettings stars() {
        if (config.stars == null) {
            config.stars = new StarsSettings();
        }
        config.stars.sanitize();
        return config.stars;
    }

    private void loadStateIfNeeded() {
        if (stateLoaded) {
            return;
        }
        StarsSettings s = stars();
        amount = s.amount;
        brightness = s.brightness;
        twinkle = s.twinkle;
        size = s.size;
        dayAmount = s.dayAmount;
        dayBrightness = s.dayBrightness;
        dayTwinkle = s.dayTwinkle;
        daySize = s.daySize;
        dayStars = s.dayStars;
        stateLoaded = true;
    }

    private Component dayStarsLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.stars.day.on" : "screen.ambientfog.stars.day.off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private Component tabLabel(Mode tabMode) {
        return Component.translatable(tabMode == Mode.DAY ? "screen.ambientfog.mode.day" : "screen.ambientfog.mode.night");
    }

    private float currentAmount() {
        return mode == Mode.DAY ? dayAmount : amount;
    }

    private void setCurrentAmount(float value) {
        // Night values below 4 are raised to 4; day values are stored unchanged.
        float clampedValue = mode == Mode.DAY ? value : Math.max(4.0F, value);
        if (mode == Mode.DAY) {
            dayAmount = clampedValue;
        } else {
            amount = clampedValue;
        }
    }

    private float currentBrightness() {
        return mode == Mode.DAY ? dayBrightness : brightness;
    }

    private void setCurrentBrightness(float value) {
        if (mode == Mode.DAY) {
            dayBrightness = value;
        } else {
            brightness = value;
        }
    }

    private float currentTwinkle() {
        return mode == Mode.DAY ? dayTwinkle : twinkle;
    }

    private void setCurrentTwinkle(float value) {
        if (mode == Mode.DAY) {
            dayTwinkle = value;
        } else {
            twinkle = value;
        }
    }

    private float currentSize() {
        return mode == Mode.DAY ? daySize : size;
    }

    private void setCurrentSize(float value) {
        if (mode == Mode.DAY) {
            daySize = value;
        } else {
            size = value;
        }
    }

    /**
     * Same as saveLive(true): the config is written immediately.
     */
    private void saveLive() {
        saveLive(true);
    }

    /**
     * All eight values and dayStars are written back whatever the current mode is, then sanitized.
     * With persist false the change is only marked dirty and is written by a later flushDirty, for
     * example on mouse release. Both paths request an instant apply of "stars" and update the
     * status line.
     */
    private void saveLive(boolean persist) {
        StarsSettings s = stars();
        s.amount = Math.max(4.0F, amount);
        s.brightness = brightness;
        s.twinkle = twinkle;
        s.size = size;
        s.dayAmount = dayAmount;
        s.dayBrightness = dayBrightness;
        s.dayTwinkle = dayTwinkle;
        s.daySize = daySize;
        s.dayStars = dayStars;
        s.sanitize();
        if (persist) {
            flushDirty();
            Atmospherics.saveConfig();
        } else {
            markDirty();
        }
        Atmospherics.markInstantApply("stars");
        status = Component.translatable("screen.ambientfog.status.applied", "stars");
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Visibility is worked out again each frame, before drawing, from the current drag state.
        updateWidgetVisibilityForSliderDrag();
        // The panel and header are hidden only while a slider is actually being dragged.
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        UiStyle.PanelBounds panel = showChrome ? UiStyle.drawAutoPanel(context, children(), 14, 360, 0) : null;
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        if (showChrome && panel != null) {
            UiStyle.drawPanelHeader(context, font, panel, title, (Component) null);
        }
        // The status bar is 330 wide and centered at left + 165, 16 pixels above the bottom edge;
        // it is not drawn while dragging.
        if (!hideUiWhileSliderDrag && !status.getString().isEmpty()) {
            int left = (width - 330) / 2;
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + 330, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, font, status, left + 165, statusY, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // The slider is found before the click is passed on, so hiding starts on the same click
        // that grabs the slider.
        AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
        if (button == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Any left release ends the drag hiding and writes out changes that saveLive(false) left
        // dirty during the drag.
        if (button == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            // Only visible sliders count, so widgets hidden during a drag can't be hit.
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                // With no drag every widget is visible; during a drag only the grabbed slider
                // stays visible.
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    /**
     * Blank or unparsable text returns the fallback (the slider's current value). A comma is
     * accepted as the decimal mark, and whole-number fields are rounded before clamping. Examples:
     * "1,25" for size gives 1.25, "12.6" for amount gives 13, and "abc" keeps the current value.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional) {
                value = Math.round(value);
            }
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setSliderFieldText(EditBox field, String text) {
        if (field == null || updatingSliderFields) {
            return;
        }
        // The flag is held only around setValue, so responders fired by this write do nothing.
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    private enum Mode {
        DAY,
        NIGHT
    }

    /**
     * Holds a normalized position from 0 to 1 in value and maps it linearly onto min to max;
     * subclasses decide where the resulting number is stored.
     */
    private abstract class StarsSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private EditBox valueField;

        protected StarsSlider(int x, int y, int width, int height, double min, double max, double current, String key) {
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            updateMessage();
        }

        protected void updateMessage() {
            double current = getCurrentValue();
            String valueText;
            // Only the amount slider shows whole numbers; the others show two decimals.
            if (isIntegerValue()) {
                valueText = Integer.toString((int) Math.round(current));
            } else {
                valueText = String.format("%.2f", current);
            }
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        /**
         * Runs when the user moves the slider: it stores the value for the current mode, marks the
         * config dirty without saving, then refreshes the label and the field.
         */
        protected void applyValue() {
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * Input is clamped to this slider's range and applied; the field keeps the typed text while
         * the label shows the clamped value. For example, 9 typed into brightness (0 to 2) applies 2.00.
         */
        private void applyFromField(String text) {
            boolean fractional = !isIntegerValue();
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            // With the flag set, the updateMessage calls below leave the field's text alone, and
            // the finally resets the flag even if saving throws.
            updatingSliderFields = true;
            try {
                setCurrentValue(next);
                onValueChanged(getCurrentValue());
                saveLive(false);
                updateMessage();
            } finally {
                updatingSliderFields = false;
            }
        }

        private boolean isIntegerValue() {
            return "screen.ambientfog.stars.amount".equals(key);
        }

        private double getCurrentValue() {
            // For example, the night amount slider (4 to 1500) at value 0.5 gives 4 + 0.5 × 1496 =
            // 752.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // A range with no width maps to position 0, so there is no division by zero.
            if (max <= min) {
                return 0.0D;
            }
            // For example, brightness 1.5 on a 0 to 2 range gives 0.75; values outside the range
            // are clamped to 0 or 1.
            return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
        }

        /**
         * Each slider created in init implements this to send the value to the setter for the
         * current mode.
         */
        protected abstract void onValueChanged(double value);
    }
}
