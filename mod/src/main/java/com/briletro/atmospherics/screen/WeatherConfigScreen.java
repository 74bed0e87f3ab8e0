/*
 * Edits rain and thunder weather colors, fog start/end distances and night darkening through an
 * HSV color picker, RGB boxes, a saved-color palette and sliders. The settings target either the
 * global weather settings or, when the player stands in one of seven listed desert, badlands or
 * savanna biomes, that biome's weather override. Mode and colorTab together choose which of eight
 * packed colors the picker's hue, saturation and value stand for. Picker edits write that color
 * straight into the settings, while slider and button actions go through save, which reads every
 * slider back. init must run before fillFields or save, since both dereference the widgets it
 * creates.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.WeatherDarkeningProfile;
import com.briletro.atmospherics.config.WeatherSettings;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WeatherConfigScreen extends AbstractConfigScreen {
	/**
	 * Offsets and sizes inside the color preview panel, measured from the panel's top edge; the
	 * saved-color row sits 82 px below it with 12 px swatches.
	 */
	private static final int COLOR_PREVIEW_Y = 56;
	private static final int COLOR_PREVIEW_H = 18;
	private static final int SAVED_COLORS_Y = 82;
	private static final int SAVED_COLOR_SIZE = 12;
	/**
	 * Added to the weather panel's height so the two note lines drawn under the lowest widget
	 * still fall inside the panel.
	 */
	private static final int NOTE_PANEL_EXTRA_HEIGHT = 30;

	/**
	 * Chooses whether the rain or the thunder profile and color set is edited.
	 */
	private enum Mode { RAIN, THUNDER }
	/**
	 * Selects which of the four weather colors the picker edits; each constant holds a translation
	 * key for its tab label.
	 */
	private enum ColorTab {
		FOG("screen.ambientfog.weather.color_tab.fog"),
		SKY("screen.ambientfog.weather.color_tab.sky"),
		CLOUDS("screen.ambientfog.weather.color_tab.clouds"),
		HAZE("screen.ambientfog.weather.color_tab.haze");

		private final String key;
		ColorTab(String key) { this.key = key; }
		private Component label() { return Component.translatable(this.key); }
	}

	/**
	 * Fetched once in the constructor; weather() may still redirect edits to a biome override
	 * inside it.
	 */
	private final FogConfig config;
	private Mode mode = Mode.RAIN;
	private ColorTab colorTab = ColorTab.FOG;

	private AbstractSliderButton fogStartSlider;
	private AbstractSliderButton fogEndSlider;
	private AbstractSliderButton fogNightSlider;
	private AbstractSliderButton hazeNightSlider;
	private AbstractSliderButton cloudsNightSlider;
	private EditBox fogStartField;
	private EditBox fogEndField;
	private EditBox redField;
	private EditBox greenField;
	private EditBox blueField;
	private Button copyColorButton;
	private Button pasteColorButton;
	private Button rainButton;
	private Button thunderButton;
	private Button fogTabButton;
	private Button skyTabButton;
	private Button cloudsTabButton;
	private Button hazeTabButton;
	/**
	 * Set on a left press on a slider or the picker and cleared on left release; render and
	 * updateWidgetVisibilityForSliderDrag use it to hide everything except what is being dragged.
	 */
	private boolean hideUiWhileSliderDrag;
	private AbstractSliderButton activeDraggedSlider;
	/**
	 * Guards slider/field sync: while true, field responders do not push text back into their
	 * slider and setSliderFieldText does not rewrite fields.
	 */
	private boolean updatingSliderFields;
	/**
	 * True while the RGB boxes are filled from code, so their responders skip
	 * applyRgbFieldsToPicker and do not convert the color back.
	 */
	private boolean updatingRgbFields;

	/**
	 * Which picker area a left press started in; the click handler sets at most one of them and
	 * release clears both.
	 */
	private boolean draggingSv;
	private boolean draggingHue;

	/**
	 * Picker and hue bar geometry computed in init and shared by drawing, hit tests and the
	 * mouse-to-color mapping.
	 */
	private int pickerX;
	private int pickerY;
	private int pickerSize;
	private int hueX;
	private int hueY;
	private int hueW;
	private int hueH;

	/**
	 * Working copy of the edited color; the picker maps saturation and value across the square and
	 * hue down the bar, each over 0 to 1.
	 */
	private float hue;
	private float saturation;
	private float value;

	public WeatherConfigScreen(Screen parent) {
		super(parent, Component.translatable("screen.ambientfog.weather.title"));
		this.config = AtmosphericsClient.getConfig();
	}

	@Override
	protected void init() {
		// init also runs again on resize, so old widgets are removed; the RGB boxes are nulled so
		// the null checks in the RGB sync methods turn them into no-ops until the boxes are
		// rebuilt below.
		clearWidgets();
		this.contentWidth = 330;
		this.left = (this.width - this.contentWidth) / 2;
		this.fogStartField = null;
		this.fogEndField = null;
		this.redField = null;
		this.greenField = null;
		this.blueField = null;
		this.copyColorButton = null;
		this.pasteColorButton = null;
		// Layout starts 17 px above the main tabs anchor but never higher than y = 10.
		int y = Math.max(10, UiStyle.mainTabsAnchorY(this.height) - 17);
		// Two equal buttons with a 6 px gap: (330 - 6) / 2 = 162 px each.
		int half = (this.contentWidth - 6) / 2;

		// Saves (flushed, not live) before changing mode so the picker color and slider values
		// land in the old mode's profile; fillFields then reloads everything for the new mode.
		this.rainButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
			save(false, true);
			this.mode = Mode.RAIN;
			fillFields();
		}).pos(this.left, y).size(half, 20).build());

		this.thunderButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
			save(false, true);
			this.mode = Mode.THUNDER;
			fillFields();
		}).pos(this.left + half + 6, y).size(half, 20).build());
		y += 24;

		// Four tabs with three 6 px gaps: (330 - 18) / 4 = 78 px; the last tab takes the
		// remainder, 330 - 84 * 3 = 78 px.
		int colorTabWidth = (this.contentWidth - 18) / 4;
		this.fogTabButton = this.addRenderableWidget(Button.builder(ColorTab.FOG.label(), b -> switchColorTab(ColorTab.FOG))
				.pos(this.left, y).size(colorTabWidth, 20).build());
		this.skyTabButton = this.addRenderableWidget(Button.builder(ColorTab.SKY.label(), b -> switchColorTab(ColorTab.SKY))
				.pos(this.left + colorTabWidth + 6, y).size(colorTabWidth, 20).build());
		this.cloudsTabButton = this.addRenderableWidget(Button.builder(ColorTab.CLOUDS.label(), b -> switchColorTab(ColorTab.CLOUDS))
				.pos(this.left + (colorTabWidth + 6) * 2, y).size(colorTabWidth, 20).build());
		this.hazeTabButton = this.addRenderableWidget(Button.builder(ColorTab.HAZE.label(), b -> switchColorTab(ColorTab.HAZE))
				.pos(this.left + (colorTabWidth + 6) * 3, y).size(this.contentWidth - (colorTabWidth + 6) * 3, 20).build());
		y += 24;

		// Picker side is the screen height minus 360, clamped to 84..130; height 480 gives 120,
		// height 400 gives 84.
		int availableHeight = Math.max(84, this.height - 360);
		this.pickerSize = Math.max(84, Math.min(130, availableHeight));
		this.pickerX = this.left;
		this.pickerY = y;
		this.hueX = this.pickerX + this.pickerSize + 8;
		this.hueY = this.pickerY;
		this.hueW = 16;
		this.hueH = this.pickerSize;
		// The info column starts right of the hue bar and is at least 110 px wide; with a 120 px
		// picker, infoX = left + 156, infoW = 174 and each RGB box is max(26, min(42, (174 - 56) /
		// 3)) = 39 px.
		int infoX = this.hueX + this.hueW + 12;
		int infoW = Math.max(110, this.left + this.contentWidth - infoX);
		int rgbInputW = Math.max(26, Math.min(42, (infoW - 56) / 3));
		int rgbGap = 6;
		int previewTopY = this.pickerY;
		int rgbInputY = previewTopY + 22;
		// Shifts all three RGB boxes 9 px left; each box is 20 px past its letter slot and the
		// boxes step by box width + 6 + 14.
		int rgbFieldOffsetX = -9;
		this.redField = new EditBox(this.font, infoX + 20 + rgbFieldOffsetX, rgbInputY, rgbInputW, 12, Component.literal("R"));
		this.redField.setMaxLength(3);
		this.addRenderableWidget(this.redField);
		this.greenField = new EditBox(this.font, infoX + 20 + rgbInputW + rgbGap + 14 + rgbFieldOffsetX, rgbInputY, rgbInputW, 12, Component.literal("G"));
		this.greenField.setMaxLength(3);
		this.addRenderableWidget(this.greenField);
		this.blueField = new EditBox(this.font, infoX + 20 + (rgbInputW + rgbGap + 14) * 2 + rgbFieldOffsetX, rgbInputY, rgbInputW, 12, Component.literal("B"));
		this.blueField.setMaxLength(3);
		this.addRenderableWidget(this.blueField);
		// Every keystroke in any RGB box reconverts all three boxes into the picker; programmatic
		// fills are filtered by updatingRgbFields.
		this.redField.setResponder(ignored -> applyRgbFieldsToPicker());
		this.greenField.setResponder(ignored -> applyRgbFieldsToPicker());
		this.blueField.setResponder(ignored -> applyRgbFieldsToPicker());
		int quickButtonSize = 18;
		int quickButtonHeight = 12;
		int quickGap = 4;
		// Copy/paste row sits 38 - 6 + 3 = 35 px below the preview top, right-aligned so its two
		// 18 px buttons and 4 px gap leave an 18 px margin.
		int quickRowY = previewTopY + 38 - quickButtonHeight / 2;
		quickRowY += 3;
		int quickRowStart = infoX + infoW - ((quickButtonSize * 2) + quickGap + 18);
		this.copyColorButton = this.addRenderableWidget(Button.builder(Component.literal("C"), b -> copyCurrentColorToClipboard())
				.pos(quickRowStart, quickRowY).size(quickButtonSize, quickButtonHeight).build());
		this.pasteColorButton = this.addRenderableWidget(Button.builder(Component.literal("V"), b -> pasteColorFromClipboard())
				.pos(quickRowStart + quickButtonSize + quickGap, quickRowY).size(quickButtonSize, quickButtonHeight).build());
		// Skips past the preview panel, whose height is never below 100 even when the picker is
		// smaller.
		y += this.getColorPreviewPanelHeight() + 8;

		// Numeric field width is contentWidth / 10 clamped to 24..36 (33 px here); the slider next
		// to it takes the rest of the row after a 6 px gap.
		int fieldWidth = Math.max(24, Math.min(36, this.contentWidth / 10));
		int gap = 6;
		int x = this.left + fieldWidth + gap;
		int width = this.contentWidth - fieldWidth - gap;
		int rowGap = 6;
		// Three night-darkening sliders share the row: (330 - 12) / 3 = 106 px each, the last
		// taking the remainder.
		int smallWidth = (this.contentWidth - rowGap * 2) / 3;
		// Night darkening lives on the weather settings, not on the rain/thunder profile, so these
		// three sliders show the same value in both modes.
		this.fogNightSlider = this.addRenderableWidget(new WeatherSlider(this.left, y, smallWidth, 20, 0.0D, 1.0D, weather().fogNightColorDarkening, "screen.ambientfog.weather.night_fog_darkening", true));
		this.hazeNightSlider = this.addRenderableWidget(new WeatherSlider(this.left + smallWidth + rowGap, y, smallWidth, 20, 0.0D, 1.0D, weather().hazeNightColorDarkening, "screen.ambientfog.weather.night_haze_darkening", true));
		this.cloudsNightSlider = this.addRenderableWidget(new WeatherSlider(this.left + (smallWidth + rowGap) * 2, y, this.contentWidth - (smallWidth + rowGap) * 2, 20, 0.0D, 1.0D, weather().cloudNightColorDarkening, "screen.ambientfog.weather.night_clouds_darkening", true));
		y += 24;

		// Fog start accepts up to 7 characters; its slider spans 0..1000.
		this.fogStartField = this.addRenderableWidget(new EditBox(this.font, this.left, y, fieldWidth, 20, Component.empty()));
		this.fogStartField.setMaxLength(7);
		this.fogStartSlider = this.addRenderableWidget(new WeatherSlider(x, y, width, 20, 0.0D, 1000.0D, currentProfile().fogStart, "screen.ambientfog.weather.fog_start", true));
		((WeatherSlider) this.fogStartSlider).setValueField(this.fogStartField);
		// Ignored while updatingSliderFields is set, so text written by the slider itself or by
		// applyFromField does not loop back.
		this.fogStartField.setResponder(string -> {
			if (!this.updatingSliderFields) {
				((WeatherSlider) this.fogStartSlider).applyFromField(string);
			}
		});
		y += 24;
		// Same field-plus-slider pairing as fog start, for fog end on 0..1000.
		this.fogEndField = this.addRenderableWidget(new EditBox(this.font, this.left, y, fieldWidth, 20, Component.empty()));
		this.fogEndField.setMaxLength(7);
		this.fogEndSlider = this.addRenderableWidget(new WeatherSlider(x, y, width, 20, 0.0D, 1000.0D, currentProfile().fogEnd, "screen.ambientfog.weather.fog_end", true));
		((WeatherSlider) this.fogEndSlider).setValueField(this.fogEndField);
		this.fogEndField.setResponder(string -> {
			if (!this.updatingSliderFields) {
				((WeatherSlider) this.fogEndSlider).applyFromField(string);
			}
		});
		y += 28;

		// Reset restores the current mode's profile and night values, then only the selected tab's
		// color, from the preset snapshot; fillFields must follow so sliders and picker show the
		// defaults before the config is flushed and written.
		this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
			resetCurrentMode();
			resetCurrentColor();
			fillFields();
			flushDirty();
			AtmosphericsClient.saveConfig();
			markInstantApply();
			this.status = Component.translatable("screen.ambientfog.status.reset_global");
		}).pos(this.left + half + 6, y).size(half, 20).build());
		// Done saves live and flushed before returning to the parent screen.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> {
			save(true, true);
			Minecraft.getInstance().setScreen(this.parent);
		}).pos(this.left, y).size(half, 20).build());

		// Must run after every widget above exists, because it dereferences the mode and tab
		// buttons and the sliders.
		fillFields();
	}

	/**
	 * Saving first stores the picker color under the old tab; the new tab's color is loaded only
	 * after colorTab changes.
	 */
	private void switchColorTab(ColorTab nextTab) {
		save(false, true);
		this.colorTab = nextTab;
		loadCurrentWeatherColorIntoPicker();
		refreshColorTabButtons();
	}

	/**
	 * setCurrentValue only moves the slider and refreshes its label and field, without calling
	 * applyValue, so loading values does not trigger a save.
	 */
	private void fillFields() {
		refreshModeButtons();
		refreshColorTabButtons();
		loadCurrentWeatherColorIntoPicker();
		WeatherDarkeningProfile profile = currentProfile();
		if (this.fogNightSlider instanceof WeatherSlider slider) {
			slider.setCurrentValue(weather().fogNightColorDarkening);
		}
		if (this.hazeNightSlider instanceof WeatherSlider slider) {
			slider.setCurrentValue(weather().hazeNightColorDarkening);
		}
		if (this.cloudsNightSlider instanceof WeatherSlider slider) {
			slider.setCurrentValue(weather().cloudNightColorDarkening);
		}
		if (this.fogStartSlider instanceof WeatherSlider slider) {
			slider.setCurrentValue(profile.fogStart);
		}
		if (this.fogEndSlider instanceof WeatherSlider slider) {
			slider.setCurrentValue(profile.fogEnd);
		}
	}

	/**
	 * The button of the selected mode is disabled, which doubles as the selection marker.
	 */
	private void refreshModeButtons() {
		this.rainButton.setMessage(Component.translatable("screen.ambientfog.weather.rain"));
		this.rainButton.active = this.mode != Mode.RAIN;
		this.thunderButton.setMessage(Component.translatable("screen.ambientfog.weather.thunder"));
		this.thunderButton.active = this.mode != Mode.THUNDER;
	}

	private void refreshColorTabButtons() {
		this.fogTabButton.setMessage(ColorTab.FOG.label());
		this.skyTabButton.setMessage(ColorTab.SKY.label());
		this.cloudsTabButton.setMessage(ColorTab.CLOUDS.label());
		this.hazeTabButton.setMessage(ColorTab.HAZE.label());
		this.fogTabButton.active = this.colorTab != ColorTab.FOG;
		this.skyTabButton.active = this.colorTab != ColorTab.SKY;
		this.cloudsTabButton.active = this.colorTab != ColorTab.CLOUDS;
		this.hazeTabButton.active = this.colorTab != ColorTab.HAZE;
	}

	/**
	 * Converts the stored packed RGB into the picker's HSV and refreshes the RGB boxes without
	 * writing anything back.
	 */
	private void loadCurrentWeatherColorIntoPicker() {
		int color = getCurrentWeatherColor();
		float[] hsv = ColorPickerComponent.rgbToHsv(color);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];
		syncRgbFieldsFromHsv();
	}

	/**
	 * Mode and tab together pick one of the eight stored colors.
	 */
	private int getCurrentWeatherColor() {
		WeatherSettings weather = weather();
		return switch (this.mode) {
            case RAIN -> switch (this.colorTab) {
                case FOG -> weather.rainFogColor;
                case SKY -> weather.rainSkyColor;
                case CLOUDS -> weather.rainCloudColor;
                case HAZE -> weather.rainHazeColor;
            };
            case THUNDER -> switch (this.colorTab) {
                case FOG -> weather.thunderFogColor;
                case SKY -> weather.thunderSkyColor;
                case CLOUDS -> weather.thunderCloudColor;
                case HAZE -> weather.thunderHazeColor;
            };
        };
	}

	/**
	 * Drops the alpha byte before storing, so 0xFF336699 is stored as 0x336699.
	 */
	private void setCurrentWeatherColor(int value) {
		WeatherSettings weather = weather();
		int rgb = value & 0x00FFFFFF;
		switch (this.mode) {
			case RAIN -> {
				switch (this.colorTab) {
					case FOG -> weather.rainFogColor = rgb;
					case SKY -> weather.rainSkyColor = rgb;
					case CLOUDS -> weather.rainCloudColor = rgb;
					case HAZE -> weather.rainHazeColor = rgb;
				}
			}
			case THUNDER -> {
				switch (this.colorTab) {
					case FOG -> weather.thunderFogColor = rgb;
					case SKY -> weather.thunderSkyColor = rgb;
					case CLOUDS -> weather.thunderCloudColor = rgb;
					case HAZE -> weather.thunderHazeColor = rgb;
				}
			}
		}
	}

	/**
	 * Defaults come from the preset snapshot's weather settings, or a fresh WeatherSettings when
	 * the snapshot has none; only the one mode/tab color is reset.
	 */
	private void resetCurrentColor() {
		WeatherSettings weather = weather();
		WeatherSettings defaults = FogConfigManager.sourcePresetSnapshot().weather;
		if (defaults == null) {
			defaults = new WeatherSettings();
		}
		switch (this.mode) {
			case RAIN -> {
				switch (this.colorTab) {
					case FOG -> weather.rainFogColor = defaults.rainFogColor;
					case SKY -> weather.rainSkyColor = defaults.rainSkyColor;
					case CLOUDS -> weather.rainCloudColor = defaults.rainCloudColor;
					case HAZE -> weather.rainHazeColor = defaults.rainHazeColor;
				}
			}
			case THUNDER -> {
				switch (this.colorTab) {
					case FOG -> weather.thunderFogColor = defaults.thunderFogColor;
					case SKY -> weather.thunderSkyColor = defaults.thunderSkyColor;
					case CLOUDS -> weather.thunderCloudColor = defaults.thunderCloudColor;
					case HAZE -> weather.thunderHazeColor = defaults.thunderHazeColor;
				}
			}
		}
		weather.sanitize();
	}

	/**
	 * Copies the default darkening amounts and fog distances of the current mode only, but also
	 * resets all three night-darkening values, which both modes share.
	 */
	private void resetCurrentMode() {
		WeatherSettings defaults = FogConfigManager.sourcePresetSnapshot().weather;
		if (defaults == null) {
			defaults = new WeatherSettings();
		}
		WeatherDarkeningProfile target = currentProfile();
		WeatherDarkeningProfile source = this.mode == Mode.RAIN ? defaults.rain : defaults.thunder;
		target.fog = source.fog;
		target.sky = source.sky;
		target.clouds = source.clouds;
		target.haze = source.haze;
		target.fogStart = source.fogStart;
		target.fogEnd = source.fogEnd;
		weather().fogNightColorDarkening = defaults.fogNightColorDarkening;
		weather().hazeNightColorDarkening = defaults.hazeNightColorDarkening;
		weather().cloudNightColorDarkening = defaults.cloudNightColorDarkening;
		weather().sanitize();
	}

	/**
	 * Always flushes and writes the config; only the live flag varies.
	 */
	private void save(boolean live) {
		save(live, true);
	}

	/**
	 * Writes the picker color, forces the profile's fog, sky, clouds and haze darkening amounts to
	 * 0, then reads all five sliders into the settings and sanitizes them.
	 */
	private void save(boolean live, boolean flush) {
		setCurrentWeatherColor(ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value));
		WeatherDarkeningProfile profile = currentProfile();
		profile.fog = 0.0f;
		profile.sky = 0.0f;
		profile.clouds = 0.0f;
		profile.haze = 0.0f;
		// The casts require the sliders built in init to be WeatherSlider instances, so save must
		// not run before init.
		weather().fogNightColorDarkening = (float) ((WeatherSlider) this.fogNightSlider).getCurrentValue();
		weather().hazeNightColorDarkening = (float) ((WeatherSlider) this.hazeNightSlider).getCurrentValue();
		weather().cloudNightColorDarkening = (float) ((WeatherSlider) this.cloudsNightSlider).getCurrentValue();
		profile.fogStart = (float) ((WeatherSlider) this.fogStartSlider).getCurrentValue();
		profile.fogEnd = (float) ((WeatherSlider) this.fogEndSlider).getCurrentValue();
		weather().sanitize();
		// Flushing writes the config to disk now; otherwise the change is only marked dirty and is
		// flushed later, for example on mouse release.
		if (flush) {
			flushDirty();
			AtmosphericsClient.saveConfig();
		} else {
			markDirty();
		}
		if (live) {
			markInstantApply();
		}
		// The status names the mode with a plain rain/thunder string argument.
		this.status = live ? Component.translatable("screen.ambientfog.status.applied", modeLabel()) : Component.translatable("screen.ambientfog.status.saved", modeLabel());
	}

	private String modeLabel() {
		return this.mode == Mode.RAIN ? "rain" : "thunder";
	}

	/**
	 * The biome is looked up on every call, so the target switches between the biome override and
	 * the global settings if the player moves; the override is created on first use, and the
	 * result is sanitized on each call.
	 */
	private WeatherSettings weather() {
		if (this.ambientfog$usesBiomeWeatherOverride()) {
			BiomeFogSettings biome = currentBiomeSettings();
			if (biome.weatherOverride == null) {
				biome.weatherOverride = new WeatherSettings();
			}
			biome.weatherOverride.sanitize();
			return biome.weatherOverride;
		}
		if (this.config.weather == null) {
			this.config.weather = new WeatherSettings();
		}
		this.config.weather.sanitize();
		return this.config.weather;
	}

	private BiomeFogSettings currentBiomeSettings() {
		// Creates the biome's entry from its id when missing and reapplies registry colors on
		// every call.
		BiomeFogSettings s = this.config.biomes.computeIfAbsent(
				this.currentBiomeId(),
				BiomeFogSettings::fromBiomeId
		);
		BiomeFogSettings.applyRegistryColors(s, this.currentBiomeId());
		return s;
	}

	/**
	 * Falls back to "minecraft:plains" when the client, level or player is missing or the biome
	 * has no registry key; plains is not in the override list, so the global settings are then
	 * edited.
	 */
	private String currentBiomeId() {
		Minecraft mc = Minecraft.getInstance();
		return mc != null && mc.level != null && mc.player != null
				? mc.level.getBiome(BlockPos.containing(
				mc.player.getX(), mc.player.getY(), mc.player.getZ()))
				.unwrapKey()
				.map(k -> k.location().toString())
				.orElse("minecraft:plains")
				: "minecraft:plains";
	}

	/**
	 * Only these seven biome ids edit a per-biome override; any other biome edits the global
	 * weather settings.
	 */
	private boolean ambientfog$usesBiomeWeatherOverride() {
		String biomeId = this.currentBiomeId();
		return biomeId.equals("minecraft:desert")
				|| biomeId.equals("minecraft:badlands")
				|| biomeId.equals("minecraft:eroded_badlands")
				|| biomeId.equals("minecraft:wooded_badlands")
				|| biomeId.equals("minecraft:savanna")
				|| biomeId.equals("minecraft:savanna_plateau")
				|| biomeId.equals("minecraft:windswept_savanna");
	}

	/**
	 * Taken from weather(), so a biome override carries its own rain and thunder profiles.
	 */
	private WeatherDarkeningProfile currentProfile() {
		WeatherSettings weather = weather();
		return this.mode == Mode.RAIN ? weather.rain : weather.thunder;
	}

	/**
	 * Requests instant reapplication of the weather, sky and clouds effects, then the base
	 * screen's own handling.
	 */
	@Override
	protected void markInstantApply() {
		AtmosphericsClient.markInstantApply("weather");
		AtmosphericsClient.markInstantApply("sky");
		AtmosphericsClient.markInstantApply("clouds");
		markInstantApplyInternal();
	}

	/**
	 * Splits the current color into bytes, e.g. 0x336699 gives 51, 102 and 153, with the guard
	 * flag set so the box responders do not reconvert.
	 */
	private void syncRgbFieldsFromHsv() {
		if (this.redField == null || this.greenField == null || this.blueField == null) {
			return;
		}

		int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
		this.updatingRgbFields = true;
		this.redField.setValue(Integer.toString((rgb >> 16) & 0xFF));
		this.greenField.setValue(Integer.toString((rgb >> 8) & 0xFF));
		this.blueField.setValue(Integer.toString(rgb & 0xFF));
		this.updatingRgbFields = false;
	}

	/**
	 * Each box is parsed on its own and clamped to 0..255; unparsable text keeps that channel's
	 * current value, so "300" counts as 255 and "ab" leaves red unchanged, while the box keeps
	 * showing the typed text.
	 */
	private void applyRgbFieldsToPicker() {
		if (this.updatingRgbFields || this.redField == null || this.greenField == null || this.blueField == null) {
			return;
		}

		int currentRgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
		int r = parseIntClamped(this.redField.getValue(), (currentRgb >> 16) & 0xFF, 0, 255);
		int g = parseIntClamped(this.greenField.getValue(), (currentRgb >> 8) & 0xFF, 0, 255);
		int b = parseIntClamped(this.blueField.getValue(), currentRgb & 0xFF, 0, 255);
		float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];
		applyLiveColorPreview();
	}

	/**
	 * Clamps the cursor into the square, then maps left to right onto saturation 0..1 and top to
	 * bottom onto value 1..0; with a 120 px picker, 60 px in gives 60 / 119 ≈ 0.504. pickerSize is
	 * at least 84, so the divisor is never zero.
	 */
	private void updateSv(double mouseX, double mouseY) {
		double sx = clamp(mouseX, this.pickerX, this.pickerX + this.pickerSize - 1);
		double sy = clamp(mouseY, this.pickerY, this.pickerY + this.pickerSize - 1);
		this.saturation = (float) ((sx - this.pickerX) / (this.pickerSize - 1));
		this.value = 1.0f - (float) ((sy - this.pickerY) / (this.pickerSize - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	/**
	 * Hue runs from 0 at the top of the bar to 1 at the bottom, clamped like the square.
	 */
	private void updateHue(double mouseY) {
		double hy = clamp(mouseY, this.hueY, this.hueY + this.hueH - 1);
		this.hue = (float) ((hy - this.hueY) / (this.hueH - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	/**
	 * Stores the color and requests instant apply without writing the file; the left-button
	 * release flushes the dirty state.
	 */
	private void applyLiveColorPreview() {
		setCurrentWeatherColor(ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value));
		weather().sanitize();
		markDirty();
		markInstantApply();
	}

	/**
	 * Half-open bounds match the pickerSize square filled by drawColorPicker.
	 */
	private boolean insideSv(double mouseX, double mouseY) {
		return mouseX >= this.pickerX && mouseX < this.pickerX + this.pickerSize
				&& mouseY >= this.pickerY && mouseY < this.pickerY + this.pickerSize;
	}

	private boolean insideHue(double mouseX, double mouseY) {
		return mouseX >= this.hueX && mouseX < this.hueX + this.hueW
				&& mouseY >= this.hueY && mouseY < this.hueY + this.hueH;
	}

	/**
	 * Any failure, including empty, non-numeric, out-of-int-range or null text, returns the
	 * fallback instead of throwing.
	 */
	private int parseIntClamped(String value, int fallback, int min, int max) {
		try {
			return Mth.clamp(Integer.parseInt(value.trim()), min, max);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Accepts a comma as the decimal separator, so "12,5" becomes 12.5; non-fractional sliders
	 * round, and the result is clamped to the slider range.
	 */
	private double parseSliderField(String rawValue, double fallback, double min, double max, boolean fractional) {
		if (rawValue == null || rawValue.isBlank()) {
			return fallback;
		}

		try {
			String cleaned = rawValue.trim().replace(',', '.');
			double parsed = Double.parseDouble(cleaned);
			if (!fractional) {
				parsed = Math.round(parsed);
			}
			return Mth.clamp(parsed, min, max);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Skips when an update is already in progress, leaving the text the user is typing untouched;
	 * otherwise sets the flag so the field's responder ignores this write.
	 */
	private void setSliderFieldText(EditBox field, String value) {
		if (field == null || this.updatingSliderFields) {
			return;
		}

		this.updatingSliderFields = true;
		field.setValue(value);
		this.updatingSliderFields = false;
	}

	/**
	 * Order matters: the saved-color row is tested first, then a slider press only sets the hide
	 * state and falls through so the slider still receives the click, while presses in the square
	 * or hue bar are consumed.
	 */
	@Override
	public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
		if (button == 0 && handleSavedColorClick(mouseX, mouseY)) {
			return true;
		}
		AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
		if (button == 0 && clickedSlider != null) {
			this.hideUiWhileSliderDrag = true;
			this.activeDraggedSlider = clickedSlider;
		}
		if (button == 0 && this.insideSv(mouseX, mouseY)) {
			this.hideUiWhileSliderDrag = true;
			this.activeDraggedSlider = null;
			this.draggingSv = true;
			this.draggingHue = false;
			this.setDragging(true);
			this.updateSv(mouseX, mouseY);
			return true;
		}
		if (button == 0 && this.insideHue(mouseX, mouseY)) {
			this.hideUiWhileSliderDrag = true;
			this.activeDraggedSlider = null;
			this.draggingHue = true;
			this.draggingSv = false;
			this.setDragging(true);
			this.updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseClicked(mouseX, mouseY, button);
	}

	/**
	 * Keeps updating the area where the drag began even when the cursor leaves it, because the
	 * update methods clamp the position.
	 */
	@Override
	public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (this.draggingSv) {
			this.updateSv(mouseX, mouseY);
			return true;
		}
		if (this.draggingHue) {
			this.updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	/**
	 * A left release ends every drag, shows the UI again and flushes changes made by live
	 * previews; after a color drag the base handler is skipped by short-circuit.
	 */
	@Override
	public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
		boolean wasDraggingColor = this.draggingSv || this.draggingHue;
		if (button == 0) {
			this.draggingSv = false;
			this.draggingHue = false;
			this.hideUiWhileSliderDrag = false;
			this.activeDraggedSlider = null;
			this.setDragging(false);
			this.flushDirty();
		}
		return wasDraggingColor || super.atmospherics$mouseReleased(mouseX, mouseY, button);
	}

	/**
	 * Three states: the full UI; a slider drag showing only widgets, of which just the dragged
	 * slider stays visible; and a picker drag showing only the picker.
	 */
	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Visibility must be updated first because the panel bounds and note position are computed
		// from visible widgets.
		this.updateWidgetVisibilityForSliderDrag();
		if (!this.hideUiWhileSliderDrag) {
			// The panel is drawn before the picker and widgets so they appear on top; the header
			// is drawn after the widgets.
			UiStyle.PanelBounds panel = drawWeatherPanel(context);
			drawColorPicker(context);
			drawColorPreviewPanel(context);
			super.render(context, mouseX, mouseY, delta);
			UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
			UiStyle.drawPanelHeader(context, this.font, panel, this.title, (Component) null);
			if (this.copyColorButton != null && this.copyColorButton.isMouseOver(mouseX, mouseY)) {
				context.renderTooltip(this.font, Component.translatable("screen.ambientfog.tooltip.copy_color"), mouseX, mouseY);
			}
			if (this.pasteColorButton != null && this.pasteColorButton.isMouseOver(mouseX, mouseY)) {
				context.renderTooltip(this.font, Component.translatable("screen.ambientfog.tooltip.paste_color"), mouseX, mouseY);
			}
			if (this.fogNightSlider != null && this.fogNightSlider.isMouseOver(mouseX, mouseY)) {
				context.renderTooltip(this.font, Component.translatable("screen.ambientfog.tooltip.weather_night_fog_darkening"), mouseX, mouseY);
			}
			if (this.hazeNightSlider != null && this.hazeNightSlider.isMouseOver(mouseX, mouseY)) {
				context.renderTooltip(this.font, Component.translatable("screen.ambientfog.tooltip.weather_night_haze_darkening"), mouseX, mouseY);
			}
			if (this.cloudsNightSlider != null && this.cloudsNightSlider.isMouseOver(mouseX, mouseY)) {
				context.renderTooltip(this.font, Component.translatable("screen.ambientfog.tooltip.weather_night_clouds_darkening"), mouseX, mouseY);
			}
			// Notes go below the lowest visible widget; without a panel the position is capped at
			// 28 px above the screen bottom.
			int noteY = panel == null ? Math.min(this.height - 28, this.maxVisibleWidgetBottom() + 8) : this.maxVisibleWidgetBottom() + 10;
			UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.weather.global_note"), this.width / 2, noteY, 0xFFFFA43A);
			UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.weather.desert_note"), this.width / 2, noteY + 12, 0xFFE8D7A6);
			// The status bar is drawn at the bottom only when the status text is non-empty.
			if (!this.status.getString().isEmpty()) {
				int statusY = this.height - 14;
				context.fill(this.left, statusY - 2, this.left + this.contentWidth, statusY + 10, 0xAA000000);
				UiStyle.drawCenteredTextWithShadow(context, this.font, this.status, this.left + this.contentWidth / 2, statusY, 0xFFFFFFFF);
			}
		} else if (!this.draggingSv && !this.draggingHue) {
			super.render(context, mouseX, mouseY, delta);
			UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
		} else {
			drawColorPicker(context);
		}
	}

	/**
	 * Recomputes the info column geometry used in init and handleSavedColorClick; all three must
	 * stay in sync. Shows the color as six uppercase hex digits, its RGB bytes, and a strip framed
	 * by four 1 px black fills.
	 */
	private void drawColorPreviewPanel(GuiGraphics context) {
		int selectedRgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
		int selectedFullRgb = 0xFF000000 | selectedRgb;
		int rgbR = (selectedRgb >> 16) & 0xFF;
		int rgbG = (selectedRgb >> 8) & 0xFF;
		int rgbB = selectedRgb & 0xFF;

		int panelX = this.hueX + this.hueW + 12;
		int panelY = this.pickerY;
		int panelW = Math.max(110, this.left + this.contentWidth - panelX);
		int panelH = this.getColorPreviewPanelHeight();
		UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);

		UiStyle.drawTextWithShadow(
				context,
				this.font,
				Component.translatable("screen.ambientfog.selected_color", String.format("%06X", selectedRgb & 0x00FFFFFF)),
				panelX + 6,
				panelY + 6,
				0xFFE0E0E0
		);
		UiStyle.drawTextWithShadow(
				context,
				this.font,
				Component.translatable("screen.ambientfog.rgb_value", rgbR, rgbG, rgbB),
				panelX + 6,
				panelY + 6 + 32,
				0xFFE0E0E0
		);

		context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, selectedFullRgb);
		context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + 1, 0xFF000000);
		context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H - 1, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);
		context.fill(panelX + 4, panelY + COLOR_PREVIEW_Y, panelX + 5, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);
		context.fill(panelX + panelW - 5, panelY + COLOR_PREVIEW_Y, panelX + panelW - 4, panelY + COLOR_PREVIEW_Y + COLOR_PREVIEW_H, 0xFF000000);

		this.drawSavedColorsRow(context, panelX, panelY, panelW);
	}

	/**
	 * Swatches run left to right in 16 px steps and stop before the gap ahead of the "+" button;
	 * with a 174 px panel, swatch 8 ends at offset 146 ≤ 152 but swatch 9 would end at 162, so
	 * nine are shown.
	 */
	private void drawSavedColorsRow(GuiGraphics context, int panelX, int panelY, int panelW) {
		int gap = 4;
		int rowY = panelY + SAVED_COLORS_Y;
		int startX = panelX + 6;
		int plusX = panelX + panelW - 6 - SAVED_COLOR_SIZE;

		if (this.config.savedColors != null) {
			for (int i = 0; i < this.config.savedColors.size(); i++) {
				int x = startX + i * (SAVED_COLOR_SIZE + gap);
				if (x + SAVED_COLOR_SIZE > plusX - gap) {
					break;
				}
				int color = 0xFF000000 | (this.config.savedColors.get(i) & 0x00FFFFFF);
				context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, color);
				context.fill(x, rowY, x + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000);
				context.fill(x, rowY + SAVED_COLOR_SIZE - 1, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
				context.fill(x, rowY, x + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000);
				context.fill(x + SAVED_COLOR_SIZE - 1, rowY, x + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
			}
		}

		context.fill(plusX, rowY, plusX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF2C2C2C);
		context.fill(plusX, rowY, plusX + SAVED_COLOR_SIZE, rowY + 1, 0xFF000000);
		context.fill(plusX, rowY + SAVED_COLOR_SIZE - 1, plusX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
		context.fill(plusX, rowY, plusX + 1, rowY + SAVED_COLOR_SIZE, 0xFF000000);
		context.fill(plusX + SAVED_COLOR_SIZE - 1, rowY, plusX + SAVED_COLOR_SIZE, rowY + SAVED_COLOR_SIZE, 0xFF000000);
		UiStyle.drawCenteredTextWithShadow(
				context,
				this.font,
				Component.literal("+"),
				plusX + SAVED_COLOR_SIZE / 2,
				rowY + 2,
				0xFFFFFFFF
		);
	}

	/**
	 * Mirrors the layout of drawSavedColorsRow: a row-height test first, then the "+" button, then
	 * the same swatch cut-off, so hidden swatches cannot be clicked.
	 */
	private boolean handleSavedColorClick(double mouseX, double mouseY) {
		int panelX = this.hueX + this.hueW + 12;
		int panelY = this.pickerY;
		int panelW = Math.max(110, this.left + this.contentWidth - panelX);
		int gap = 4;
		int rowY = panelY + SAVED_COLORS_Y;
		int startX = panelX + 6;
		if (mouseY < rowY || mouseY >= rowY + SAVED_COLOR_SIZE) {
			return false;
		}

		int plusX = panelX + panelW - 6 - SAVED_COLOR_SIZE;
		if (mouseX >= plusX && mouseX < plusX + SAVED_COLOR_SIZE) {
			this.addCurrentColorToSavedPalette();
			return true;
		}

		if (this.config.savedColors == null) {
			return false;
		}

		for (int i = 0; i < this.config.savedColors.size(); i++) {
			int x = startX + i * (SAVED_COLOR_SIZE + gap);
			if (x + SAVED_COLOR_SIZE > plusX - gap) {
				break;
			}
			if (mouseX >= x && mouseX < x + SAVED_COLOR_SIZE) {
				this.applyPaletteColor(this.config.savedColors.get(i));
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignores the stored alpha byte, loads the color into the picker and applies it live to the
	 * edited weather color.
	 */
	private void applyPaletteColor(int packedColor) {
		float[] hsv = ColorPickerComponent.rgbToHsv(packedColor & 0x00FFFFFF);
		this.hue = hsv[0];
		this.saturation = hsv[1];
		this.value = hsv[2];
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
		this.status = Component.translatable("screen.ambientfog.status.color_selected");
	}

	/**
	 * Removes entries equal in their low 24 bits (null entries stay), inserts the color at the
	 * front and keeps at most 12, so saving an existing color moves it to the front. Only marks
	 * dirty; the list is written on the next flush.
	 */
	private void addCurrentColorToSavedPalette() {
		int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value) & 0x00FFFFFF;
		if (this.config.savedColors == null) {
			this.config.savedColors = new ArrayList<>();
		}
		this.config.savedColors.removeIf(color -> color != null && (color & 0x00FFFFFF) == rgb);
		this.config.savedColors.add(0, rgb);
		if (this.config.savedColors.size() > 12) {
			this.config.savedColors = new ArrayList<>(this.config.savedColors.subList(0, 12));
		}
		this.markDirty();
		this.status = Component.translatable("screen.ambientfog.status.color_saved");
	}

	/**
	 * Formats as "#RRGGBB" in uppercase with Locale.ROOT, e.g. 0x336699 becomes "#336699"; status
	 * changes only when a client exists.
	 */
	private void copyCurrentColorToClipboard() {
		int rgb = ColorPickerComponent.hsvToRgb(this.hue, this.saturation, this.value);
		String clipboard = String.format(Locale.ROOT, "#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			client.keyboardHandler.setClipboard(clipboard);
			this.status = Component.translatable("screen.ambientfog.status.copied");
		}
	}

	private void pasteColorFromClipboard() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}
		// A null result from parseColorText means the clipboard text was not recognized and the
		// color stays unchanged.
		Integer parsed = ColorPickerComponent.parseColorText(client.keyboardHandler.getClipboard());
		if (parsed == null) {
			this.status = Component.translatable("screen.ambientfog.status.invalid_color");
			return;
		}
		int r = (parsed >> 16) & 0xFF;
		int g = (parsed >> 8) & 0xFF;
		int b = parsed & 0xFF;
		// Fills all three boxes with responders suppressed, then converts once, instead of three
		// times with partly updated boxes.
		this.updatingRgbFields = true;
		this.redField.setValue(Integer.toString(r));
		this.greenField.setValue(Integer.toString(g));
		this.blueField.setValue(Integer.toString(b));
		this.updatingRgbFields = false;
		this.applyRgbFieldsToPicker();
		this.status = Component.translatable("screen.ambientfog.status.pasted");
	}

	/**
	 * Never shorter than 100 px, even for an 84 px picker.
	 */
	private int getColorPreviewPanelHeight() {
		return Math.max(this.pickerSize, 100);
	}

	/**
	 * Returns the first visible slider under the cursor in widget order, or null.
	 */
	private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
		for (GuiEventListener child : this.children()) {
			if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
				return slider;
			}
		}
		return null;
	}

	/**
	 * With the hide flag set every widget is hidden except activeDraggedSlider; during a picker
	 * drag that field is null, so all widgets are hidden.
	 */
	private void updateWidgetVisibilityForSliderDrag() {
		for (GuiEventListener child : this.children()) {
			if (child instanceof AbstractWidget widget) {
				widget.visible = !this.hideUiWhileSliderDrag || widget == this.activeDraggedSlider;
			}
		}
	}

	/**
	 * Returns 0 when no widget is visible.
	 */
	private int maxVisibleWidgetBottom() {
		int max = 0;
		for (GuiEventListener child : this.children()) {
			if (child instanceof AbstractWidget widget && widget.visible) {
				max = Math.max(max, widget.getY() + widget.getHeight());
			}
		}
		return max;
	}

	/**
	 * Bounds every visible widget, pads by 14 px plus 14 px for the header and the note height,
	 * and widens to at least 360 px around the same centre; a 358 px panel gets 1 px more on each
	 * side. Returns null when nothing is visible.
	 */
	private UiStyle.PanelBounds drawWeatherPanel(GuiGraphics context) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (GuiEventListener child : this.children()) {
			if (child instanceof AbstractWidget widget && widget.visible) {
				minX = Math.min(minX, widget.getX());
				minY = Math.min(minY, widget.getY());
				maxX = Math.max(maxX, widget.getX() + widget.getWidth());
				maxY = Math.max(maxY, widget.getY() + widget.getHeight());
			}
		}
		if (minX == Integer.MAX_VALUE) {
			return null;
		}
		int padding = 14;
		int panelX = minX - padding;
		int panelY = minY - padding - 14;
		int panelW = (maxX - minX) + padding * 2;
		int panelH = (maxY - minY) + padding * 2 + 14 + NOTE_PANEL_EXTRA_HEIGHT;
		if (panelW < 360) {
			int extra = (360 - panelW) / 2;
			panelX -= extra;
			panelW = 360;
		}
		UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
		return new UiStyle.PanelBounds(panelX, panelY, panelW, panelH);
	}

	/**
	 * Fills the square with the pure hue, overlays a white fade (opaque left to clear right) and a
	 * black fade (clear top to opaque bottom), matching the updateSv mapping, then draws the hue
	 * bar and both markers.
	 */
	private void drawColorPicker(GuiGraphics context) {
		int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(this.hue, 1.0f, 1.0f);
		context.fill(this.pickerX - 1, this.pickerY - 1, this.pickerX + this.pickerSize + 1, this.pickerY + this.pickerSize + 1, 0xFF808080);
		context.fill(this.pickerX, this.pickerY, this.pickerX + this.pickerSize, this.pickerY + this.pickerSize, hueColor);

		for (int x = 0; x < this.pickerSize; x++) {
			// Alpha runs from 255 in the first column to 0 in the last, e.g. column 0 → 255 and
			// column pickerSize - 1 → 0.
			int alpha = (int) Math.round((1.0D - x / (double) (this.pickerSize - 1)) * 255.0D);
			context.fill(this.pickerX + x, this.pickerY, this.pickerX + x + 1, this.pickerY + this.pickerSize, (alpha << 24) | 0x00FFFFFF);
		}
		for (int py = 0; py < this.pickerSize; py++) {
			int alpha = (int) Math.round((py / (double) (this.pickerSize - 1)) * 255.0D);
			context.fill(this.pickerX, this.pickerY + py, this.pickerX + this.pickerSize, this.pickerY + py + 1, (alpha << 24) | 0x00000000);
		}

		context.fill(this.hueX - 1, this.hueY - 1, this.hueX + this.hueW + 1, this.hueY + this.hueH + 1, 0xFF808080);
		for (int py = 0; py < this.hueH; py++) {
			float h = py / (float) (this.hueH - 1);
			int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(h, 1.0f, 1.0f);
			context.fill(this.hueX, this.hueY + py, this.hueX + this.hueW, this.hueY + py + 1, line);
		}

		// Marker positions invert the mouse mapping, so a value of 1 puts the crosshair on the top
		// row.
		int sx = this.pickerX + Math.round(this.saturation * (this.pickerSize - 1));
		int sy = this.pickerY + Math.round((1.0f - this.value) * (this.pickerSize - 1));
		context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
		context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);

		int hy = this.hueY + Math.round(this.hue * (this.hueH - 1));
		context.hLine(this.hueX - 2, this.hueX + this.hueW + 1, hy, 0xFFFFFFFF);
	}

	/**
	 * Normalizes current into 0..1 for the base slider, e.g. 250 on 0..1000 gives 0.25; an empty
	 * or inverted range gives 0.
	 */
	private static double ambientfog$sliderValue(double min, double max, double current) {
		return max <= min ? 0.0D : Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
	}

	/**
	 * Slider that keeps the base class position in 0..1 and maps it onto [min, max]; an optional
	 * linked EditBox mirrors the displayed value.
	 */
	private final class WeatherSlider extends AbstractSliderButton {
		private final double min;
		private final double max;
		private final String key;
		private final boolean fractional;
		private EditBox valueField;

		private WeatherSlider(int x, int y, int w, int h, double min, double max, double value, String key, boolean fractional) {
			super(x, y, w, h, Component.empty(), ambientfog$sliderValue(min, max, value));
			this.min = min;
			this.max = max;
			this.key = key;
			this.fractional = fractional;
			this.updateMessage();
		}

		@Override
		protected void updateMessage() {
			// Two decimals with Locale.ROOT for fractional sliders, else a rounded integer; the
			// label uses key + ".slider" and the same text is copied into the linked field.
			String valueText = this.fractional ? String.format(Locale.ROOT, "%.2f", this.getCurrentValue()) : Integer.toString((int) Math.round(this.getCurrentValue()));
			this.setMessage(Component.translatable(this.key + ".slider", valueText));
			WeatherConfigScreen.this.setSliderFieldText(this.valueField, valueText);
		}

		@Override
		protected void applyValue() {
			WeatherConfigScreen.this.save(true, false);
			this.updateMessage();
		}

		private void setValueField(EditBox valueField) {
			this.valueField = valueField;
			this.updateMessage();
		}

		/**
		 * The flag stays set across setCurrentValue and save, so updateMessage does not overwrite
		 * the text being typed and the responder does not re-enter.
		 */
		private void applyFromField(String rawValue) {
			double parsed = WeatherConfigScreen.this.parseSliderField(rawValue, this.getCurrentValue(), this.min, this.max, this.fractional);
			WeatherConfigScreen.this.updatingSliderFields = true;
			this.setCurrentValue(parsed);
			WeatherConfigScreen.this.save(true, false);
			this.updateMessage();
			WeatherConfigScreen.this.updatingSliderFields = false;
		}

		/**
		 * Maps the 0..1 position back into the range, e.g. 0.25 on 0..1000 gives 250.
		 */
		private double getCurrentValue() {
			return Mth.clamp(this.min + this.value * (this.max - this.min), this.min, this.max);
		}

		/**
		 * Sets the position directly without applyValue, so programmatic loads do not save.
		 */
		private void setCurrentValue(double current) {
			this.value = ambientfog$sliderValue(this.min, this.max, current);
			this.updateMessage();
		}
	}
}
