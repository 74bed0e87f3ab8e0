/*
 * Builds a settings screen with one row for the sun and one for the moon, each pairing a
 * texture-scale slider with a texture-rotation slider. init lays the widgets out from the top down
 * and records the y positions where render later draws the two colored section headings. Each
 * slider reads its starting position from the shared config when it is constructed. Each time it
 * moves, it writes the new value back to that config, saves it and calls markInstantApply. The
 * exit button and onClose both return to the parent screen.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.Atmospherics;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CelestialMenuScreen extends AbstractConfigScreen {
    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int SECTION_GAP = 30;
    private static final int TOP_CLEARANCE = 42;
    private static final int COLUMN_GAP = 8;

    private int sunHeaderY;
    private int moonHeaderY;

    public CelestialMenuScreen(Screen parent) {
        super(parent, Component.translatable("screen.ambientfog.celestial.title"));
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, so old widgets are cleared first to
        // avoid stacking duplicate sliders.
        clearWidgets();
        contentWidth = MENU_WIDTH;
        left = (width - contentWidth) / 2;

        // With the 300 px width and 8 px gap each column is (300 - 8) / 2 = 146 px, and the right
        // column starts at left + 154.
        int halfWidth = (contentWidth - COLUMN_GAP) / 2;
        int rightX = left + halfWidth + COLUMN_GAP;
        // The first header is never placed above y = 42, even when the tab anchor would put it
        // higher.
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(height));

        sunHeaderY = y;
        // The slider row sits 18 px below its heading, leaving room for the text that render draws
        // at the recorded y.
        y += 18;
        addRenderableWidget(new CelestialScaleSlider(left, y, halfWidth, true));
        addRenderableWidget(new CelestialRotationSlider(rightX, y, halfWidth, true));
        // The 30 px section gap puts the moon heading 30 px below the sun sliders, so the moon
        // sliders land 48 px below them.
        y += SECTION_GAP;

        moonHeaderY = y;
        y += 18;
        addRenderableWidget(new CelestialScaleSlider(left, y, halfWidth, false));
        addRenderableWidget(new CelestialRotationSlider(rightX, y, halfWidth, false));
        y += SECTION_GAP;

        addRenderableWidget(Button.builder(
                Component.translatable("screen.ambientfog.exit"),
                b -> Minecraft.getInstance().setScreen(parent)
        ).pos(left + 40, y).size(contentWidth - 80, BUTTON_HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The panel is drawn before super.render so the widgets paint on top of it, and its bounds
        // place the title header.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 340, 0);
        super.render(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, font, panel, title, null);

        UiStyle.drawTextWithShadow(
                context,
                font,
                Component.translatable("screen.ambientfog.celestial.section.sun"),
                left,
                sunHeaderY,
                0xFFFFDD99
        );
        UiStyle.drawTextWithShadow(
                context,
                font,
                Component.translatable("screen.ambientfog.celestial.section.moon"),
                left,
                moonHeaderY,
                0xFFB8CFFF
        );
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Maps the slider's 0..1 position linearly onto a texture scale from 0.25 to 3.0.
     */
    private final class CelestialScaleSlider extends AbstractSliderButton {
        private final boolean sun;

        private CelestialScaleSlider(int x, int y, int width, boolean sun) {
            super(x, y, width, BUTTON_HEIGHT, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float raw = sun ? Atmospherics.getConfig().sunTextureScale : Atmospherics.getConfig().moonTextureScale;
            // A zero or negative stored scale is treated as 1.0. For example, raw 0 becomes 1.0,
            // giving a slider position of 0.75 / 2.75 ≈ 0.27, while raw 5 clamps to 3.0, giving
            // position 1.
            float scale = Mth.clamp(raw <= 0.0F ? 1.0F : raw, 0.25F, 3.0F);
            value = (scale - 0.25F) / 2.75F;
            updateMessage();
        }

        private float currentScale() {
            // This is the inverse of syncFromConfig: position 0.5 gives 0.25 + 0.5 × 2.75 = 1.625.
            return Mth.clamp((float) (0.25D + value * 2.75D), 0.25F, 3.0F);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_scale" : "screen.ambientfog.extra.moon_scale";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentScale())));
        }

        @Override
        protected void applyValue() {
            float scale = currentScale();
            if (sun) {
                Atmospherics.getConfig().sunTextureScale = scale;
            } else {
                Atmospherics.getConfig().moonTextureScale = scale;
            }
            // The config is saved on every movement step, not only when the drag ends.
            Atmospherics.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    private final class CelestialRotationSlider extends AbstractSliderButton {
        private final boolean sun;

        private CelestialRotationSlider(int x, int y, int width, boolean sun) {
            super(x, y, width, BUTTON_HEIGHT, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float rotation = sun ? Atmospherics.getConfig().sunTextureRotation : Atmospherics.getConfig().moonTextureRotation;
            // A stored 450° normalizes to 90°, giving a slider position of 0.25.
            value = normalizeRotation(rotation) / 360.0D;
            updateMessage();
        }

        private float currentRotation() {
            // The far right end (position 1.0 → 360°) normalizes back to 0, so both ends of the
            // slider read 0.
            return normalizeRotation((float) (value * 360.0D));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "screen.ambientfog.extra.celestial_rotation",
                    String.format(Locale.ROOT, "%.0f", currentRotation())
            ));
        }

        @Override
        protected void applyValue() {
            float rotation = currentRotation();
            if (sun) {
                Atmospherics.getConfig().sunTextureRotation = rotation;
            } else {
                Atmospherics.getConfig().moonTextureRotation = rotation;
            }
            Atmospherics.saveConfig();
            markInstantApply();
            updateMessage();
        }

        private float normalizeRotation(float rotation) {
            // NaN or infinite rotations fall back to 0 instead of spreading through the modulo.
            if (!Float.isFinite(rotation)) {
                return 0.0F;
            }
            rotation %= 360.0F;
            // Java's % keeps the sign of the dividend, so −90 stays −90 after the modulo and is
            // shifted to 270 here.
            return rotation < 0.0F ? rotation + 360.0F : rotation;
        }
    }
}
