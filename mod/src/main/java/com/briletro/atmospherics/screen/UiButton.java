/*
 * A clickable GUI widget that records where a mouse press lands and runs its action only on a
 * release that lands inside the button, within 6 pixels of the press and at least 40 ms after the
 * previous qualifying release; keyboard selection runs the action at once. Rendering takes its
 * palette from the first colour found in the message, falls back to the configured palette, and
 * swaps the neutral white panel for a dark one when the shared theme is dark. Segment mode draws
 * tab-like cells that sink when selected, with an optional right border. The Builder sets
 * position, size, tooltip and narration before construction.
 */
package com.briletro.atmospherics.screen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** 범용 버튼. 릴리스 시 동작을 수행하고, 메시지 색으로 팔레트를 고른다. */
public class UiButton extends AbstractWidget {
	@FunctionalInterface public interface OnPress { void onPress(UiButton button); }
	public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> messageSupplier); }
	public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

	protected final OnPress onPress;
	protected final CreateNarration createNarration;
	/**
	 * Palettes are read at indices 0 to 5: index 0 stays unchanged when disabled, index 3 and
	 * index 0 colour the right border, and indices 4 and 5 are compared to detect a flat palette.
	 */
	private int[] palette = KeiStyle.BTN_WHITE; // 기본 패널 팔레트 (메시지 색이 있으면 그 색 팔레트가 우선)
	/**
	 * The value 0xFFFFFFFF works as a sentinel: while it is kept, disabled text draws in
	 * 0xFFAAAAAA, so pure white cannot be chosen as a disabled text colour.
	 */
	private int disabledTextColor = 0xFFFFFFFF;
	private boolean segmentStyle;
	private boolean segmentSelected;
	private boolean segmentFlatSelected;
	private boolean disabledVisual;
	private boolean noSide; // 좌우 테두리 생략
	private boolean rightBorder; // 우측 음각 테두리 추가
	/**
	 * A value of -1 together with pressRecorded false means no press is pending. onClick sets
	 * these, onRelease clears them, and rendering also clears them once the screen stops dragging.
	 */
	private double pressX = -1;
	private double pressY = -1;
	private boolean pressRecorded;
	/** 마우스가 버튼 밖으로 밀려도 시각 눌림은 유지해야 하는 버튼용. */
	private boolean pressVisualOverride;
	/**
	 * Snapshot of pressVisualOverride taken at press time. While the override is on, this flag
	 * alone decides the pressed look, so the button stays visibly pressed even after the cursor
	 * leaves it.
	 */
	private boolean pressCapturedForVisual;
	private boolean pressedVisual;
	private long lastActionMillis = 0L;

	private static final long ACTION_COOLDOWN_MS = 40L;
	private static final int DEFAULT_OVERRIDE = 1;

	protected UiButton(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
		super(x, y, width, height, message);
		this.onPress = onPress;
		this.createNarration = createNarration;
	}

	public void setPalette(int[] palette) { this.palette = palette; }
	public int[] getPalette() { return palette; }
	public void setDisabledTextColor(int color) { this.disabledTextColor = color; }
	/** 버튼 밖으로 드래그되는 컨트롤은 눌린 표시를 클릭 중 동안 유지한다. */
	public void setPressVisualOverride(boolean pressVisualOverride) { this.pressVisualOverride = pressVisualOverride; }
	/**
	 * Leaves the palette untouched. Call setSegmentPalette afterwards, because it reads
	 * segmentSelected.
	 */
	public void setSegment(boolean segmentStyle, boolean selected, boolean noSide, boolean rightBorder) {
		this.segmentStyle = segmentStyle; this.segmentSelected = selected; this.noSide = noSide; this.rightBorder = rightBorder;
	}
	/** 선택된 세그먼트는 지정 팔레트, 아니면 흰 팔레트를 쓴다. */
	public void setSegmentPalette(int[] selectedPalette) {
		this.palette = segmentSelected ? selectedPalette : KeiStyle.BTN_WHITE;
	}
	public boolean isSegmentSelected() { return segmentStyle && segmentSelected; }
	/** 선택칸을 음각·밑줄 없이 플랫하게 그린다. */
	public void setSegmentFlatSelected(boolean flatSelected) { this.segmentFlatSelected = flatSelected; }
	public void setDisabledVisual(boolean disabledVisual) { this.disabledVisual = disabledVisual; }
	/**
	 * A null action is tolerated; keyboard and mouse paths both go through here.
	 */
	public void onPress() { if (this.onPress != null) this.onPress.onPress(this); }
	@Override public boolean keyPressed(KeyEvent input) {
		if (!this.isActive()) return false;
		// Keyboard selection skips both the press-distance check and the cooldown.
		if (input.isSelection()) { this.playDownSound(Minecraft.getInstance().getSoundManager()); this.onPress(); return true; }
		else return false;
	}

	/** 누름 위치만 기록하고, 사운드와 동작은 릴리스 이벤트에서 수행한다. */
	@Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		if (!this.isActive()) return false;
		if (!this.isValidClickButton(click.buttonInfo())) return false;
		if (!this.isMouseOver(click.x(), click.y())) return false;
		// Only stores the press point; sound and action wait for onRelease.
		this.onClick(click, doubled);
		return true;
	}

	@Override public void onClick(MouseButtonEvent click, boolean doubled) {
		this.pressX = click.x(); this.pressY = click.y(); this.pressRecorded = true;
		// Freeze whether the override applies for this press, so toggling it mid-press does not
		// change the current press.
		this.pressCapturedForVisual = this.pressVisualOverride;
	}

	@Override public void onRelease(MouseButtonEvent click) {
		double mx = click.x(); double my = click.y();
		// Half-open bounds: with x=10 and w=20, mx from 10 up to but not including 30 counts as
		// over the button.
		boolean overButton = mx >= this.getX() && mx < this.getX() + this.getWidth()
				&& my >= this.getY() && my < this.getY() + this.getHeight();
		// Rejects drags: a press at (50,40) released at (55,47) fails because dy is 7.
		boolean pressClose = this.pressRecorded && Math.abs(mx - this.pressX) <= 6 && Math.abs(my - this.pressY) <= 6;
		if (overButton && pressClose && this.isActive()) {
			long now = System.currentTimeMillis();
			boolean cooledDown = now - this.lastActionMillis >= ACTION_COOLDOWN_MS;
			// The timestamp is updated even when the action is suppressed. With releases at 1000,
			// 1030, 1065 and 1071 ms, only the releases at 1000 and 1071 fire, because each gap is
			// measured from the previous release.
			this.lastActionMillis = now;
			if (cooledDown) { this.playDownSound(Minecraft.getInstance().getSoundManager()); this.onPress(); }
		}
		// Press state is cleared on every release, whether or not the action ran.
		this.pressX = -1;
		this.pressY = -1;
		this.pressRecorded = false;
		this.pressCapturedForVisual = false;
	}

	@Override protected MutableComponent createNarrationMessage() {
		if (this.createNarration == null) return super.createNarrationMessage();
		// The custom narration receives the default message as a supplier, so it can wrap the
		// default text or replace it.
		return this.createNarration.createNarrationMessage(() -> super.createNarrationMessage());
	}

	@Override protected void updateWidgetNarration(NarrationElementOutput narration) { this.defaultButtonNarrationText(narration); }

	@Override protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
		int x = this.getX(); int y = this.getY(); int w = this.getWidth(); int h = this.getHeight();
		// The raw coordinate test also counts as hover, alongside the widget's own hover flag.
		boolean hovered = this.isHovered() || (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h);
		boolean mouseDown = isLeftMouseDown();
		// When nothing is being dragged, a press whose release went elsewhere is forgotten, so it
		// cannot bring back the pressed look later.
		if (!mouseDown && !this.pressVisualOverride) {
			this.pressX = -1;
			this.pressY = -1;
			this.pressRecorded = false;
		}
		boolean clickedHere = this.pressX >= x && this.pressX < x + w && this.pressY >= y && this.pressY < y + h;
		// In override mode hover is ignored; otherwise all three conditions must hold: hovered,
		// pressed inside the button, and the button still held.
		boolean pressed = this.pressVisualOverride ? this.pressCapturedForVisual : hovered && clickedHere && mouseDown;
		this.pressedVisual = pressed;

		if (this.segmentStyle) { drawSegmentRenderState(context, x, y, w, h, hovered, pressed); return; }

		// 눌리면 2px 아래로 내려 그린다. 팔레트는 메시지 색.
		final int sink = 2;
		// The top moves down while the height shrinks by the same amount, so the bottom edge stays
		// put: y=10 and h=20 give by=12 and bh=18, still ending at 30.
		int by = pressed ? y + sink : y;
		int bh = pressed ? h - sink : h;
		if (!this.isActive()) {
			// Index 0 is kept and indices 1 to 5 are passed through shade with 0.5.
			int[] disabledPalette = new int[] { this.palette[0], shade(this.palette[1], 0.5F), shade(this.palette[2], 0.5F),
					shade(this.palette[3], 0.5F), shade(this.palette[4], 0.5F), shade(this.palette[5], 0.5F) };
			KeiStyle.drawBtn9(context, x, by, w, bh, disabledPalette, false, false, 1);
			drawCenteredText(context, this.getMessage(), x, by, w, bh, this.disabledTextColor == 0xFFFFFFFF ? 0xFFAAAAAA : this.disabledTextColor, 1.0F);
		} else {
			int[] p = paletteForMessage(this.getMessage());
			// 다크 테마: 중립 흰 패널을 짙은 회색으로 치환(초록/주황/빨강 의미색은 유지).
			if (p == KeiStyle.BTN_WHITE && UiButtonTheme.isDark()) p = KeiStyle.BTN_DARK;
			KeiStyle.drawBtn9(context, x, by, w, bh, p, hovered, pressed, 1);
			boolean colored = p != KeiStyle.BTN_WHITE;
			// The dark panel is not BTN_WHITE either, so in the dark theme the text also turns
			// white.
			int textColor = colored ? 0xFFFFFFFF : 0xFF1E1E1F;
			drawCenteredText(context, this.getMessage(), x, by, w, bh, textColor, 1.0F);
		}
	}

	public boolean isPressedVisual() { return this.pressedVisual; }

	private static boolean isLeftMouseDown() {
		// The open screen's dragging flag stands in for a held mouse button; with no screen open
		// it is false.
		return Minecraft.getInstance().gui.screen() != null && Minecraft.getInstance().gui.screen().isDragging();
	}

	private void drawSegmentRenderState(GuiGraphicsExtractor context, int x, int y, int w, int h, boolean hovered, boolean pressed) {
		if (this.disabledVisual) {
			int[] disabled = new int[] { this.palette[0], shade(this.palette[1], 0.5F), shade(this.palette[2], 0.5F),
					shade(this.palette[3], 0.5F), shade(this.palette[4], 0.5F), shade(this.palette[5], 0.5F) };
			KeiStyle.drawBtn9(context, x, y, w, h, disabled, false, false, 1, !this.noSide);
			// 우측 음각 테두리도 비활성 팔레트로 칠한다.
			if (this.rightBorder) {
				// The border width scales with the smaller side and is at least 1: 100x20 gives
				// round(0.77)=1, and 60x60 gives round(2.31)=2.
				int bw = Math.max(1, Math.round(Math.min(w, h) / 26.0f));
				// An inner 1px line one column in from the edge, inset bw*2 at top and bottom,
				// plus a full-height outer line at the edge.
				context.fill(x + w - 2, y + bw * 2, x + w - 1, y + h - bw * 2, disabled[3]);
				context.fill(x + w - 1, y, x + w, y + h, disabled[0]);
			}
			drawCenteredText(context, this.getMessage(), x, y, w, h, this.disabledTextColor == 0xFFFFFFFF ? 0xFFAAAAAA : this.disabledTextColor, 1.0F);
			return;
		}
		// An unselected cell sinks 2px only while it is pressed with the cursor over it.
		boolean unselectedOverPressed = !this.segmentSelected && hovered && pressed;
		// True only for a selected, non-flat cell; that cell sinks 3px and shows an underline.
		boolean selectedOrPressed = this.segmentSelected && !this.segmentFlatSelected;
		int[] base = paletteForMessage(this.getMessage());
		// 다크 테마: 중립 흰 분할 버튼을 짙은 회색으로.
		if (base == KeiStyle.BTN_WHITE && UiButtonTheme.isDark()) base = KeiStyle.BTN_DARK;
		// 음각 선택칸은 3px, 눌린 비선택칸은 2px 아래로 내려 그린다.
		int by = selectedOrPressed ? y + 3 : (unselectedOverPressed ? y + 2 : y);
		int bh = selectedOrPressed ? h - 3 : (unselectedOverPressed ? h - 2 : h);
		// Selected cells get no hover highlight.
		KeiStyle.drawBtn9(context, x, by, w, bh, base, !this.segmentSelected && hovered, selectedOrPressed || unselectedOverPressed, 1, !this.noSide);
		// 우측 음각 테두리: 상단은 bw*2를 제외한다.
		if (this.rightBorder) {
			int bw = Math.max(1, Math.round(Math.min(w, h) / 26.0f));
			int bodyTop = by + bw * 2;
			// 선택/클릭 상태나 플랫 팔레트면 하단 bw*2까지, 그 외에는 bw*4까지 긋는다.
			boolean continuousRight = this.segmentSelected || unselectedOverPressed || base[4] == base[5];
			// With bw=1 and bh=17, a continuous line stops at by+15; otherwise it stops at by+13.
			int bodyBottom = continuousRight ? by + bh - bw * 2 : by + bh - bw * 4;
			context.fill(x + w - 2, bodyTop, x + w - 1, bodyBottom, base[3]);
			context.fill(x + w - 1, by, x + w, by + bh, base[0]);
		}
		boolean coloredFill = base == KeiStyle.BTN_GREEN || base == KeiStyle.BTN_GREEN_FLAT || base == KeiStyle.BTN_ORANGE || base == KeiStyle.BTN_RED;
		// The label is white on green, orange or red fills, or in the dark theme.
		int label = coloredFill || UiButtonTheme.isDark() ? 0xFFFFFFFF : 0xFF1E1E1E;
		drawCenteredText(context, this.getMessage(), x, by, w, bh, label, 1.0F);
		if (this.segmentSelected && !this.segmentFlatSelected) {
			// The underline half-width is clamped to 6..12: w=40 gives 5, raised to 6, and w=200
			// gives 25, lowered to 12. The 1px line sits 2px above the bottom.
			int underlineWidth = Math.min(12, Math.max(6, w / 8));
			context.fill(x + w / 2 - underlineWidth, by + bh - 2, x + w / 2 + underlineWidth, by + bh - 1, 0xFFF2F2F2);
		}
	}

	private int[] paletteForMessage(Component message) {
		int color = firstColor(message);
		// Checked in order: green, then orange, then red. Any other colour keeps the configured
		// palette.
		if (color != -1) {
			if (isGreenTint(color)) return KeiStyle.BTN_GREEN;
			if (isOrangeTint(color)) return KeiStyle.BTN_ORANGE;
			if (isRedTint(color)) return KeiStyle.BTN_RED;
		}
		return this.palette;
	}

	private static int firstColor(Component component) {
		if (component == null) return -1;
		// Depth-first search: a component's own colour wins, then its siblings in order. -1 means
		// no colour was found.
		if (component.getStyle() != null && component.getStyle().getColor() != null) return component.getStyle().getColor().getValue();
		for (Component sibling : component.getSiblings()) { int color = firstColor(sibling); if (color != -1) return color; }
		return -1;
	}

	/** 초록 성분이 가장 큰 색 판별. */
	private static boolean isGreenTint(int color) {
		int r = (color >> 16) & 0xFF; int g = (color >> 8) & 0xFF; int b = color & 0xFF;
		return g > r && g > b;
	}
	private static boolean isRedTint(int color) {
		int r = (color >> 16) & 0xFF; int g = (color >> 8) & 0xFF; int b = color & 0xFF;
		// 0xFF5555 counts as red. 0xFFAA00 does not, because g exceeds b by more than 48. 0xFF5500
		// is neither red nor orange, because r-g=170 is too large for orange and g=85 is too high
		// for red.
		return r > g && r > b && g <= b + 48;
	}
	/** 주황 판별. 빨강과 구분되도록 적-녹 차를 제한한다. */
	private static boolean isOrangeTint(int color) {
		int r = (color >> 16) & 0xFF; int g = (color >> 8) & 0xFF; int b = color & 0xFF;
		// 0xFFAA00 gives r-g=85, so it counts as orange. 0xFF5555 fails g>b and falls through to
		// red.
		return r > g && g > b && r - g < 120;
	}

	private void drawCenteredText(GuiGraphicsExtractor context, Component text, int x, int y, int w, int h, int color, float scale) {
		// A plain copy is drawn so the message's own colour, used above only to pick the palette,
		// does not override the chosen text colour.
		Component label = text.plainCopy();
		int width = Minecraft.getInstance().font.width(label);
		// 좌우 여백 4px에 맞춰 축소(최소 0.75배).
		if (width > w - 8) scale = Math.max(0.75F, (w - 8) / (float) width);
		width = Math.round(width * scale);
		int textX = x + w / 2;
		// The value 9 is the unscaled line height used for vertical centring: h=20 at scale 1
		// gives an offset of 5.
		int textY = y + (h - Math.round(9 * scale)) / 2;
		UiStyle.drawScaledCenteredText(context, Minecraft.getInstance().font, label, textX, textY, color, scale);
	}

	private static int shade(int color, float scale) {
		return KeiStyle.shade(color, scale);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		private Tooltip tooltip;
		/**
		 * Defaults to a 150x20 button at 0,0.
		 */
		private int x, y, width = 150, height = 20;
		/**
		 * By default the narration passes the default message through unchanged.
		 */
		private CreateNarration createNarration = supplier -> supplier.get();

		public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
		public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
		public Builder width(int width) { this.width = width; return this; }
		public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
		public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
		public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
		public Builder createNarration(CreateNarration createNarration) { this.createNarration = createNarration; return this; }
		public UiButton build() {
			UiButton button = new UiButton(this.x, this.y, this.width, this.height, this.message, this.onPress, this.createNarration);
			if (this.tooltip != null) button.setTooltip(this.tooltip);
			return button;
		}
	}
}
