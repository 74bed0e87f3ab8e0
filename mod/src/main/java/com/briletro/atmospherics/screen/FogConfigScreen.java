/*
 * Builds the main settings screen as two columns: the left one edits the shared FogConfig for the
 * biome id taken from the player's position at each init, and the right one holds buttons whose
 * screens are built by suppliers only when clicked. Edits made here take an undo snapshot before
 * changing the config and save right after, and biome edits also sanitize the biome and mark it
 * for instant apply. The biome label, colour swatch and timed status line are drawn each frame
 * from the fields that init sets. The public methods are entry points for extra settings, reset,
 * preset apply and import refresh.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.util.BiomeBlendUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;

/**
 * The main config screen, opened by the mod's key (with no parent) or from Mod Menu. Closing it
 * returns to the parent. The left column edits what no other screen writes: the master switch,
 * the mist switch and the day fog of the biome the player stands in. The right column opens every
 * screen nothing else opens. Each change is saved at once.
 */
public class FogConfigScreen extends Screen {
    /**
     * Layout sizes in GUI pixels; two 220-wide columns plus the 24 gap give the 464-wide block
     * that init centres.
     */
    private static final int COLUMN_WIDTH = 220;
    private static final int COLUMN_GAP = 24;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    /**
     * Horizontal gap between the two buttons of a menu row, so each slot is (220 - 6) / 2 = 107
     * wide.
     */
    private static final int MENU_GAP = 6;

    /**
     * The screen to return to; onClose passes it to setScreen as it is, null included.
     */
    private final Screen parent;
    /**
     * Placeholder until init replaces it with the player's biome; biome() and the slider lambdas
     * look settings up by this id.
     */
    private String biomeId = "minecraft:plains";
    /**
     * These positions are set in init and read in extractRenderState, because the biome label and
     * swatch are drawn directly rather than added as widgets.
     */
    private int left;
    private int biomeLabelY;
    private int swatchX;
    private int swatchY;
    /**
     * Kept so that a move on any slider can resync both ends after sanitize has adjusted one of
     * them.
     */
    private FogSlider startSlider;
    private FogSlider endSlider;
    /**
     * The message drawn under the Done button, shown until the time in statusHideAtMs.
     */
    private Component status = Component.empty();
    private long statusHideAtMs;
    private int statusY;

    public FogConfigScreen(Screen parent) {
        super(Component.literal("Atmospherics"));
        this.parent = parent;
    }

    private static FogConfig config() {
        // Read on every use instead of kept in a field, so each access sees whatever config
        // AtmosphericsClient currently holds.
        return AtmosphericsClient.getConfig();
    }

    /** The settings of the biome shown, created when the config has none for it yet. */
    private BiomeFogSettings biome() {
        // Looks the biome up on every call, so code that runs later follows any change to biomeId.
        BiomeFogSettings settings = config().biomes.get(biomeId);
        if (settings == null) {
            FogConfigManager.ensureBiome(config(), biomeId);
            settings = config().biomes.get(biomeId);
        }
        return settings;
    }

