package com.briletro.atmospherics.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

/** 전 GUI 공통 세로 스크롤바(버튼 모양 썸). */
public final class UiScrollbar {
	private static final int SCROLL_STEP = 42; // 휠 한 칸당 스크롤 픽셀

	private final int right;  // 콘텐츠 영역 오른쪽 끝 (기본 바 중앙은 right-10)
	private final int top;    // 레일 상단
	private final int bottom; // 레일 하단
	private int scroll;
	private int maxScroll;
	private int contentHeight;
	private boolean dragging;
	private int grabOffset;
	private int gutterMid = -1; // >=0: 콘텐츠(right)~외곽 선(outlineRight) 셀 중앙. 없으면 right-10

	public UiScrollbar(int right, int top, int bottom) {
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	/** 바를 콘텐츠 우측 끝과 외곽 선 사이 셀 중앙에 놓는다. */
	public void centerBetween(int contentRight, int outlineRight) {
		this.gutterMid = (contentRight + outlineRight) / 2;
	}

	public void setContent(int top, int bottom) {
		// Content height is at least 1 so thumb sizing never divides by zero. Viewport 200 and
		// content 500 give maxScroll 300, and the current scroll is clamped into range.
		this.contentHeight = Math.max(1, bottom - top);
		this.maxScroll = Math.max(0, this.contentHeight - (this.bottom - this.top));
		this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
	}

	public int scroll() { return this.scroll; }
	/**
	 * Only the lower bound is enforced here; the upper bound is applied on the next setContent.
	 */
	public void setScroll(int value) { this.scroll = Math.max(0, value); }
	public int maxScroll() { return this.maxScroll; }

	/** 스크롤 위치를 gridStep 격자에 스냅한다. 양끝 위치는 그대로 둔다. */
	public void alignScroll(int gridStep) {
		if (gridStep <= 0) return;
		if (this.scroll <= 0) { this.scroll = 0; return; }
		if (this.scroll >= this.maxScroll) { this.scroll = this.maxScroll; return; }
		// Example with step 20: scroll 47 becomes 40, 55 becomes 60, capped at maxScroll.
		this.scroll = Math.min(this.maxScroll, Math.round((float) this.scroll / gridStep) * gridStep);
	}

	public boolean active() { return this.maxScroll > 0; }

	/** 레일과 썸을 그린다. 스크롤할 내용이 없으면 그리지 않는다. */
	public void draw(GuiGraphicsExtractor context) {
		if (this.maxScroll <= 0) return;
		int cx = this.gutterMid >= 0 ? this.gutterMid : this.right - 10;
		context.fill(cx - 1, this.top, cx + 2, this.bottom, 0xFF353535);
		KeiStyle.drawBtn9(context, cx - 4, this.thumbY(), 8, this.thumbHeight(), KeiStyle.BTN_WHITE, false, false, 1);
	}

	// 썸 높이 = 뷰포트²/콘텐츠, 최소 40, 최대 뷰포트 높이.
	private int thumbHeight() {
		float viewport = this.bottom - this.top;
		int viewportRounded = Math.round(viewport);
		// Viewport 200 and content 500 give a thumb of 80; content 2000 gives 20, raised to 40.
		return Math.min(viewportRounded, Math.max(40, Math.round(viewport * viewport / Math.max(1, this.contentHeight))));
	}

	private int thumbY() {
		int thumb = this.thumbHeight();
		return this.top + (this.maxScroll > 0 ? Math.round((float) (this.bottom - this.top - thumb) * this.scroll / this.maxScroll) : 0);
	}

	private void scrollFromDragY(int dragY) {
		int thumb = this.thumbHeight();
		// The range is at least 1 to avoid dividing by zero when the thumb fills the rail; the
		// thumb top is clamped to the rail.
		int trackRange = Math.max(1, this.bottom - this.top - thumb);
		int newThumbY = Math.max(this.top, Math.min(this.top + trackRange, dragY));
		this.scroll = Math.max(0, Math.min(this.maxScroll, Math.round((float) (newThumbY - this.top) / trackRange * this.maxScroll)));
	}

	/** 썸/레일을 누르면 드래그 시작(true = 소비). 레일 클릭은 그 위치로 즉시 점프. */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (this.maxScroll <= 0) return false;
		int cx = this.gutterMid >= 0 ? this.gutterMid : this.right - 10;
		// The hit area spans 19 px around the bar centre, wider than the 8 px thumb.
		if (mouseX < cx - 9 || mouseX > cx + 9 || mouseY < this.top || mouseY > this.bottom) return false;
		this.dragging = true;
		int thumb = this.thumbHeight();
		int tY = this.thumbY();
		// 썸 위를 눌렀으면 눌린 지점을 유지하고,
		// 그 밖의 레일 클릭만 썸 중심을 그 지점에 맞춰 점프.
		this.grabOffset = (mouseY >= tY && mouseY <= tY + thumb) ? (int) (mouseY - tY) : thumb / 2;
		this.scrollFromDragY((int) (mouseY - this.grabOffset));
		return true;
	}

	public boolean mouseDragged(double mouseY) {
		if (!this.dragging) return false;
		this.scrollFromDragY((int) (mouseY - this.grabOffset));
		return true;
	}

	public boolean mouseReleased(int button) {
		if (this.dragging) {
			this.dragging = false;
			return true;
		}
		return false;
	}

	/** 화면 재초기화 뒤 드래그를 이어가기 위해 드래그 상태를 꺼내 둔다(resumeDrag와 짝). */
	public boolean dragging() { return this.dragging; }

	public int grabOffset() { return this.grabOffset; }

	public void resumeDrag(int grabOffset) {
		this.dragging = true;
		this.grabOffset = grabOffset;
	}

	public boolean mouseScrolled(double verticalAmount) {
		if (this.maxScroll <= 0) return false;
		// Positive amounts scroll up; the cast truncates, so 0.5 moves 21 px.
		this.scroll = Math.max(0, Math.min(this.maxScroll, this.scroll - (int) (verticalAmount * SCROLL_STEP)));
		return true;
	}

	/** 행 위젯들을 스크롤 오프셋대로 밀고 가시성을 겹침 기준으로 토글. null 행은 건너뜀. */
	public static void shiftRows(List<? extends AbstractWidget> rows, int[] baseY, int lastScroll, int top, int bottom) {
		for (int i = 0; i < rows.size(); i++) {
			AbstractWidget w = rows.get(i);
			if (w == null) continue;
			int y = baseY[i] - lastScroll;
			w.setY(y);
			w.visible = y + w.getHeight() > top && y < bottom;
		}
	}
}
