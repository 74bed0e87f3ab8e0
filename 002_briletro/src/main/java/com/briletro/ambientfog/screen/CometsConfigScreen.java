/*
 * Lets the player edit comet settings from a settings screen: an on/off toggle, a colour preset
 * that cycles through four values, and five numeric settings that each pair a slider with a text
 * field. Every edit goes through comets(), which creates the settings object if needed and
 * sanitizes it, and then through saveLive, which saves the config at once. The slider and its
 * field feed each other, and the updatingSliderFields flag stops each update from echoing back.
 * Pressing the left button on a slider hides every other widget and the panel until the button is
 * released.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;
import com.briletro.ambientfog.config.CometSettings;
import com.briletro.ambientfog.config.FogConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CometsConfigScreen extends Screen {
    private final Screen parent;
    private final FogConfig config;

    /**
     * Message shown in the bar at the bottom of the screen; nothing is drawn while its text is
     * empty.
     */
    private Component status = Component.empty();
    /**
     * Set while code writes into a value field, so that field's responder does not send the text
     * back into its slider.
     */
    private boolean updatingSliderFields;
    private boolean dirty;
    /**
     * Holds true from a left press on a slider until the left button is released; rendering then
     * shows only activeDraggedSlider.
     */
    private boolean hideUiWhileSliderDrag;
    private net.minecraft.client.gui.components.AbstractSliderButton activeDraggedSlider;

    private net.minecraft.client.gui.components.Button colorPresetButton;
    private net.minecraft.client.gui.components.AbstractSliderButton countSlider;
    private net.minecraft.client.gui.components.AbstractSliderButton rateSlider;
    private net.minecraft.client.gui.components.AbstractSliderButton speedSlider;
    private net.minecraft.client.gui.components.AbstractSliderButton tailSlider;
    private net.minecraft.client.gui.components.AbstractSliderButton brightnessSlider;
    private net.minecraft.client.gui.components.EditBox countField;
    private net.minecraft.client.gui.components.EditBox rateField;
    private net.minecraft.client.gui.components.EditBox speedField;
    private net.minecraft.client.gui.components.EditBox tailField;
    private net.minecraft.client.gui.components.EditBox brightnessField;

    public CometsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.comets.title"));
        this.parent = parent;
        this.config = AmbientFogClient.getConfig();
    }

    @Override
    protected void init() {
        // Clears the widget list and every widget reference, so calling init again builds the
        // layout from nothing and keeps no stale widgets.
        clearWidgets();
        countSlider = null;
        rateSlider = null;
        speedSlider = null;
        tailSlider = null;
        brightnessSlider = null;
        countField = null;
        rateField = null;
        speedField = null;
        tailField = null;
        brightnessField = null;
        colorPresetButton = null;

        int contentWidth = 330;
        int left = (this.width - contentWidth) / 2;
        // Centres a block about 220 pixels tall, but never less than 12 pixels from the top on
        // short windows.
        int y = Math.max(12, (this.height - 220) / 2);
        // Width of the two side-by-side buttons with a 6 pixel gap between them: (330 - 6) / 2 =
        // 162.
        int half = (contentWidth - 6) / 2;

        CometSettings c = comets();
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(toggleLabel(c.enabled), b -> {
            c.enabled = !c.enabled;
            c.sanitize();
            b.setMessage(toggleLabel(c.enabled));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;

        colorPresetButton = addRenderableWidget(net.minecraft.client.gui.components.Button.builder(gradientLabel(c.colorPreset), b -> {
            CometSettings settings = comets();
            // Cycles the preset through 0, 1, 2, 3 and back to 0; gradientLabel names the same
            // four values.
            settings.colorPreset = (settings.colorPreset + 1) % 4;
            settings.sanitize();
            b.setMessage(gradientLabel(settings.colorPreset));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;

        // 330 / 10 = 33, which lies inside the 24..36 clamp, so each field is 33 wide and each
        // slider starts 39 pixels right of left and is 291 wide.
        int sliderFieldW = Math.max(24, Math.min(36, contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        countField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        // Seven characters is enough for any value these ranges can show, such as "24" or "3.00".
        countField.setMaxLength(7);
        // Count is the only integer slider (last argument true), so its label shows a whole number
        // and typed input is rounded before use.
        countSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 1.0, 24.0, c.maxConcurrent, "screen.ambientfog.comets.count", true) {
            @Override
            protected void onValueChanged(double value) {
                comets().maxConcurrent = (int) Math.round(value);
            }
        });
        ((CometSlider) countSlider).setValueField(countField);
        // Typing in the field moves the slider, unless the text was written by the code itself
        // while the guard was set.
        countField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((CometSlider) countSlider).applyFromField(v);
            }
        });
        y += 24;

        rateField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        rateField.setMaxLength(7);
        rateSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.3, 3.0, c.spawnRate, "screen.ambientfog.comets.rate", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().spawnRate = (float) value;
            }
        });
        ((CometSlider) rateSlider).setValueField(rateField);
        rateField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((CometSlider) rateSlider).applyFromField(v);
            }
        });
        y += 24;

        speedField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        speedField.setMaxLength(7);
        speedSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.4, 1.0, c.speed, "screen.ambientfog.comets.speed", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().speed = (float) value;
            }
        });
        ((CometSlider) speedSlider).setValueField(speedField);
        speedField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((CometSlider) speedSlider).applyFromField(v);
            }
        });
        y += 24;

        tailField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        tailField.setMaxLength(7);
        tailSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.5, 3.0, c.tailLength, "screen.ambientfog.comets.tail", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().tailLength = (float) value;
            }
        });
        ((CometSlider) tailSlider).setValueField(tailField);
        tailField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((CometSlider) tailSlider).applyFromField(v);
            }
        });
        y += 24;

        brightnessField = addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        brightnessField.setMaxLength(7);
        brightnessSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.2, 1.0, c.brightness, "screen.ambientfog.comets.brightness", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().brightness = (float) value;
            }
        });
        ((CometSlider) brightnessSlider).setValueField(brightnessField);
        brightnessField.setResponder(v -> {
            if (!updatingSliderFields) {
                ((CometSlider) brightnessSlider).applyFromField(v);
            }
        });
        y += 28;

        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.translatable("gui.done"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(half, 20).build());
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            CometSettings settings = comets();
            // Restores only the five slider values; the enabled toggle and the colour preset keep
            // their current settings.
            settings.maxConcurrent = 5;
            settings.spawnRate = 1.0f;
            settings.speed = 1.0f;
            settings.tailLength = 2.0f;
            settings.brightness = 1.0f;
            settings.sanitize();
            // Each slider is moved to match the restored value, and setCurrentValue also rewrites
            // its label and value field.
            if (countSlider instanceof CometSlider comet) {
                comet.setCurrentValue(settings.maxConcurrent);
            }
            if (rateSlider instanceof CometSlider comet) {
                comet.setCurrentValue(settings.spawnRate);
            }
            if (speedSlider instanceof CometSlider comet) {
                comet.setCurrentValue(settings.speed);
            }
            if (tailSlider instanceof CometSlider comet) {
                comet.setCurrentValue(settings.tailLength);
            }
            if (brightnessSlider instanceof CometSlider comet) {
                comet.setCurrentValue(settings.brightness);
            }
            saveLive(true);
            status = Component.translatable("screen.ambientfog.status.reset_param");
        }).pos(left + half + 6, y).size(half, 20).build());
        y += 24;

        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(contentWidth, 20).build());
    }

    /**
     * Creates the settings the first time they are needed and sanitizes them on every call, so
     * every handler reads settings that are already sanitized.
     */
    private CometSettings comets() {
        if (config.comets == null) {
            config.comets = new CometSettings();
        }
        config.comets.sanitize();
        return config.comets;
    }

    /**
     * Writes the config file on every call, whether it comes from a slider drag, a typed value or
     * a button, then clears dirty again.
     */
    private void saveLive(boolean persist) {
        comets().sanitize();
        this.markDirty();
        AmbientFogClient.saveConfig();
        this.dirty = false;
        status = Component.translatable("screen.ambientfog.status.applied", "comets");
    }

    private Component toggleLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.comets.enabled.on" : "screen.ambientfog.comets.enabled.off")
                .copy().withColor(enabled ? 0x55FF55 : 0xFF5555);
    }

    private Component gradientLabel(int preset) {
        // Preset 0, and any value outside 1..3, falls to the orange-red default.
        Component modeText = switch (preset) {
            case 1 -> Component.translatable("screen.ambientfog.comets.gradient.blue_cyan").copy().withColor(0xFF67C8FF);
            case 2 -> Component.translatable("screen.ambientfog.comets.gradient.white").copy().withColor(0xFFF2F2F2);
            case 3 -> Component.translatable("screen.ambientfog.comets.gradient.mixed").copy().withColor(0xFFFF73C8);
            default -> Component.translatable("screen.ambientfog.comets.gradient.orange_red").copy().withColor(0xFFFF8A3A);
        };
        return Component.translatable("screen.ambientfog.comets.gradient", modeText);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        updateWidgetVisibilityForSliderDrag();
        // The panel and its header are drawn unless a slider drag is in progress.
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        UiStyle.PanelBounds panel = showChrome
                ? UiStyle.drawAutoPanel(context, this.children(), 14, 360, 0)
                : null;
        super.extractRenderState(context, mouseX, mouseY, delta);
        // Called after the widgets are drawn, so the highlights appear on top of them.
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        if (showChrome) {
            UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
        }
        // While a drag is in progress the status bar is not drawn either, leaving only the dragged
        // slider on screen.
        if (hideUiWhileSliderDrag) {
            return;
        }
        if (!status.getString().isEmpty()) {
            // Uses the same centred 330-pixel column as init, so the bar lines up with the widgets
            // above it.
            int left = (this.width - 330) / 2;
            int statusY = this.height - 16;
            context.fill(left, statusY - 2, left + 330, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, this.font, status, left + 165, statusY, 0xFFFFFFFF);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent click, boolean keyboardModifier) {
        // Only visible sliders are hit-tested, so a press on a slider that is hidden during a drag
        // is ignored.
        net.minecraft.client.gui.components.AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent click) {
        // Any left-button release ends drag mode, even one that did not begin on a slider.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            // Writes any edits that are still unsaved once the drag ends.
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    private net.minecraft.client.gui.components.AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.children()) {
            if (child instanceof net.minecraft.client.gui.components.AbstractSliderButton slider
                    && slider.visible
                    && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (net.minecraft.client.gui.components.events.GuiEventListener child : this.children()) {
            if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) {
                // When no drag is in progress, every widget is made visible again; during a drag,
                // only the dragged slider stays visible.
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false, so the game is not paused while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Writes any unsaved edits before returning to the parent screen.
        flushDirty();
        Minecraft.getInstance().setScreen(parent);
    }

    private void markDirty() {
        dirty = true;
    }

    private void flushDirty() {
        if (!dirty) {
            return;
        }
        AmbientFogClient.saveConfig();
        dirty = false;
    }

    /**
     * Turns typed text into a slider value. Blank or unreadable text returns the fallback, which
     * callers pass as the slider's current value. Commas become dots, so "2,5" gives 2.5. This
     * also lets text that String.format wrote with a comma decimal separator be read back. For
     * count, "30" is clamped to 24 and "3.6" rounds to 4.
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

    private void setSliderFieldText(net.minecraft.client.gui.components.EditBox field, String text) {
        // Skips a null field, which happens while the slider is being built and before
        // setValueField runs. It also skips while the guard is set, so a value being typed is
        // never rewritten under the cursor.
        if (field == null || updatingSliderFields) {
            return;
        }
        // Suppresses the field responder so the programmatic update doesn't feed back into the slider
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * The base class stores the position as a fraction from 0 to 1 in value; this class maps that
     * fraction to and from the min..max range the user sees.
     */
    private abstract class CometSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean integer;
        private net.minecraft.client.gui.components.EditBox valueField;

        protected CometSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean integer) {
            // The base class receives the normalized fraction; for example, rate 1.0 in 0.3..3.0
            // becomes 0.7 / 2.7 ≈ 0.259.
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.integer = integer;
            // The label is built only after min, max and key are assigned, because getCurrentValue
            // and the translation key both depend on them.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // Count shows a rounded integer and every other setting shows two decimals, for
            // example "1.00".
            String valueText = integer ? Integer.toString((int) Math.round(current)) : String.format("%.2f", current);
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            // Runs when the user moves the slider. Its order matters: the new value is written to
            // the settings, then saved after sanitizing, then the label and field are refreshed.
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private void setValueField(net.minecraft.client.gui.components.EditBox field) {
            valueField = field;
            // Fills the field with the slider's current value as soon as the two are linked.
            updateMessage();
        }

        private void applyFromField(String text) {
            boolean fractional = !integer;
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            // Pushes the parsed value into the slider. The guard keeps updateMessage from
            // rewriting the field while the user is still typing, so only the label refreshes.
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

        private double getCurrentValue() {
            // Maps the fraction back to the range; for example, 0.174 on the count slider (1..24)
            // gives 1 + 0.174 × 23 ≈ 5.0, which the label rounds to 5.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            // Refreshes the label and field straight away, because setting value directly does not
            // trigger any update of its own.
            value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // A range with no width, or a reversed one, would divide by zero or by a negative, so
            // the slider is put at 0 instead.
            if (max <= min) {
                return 0.0;
            }
            return Mth.clamp((current - min) / (max - min), 0.0, 1.0);
        }

        /**
         * Each anonymous subclass in init uses this hook to write the new value into its own field
         * of the comet settings.
         */
        protected abstract void onValueChanged(double value);
    }
}