    @Override
    protected void init() {
        // init runs again on every return to this screen, so the biome follows the player.
        clearWidgets();
        // Set before any widget is built, so the colour field and sliders read the current biome.
        biomeId = currentBiomeId();
        int totalWidth = COLUMN_WIDTH * 2 + COLUMN_GAP;
        // Example: a width of 640 gives left = (640 - 464) / 2 = 88 and menuLeft = 88 + 244 = 332.
        left = (width - totalWidth) / 2;
        int menuLeft = left + COLUMN_WIDTH + COLUMN_GAP;
        int top = UiStyle.mainMenuTop(height) + 4;
        int y = top;

        UiButton masterButton = addRenderableWidget(UiButton.builder(masterLabel(), b -> toggleMaster(b))
                .pos(left, y).size(COLUMN_WIDTH, BUTTON_HEIGHT).build());
        masterButton.setPalette(config().masterEnabled ? KeiStyle.BTN_GREEN : KeiStyle.BTN_RED);
        y += ROW_GAP;
        UiButton mistButton = addRenderableWidget(UiButton.builder(mistLabel(), b -> toggleMist(b))
                .pos(left, y).size(COLUMN_WIDTH, BUTTON_HEIGHT).build());
        mistButton.setPalette(config().airHazeEnabled ? KeiStyle.BTN_GREEN : KeiStyle.BTN_RED);
        // The extra 6 pixels set the two switches apart from the biome section below.
        y += ROW_GAP + 6;

        // The biome label is drawn at this y, 14 pixels above the colour field.
        biomeLabelY = y;
        y += 14;
        UiTextField colorField = new UiTextField(font, left, y, 80, BUTTON_HEIGHT, Component.translatable("screen.ambientfog.selected_color", ""));
        // Seven characters fit a '#' followed by six hex digits.
        colorField.setMaxLength(7);
        // Shows six uppercase hex digits with no '#'; masking drops any bits above RGB, so a
        // stored 0xFF88AACC shows as "88AACC".
        colorField.setValue(String.format(Locale.ROOT, "%06X", biome().fogColor & 0xFFFFFF));
        // Set after setValue, so filling the field here does not call applyColorText; later every
        // keystroke does.
        colorField.setResponder(this::applyColorText);
        addRenderableWidget(colorField);
        swatchX = left + 88;
        swatchY = y;
        y += ROW_GAP + 2;

        // Intensity is fractional over 0 to 3; the start and end sliders below are whole numbers
        // over -100 to 256 and 1 to 1000.
        addRenderableWidget(new FogSlider(left, y, "screen.ambientfog.main.intensity.slider", 0.0D, 3.0D,
                () -> biome().intensity, value -> biome().intensity = value, true));
        y += ROW_GAP;
        startSlider = addRenderableWidget(new FogSlider(left, y, "screen.ambientfog.start.label.slider", -100.0D, 256.0D,
                () -> biome().startDistance, value -> biome().startDistance = value, false));
        y += ROW_GAP;
        endSlider = addRenderableWidget(new FogSlider(left, y, "screen.ambientfog.end.label.slider", 1.0D, 1000.0D,
                () -> biome().endDistance, value -> biome().endDistance = value, false));
        y += ROW_GAP;

        // Each supplier builds its screen only when its button is pressed, and the ones that pass
        // biomeId read the field at that moment.
        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry("screen.ambientfog.additional.title", () -> new AdditionalMenuScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.preset.library", () -> new PresetLibraryScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.biome_list.title",
                () -> new BiomeListScreen(this, biomeIds(), biomeId, this::teleportToBiome)));
        entries.add(new MenuEntry("screen.ambientfog.global_fog.title", () -> new GlobalFogScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.sky.title", () -> new SkyConfigScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.night.title", () -> new NightFogScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.night_haze.title", () -> new NightHazeScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.haze.title", () -> new HazeConfigScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.air_haze.title", () -> new AirHazeScreen(this, biomeId)));
        entries.add(new MenuEntry("screen.ambientfog.weather.title", () -> new WeatherConfigScreen(this)));
        entries.add(new MenuEntry("screen.ambientfog.whats_new.title", () -> new WhatsNewScreen(this, false)));
        int slotWidth = (COLUMN_WIDTH - MENU_GAP) / 2;
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = entries.get(i);
            // Entries fill two per row, left then right; example: i = 3 gives x = menuLeft + 113
            // and y = top + 24.
            int slotX = menuLeft + (i % 2) * (slotWidth + MENU_GAP);
            int slotY = top + (i / 2) * ROW_GAP;
            addRenderableWidget(UiButton.builder(Component.translatable(entry.key()),
                    b -> Minecraft.getInstance().gui.setScreen(entry.screen().get()))
                    .pos(slotX, slotY).size(slotWidth, BUTTON_HEIGHT).build());
        }
        // Rounds the row count up; the 11 entries take 6 rows, so menuBottom = top + 144.
        int menuBottom = top + ((entries.size() + 1) / 2) * ROW_GAP;

        // The Done button spans both columns and goes below whichever column ends lower.
        y = Math.max(y, menuBottom) + 4;
        addRenderableWidget(UiButton.builder(Component.translatable("gui.done"), b -> onClose())
                .pos(left, y).size(totalWidth, BUTTON_HEIGHT).build());
        // The status line sits one row below the Done button.
        statusY = y + ROW_GAP + 2;
    }

