/*
 * Shows and edits the haze settings of one biome at a time, and follows the biome the player is
 * standing in. `init` lays out the widgets and fills them from the stored settings. Each numeric
 * setting is a slider paired with a text box, and the two are kept in step through guard flags.
 * The colour is held as hue, saturation and value, which are shared by the picker square, the hue
 * strip, the RGB boxes and the preview panel. Drags and typing write the changes live and only
 * mark the config dirty. The changes are written to disk on mouse release, on Done, on Reset and
 * when the biome changes.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.HazeSettings;

import java.util.List;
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

/**
 * Settings screen for the per-biome haze effect.
 */
public final class HazeConfigScreen extends AbstractConfigScreen {
	/**
	 * Fetched once when the screen is built and kept through every `init`. Every biome edited here
	 * is an entry in its `biomes` map.
	 */
	private final FogConfig config = AtmosphericsClient.getConfig();
	private List<String> biomeIds = FogConfigManager.sortedBiomeIds(config);
	/**
	 * Position of the edited biome in `biomeIds`. `init` resets it to 0 if the list has shrunk
	 * below it.
	 */
	private int index = 0;
	private Button biomeDisplayButton;
	private Button enabledButton;
	private AbstractSliderButton strengthSlider;
	private AbstractSliderButton bottomSlider;
	private AbstractSliderButton middleSlider;
	private AbstractSliderButton topSlider;
	private AbstractSliderButton radiusSlider;
	private EditBox redField;
	private EditBox greenField;
	private EditBox blueField;
	private EditBox strengthField;
	private EditBox bottomField;
	private EditBox middleField;
	private EditBox topField;
	private EditBox radiusField;
	/**
	 * Set by a left click on a slider or on the picker, and cleared on any left release. While it
	 * is set, `render` hides everything except the dragged item.
	 */
	private boolean hideUiWhileSliderDrag;
	/**
	 * The one widget left visible while the UI is hidden. It is null during a picker drag, so that
	 * drag hides every widget.
	 */
	private AbstractSliderButton activeDraggedSlider;
	/**
	 * Breaks the loop between a field's responder and its slider. While applyFromField runs, this
	 * flag also keeps updateMessage from rewriting the field the user is typing in.
	 */
	private boolean updatingSliderFields;
	/**
	 * Set while `syncRgbFieldsFromHsv` writes the three boxes, so their responders do not read a
	 * half-written triple back into hue, saturation and value.
	 */
	private boolean updatingRgbFields;
	private boolean draggingSv;
	private boolean draggingHue;
	private int pickerX;
	private int pickerY;
	private int pickerSize;
	private int hueX;
	private int hueY;
	private int hueW;
	private int hueH;
	/**
	 * The working colour, with each part in 0..1 as written by `updateSv` and `updateHue`.
	 * `haze.color` is rebuilt from these three in `save` and `applyLiveColorPreview`.
	 */
	private float hue;
	private float saturation;
	private float value;

	public HazeConfigScreen(Screen parent) {
		super(parent, Component.translatable("screen.ambientfog.haze.title"));
	}

