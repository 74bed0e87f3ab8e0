/*
 * Builds a single-column menu of buttons that lead to further settings screens, to bug report and
 * reset confirmations, and back to the parent screen. init lays the rows out top to bottom from
 * one shared y cursor. render refreshes every stored button label each frame, then draws the
 * panel, the widgets, the highlights and the header. Two labels pulse between two colours, using a
 * sine of the wall clock fed through an RGB blend. Each sub-screen is created with this screen as
 * its parent.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class AdditionalMenuScreen extends AbstractConfigScreen {
	private static final int MENU_WIDTH = 300;
	private static final int LARGE_GAP = 34;
	private static final int TOP_CLEARANCE = 42;

	/**
	 * Kept so updateAnimatedLabels can replace their messages each frame; they stay null until
	 * init has run, which the null checks there allow for.
	 */
	private Button sunsetButton;
	private Button bugReportButton;
	private Button resetButton;
	private Button celestialButton;
	private Button cometsButton;
	private Button windButton;
	private Button sandstormButton;

	public AdditionalMenuScreen(FogConfigScreen parent) {
		super(parent, Component.translatable("screen.ambientfog.additional.title"));
	}

	@Override
	protected void init() {
		// Clearing first means a repeated init rebuilds the column instead of stacking a second
		// set of buttons.
		this.clearWidgets();
		this.contentWidth = MENU_WIDTH;
		// Centres the fixed 300-pixel column; on a 428-wide window left is (428 - 300) / 2 = 64.
		this.left = (this.width - this.contentWidth) / 2;
		// Starts at the tab anchor but never higher than 42 pixels from the top.
		int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));

		// The cast of parent to FogConfigScreen holds because the constructor accepts only that
		// type.
		sunsetButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.additional.sunset_button"),
						b -> ((FogConfigScreen) parent).openExtraSettings(this))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		y += ROW_GAP;

		celestialButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.additional.celestial_button"),
						b -> Minecraft.getInstance().setScreen(new CelestialMenuScreen(this)))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		y += ROW_GAP;

		cometsButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.comets.button"),
						b -> Minecraft.getInstance().setScreen(new CometsConfigScreen(this)))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		y += ROW_GAP;

		windButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.additional.wind_streaks_button"),
						b -> Minecraft.getInstance().setScreen(new WindStreaksScreen(this)))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		y += ROW_GAP;

		sandstormButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.additional.sandstorm_button"),
						b -> Minecraft.getInstance().setScreen(new SandstormWeatherScreen(this)))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		y += ROW_GAP;

		bugReportButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.bug_report.button").withStyle(style -> style.withColor(0x8ED8FF)),
						b -> ((FogConfigScreen) parent).confirmBugReport(this))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		// The wider 34-pixel step sets the reset button apart from the rows above it.
		y += LARGE_GAP;

		resetButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset").withStyle(style -> style.withColor(0xFF4A4A)),
						b -> ((FogConfigScreen) parent).confirmResetAll(this))
				.pos(this.left, y)
				.size(this.contentWidth, BUTTON_HEIGHT)
				.build());
		// The exit button sits 28 pixels lower and is inset 40 pixels per side, so in the
		// 300-pixel column it is 220 wide.
		y += ROW_GAP + 4;

		this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(parent))
				.pos(this.left + 40, y)
				.size(this.contentWidth - 80, BUTTON_HEIGHT)
				.build());
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		// Labels are rebuilt before any drawing so the animated colours match the current frame.
		updateAnimatedLabels();
		// The panel is drawn before super.render so the widgets paint on top of it; 340 goes in
		// the minimum-width position.
		UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, 340, 0);
		super.render(context, mouseX, mouseY, delta);
		UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
		UiStyle.drawPanelHeader(context, this.font, panel, this.title, (Component) null);
	}

	/**
	 * Only the sunset and celestial labels change from frame to frame; the rest are set again with
	 * fixed colours.
	 */
	private void updateAnimatedLabels() {
		if (sunsetButton != null) {
			sunsetButton.setMessage(Component.translatable("screen.ambientfog.additional.sunset_button")
					.withStyle(style -> style.withColor(animatedSunsetColor())));
		}
		if (bugReportButton != null) {
			bugReportButton.setMessage(Component.translatable("screen.ambientfog.bug_report.button")
					.withStyle(style -> style.withColor(0x8ED8FF)));
		}
		if (resetButton != null) {
			resetButton.setMessage(Component.translatable("screen.ambientfog.reset")
					.withStyle(style -> style.withColor(0xFF4A4A)));
		}
		if (celestialButton != null) {
			celestialButton.setMessage(Component.translatable("screen.ambientfog.additional.celestial_button")
					.withStyle(style -> style.withColor(animatedCelestialColor())));
		}
		if (cometsButton != null) {
			cometsButton.setMessage(Component.translatable("screen.ambientfog.comets.button").copy()
					.withStyle(style -> style.withColor(0x7FD6FF)));
		}
		if (windButton != null) {
			windButton.setMessage(Component.translatable("screen.ambientfog.additional.wind_streaks_button").copy()
					.withStyle(style -> style.withColor(0xB8F0FF)));
		}
		if (sandstormButton != null) {
			sandstormButton.setMessage(Component.translatable("screen.ambientfog.additional.sandstorm_button").copy()
					.withStyle(style -> style.withColor(0xE7C27A)));
		}
	}

	private int animatedSunsetColor() {
		// Dividing milliseconds by 220 gives one full sine cycle about every 2π × 220 ≈ 1382 ms;
		// blend maps the sine's -1..1 range onto 0..1.
		double t = (System.currentTimeMillis() / 220.0D);
		double blend = (Math.sin(t) + 1.0D) * 0.5D;
		return mixColor(0xFFF5D142, 0xFFFF8C2A, blend);
	}

	private int animatedCelestialColor() {
		// Same scheme with a slower divisor of 320, about 2011 ms per cycle.
		double t = (System.currentTimeMillis() / 320.0D);
		double blend = (Math.sin(t) + 1.0D) * 0.5D;
		return mixColor(0xFFFFE19C, 0xFFB8CFFF, blend);
	}

	/**
	 * Clamps t to 0..1, then interpolates the three low 8-bit channels separately and returns only
	 * those 24 bits. For example, red channels 0xF5 (245) and 0xFF (255) at t = 0.5 give 250.
	 */
	private int mixColor(int a, int b, double t) {
		t = Math.max(0.0D, Math.min(1.0D, t));
		int ar = (a >> 16) & 0xFF;
		int ag = (a >> 8) & 0xFF;
		int ab = a & 0xFF;
		int br = (b >> 16) & 0xFF;
		int bg = (b >> 8) & 0xFF;
		int bb = b & 0xFF;

		int r = (int) Math.round(ar + (br - ar) * t);
		int g = (int) Math.round(ag + (bg - ag) * t);
		int bOut = (int) Math.round(ab + (bb - ab) * t);
		return (r << 16) | (g << 8) | bOut;
	}

	@Override
	public void onClose() {
		/*
		 * Go straight back to the parent without flushing dirty state.
		 */
		Minecraft.getInstance().setScreen(parent);
	}
}