    private record MenuEntry(String key, Supplier<Screen> screen) {
    }

    private static String currentBiomeId() {
        Minecraft client = Minecraft.getInstance();
        // Without a level or player there is no position to read, so the plains id is used.
        if (client == null || client.level == null || client.player == null) {
            return "minecraft:plains";
        }
        return BiomeBlendUtil.getBiomeId(client.level, client.player.blockPosition());
    }

    /** Every biome of the world, or the configured ones without a world. */
    private static List<String> biomeIds() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return FogConfigManager.sortedBiomeIds(config());
        }
        // Lists the ids of the world's biome registry as strings, sorted alphabetically.
        return client.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().stream()
                .map(Identifier::toString).sorted().toList();
    }

    /**
     * The biome list's choice: the integrated server's level finds the nearest position of the
     * biome from the player, and the player is teleported there; where none is found nothing
     * happens. The list allows it only where commands are (creative or spectator with commands on).
     */
    private void teleportToBiome(String id) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = client.getSingleplayerServer();
        // Only the integrated server's level for the player's dimension can be searched; with no
        // player or no singleplayer server the level is null and the method returns.
        ServerLevel level = client.player == null || server == null ? null : server.getLevel(client.player.level().dimension());
        if (level == null) {
            return;
        }
        ResourceKey<Biome> biome = ResourceKey.create(Registries.BIOME, Identifier.parse(id));
        // Searches outward from the player's block position for a biome whose holder matches the
        // key; null means nothing was found within the search.
        Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(holder -> holder.is(biome), client.player.blockPosition(),
                6400, 32, 64);
        if (found != null) {
            BlockPos pos = found.getFirst();
            // Sends the found coordinates as a tp command, so it goes through the server's usual
            // command handling.
            client.player.connection.sendCommand("tp " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
    }

    private Component masterLabel() {
        return Component.translatable(config().masterEnabled ? "screen.ambientfog.enabled_on" : "screen.ambientfog.enabled_off");
    }

    private Component mistLabel() {
        return Component.translatable("screen.ambientfog.main.mist",
                Component.translatable(config().airHazeEnabled ? "options.on" : "options.off"));
    }

    private void toggleMaster(UiButton button) {
        // The snapshot comes before the change, so undo restores the previous state.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        // Flips the switch, saves, then applies the whole config at once.
        config().masterEnabled = !config().masterEnabled;
        AtmosphericsClient.saveConfig();
        AtmosphericsClient.applyConfigImmediately();
        button.setMessage(masterLabel());
        button.setPalette(config().masterEnabled ? KeiStyle.BTN_GREEN : KeiStyle.BTN_RED);
    }

    private void toggleMist(UiButton button) {
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        config().airHazeEnabled = !config().airHazeEnabled;
        AtmosphericsClient.saveConfig();
        // The label and palette are set again here because the widget is not rebuilt after a
        // toggle.
        button.setMessage(mistLabel());
        button.setPalette(config().airHazeEnabled ? KeiStyle.BTN_GREEN : KeiStyle.BTN_RED);
    }

    /**
     * Takes six hex digits, with or without a leading '#'. Shorter text is still being typed and
     * changes nothing; six characters that are not hex keep the colour and say so.
     */
    private void applyColorText(String text) {
        // Trims and drops the '#' the same way parseColorText does, so this length check matches
        // what it will parse; "#12AB" returns without any message.
        String hex = text == null ? "" : text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6) {
            return;
        }
        Integer rgb = ColorPickerComponent.parseColorText(hex);
        if (rgb == null) {
            setStatus(Component.translatable("screen.ambientfog.status.invalid_color"));
            return;
        }
        // An unchanged colour, such as retyping the current value, takes no snapshot and writes
        // nothing.
        if (rgb == (biome().fogColor & 0xFFFFFF)) {
            return;
        }
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        biome().fogColor = rgb;
        saveBiome();
        setStatus(Component.translatable("screen.ambientfog.status.color_selected"));
    }

    private void saveBiome() {
        // Sanitize runs before the save so the file holds the corrected values; the biome id is
        // then marked for instant apply.
        biome().sanitize();
        AtmosphericsClient.saveConfig();
        AtmosphericsClient.markInstantApply(biomeId);
    }

    /** The status hides 3 seconds after it is set. */
    private void setStatus(Component text) {
        // A null text becomes empty, which the render check treats as nothing to show; the timer
        // restarts on every call.
        status = text == null ? Component.empty() : text;
        statusHideAtMs = System.currentTimeMillis() + 3000L;
    }

    public void openExtraSettings(AdditionalMenuScreen from) {
        // The extra settings screen gets the calling menu as its parent, not this screen.
        Minecraft.getInstance().gui.setScreen(new ExtraSettingsScreen(from));
    }

    /**
     * Asks first; a yes puts the source preset back as the whole config. Either answer returns to
     * from.
     */
    public void confirmResetAll(AdditionalMenuScreen from) {
        // The snapshot is taken only on yes, so answering no leaves the undo history unchanged.
        Minecraft.getInstance().gui.setScreen(new ConfirmScreen(accepted -> {
            if (accepted) {
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
                FogConfigManager.resetFileToSourcePresetAndReload(AtmosphericsClient.getConfig());
                AtmosphericsClient.saveConfig();
                AtmosphericsClient.applyConfigImmediately();
            }
            Minecraft.getInstance().gui.setScreen(from);
        }, Component.translatable("screen.ambientfog.reset"), Component.translatable("screen.ambientfog.confirm.reset.message"),
                Component.translatable("screen.ambientfog.confirm.reset"), Component.translatable("gui.no")));
    }

    /** Applies a preset from the library as the whole config; the library then returns here. */
    public void applyPresetEntry(FogConfigManager.PresetEntry preset) {
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        // The snapshot is taken before the attempt; the blend animation, save and status follow
        // only when applyPresetAndReload returns true.
        if (FogConfigManager.applyPresetAndReload(AtmosphericsClient.getConfig(), preset)) {
            AtmosphericsClient.startPresetBlendAnimation();
            AtmosphericsClient.saveConfig();
            setStatus(Component.translatable("screen.ambientfog.status.applied", preset.displayName()));
        }
    }

    /** An imported file replaced the config: the widgets read it again. */
    public void refreshAfterPresetImport() {
        AtmosphericsClient.startPresetBlendAnimation();
        // rebuildWidgets runs init again, so the biome id and every widget value are read afresh.
        rebuildWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is sized from the current children and drawn first; its outline is drawn again
        // after the widgets so they never cover the border.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, COLUMN_WIDTH * 2 + COLUMN_GAP + 28, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.redrawPanelOutline(context, panel.x(), panel.y(), panel.width(), panel.height());
        UiStyle.drawPanelHeader(context, font, panel, UiStyle.withTenFont(title), null);
        UiStyle.drawText(context, font, Component.translatable("screen.ambientfog.status.selected", biomeId), left, biomeLabelY, UiStyle.ACCENT_ORANGE);
        // Masking keeps only RGB, and the fill adds full alpha; the darker square drawn first
        // leaves a one-pixel border around the colour.
        int rgb = biome().fogColor & 0xFFFFFF;
        context.fill(swatchX, swatchY, swatchX + BUTTON_HEIGHT, swatchY + BUTTON_HEIGHT, 0xFF1A1A1A);
        context.fill(swatchX + 1, swatchY + 1, swatchX + BUTTON_HEIGHT - 1, swatchY + BUTTON_HEIGHT - 1, 0xFF000000 | rgb);
        UiStyle.drawText(context, font, Component.translatable("screen.ambientfog.selected_color", String.format(Locale.ROOT, "%06X", rgb)),
                swatchX + BUTTON_HEIGHT + 6, swatchY + 6, UiStyle.TEXT_SECONDARY);
        // Shown only while the text is non-blank and the hide time is still ahead.
        if (!status.getString().isBlank() && System.currentTimeMillis() < statusHideAtMs) {
            UiStyle.drawCenteredTextWithShadow(context, font, status, width / 2, statusY, UiStyle.TEXT_PRIMARY);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Widgets and the base screen handle the key first, so only keys nobody used reach the
        // undo check.
        if (super.keyPressed(event)) {
            return true;
        }
        // Ctrl+Z undoes the last change while no text field has focus; the widgets then show the
        // restored values.
        if (event.key() == 90 && (event.modifiers() & 2) != 0
                && !AtmosphericsClient.isTextInputFocused(getFocused()) && AtmosphericsClient.undoLastConfigChange()) {
            // Rebuilds every widget so all of them show the restored values.
            clearWidgets();
            init();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false asks the game not to pause while this screen is open.
        return false;
    }

    /**
     * A slider over min..max for one value of the biome shown. Each move saves; start and end are
     * kept at least 1 apart by the biome's sanitize, and both sliders then show what was kept.
     */
    private final class FogSlider extends UiSlider {
        /**
         * The getter and setter read and write one float of the biome through biome(), so they
         * follow the current biomeId.
         */
        private final String key;
        private final double min;
        private final double max;
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final boolean fractional;

        private FogSlider(int x, int y, String key, double min, double max, Supplier<Float> getter,
                          Consumer<Float> setter, boolean fractional) {
            super(x, y, COLUMN_WIDTH, BUTTON_HEIGHT, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            this.getter = getter;
            this.setter = setter;
            this.fractional = fractional;
            syncFromConfig();
        }

        private void syncFromConfig() {
            // Maps the stored value to the 0..1 slider position; example: a start of 78 over
            // -100..256 gives (78 + 100) / 356 = 0.5, and values outside the range are clamped.
            value = Mth.clamp((getter.get() - min) / (max - min), 0.0D, 1.0D);
            updateMessage();
        }

        private double currentValue() {
            // The reverse mapping: 0.5 gives 78; fractional sliders round to two decimals and the
            // others to whole numbers.
            double raw = min + value * (max - min);
            return fractional ? Math.round(raw * 100.0D) / 100.0D : Math.round(raw);
        }

        @Override
        protected void updateMessage() {
            // Fractional values always show two decimals, such as "1.50"; the others show as whole
            // numbers.
            String text = fractional ? String.format(Locale.ROOT, "%.2f", currentValue()) : Long.toString(Math.round(currentValue()));
            setMessage(Component.translatable(key, text));
        }

        @Override
        protected void applyValue() {
            // Runs for each slider move, with a snapshot taken before the setter changes the
            // biome.
            AtmosphericsClient.captureUndoSnapshotIfNeeded();
            setter.accept((float) currentValue());
            saveBiome();
            // After sanitize, both sliders reread the biome so they show what was kept; moving the
            // intensity slider runs these resyncs too.
            if (startSlider != null) {
                startSlider.syncFromConfig();
            }
            if (endSlider != null) {
                endSlider.syncFromConfig();
            }
        }
    }
}