	@Override
	protected void init() {
		// If the list is empty, plains is added so that `currentBiomeId` and `haze()` have a real
		// entry to edit.
		biomeIds = FogConfigManager.sortedBiomeIds(config);
		if (biomeIds.isEmpty()) {
			FogConfigManager.ensureBiome(config, "minecraft:plains");
			biomeIds = FogConfigManager.sortedBiomeIds(config);
		}

		if (index >= biomeIds.size()) {
			index = 0;
		}

		// `init` runs again on every resize, so the old widgets are dropped and every widget field
		// is reassigned below.
		clearWidgets();
		contentWidth = 330;
		this.left = (width - contentWidth) / 2;
		// The picker square shrinks to fit the height. With a height of 480, available is 180, the
		// square is 130, the total is 372 and the top y is 54. With a height of 360, the square is
		// the 84 minimum and the top y is 17.
		int available = Math.max(84, height - 300);
		pickerSize = Math.max(84, Math.min(130, available));
		int fixed = 242;
		int total = fixed + pickerSize;
		int y = Math.max(12, (height - total) / 2);

		biomeDisplayButton = addRenderableWidget(Button.builder(Component.literal(currentBiomeId()), button -> {
		}).pos(left, y).size(contentWidth, 20).build());
		// Display only, as its handler does nothing. `fillFields` updates its text when the biome
		// changes.
		biomeDisplayButton.active = false;
		y += 24;

		enabledButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
			haze().enabled = !haze().enabled;
			haze().sanitize();
			button.setMessage(enabledLabel(haze().enabled));
			// Toggling saves and writes to disk at once, as well as updating the live view.
			save(true, true);
		}).pos(left, y).size(contentWidth, 20).build());
		y += 24;

		pickerX = left;
		pickerY = y;
		// The hue strip sits 8 px right of the square and is the same height, so the two map mouse
		// y the same way.
		hueX = pickerX + pickerSize + 8;
		hueY = pickerY;
		hueW = 16;
		hueH = pickerSize;
		y += pickerSize + 8;
		// With a content width of 330, the box is 330/6 = 55 wide within 48..64, the slider starts
		// 61 px in and is 269 wide.
		int sliderFieldW = Math.max(48, Math.min(64, contentWidth / 6));
		int sliderGap = 6;
		int sliderX = left + sliderFieldW + sliderGap;
		int sliderW = contentWidth - sliderFieldW - sliderGap;

		strengthField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
		strengthField.setMaxLength(7);
		// The slider is built before its box is attached, so its first `updateMessage` writes no
		// box. `setValueField` then fills the box before the responder exists, so that first fill
		// does not echo back into the slider.
		strengthSlider = addRenderableWidget(new HazeSlider(sliderX, y, sliderW, 20, 0.0D, 2.0D, haze().strength,
				"screen.ambientfog.haze.strength"));
		((HazeSlider) strengthSlider).setValueField(strengthField);
		strengthField.setResponder(value -> {
			if (!updatingSliderFields) {
				((HazeSlider) strengthSlider).applyFromField(value);
			}
		});
		y += 24;

		bottomField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
		bottomField.setMaxLength(8);
		// Each slider clamps to its own range: bottom -64..32, middle -48..48, top -32..96, radius
		// 80..512. A stored bottom of -100 shows as -64, and the next `save` writes -64 back.
		bottomSlider = addRenderableWidget(new HazeSlider(sliderX, y, sliderW, 20, -64.0D, 32.0D, haze().bottomY,
				"screen.ambientfog.haze.bottom"));
		((HazeSlider) bottomSlider).setValueField(bottomField);
		bottomField.setResponder(value -> {
			if (!updatingSliderFields) {
				((HazeSlider) bottomSlider).applyFromField(value);
			}
		});
		y += 24;

		middleField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
		middleField.setMaxLength(8);
		middleSlider = addRenderableWidget(new HazeSlider(sliderX, y, sliderW, 20, -48.0D, 48.0D, haze().middleY,
				"screen.ambientfog.haze.middle"));
		((HazeSlider) middleSlider).setValueField(middleField);
		middleField.setResponder(value -> {
			if (!updatingSliderFields) {
				((HazeSlider) middleSlider).applyFromField(value);
			}
		});
		y += 24;

		topField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
		topField.setMaxLength(8);
		topSlider = addRenderableWidget(new HazeSlider(sliderX, y, sliderW, 20, -32.0D, 96.0D, haze().topY,
				"screen.ambientfog.haze.top"));
		((HazeSlider) topSlider).setValueField(topField);
		topField.setResponder(value -> {
			if (!updatingSliderFields) {
				((HazeSlider) topSlider).applyFromField(value);
			}
		});
		y += 24;

		radiusField = addRenderableWidget(new EditBox(font, left, y, sliderFieldW, 20, Component.empty()));
		radiusField.setMaxLength(8);
		radiusSlider = addRenderableWidget(new HazeSlider(sliderX, y, sliderW, 20, 80.0D, 512.0D, haze().radius,
				"screen.ambientfog.haze.radius"));
		((HazeSlider) radiusSlider).setValueField(radiusField);
		radiusField.setResponder(value -> {
			if (!updatingSliderFields) {
				((HazeSlider) radiusSlider).applyFromField(value);
			}
		});
		y += 28;
		// (330 - 6) / 2 = 162, so Done takes the left half, and Reset starts 168 px in and takes
		// the right half.
		int half = (contentWidth - 6) / 2;

		addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), button -> {
			// Uses the preset snapshot's haze for this biome as a copy, or fresh defaults if that
			// biome or its haze is absent.
			BiomeFogSettings defaults = FogConfigManager.sourcePresetSnapshot().biomes.get(currentBiomeId());
			currentSettings().haze = defaults != null && defaults.haze != null ? defaults.haze.copy()
					: new HazeSettings();
			// This must run before `save`, because `save` reads the colour and values back from
			// the picker and sliders. Otherwise the old widget state would overwrite the reset.
			fillFields();
			save(true, true);
			status = Component.translatable("screen.ambientfog.status.reset_biome");
		}).pos(left + half + 6, y).size(half, 20).build());

		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
			save(true, true);
			Minecraft.getInstance().setScreen(parent);
		}).pos(left, y).size(half, 20).build());
		y += 24;

		// Exit goes back without calling `save`. Only changes already flushed or marked dirty
		// remain.
		addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"),
				button -> Minecraft.getInstance().setScreen(parent)).pos(left, y).size(contentWidth, 20).build());
		// These must match `drawColorPreviewPanel`. With a square of 130, the panel starts 166 px
		// in and is 164 wide, and each RGB box is min(42, 108/3) = 36 wide.
		int panelX = hueX + hueW + 12;
		int panelW = Math.max(110, left + contentWidth - panelX);
		int fieldW = Math.max(26, Math.min(42, (panelW - 56) / 3));
		int gap = 6;
		// Places the boxes between the hex line drawn at +6 and the RGB text drawn at +38 in the
		// preview panel.
		int fieldY = pickerY + 22;
		int rgbFieldOffsetX = -9;
		redField = new EditBox(font, panelX + 20 + rgbFieldOffsetX, fieldY, fieldW, 12, Component.literal("R"));
		redField.setMaxLength(3);
		addRenderableWidget(redField);
		// Each box sits one box width plus 20 px to the right of the previous one.
		greenField = new EditBox(font, panelX + 20 + fieldW + gap + 14 + rgbFieldOffsetX, fieldY, fieldW, 12,
				Component.literal("G"));
		greenField.setMaxLength(3);
		addRenderableWidget(greenField);
		blueField = new EditBox(font, panelX + 20 + (fieldW + gap + 14) * 2 + rgbFieldOffsetX, fieldY, fieldW, 12,
				Component.literal("B"));
		blueField.setMaxLength(3);
		addRenderableWidget(blueField);
		redField.setResponder(value -> applyRgbFieldsToPicker());
		greenField.setResponder(value -> applyRgbFieldsToPicker());
		blueField.setResponder(value -> applyRgbFieldsToPicker());
		// Runs last because it touches `enabledButton`, `biomeDisplayButton`, the RGB boxes and
		// every slider.
		fillFields();
	}

	private String currentBiomeId() {
		return biomeIds.isEmpty() ? "minecraft:plains" : biomeIds.get(index);
	}

	private BiomeFogSettings currentSettings() {
		// Adds an entry for the biome if it has none, so later writes always land in `config`.
		BiomeFogSettings settings = config.biomes.computeIfAbsent(currentBiomeId(),
				BiomeFogSettings::fromBiomeId);
		BiomeFogSettings.applyRegistryColors(settings, currentBiomeId());
		return settings;
	}

	private HazeSettings haze() {
		BiomeFogSettings biome = currentSettings();
		if (biome.haze == null) {
			biome.haze = new HazeSettings();
		}
		// Sanitized on every access. Some callers, such as `applyLiveColorPreview`, call this
		// twice per update.
		biome.haze.sanitize();
		return biome.haze;
	}

	private Component enabledLabel(boolean enabled) {
		return Component.translatable(enabled
				? "screen.ambientfog.haze.enabled.on"
				: "screen.ambientfog.haze.enabled.off");
	}

	/**
	 * Pushes the stored haze into the widgets without saving. `setCurrentValue` does not call
	 * `applyValue`, and box text is written under `updatingSliderFields`, so no responder fires a
	 * save.
	 */
	private void fillFields() {
		HazeSettings haze = haze();
		enabledButton.setMessage(enabledLabel(haze.enabled));
		biomeDisplayButton.setMessage(Component.literal(currentBiomeId()));
		float[] hsv = ColorPickerComponent.rgbToHsv(haze.color);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		syncRgbFieldsFromHsv();
		if (strengthSlider instanceof HazeSlider slider) {
			slider.setCurrentValue(haze.strength);
		}
		if (bottomSlider instanceof HazeSlider slider) {
			slider.setCurrentValue(haze.bottomY);
		}
		if (middleSlider instanceof HazeSlider slider) {
			slider.setCurrentValue(haze.middleY);
		}
		if (topSlider instanceof HazeSlider slider) {
			slider.setCurrentValue(haze.topY);
		}
		if (radiusSlider instanceof HazeSlider slider) {
			slider.setCurrentValue(haze.radius);
		}
	}

	/**
	 * Rebuilds the haze from the widget state, not the other way round. If `persist` is true it
	 * flushes pending changes and writes the config; otherwise it only marks the config dirty. If
	 * `liveApply` is true it asks for the biome and the sky to be reapplied at once.
	 */
	private void save(boolean liveApply, boolean persist) {
		HazeSettings haze = haze();
		haze.color = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		haze.strength = (float) ((HazeSlider) strengthSlider).getCurrentValue();
		haze.bottomY = (float) ((HazeSlider) bottomSlider).getCurrentValue();
		haze.middleY = (float) ((HazeSlider) middleSlider).getCurrentValue();
		haze.topY = (float) ((HazeSlider) topSlider).getCurrentValue();
		haze.radius = (float) ((HazeSlider) radiusSlider).getCurrentValue();
		haze.sanitize();
		currentSettings().sanitize();
		if (persist) {
			flushDirty();
			AtmosphericsClient.saveConfig();
		} else {
			markDirty();
		}
		if (liveApply) {
			AtmosphericsClient.markInstantApply(currentBiomeId());
			AtmosphericsClient.markInstantApply("sky");
		}
		status = Component.translatable("screen.ambientfog.status.saved", currentBiomeId());
	}

	@Override
	public void tick() {
		super.tick();
		autoSelectCurrentBiome();
	}

	private void autoSelectCurrentBiome() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null) {
			return;
		}
		String liveBiomeId = client.level.getBiome(BlockPos.containing(client.player.getX(),
				client.player.getY(), client.player.getZ()))
				.unwrapKey()
				.map(key -> key.location().toString())
				.orElse("minecraft:plains");
		if (!liveBiomeId.equals(currentBiomeId())) {
			// Saves the outgoing biome first, because `save` writes to `currentBiomeId()`, which
			// changes as soon as `index` moves.
			save(false, true);
			FogConfigManager.ensureBiome(config, liveBiomeId);
			biomeIds = FogConfigManager.sortedBiomeIds(config);
			// `indexOf` gives -1 if the id is still absent, so this falls back to the first biome.
			index = Math.max(0, biomeIds.indexOf(liveBiomeId));
			fillFields();
			status = Component.translatable("screen.ambientfog.status.selected", liveBiomeId);
		}
	}

	@Override
	public boolean atmospherics$mouseClicked(double mouseX, double mouseY, int button) {
		// A hit on a slider only records the drag state and then falls through to the default
		// handling, so the slider still gets the click.
		AbstractSliderButton clickedSlider = findSliderAt(mouseX, mouseY);
		if (button == 0 && clickedSlider != null) {
			hideUiWhileSliderDrag = true;
			activeDraggedSlider = clickedSlider;
		}
		// Clicks in the square or the strip are consumed here, and the first update applies at the
		// point clicked.
		if (button == 0 && insideSv(mouseX, mouseY)) {
			hideUiWhileSliderDrag = true;
			activeDraggedSlider = null;
			draggingSv = true;
			draggingHue = false;
			setDragging(true);
			updateSv(mouseX, mouseY);
			return true;
		}
		if (button == 0 && insideHue(mouseX, mouseY)) {
			hideUiWhileSliderDrag = true;
			activeDraggedSlider = null;
			draggingHue = true;
			draggingSv = false;
			setDragging(true);
			updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean atmospherics$mouseDragged(double mouseX, double mouseY, int button, double deltaX,
			double deltaY) {
		if (draggingSv) {
			updateSv(mouseX, mouseY);
			return true;
		}
		if (draggingHue) {
			updateHue(mouseY);
			return true;
		}
		return super.atmospherics$mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean atmospherics$mouseReleased(double mouseX, double mouseY, int button) {
		// Read before the flags are cleared, so the release of a picker drag still reports that it
		// was handled.
		boolean was = draggingSv || draggingHue;
		if (button == 0) {
			draggingSv = false;
			draggingHue = false;
			hideUiWhileSliderDrag = false;
			activeDraggedSlider = null;
			setDragging(false);
			// Any left release writes out what live edits marked as dirty during the drag.
			flushDirty();
		}
		return was || super.atmospherics$mouseReleased(mouseX, mouseY, button);
	}

	private void updateSv(double mouseX, double mouseY) {
		// Clamping to size - 1 keeps both parts in 0..1. With a square of 130, x at +129 gives
		// saturation 1 and y at the top gives value 1. The square is at least 84, so the division
		// is never by zero.
		double sx = clamp(mouseX, pickerX, pickerX + pickerSize - 1);
		double sy = clamp(mouseY, pickerY, pickerY + pickerSize - 1);
		saturation = (float) ((sx - pickerX) / (pickerSize - 1));
		value = 1.0F - (float) ((sy - pickerY) / (pickerSize - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	private void updateHue(double mouseY) {
		double hy = clamp(mouseY, hueY, hueY + hueH - 1);
		// The top row gives hue 0 and the bottom row gives 1.
		hue = (float) ((hy - hueY) / (hueH - 1));
		syncRgbFieldsFromHsv();
		applyLiveColorPreview();
	}

	private void syncRgbFieldsFromHsv() {
		// Called before `init` has created the boxes, and then it does nothing.
		if (redField == null || greenField == null || blueField == null) {
			return;
		}
		int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		updatingRgbFields = true;
		redField.setValue(Integer.toString(r));
		greenField.setValue(Integer.toString(g));
		blueField.setValue(Integer.toString(b));
		updatingRgbFields = false;
	}

	private void applyRgbFieldsToPicker() {
		if (updatingRgbFields || redField == null || greenField == null || blueField == null) {
			return;
		}
		int current = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		// Each box falls back to its channel of the current colour when it does not parse. "300"
		// becomes 255, "-5" becomes 0 and "abc" keeps the current value. The box text itself is
		// not rewritten.
		int r = parseRgbOrFallback(redField.getValue(), (current >> 16) & 0xFF);
		int g = parseRgbOrFallback(greenField.getValue(), (current >> 8) & 0xFF);
		int b = parseRgbOrFallback(blueField.getValue(), current & 0xFF);
		float[] hsv = ColorPickerComponent.rgbToHsv((r << 16) | (g << 8) | b);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		applyLiveColorPreview();
	}

	private void applyLiveColorPreview() {
		// Writes the colour into the stored haze at once and marks it dirty. `flushDirty` on
		// release then makes it durable.
		haze().color = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		haze().sanitize();
		markDirty();
		AtmosphericsClient.markInstantApply(currentBiomeId());
		AtmosphericsClient.markInstantApply("sky");
	}

	private int parseRgbOrFallback(String text, int fallback) {
		try {
			int v = Integer.parseInt(text.trim());
			return v < 0 ? 0 : Math.min(v, 255);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * A blank or unparsable box keeps the slider's current value. A comma is read as a decimal
	 * point, so "1,5" becomes 1.5. Out-of-range input is clamped, so "600" for radius becomes 512.
	 */
	private double parseSliderField(String text, double fallback, double min, double max) {
		if (text == null || text.isBlank()) {
			return fallback;
		}
		try {
			String cleaned = text.trim().replace(',', '.');
			return Mth.clamp(Double.parseDouble(cleaned), min, max);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private void setSliderFieldText(EditBox field, String text) {
		// The box is null until `setValueField` runs.
		if (field == null || updatingSliderFields) {
			return;
		}
		updatingSliderFields = true;
		field.setValue(text);
		updatingSliderFields = false;
	}

	private boolean insideSv(double x, double y) {
		// The bounds are half open and match the drawn square exactly.
		return x >= pickerX && x < pickerX + pickerSize && y >= pickerY && y < pickerY + pickerSize;
	}

	private boolean insideHue(double x, double y) {
		return x >= hueX && x < hueX + hueW && y >= hueY && y < hueY + hueH;
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Runs each frame, before drawing, so hidden widgets are neither drawn nor hit by
		// `findSliderAt`.
		updateWidgetVisibilityForSliderDrag();

		// There are three modes. With no drag, everything is drawn. During a slider drag, only
		// that slider is drawn, through the default rendering. During a picker drag, only the
		// picker is drawn.
		if (!hideUiWhileSliderDrag) {
			UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 360, 0);
			drawColorPicker(context);
			drawColorPreviewPanel(context);
			super.render(context, mouseX, mouseY, delta);
			UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
			UiStyle.drawPanelHeader(context, font, panel, title, null);
			// The note's y is (height - (210 + square)) / 2 - 12, and at least 6. A height of 480
			// with a square of 130 gives 58.
			UiStyle.drawCenteredTextWithShadow(context, font, Component.translatable("screen.ambientfog.haze.note"),
					width / 2, Math.max(6, (height
							- (48 + pickerSize + 8 + 24 + 24 + 24 + 24 + 24 + 34)) / 2 - 12), 0xFFE0E0E0);
			if (!status.getString().isEmpty()) {
				int statusY = height - 16;
				context.fill(left, statusY - 2, left + contentWidth, statusY + 10, 0xAA000000);
				UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, 0xFFFFFFFF);
			}
		} else if (!(draggingSv || draggingHue)) {
			super.render(context, mouseX, mouseY, delta);
			UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
		} else {
			drawColorPicker(context);
		}
	}

	private void drawColorPreviewPanel(GuiGraphics context) {
		int rgb = ColorPickerComponent.hsvToRgb(hue, saturation, value);
		// Forces full alpha so the swatch is opaque whatever the stored colour holds.
		int preview = 0xFF000000 | rgb;
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		int panelX = hueX + hueW + 12;
		int panelY = pickerY;
		int panelW = Math.max(110, left + contentWidth - panelX);
		int panelH = pickerSize;
		UiStyle.drawPanel(context, panelX, panelY, panelW, panelH);
		UiStyle.drawTextWithShadow(context, font,
				Component.translatable("screen.ambientfog.selected_color", String.format("%06X", rgb & 0xFFFFFF)),
				panelX + 6, panelY + 6, 0xFFE0E0E0);
		UiStyle.drawTextWithShadow(context, font,
				Component.translatable("screen.ambientfog.rgb_value", r, g, b),
				panelX + 6, panelY + 38, 0xFFE0E0E0);
		// The swatch runs from +56 to +74. The four one-pixel fills after it draw its black
		// border.
		context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 74, preview);
		context.fill(panelX + 4, panelY + 56, panelX + panelW - 4, panelY + 57, 0xFF000000);
		context.fill(panelX + 4, panelY + 73, panelX + panelW - 4, panelY + 74, 0xFF000000);
		context.fill(panelX + 4, panelY + 56, panelX + 5, panelY + 74, 0xFF000000);
		context.fill(panelX + panelW - 5, panelY + 56, panelX + panelW - 4, panelY + 74, 0xFF000000);
	}

	private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
		for (GuiEventListener child : children()) {
			// Returns the first visible slider under the cursor, so a slider hidden by an ongoing
			// drag cannot be picked.
			if (child instanceof AbstractSliderButton slider && slider.visible
					&& slider.isMouseOver(mouseX, mouseY)) {
				return slider;
			}
		}
		return null;
	}

	private void updateWidgetVisibilityForSliderDrag() {
		for (GuiEventListener child : children()) {
			if (child instanceof AbstractWidget widget) {
				// With no hiding, every widget is visible. During a picker drag,
				// `activeDraggedSlider` is null, so every widget is hidden.
				widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
			}
		}
	}

	private void drawColorPicker(GuiGraphics context) {
		int hueColor = 0xFF000000 | ColorPickerComponent.hsvToRgb(hue, 1.0F, 1.0F);
		context.fill(pickerX - 1, pickerY - 1, pickerX + pickerSize + 1, pickerY + pickerSize + 1, 0xFF808080);
		// The square is the pure hue, with a white overlay that fades from opaque on the left to
		// clear on the right. A black overlay fades from clear at the top to opaque at the bottom.
		context.fill(pickerX, pickerY, pickerX + pickerSize, pickerY + pickerSize, hueColor);
		for (int x = 0; x < pickerSize; x++) {
			// At x = 0 the alpha is 255, and at x = size - 1 it is 0.
			int a = (int) Math.round((1.0D - (double) x / (pickerSize - 1)) * 255.0D);
			context.fill(pickerX + x, pickerY, pickerX + x + 1, pickerY + pickerSize, (a << 24) | 0xFFFFFF);
		}
		for (int y = 0; y < pickerSize; y++) {
			int a = (int) Math.round(((double) y / (pickerSize - 1)) * 255.0D);
			context.fill(pickerX, pickerY + y, pickerX + pickerSize, pickerY + y + 1, a << 24);
		}
		context.fill(hueX - 1, hueY - 1, hueX + hueW + 1, hueY + hueH + 1, 0xFF808080);
		for (int y = 0; y < hueH; y++) {
			float h = (float) y / (hueH - 1);
			int line = 0xFF000000 | ColorPickerComponent.hsvToRgb(h, 1.0F, 1.0F);
			context.fill(hueX, hueY + y, hueX + hueW, hueY + y + 1, line);
		}
		// These invert the maths in `updateSv` and `updateHue`, so the markers sit where the mouse
		// set the colour.
		int sx = pickerX + Math.round(saturation * (pickerSize - 1));
		int sy = pickerY + Math.round((1.0F - value) * (pickerSize - 1));
		context.vLine(sx, sy - 4, sy + 4, 0xFFFFFFFF);
		context.hLine(sx - 4, sx + 4, sy, 0xFFFFFFFF);
		int hy = hueY + Math.round(hue * (hueH - 1));
		context.hLine(hueX - 2, hueX + hueW + 1, hy, 0xFFFFFFFF);
	}

	private static double sliderValue(double min, double max, double current) {
		// Maps a value to 0..1 within its range. A range that is empty or reversed gives 0. For
		// bottom (-64..32), a current value of -16 gives 48/96 = 0.5.
		return max <= min ? 0.0D : Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
	}

	/**
	 * Inner class, so it can call `save` and the box helpers of the screen that owns it.
	 */
	private final class HazeSlider extends AbstractSliderButton {
		private final double min;
		private final double max;
		private final String key;
		private EditBox valueField;

		private HazeSlider(int x, int y, int width, int height, double min, double max, double current,
				String key) {
			super(x, y, width, height, Component.empty(), sliderValue(min, max, current));
			this.min = min;
			this.max = max;
			this.key = key;
			// `updateMessage` needs `min`, `max` and `key`, so it runs only after they are
			// assigned.
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			// `Locale.ROOT` always gives a dot as the decimal point, so the text parses back in
			// `parseSliderField`. A radius of 256 shows as "256.00".
			String valueText = String.format(Locale.ROOT, "%.2f", getCurrentValue());
			setMessage(Component.translatable(key + ".slider", valueText));
			HazeConfigScreen.this.setSliderFieldText(valueField, valueText);
		}

		@Override
		protected void applyValue() {
			// Called as the slider moves. It saves live but does not write to disk, and the mouse
			// release flushes the changes.
			HazeConfigScreen.this.save(true, false);
			updateMessage();
		}

		private void setValueField(EditBox field) {
			valueField = field;
			updateMessage();
		}

		private void applyFromField(String text) {
			double next = HazeConfigScreen.this.parseSliderField(text, getCurrentValue(), min, max);
			// Set around the whole update so the `updateMessage` calls inside do not overwrite the
			// box being typed in. The `finally` clears it even if `save` throws.
			HazeConfigScreen.this.updatingSliderFields = true;
			try {
				setCurrentValue(next);
				HazeConfigScreen.this.save(true, false);
				updateMessage();
			} finally {
				HazeConfigScreen.this.updatingSliderFields = false;
			}
		}

		private double getCurrentValue() {
			// Maps the 0..1 slider position back to the range. A radius slider at 0.5 gives 80 +
			// 0.5 × 432 = 296.
			return Mth.clamp(min + this.value * (max - min), min, max);
		}

		private void setCurrentValue(double current) {
			// Moves the slider without calling `applyValue`, so nothing is saved.
			this.value = sliderValue(min, max, current);
			updateMessage();
		}
	}
}
