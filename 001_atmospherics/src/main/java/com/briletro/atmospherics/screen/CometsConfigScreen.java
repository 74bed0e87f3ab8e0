/*
 * Edits the comet settings in the shared config through an on/off toggle, a color-preset cycle
 * button, and five rows that each pair a small text box with a slider (count, spawn rate, speed,
 * tail length, flight angle), plus done, reset and exit buttons. Every read goes through comets(),
 * which creates the settings if absent and sanitizes them, and every change goes through saveLive,
 * which saves the config immediately. In each row the slider rewrites its box's text and typing in
 * the box moves the slider, with the updatingSliderFields flag keeping the two from feeding back
 * into each other. While the left button drags a slider, all other widgets, the panel and the
 * status line are hidden; releasing the button restores them and calls flushDirty.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

public final class CometsConfigScreen extends AbstractConfigScreen {
    /**
     * The config reference is taken once, when the screen is constructed.
     */
    private final FogConfig config = Atmospherics.getConfig();

    private Button colorPresetButton;
    private AbstractSliderButton countSlider;
    private AbstractSliderButton rateSlider;
    private AbstractSliderButton speedSlider;
    private AbstractSliderButton tailSlider;
    private AbstractSliderButton flightAngleSlider;
    private EditBox countField;
    private EditBox rateField;
    private EditBox speedField;
    private EditBox tailField;
    private EditBox flightAngleField;
    private boolean updatingSliderFields;
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;

    public CometsConfigScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.comets.title"));
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the widgets and the fields pointing at them are
        // cleared before being rebuilt.
        clearWidgets();
        countSlider = null;
        rateSlider = null;
        speedSlider = null;
        tailSlider = null;
        flightAngleSlider = null;
        countField = null;
        rateField = null;
        speedField = null;
        tailField = null;
        flightAngleField = null;
        colorPresetButton = null;
        int contentWidth = 330;
        int left = (width - contentWidth) / 2;
        // Centres a block about 244 px tall vertically, but never less than 12 px from the top.
        int y = Math.max(12, (height - 244) / 2);
        int half = (contentWidth - 6) / 2;
        CometSettings cometSettings = comets();
        addRenderableWidget(Button.builder(toggleLabel(cometSettings.enabled), b -> {
            cometSettings.enabled = !cometSettings.enabled;
            // Sanitizing after the flip keeps the settings normalized before the label is
            // refreshed and the config saved.
            cometSettings.sanitize();
            b.setMessage(toggleLabel(cometSettings.enabled));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;

        colorPresetButton = addRenderableWidget(Button.builder(gradientLabel(cometSettings.colorPreset), b -> {
            CometSettings settings = comets();
            // Cycles the preset through 0, 1, 2, 3 and back to 0.
            settings.colorPreset = (settings.colorPreset + 1) % 4;
            settings.sanitize();
            b.setMessage(gradientLabel(settings.colorPreset));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;

        // With a 330 px content width this gives 330 / 10 = 33 (within 24..36), so each slider
        // starts at left + 39 and is 291 px wide.
        int sliderFieldW = Math.max(24, Math.min(36, contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        countField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        countField.setMaxLength(7);
        // The count slider runs in integer mode over 1..24.
        countSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 1.0D, 24.0D, cometSettings.maxConcurrent,
                "screen.ambientfog.comets.count", true) {
            @Override
            protected void onValueChanged(double value) {
                comets().maxConcurrent = (int) Math.round(value);
            }
        });
        ((CometSlider) countSlider).setValueField(countField);
        countField.setResponder(v -> {
            // Text written by setSliderFieldText or during applyFromField arrives with the flag
            // set and is ignored, so only typed input moves the slider.
            if (!updatingSliderFields) ((CometSlider) countSlider).applyFromField(v);
        });
        y += 24;

        rateField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        rateField.setMaxLength(7);
        rateSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.3D, 3.0D, cometSettings.spawnRate,
                "screen.ambientfog.comets.rate", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().spawnRate = (float) value;
            }
        });
        ((CometSlider) rateSlider).setValueField(rateField);
        rateField.setResponder(v -> {
            if (!updatingSliderFields) ((CometSlider) rateSlider).applyFromField(v);
        });
        y += 24;

        speedField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        speedField.setMaxLength(7);
        speedSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.25D, 3.0D, cometSettings.speed,
                "screen.ambientfog.comets.speed", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().speed = (float) value;
            }
        });
        ((CometSlider) speedSlider).setValueField(speedField);
        speedField.setResponder(v -> {
            if (!updatingSliderFields) ((CometSlider) speedSlider).applyFromField(v);
        });
        y += 24;

        tailField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        tailField.setMaxLength(7);
        tailSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.5D, 3.0D, cometSettings.tailLength,
                "screen.ambientfog.comets.tail", false) {
            @Override
            protected void onValueChanged(double value) {
                comets().tailLength = (float) value;
            }
        });
        ((CometSlider) tailSlider).setValueField(tailField);
        tailField.setResponder(v -> {
            if (!updatingSliderFields) ((CometSlider) tailSlider).applyFromField(v);
        });
        y += 24;

        flightAngleField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
        flightAngleField.setMaxLength(7);
        // The flight angle spans −180..180 in integer mode, so the label and the box show whole
        // degrees.
        flightAngleSlider = addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, -180.0D, 180.0D,
                cometSettings.flightAngle, "screen.ambientfog.comets.flight_angle", true) {
            @Override
            protected void onValueChanged(double value) {
                // Stored as a float but rounded to whole degrees, matching the integer display.
                comets().flightAngle = (float) Math.round(value);
            }
        });
        ((CometSlider) flightAngleSlider).setValueField(flightAngleField);
        flightAngleField.setResponder(v -> {
            if (!updatingSliderFields) ((CometSlider) flightAngleSlider).applyFromField(v);
        });
        // Leaves 4 px of extra space before the bottom button row.
        y += 28;

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            CometSettings settings = comets();
            // Reset only parameter values, keep mode/toggle
            settings.maxConcurrent = 5;
            settings.spawnRate = 1.0F;
            settings.speed = 1.0F;
            settings.tailLength = 2.0F;
            // Brightness is reset here even though no widget on this screen edits it.
            settings.brightness = 1.0F;
            settings.flightAngle = 45.0F;
            settings.sanitize();
            // setCurrentValue moves each slider and, through updateMessage, rewrites its box, but
            // it doesn't call onValueChanged, so the values assigned above are left untouched. The
            // instanceof checks also skip any slider that is null.
            if (countSlider instanceof CometSlider s) s.setCurrentValue(settings.maxConcurrent);
            if (rateSlider instanceof CometSlider s) s.setCurrentValue(settings.spawnRate);
            if (speedSlider instanceof CometSlider s) s.setCurrentValue(settings.speed);
            if (tailSlider instanceof CometSlider s) s.setCurrentValue(settings.tailLength);
            if (flightAngleSlider instanceof CometSlider s) s.setCurrentValue(settings.flightAngle);
            saveLive(true);
            // Set after saveLive so the reset message replaces the "applied" status that saveLive
            // just wrote.
            status = Component.translatable("screen.ambientfog.status.reset_param");
        }).pos(left + half + 6, y).size(half, 20).build());
        y += 24;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
                .pos(left, y).size(contentWidth, 20).build());
    }

    /**
     * Creates the settings on first use and sanitizes them on every call, so callers always
     * receive a normalized object.
     */
    private CometSettings comets() {
        if (config.comets == null) {
            config.comets = new CometSettings();
        }
        config.comets.sanitize();
        return config.comets;
    }

    private void saveLive(boolean persist) {
        comets().sanitize();
        // The change has already been saved, so the dirty flag is cleared right after markDirty
        // and saveConfig, and the status names comets as applied.
        markDirty();
        Atmospherics.saveConfig();
        dirty = false;
        status = Component.translatable("screen.ambientfog.status.applied", "comets");
    }

    private Component toggleLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.comets.enabled.on" : "screen.ambientfog.comets.enabled.off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private Component gradientLabel(int preset) {
        // Presets 1 to 3 have their own labels; 0 and any other value fall through to the
        // orange-red default.
        MutableComponent modeText = switch (preset) {
            case 1 -> Component.translatable("screen.ambientfog.comets.gradient.blue_cyan")
                    .withStyle(style -> style.withColor(0xFF67C8FF));
            case 2 -> Component.translatable("screen.ambientfog.comets.gradient.white")
                    .withStyle(style -> style.withColor(0xFFF2F2F2));
            case 3 -> Component.translatable("screen.ambientfog.comets.gradient.mixed")
                    .withStyle(style -> style.withColor(0xFFFF73C8));
            default -> Component.translatable("screen.ambientfog.comets.gradient.orange_red")
                    .withStyle(style -> style.withColor(0xFFFF8A3A));
        };
        return Component.translatable("screen.ambientfog.comets.gradient", modeText);
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed every frame from the drag state before anything is drawn.
        updateWidgetVisibilityForSliderDrag();
        // The panel and header are drawn except while a slider is actively being dragged.
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        UiStyle.PanelBounds panel = showChrome ? UiStyle.drawAutoPanel(context, children(), 14, 360, 0) : null;
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        if (showChrome) {
            UiStyle.drawPanelHeader(context, font, panel, title, null);
        }
        if (!hideUiWhileSliderDrag && !status.getString().isEmpty()) {
            // The status strip reuses the 330 px content width from init, centred at left + 165,
            // 16 px above the bottom edge.
            int left = (width - 330) / 2;
            int statusY = height - 16;
            context.fill(left, statusY - 2, left + 330, statusY + 10, 0xAA000000);
            UiStyle.drawCenteredTextWithShadow(context, font, status, left + 165, statusY, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
        // The hit test runs before the click is passed on, so drag mode is set before the slider
        // reacts.
        AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
        if (button == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.atmospherics$mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
        // Any left-button release ends drag mode and flushes pending changes, even if no slider
        // was being dragged.
        if (button == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.atmospherics$mouseReleased(mouseX, mouseY, button);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            // Only visible sliders are hit-tested, and the first match in child order wins.
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                // While dragging, only the dragged slider stays visible and every other widget is
                // hidden.
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    // ── Textbox slider helpers ───────────────────────────────────────────────

    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        // A null or blank box returns the fallback (the current value), so clearing the box leaves
        // the slider where it is.
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            // A comma is accepted as the decimal separator: "1,5" parses as 1.5. In integer mode
            // "7.6" rounds to 8, an out-of-range count such as "99" clamps to 24, and unparsable
            // text returns the fallback.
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
        // Skips a missing box, and also skips while applyFromField holds the flag, so the user's
        // typed text isn't overwritten.
        if (field == null || updatingSliderFields) {
            return;
        }
        // The flag stays set while setValue runs so the box's responder ignores this programmatic
        // change.
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Maps the slider's 0..1 position linearly onto [min, max]; each anonymous subclass supplies
     * onValueChanged to write its own config field.
     */
    private abstract class CometSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean integer;
        private EditBox valueField;

        protected CometSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean integer) {
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.integer = integer;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // Fractional values are formatted without an explicit Locale, so the text may use a
            // comma, which parseSliderField also accepts.
            String valueText = integer ? Integer.toString((int) Math.round(current)) : String.format("%.2f", current);
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            onValueChanged(getCurrentValue());
            // The config is saved on every drag step; the drag state itself is handled by the
            // screen's mouse handlers.
            saveLive(false);
            updateMessage();
        }

        protected abstract void onValueChanged(double value);

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        private void applyFromField(String text) {
            boolean fractional = !integer;
            // If parsing fails, the fallback is the slider's current value, so bad text changes
            // nothing.
            double next = parseSliderField(text, getCurrentValue(), min, max, fractional);
            // The flag keeps the typed text in the box while the slider and label follow it.
            updatingSliderFields = true;
            try {
                setCurrentValue(next);
                // Passes getCurrentValue rather than next, so the config receives the value as
                // mapped back from the slider position.
                onValueChanged(getCurrentValue());
                saveLive(false);
                updateMessage();
            } finally {
                updatingSliderFields = false;
            }
        }

        private double getCurrentValue() {
            // For the spawn-rate slider (0.3..3.0), position 0.5 gives 0.3 + 0.5 × 2.7 = 1.65.
            return Mth.clamp(min + value * (max - min), min, max);
        }

        private void setCurrentValue(double current) {
            value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // A degenerate range returns position 0 instead of dividing by zero.
            if (max <= min) {
                return 0.0D;
            }
            // A flight angle of 45 in −180..180 gives (45 + 180) / 360 = 0.625.
            return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
        }
    }
}
