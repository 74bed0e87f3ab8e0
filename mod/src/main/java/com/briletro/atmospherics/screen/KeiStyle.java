/*
 * Static drawing helpers for a flat, bevelled GUI style: palette tables, a button renderer, a
 * slider track with a knob, a pixel-map toggle knob, and colour arithmetic on packed ARGB ints.
 * Each drawing method builds its shape from plain rectangle fills issued in a set order, so later
 * fills paint over earlier ones. drawSliderTrack draws the track and then calls drawToggleKnob,
 * which samples the TOGGLE_ON map and resolves each key through toggleColor. The class holds only
 * constant tables, and shade and blendColor always return fully opaque colours.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class KeiStyle {
	private KeiStyle() {}

	// Palette layout: outline, top/left highlight, body, right edge, lower edge, bottom shadow.
	public static final int[] BTN_WHITE = {0xFF191919, 0xFFECEDEE, 0xFFD0D1D4, 0xFFE3E3E5, 0xFFF4F4F5, 0xFF58585A};
	public static final int[] BTN_DARK = {0xFF191919, 0xFF6D6D6E, 0xFF48494A, 0xFF5C5D5E, 0xFF5C5D5E, 0xFF313233};
	public static final int[] BTN_GREEN = {0xFF1E1E1F, 0xFF639D52, 0xFF3C8527, 0xFF4F913C, 0xFF72A763, 0xFF1D4D13};
	/**
	 * Index 4 equals index 5 here, so drawBtn9 treats this palette as flat-bottomed even when not
	 * pressed.
	 */
	public static final int[] BTN_GREEN_FLAT = {0xFF1E1E1F, 0xFF639D52, 0xFF3C8527, 0xFF4F913C, 0xFF72A763, 0xFF72A763};
	public static final int[] BTN_PURPLE = {0xFF191919, 0xFFA164F2, 0xFF7345E5, 0xFF9A55F0, 0xFFB279FF, 0xFF4A1CAC};
	public static final int[] BTN_PURPLE_ACTIVE = {0xFF191919, 0xFF8A56E8, 0xFF5A31C0, 0xFF7A47D6, 0xFF9766EC, 0xFF3A1587};
	public static final int[] BTN_RED = {0xFF191919, 0xFFE0604F, 0xFFC7372C, 0xFFCE4A3D, 0xFFE5796B, 0xFF6E1A12};
	public static final int[] BTN_ORANGE = {0xFF191919, 0xFFDB7D23, 0xFFC96B1C, 0xFFF0A33D, 0xFFF5B352, 0xFF7A3E0E};

	public static final int BORDER = 0xFF191919;
	public static final int GRAY = 0xFFD9D9DC;
	/**
	 * The two green track colours equal the 'H' and 'U' keys of toggleColor state 2, so the slider
	 * fill matches the toggle's green.
	 */
	public static final int TRACK_WHITE_LIGHT = 0xFFC4C5C8;
	public static final int TRACK_WHITE_BODY = 0xFFA0A1A4;
	public static final int TRACK_GREEN_LIGHT = 0xFF6FA757;
	public static final int TRACK_GREEN_MAIN = 0xFF4E8836;

	public static void drawBtn9(GuiGraphicsExtractor context, int bx, int by, int bw, int bh, int[] palette, boolean hover, boolean pressed, int override) {
		// Side lines default to on.
		drawBtn9(context, bx, by, bw, bh, palette, hover, pressed, override, true);
	}

	public static void drawBtn9(GuiGraphicsExtractor context, int bx, int by, int bw, int bh, int[] palette, boolean hover, boolean pressed, int override, boolean sideLines) {
		// The border unit s is the larger of override and the smaller side divided by 26, rounded;
		// for a 200x20 button with override 2, 20/26 rounds to 1, so s is 2, giving xL = bx+2, xLC
		// = bx+4, xRC = bx+196 and xR = bx+198. With override 0 on a button under 13 pixels, s is
		// 0 and the bands collapse.
		int s = Math.max(override, Math.round(Math.min(bw, bh) / 26f));
		int xL = bx + s;
		int xLC = bx + (s * 2);
		int xRC = bx + bw - (s * 2);
		int xR = bx + bw - s;
		int yTop = by + s;
		int yBody = by + (s * 2);
		// With bh 20 and s 2, a raised button has body to by+12, lower edge 12-14, shadow 14-18
		// and outline 18-20; flat makes the body end at by+16, so yShadow equals yBottom and the
		// shadow band is empty.
		boolean flatBottom = pressed || palette[4] == palette[5];
		int yBodyEnd = flatBottom ? by + bh - (s * 2) : by + bh - (s * 4);
		int yShadow = yBodyEnd + s;
		int yBottom = by + bh - s;
		// Known body colours have hand-picked hover shades; others are darkened.
		int bodyColor = hover ? switch (palette[2]) {
			case 0xFF3C8527 -> 0xFF2F6E1F;
			case 0xFF48494A -> 0xFF38393A;
			case 0xFF7345E5 -> 0xFF4430C4;
			case 0xFFC7372C -> 0xFFAD2018;
			case 0xFFC96B1C -> 0xFFAB5B18;
			case 0xFFD0D1D4 -> 0xFFB5B6BA;
			default -> shade(palette[2], 0.9f);
		} : palette[2];
		int line = palette[0];

		context.fill(bx, by, bx + bw, yTop, line);
		context.fill(bx, yBottom, bx + bw, by + bh, line);
		// Without side lines the side columns take the highlight colour and only the four s-by-s
		// corners get the outline.
		if (sideLines) {
			context.fill(bx, by, xL, by + bh, line);
			context.fill(xR, by, bx + bw, by + bh, line);
		} else {
			context.fill(bx, by, xL, by + bh, palette[1]);
			context.fill(xR, by, bx + bw, by + bh, palette[1]);
			context.fill(bx, by, xL, yTop, line);
			context.fill(xR, by, bx + bw, yTop, line);
			context.fill(bx, yBottom, xL, by + bh, line);
			context.fill(xR, yBottom, bx + bw, by + bh, line);
		}
		context.fill(xL, yTop, xR, yBody, palette[1]);
		// With side lines the body is inset by a second unit, and that inset strip is painted
		// highlight on the left and palette[3] on the right.
		context.fill(sideLines ? xLC : xL, yBody, sideLines ? xRC : xR, yBodyEnd, bodyColor);
		if (sideLines) {
			context.fill(xL, yBody, xLC, yBodyEnd, palette[1]);
			context.fill(xRC, yBody, xR, yBodyEnd, palette[3]);
		}
		// Without side lines the lower edge and shadow span the full width, covering the bottom of
		// the highlight side columns drawn earlier.
		int shadowL = sideLines ? xL : bx;
		int shadowR = sideLines ? xR : bx + bw;
		context.fill(shadowL, yBodyEnd, shadowR, yShadow, palette[4]);
		context.fill(shadowL, yShadow, shadowR, yBottom, palette[5]);
	}

	public static void drawSliderTrack(GuiGraphicsExtractor context, int x, int y, int w, int h, float fraction, boolean hover) {
		int border = 1;
		// The knob is 80% of the height, capped at h-2, but the outer max makes it at least 8 even
		// when h-2 is smaller; h 20 gives 16.
		int thumb = Math.max(8, Math.min(h - 2, Math.round(h * 0.8f)));
		// The track is at most 12 tall and centred vertically, so h 20 gives trackY = y+4.
		int trackH = Math.min(12, h);
		int trackY = y + (h - trackH) / 2;
		context.fill(x, trackY, x + w, trackY + trackH, BORDER);
		int innerX = x + border, innerY = trackY + border, innerW = w - border * 2, innerH = trackH - border * 2;
		// The inner area gets a one-pixel light rim, then a body inset one more pixel on each
		// side.
		context.fill(innerX, innerY, innerX + innerW, trackY + trackH - border, TRACK_WHITE_LIGHT);
		context.fill(innerX + 1, innerY + 1, innerX + innerW - 1, trackY + trackH - border - 1, TRACK_WHITE_BODY);
		// With w 100 and fraction 0.5, innerW is 98 and progressW is 49; the darker green's right
		// end is held at innerX+1 or beyond so a one-pixel fill never turns backwards.
		int progressW = Math.round(innerW * fraction);
		if (progressW > 0) {
			context.fill(innerX, innerY, innerX + progressW, trackY + trackH - border, TRACK_GREEN_LIGHT);
			context.fill(innerX + 1, innerY + 1, Math.max(innerX + 1, innerX + progressW - 1), trackY + trackH - border - 1, TRACK_GREEN_MAIN);
		}
		// The knob is centred on the fraction of the full width and clamped to the track ends; w
		// 100, fraction 1 and knob 16 give 92, clamped to x+84.
		int thumbX = x + Math.round(w * fraction) - thumb / 2;
		int minTx = x;
		int maxTx = x + w - thumb;
		thumbX = Math.max(minTx, Math.min(maxTx, thumbX));
		drawToggleKnob(context, thumbX, y + (h - thumb) / 2, thumb, hover);
	}

	// 30x16 pixel maps of the toggle; each character is a colour key resolved by toggleColor.
	private static final String[] TOGGLE_OFF = {"SSSSSSSSSSSSSSSS______________", "S9RRRRRRRRRRRRRS______________", "SerrrrrrrrrrrrRSSSSSSSSSSSSSSS", "SerrrrrrrrrrrrRSbbbbbbbbbbbbIS", "SerrrrrrrrrrrrRSggggggggggggaS", "SerrrrrrrrrrrrRSggggggggggggaS", "SerrrrrrrrrrrrRSggggSSSSggggaS", "SerrrrrrrrrrrrRSgggSggggSgggaS", "SerrrrrrrrrrrrRSgggSggggSgggaS", "SerrrrrrrrrrrrRSgggSggggSgggaS", "SerrrrrrrrrrrrRSgggSggggSgggaS", "SerrrrrrrrrrrrRSggggSSSSggggaS", "Seeeeeeeeeeeee9SggggggggggggaS", "STTTTTTTTTTTTTTSggggggggggggaS", "STTTTTTTTTTTTTTSaaaaaaaaaaaaaS", "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSS"};
	/**
	 * In this map the green track fills columns 0 to 13 and the knob columns 14 to 29;
	 * drawToggleKnob reads only the knob columns.
	 */
	private static final String[] TOGGLE_ON = {"______________SSSSSSSSSSSSSSSS", "______________SRRRRRRRRRRRRR9S", "SSSSSSSSSSSSSSSRrrrrrrrrrrrreS", "SHHHHHHHHHHHHHSRrrrrrrrrrrrreS", "SHUUUUUUUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUUUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUwUUUUUUSRrrrrrrrrrrrreS", "SHUUUUUUUUUUUUS9eeeeeeeeeeeeeS", "SHUUUUUUUUUUUUSTTTTTTTTTTTTTTS", "SGDDDDDDDDDDDDSTTTTTTTTTTTTTTS", "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSS"};

	// Draws the knob half of the "on" toggle map scaled to size, filling runs of equal colour per row.
	public static void drawToggleKnob(GuiGraphicsExtractor context, int x, int y, int size, boolean hover) {
		// Each output pixel maps back to one of 16 map cells; at size 8 the scale is 0.5, so oy 3
		// reads row round(6) = 6, and indices clamp at 15.
		float scale = size / 16f;
		// The state stays 2 (on); hover adds 1 only for 'r' cells, so hovering darkens just the
		// knob face.
		int state = 2;
		String[] rows = TOGGLE_ON;
		for (int oy = 0; oy < size; oy++) {
			int ty = Math.min(15, Math.round(oy / scale));
			String line = rows[ty];
			int runStart = -1, runColor = 0;
			// The loop runs one step past size so the final run on the row is flushed; a '_' or
			// zero colour closes the current run without opening one, leaving a gap.
			for (int ox = 0; ox <= size; ox++) {
				if (ox < size) {
					int tx = Math.min(15, Math.round(ox / scale));
					int col = 14 + tx;
					int color = line.charAt(col) == '_' ? 0 : toggleColor(state + (hover && line.charAt(col) == 'r' ? 1 : 0), line.charAt(col));
					if (runStart < 0 || color != runColor) {
						if (runStart >= 0) context.fill(x + runStart, y + oy, x + ox, y + oy + 1, runColor);
						runStart = color == 0 ? -1 : ox;
						runColor = color;
					}
				} else if (runStart >= 0) {
					context.fill(x + runStart, y + oy, x + ox, y + oy + 1, runColor);
				}
			}
		}
	}

	// States: 0 off, 1 off hovered, 2 on, 3 on hovered.
	public static int toggleColor(int state, char ch) {
		return switch (state) {
			case 0 -> switch (ch) {
				case 'S' -> 0xFF191919;
				case '9' -> 0xFFF4F4F5;
				case 'R' -> 0xFFECEDEE;
				case 'r' -> 0xFFD0D1D4;
				case 'e' -> 0xFFE3E3E5;
				case 'T' -> 0xFF58585A;
				case 'b' -> 0xFFA4A5A7;
				case 'I' -> 0xFFB1B2B4;
				case 'g' -> 0xFF8C8D90;
				case 'a' -> 0xFF9FA0A2;
				default -> 0;
			};
			case 1 -> switch (ch) {
				case 'S' -> 0xFF191919;
				case '9' -> 0xFFF4F4F5;
				case 'R' -> 0xFFECEDEE;
				case 'r' -> 0xFFB1B2B5;
				case 'e' -> 0xFFE3E3E5;
				case 'T' -> 0xFF58585A;
				case 'b' -> 0xFF8C8C8E;
				case 'I' -> 0xFF979799;
				case 'g' -> 0xFF77787B;
				case 'a' -> 0xFF87888A;
				default -> 0;
			};
			case 2 -> switch (ch) {
				case 'S' -> 0xFF191919;
				case '9' -> 0xFFF4F4F5;
				case 'R' -> 0xFFECEDEE;
				case 'r' -> 0xFFD0D1D4;
				case 'e' -> 0xFFE3E3E5;
				case 'w' -> 0xFFFFFFFF;
				case 'T' -> 0xFF58585A;
				case 'G' -> 0xFF7BB463;
				case 'D' -> 0xFF649450;
				case 'H' -> 0xFF6FA757;
				case 'U' -> 0xFF4E8836;
				default -> 0;
			};
			case 3 -> switch (ch) {
				case 'S' -> 0xFF191919;
				case '9' -> 0xFFF4F4F5;
				case 'R' -> 0xFFECEDEE;
				case 'r' -> 0xFFB1B2B5;
				case 'e' -> 0xFFE3E3E5;
				case 'w' -> 0xFFFFFFFF;
				case 'T' -> 0xFF58585A;
				case 'G' -> 0xFF568747;
				case 'D' -> 0xFF466F39;
				case 'H' -> 0xFF4E7E3E;
				case 'U' -> 0xFF376627;
				default -> 0;
			};
			default -> 0;
		};
	}

	/**
	 * Channels interpolate linearly and alpha is forced opaque; black and white at t 0.5 give
	 * 127.5, rounded to 128, so 0xFF808080.
	 */
	public static int blendColor(int colorA, int colorB, float t) {
		int ar = (colorA >> 16) & 0xFF, ag = (colorA >> 8) & 0xFF, ab = colorA & 0xFF;
		int br = (colorB >> 16) & 0xFF, bg = (colorB >> 8) & 0xFF, bb = colorB & 0xFF;
		int r = Math.round(ar + (br - ar) * t), g = Math.round(ag + (bg - ag) * t), bl = Math.round(ab + (bb - ab) * t);
		return 0xFF000000 | (r << 16) | (g << 8) | bl;
	}

	/**
	 * Each channel is scaled and capped at 255, so factors above 1 brighten with saturation: 200
	 * times 1.5 gives 300, stored as 255.
	 */
	public static int shade(int color, float factor) {
		return 0xFF000000
				| (Math.min(255, Math.round(((color >> 16) & 0xFF) * factor)) << 16)
				| (Math.min(255, Math.round(((color >> 8) & 0xFF) * factor)) << 8)
				| Math.min(255, Math.round((color & 0xFF) * factor));
	}

}
