/*
 * Builds a Minecraft client settings screen with sliders for sun and moon texture size and bloom,
 * plus buttons that hand control back to the parent FogConfigScreen. init lays the widgets out in
 * rows that descend from a top anchor. Each slider reads its starting position from the shared
 * AmbientFogClient config when it is constructed. On every move it writes the value back, saves
 * the config, and marks the sky and the player's current biome for instant apply. Rendering
 * refreshes the button labels first, so the sunset button's colour pulses over time.
 */
package com.briletro.ambientfog.screen;

import com.briletro.ambientfog.AmbientFogClient;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class AdditionalMenuScreen extends Screen {
    private static final int MENU_WIDTH = 280;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int LARGE_GAP = 34;
    private static final int TOP_CLEARANCE = 42;
    private static final int COLUMN_GAP = 8;

    private final FogConfigScreen parent;
    private Button sunsetButton;
    private Button bugReportButton;
    private Button resetButton;
    private AbstractSliderButton sunScaleSlider;
    private AbstractSliderButton moonScaleSlider;
    private AbstractSliderButton sunBloomSizeSlider;
    private AbstractSliderButton sunBloomBrightnessSlider;
    private AbstractSliderButton moonBloomSizeSlider;
    private AbstractSliderButton moonBloomBrightnessSlider;
    private int left;
    private int contentWidth;

    public AdditionalMenuScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.additional.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Drops widgets from any earlier init call, so running init again rebuilds the rows
        // instead of stacking duplicates.
        clearWidgets();

        contentWidth = MENU_WIDTH;
        // Centres the fixed 280-pixel column; for example, a screen 480 wide gives left = 100.
        left = (width - contentWidth) / 2;

        // Starts rows at the style's anchor but never above 42 pixels, leaving room for the panel
        // header.
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(height));
        // With the 8-pixel gap, each half column is (280 - 8) / 2 = 136 wide, and the right column
        // starts at left + 144.
        int halfWidth = (contentWidth - COLUMN_GAP) / 2;
        int rightX = left + halfWidth + COLUMN_GAP;

        sunsetButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.ambientfog.additional.sunset_button"),
                b -> parent.openExtraSettings(this)
        ).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        // A 24-pixel step under 20-pixel buttons leaves a 4-pixel gap between rows.
        y += ROW_GAP;

        sunScaleSlider = addRenderableWidget(new CelestialScaleSlider(left, y, contentWidth, BUTTON_HEIGHT, true));
        y += ROW_GAP;
        moonScaleSlider = addRenderableWidget(new CelestialScaleSlider(left, y, contentWidth, BUTTON_HEIGHT, false));
        y += ROW_GAP;

        sunBloomSizeSlider = addRenderableWidget(new BloomScaleSlider(left, y, halfWidth, BUTTON_HEIGHT, true));
        sunBloomBrightnessSlider = addRenderableWidget(new BloomBrightnessSlider(rightX, y, halfWidth, BUTTON_HEIGHT, true));
        y += ROW_GAP;

        moonBloomSizeSlider = addRenderableWidget(new BloomScaleSlider(left, y, halfWidth, BUTTON_HEIGHT, false));
        moonBloomBrightnessSlider = addRenderableWidget(new BloomBrightnessSlider(rightX, y, halfWidth, BUTTON_HEIGHT, false));
        y += ROW_GAP;

        bugReportButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.ambientfog.bug_report.button").copy().withColor(0x8ED8FF),
                b -> parent.confirmBugReport(this)
        ).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        // The larger step leaves a 14-pixel gap, which sets the reset button apart from the rows
        // above it.
        y += LARGE_GAP;

        resetButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.ambientfog.reset").copy().withColor(0xFF4A4A),
                b -> parent.confirmResetAll(this)
        ).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += 28;

        // The exit button is inset 40 pixels on each side, making it 200 wide.
        addRenderableWidget(Button.builder(
                Component.translatable("screen.ambientfog.exit"),
                b -> Minecraft.getInstance().setScreen(parent)
        ).pos(left + 40, y).size(contentWidth - 80, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Labels are rebuilt before the panel and widgets are drawn, so the sunset colour matches
        // the current time.
        updateAnimatedLabels();
        // Sizes the panel from the current children, so it grows with the layout that init
        // produced.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 320, 0);
        // The panel is drawn first so the widgets sit on top of it; highlights and the header are
        // drawn after so they overlay the widgets.
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, font, panel, title, null);
    }

    private void updateAnimatedLabels() {
        if (sunsetButton != null) {
            sunsetButton.setMessage(Component.translatable("screen.ambientfog.additional.sunset_button")
                    .copy().withColor(animatedSunsetColor()));
        }
        if (bugReportButton != null) {
            bugReportButton.setMessage(Component.translatable("screen.ambientfog.bug_report.button").copy().withColor(0x8ED8FF));
        }
        if (resetButton != null) {
            resetButton.setMessage(Component.translatable("screen.ambientfog.reset").copy().withColor(0xFF4A4A));
        }
    }

    private int animatedSunsetColor() {
        // t advances by 1 every 220 ms, so one full sine cycle of 2π takes about 1.38 seconds.
        double t = System.currentTimeMillis() / 220.0D;
        // Shifts sin from the range -1..1 into the range 0..1 for use as the blend factor.
        double blend = (Math.sin(t) + 1.0D) * 0.5D;
        return mixColor(0xFFF5D142, 0xFFFF8C2A, blend);
    }

    /**
     * Interpolates each RGB channel linearly and ignores the alpha bytes, so the result's top byte
     * is zero. At t = 0.5 the two sunset colours give red (245 + 255) / 2 = 250, green 174.5
     * rounded to 175, and blue 54.
     */
    private int mixColor(int a, int b, double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) Math.round(ar + (br - ar) * t);
        int g = (int) Math.round(ag + (bg - ag) * t);
        int outB = (int) Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | outB;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing the menu entirely.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Always marks "sky", then also marks the biome at the player's block position when a level
     * and player exist. If the biome holder has no key, it falls back to "minecraft:plains".
     */
    private void markInstantApply() {
        AmbientFogClient.markInstantApply("sky");
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) return;
        String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ()))
                .unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
        AmbientFogClient.markInstantApply(biomeId);
    }

    /**
     * Maps the slider position 0..1 linearly onto a texture scale of 0.25..3.0, for either the sun
     * or the moon depending on the sun flag.
     */
    private final class CelestialScaleSlider extends AbstractSliderButton {
        private final boolean sun;

        private CelestialScaleSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float raw = sun ? AmbientFogClient.getConfig().sunTextureScale : AmbientFogClient.getConfig().moonTextureScale;
            // A stored value of zero or less is treated as 1.0, which puts the slider at (1 -
            // 0.25) / 2.75 ≈ 0.273. Values above 3.0 are pinned to the right end.
            float scale = Mth.clamp(raw <= 0.0F ? 1.0F : raw, 0.25F, 3.0F);
            this.value = (scale - 0.25F) / 2.75F;
            updateMessage();
        }

        private double currentScale() {
            return Mth.clamp(0.25D + this.value * 2.75D, 0.25D, 3.0D);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_scale" : "screen.ambientfog.extra.moon_scale";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentScale())));
        }

        @Override
        protected void applyValue() {
            // Runs on every slider change, so each drag step writes the config, saves it, and
            // triggers instant apply.
            float scale = (float) currentScale();
            if (sun) AmbientFogClient.getConfig().sunTextureScale = scale;
            else AmbientFogClient.getConfig().moonTextureScale = scale;
            AmbientFogClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    /**
     * Maps the slider position 0..1 onto a bloom scale of 1..5 for the sun or the moon.
     */
    private final class BloomScaleSlider extends AbstractSliderButton {
        private final boolean sun;

        private BloomScaleSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float raw = sun ? AmbientFogClient.getConfig().sunBloomScale : AmbientFogClient.getConfig().moonBloomScale;
            // Unset or non-positive values default to the maximum of 5, giving a slider value of
            // 1.0. A stored 0.5 is raised to 1, giving slider value 0.
            float scale = Mth.clamp(raw <= 0.0F ? 5.0F : raw, 1.0F, 5.0F);
            this.value = (scale - 1.0F) / 4.0F;
            updateMessage();
        }

        private double currentScale() {
            return Mth.clamp(1.0D + this.value * 4.0D, 1.0D, 5.0D);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_bloom_scale" : "screen.ambientfog.extra.moon_bloom_scale";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentScale())));
        }

        @Override
        protected void applyValue() {
            // Uses the same order as the texture slider: config field first, then save, then
            // instant apply, then label refresh.
            float scale = (float) currentScale();
            if (sun) AmbientFogClient.getConfig().sunBloomScale = scale;
            else AmbientFogClient.getConfig().moonBloomScale = scale;
            AmbientFogClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    /**
     * Maps the slider position 0..1 onto a bloom brightness of 0..1.5. Zero is a valid setting
     * here, not a default marker.
     */
    private final class BloomBrightnessSlider extends AbstractSliderButton {
        private final boolean sun;

        private BloomBrightnessSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            float raw = sun ? AmbientFogClient.getConfig().sunBloomBrightness : AmbientFogClient.getConfig().moonBloomBrightness;
            // Negative values clamp to 0; for example, a stored 0.75 places the slider at 0.5.
            float brightness = Mth.clamp(raw, 0.0F, 1.5F);
            this.value = brightness / 1.5F;
            updateMessage();
        }

        private double currentBrightness() {
            return Mth.clamp(this.value * 1.5D, 0.0D, 1.5D);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_bloom_brightness" : "screen.ambientfog.extra.moon_bloom_brightness";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentBrightness())));
        }

        @Override
        protected void applyValue() {
            // The clamp in currentBrightness keeps the written value within 0..1.5 even if value
            // drifts outside 0..1.
            float brightness = (float) currentBrightness();
            if (sun) AmbientFogClient.getConfig().sunBloomBrightness = brightness;
            else AmbientFogClient.getConfig().moonBloomBrightness = brightness;
            AmbientFogClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }
}
