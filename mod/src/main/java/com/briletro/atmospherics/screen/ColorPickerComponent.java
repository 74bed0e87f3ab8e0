package com.briletro.atmospherics.screen;

/**
 * Colour helpers shared by the colour-picker screens: HSV to RGB and back, and the text form of a
 * colour that the copy and paste buttons use.
 */
public final class ColorPickerComponent {
	private ColorPickerComponent() {
	}

	public static int hsvToRgb(float h, float s, float v) {
		h = Math.max(0.0F, Math.min(1.0F, h));
		s = Math.max(0.0F, Math.min(1.0F, s));
		v = Math.max(0.0F, Math.min(1.0F, v));
		float c = v * s;
		float hp = h * 6.0F;
		float x = c * (1.0F - Math.abs(hp % 2.0F - 1.0F));
		float r = 0.0F;
		float g = 0.0F;
		float b = 0.0F;
		// When h is 1.0, hp is 6 and lands in the last branch with x = 0. That gives the same red
		// as h = 0, so both ends of the hue strip match. Example: h = 0.5 with s = v = 1 gives hp
		// = 3 and g = b = 1, which is 0x00FFFF.
		if (hp < 1.0F) {
			r = c;
			g = x;
		} else if (hp < 2.0F) {
			r = x;
			g = c;
		} else if (hp < 3.0F) {
			g = c;
			b = x;
		} else if (hp < 4.0F) {
			g = x;
			b = c;
		} else if (hp < 5.0F) {
			r = x;
			b = c;
		} else {
			r = c;
			b = x;
		}

		float m = v - c;
		// The result holds only the 24 RGB bits. Drawing callers OR in an alpha byte, and colours
		// written through a column's setter or to the config carry none.
		return Math.round((r + m) * 255.0F) << 16 | Math.round((g + m) * 255.0F) << 8 | Math.round((b + m) * 255.0F);
	}

	public static float[] rgbToHsv(int rgb) {
		float r = (float) (rgb >> 16 & 255) / 255.0F;
		float g = (float) (rgb >> 8 & 255) / 255.0F;
		float b = (float) (rgb & 255) / 255.0F;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float d = max - min;
		float h;
		if (d == 0.0F) {
			h = 0.0F;
		} else if (max == r) {
			// Java's % keeps the sign, so this can be negative. For r = 1, g = 0, b = 0.5 it gives
			// -0.5, which becomes -0.083 after dividing by 6, and the check below wraps it to
			// 0.917.
			h = (g - b) / d % 6.0F;
		} else if (max == g) {
			h = (b - r) / d + 2.0F;
		} else {
			h = (r - g) / d + 4.0F;
		}

		h /= 6.0F;
		if (h < 0.0F) {
			h++;
		}

		float s = max == 0.0F ? 0.0F : d / max;
		float v = max;
		return new float[] { Math.max(0.0F, Math.min(1.0F, h)), s, v };
	}

	/**
	 * Reads the form that the copy buttons write, "#RRGGBB" (the '#' may be left out; spaces
	 * around it are ignored), as a 24-bit RGB value. Any other text gives null.
	 */
	public static Integer parseColorText(String text) {
		if (text == null) {
			return null;
		}
		String hex = text.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() != 6) {
			return null;
		}
		for (int i = 0; i < hex.length(); i++) {
			if (Character.digit(hex.charAt(i), 16) < 0) {
				return null;
			}
		}
		return Integer.parseInt(hex, 16);
	}
}
