package com.briletro.atmospherics.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class AtmosphericsGuiScale {
    /** Scale for windows up to 1920x1080. */
    private static final int STANDARD_DESIGN_SCALE = 3;
    /** Scale for windows larger than 1920x1080. */
    private static final int LARGE_DESIGN_SCALE = 4;
    /** Lowest allowed design scale. */
    private static final int MINIMAL_DESIGN_SCALE = 1;
    /** Minimum virtual width the menu layout needs. */
    private static final int MIN_DESIGN_WIDTH = 506;

    private static final double MENU_SIZE_FACTOR = 0.87;
    private static final double MENU_TOP_SHIFT = 0.06;

    private AtmosphericsGuiScale() {
    }

    /**
     * Chooses the design scale for Atmospherics screens.
     *
     * <p>Windows up to 1920x1080 use scale 3, larger ones scale 4. The scale is lowered while the
     * virtual canvas would be narrower than {@link #MIN_DESIGN_WIDTH}.
     *
     * @return a whole-number GUI scale from 1 to 4
     */
    public static int designScale() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null
                || minecraft.getWindow() == null) {
            // Before a window exists there is no size to measure, so the standard scale is
            // assumed.
            return STANDARD_DESIGN_SCALE;
        }
        int longestSide = Math.max(minecraft.getWindow().getWidth(),
                minecraft.getWindow().getHeight());
        int shortestSide = Math.min(minecraft.getWindow().getWidth(),
                minecraft.getWindow().getHeight());
        // Comparing longest and shortest sides lets a 1080x1920 portrait window count as standard.
        // A 2560x1440 window gets 4.
        int designScale = longestSide <= 1920
                && shortestSide <= 1080
                ? STANDARD_DESIGN_SCALE
                : LARGE_DESIGN_SCALE;
        int pixelWidth = minecraft.getWindow().getWidth();
        // Only the pixel width is checked. At 1366 wide, 1366 / 3 = 455 is below 506, so scale 2
        // is used (683).
        while (designScale > MINIMAL_DESIGN_SCALE
                && pixelWidth / designScale < MIN_DESIGN_WIDTH) {
            designScale--;
        }
        return designScale;
    }

    /**
     * Converts a live Minecraft GUI dimension to the mod's virtual layout dimension.
     *
     * @param logicalDimension width or height reported by the current {@link Screen}
     * @param pixelDimension matching framebuffer width or height
     * @return the virtual dimension used for layout calculations
     */
    public static int designDimension(int logicalDimension, int pixelDimension) {
        int designScale = designScale();
        // With a known framebuffer size the virtual size is pixels / design scale, e.g. 1920 / 3 =
        // 640, never below 1. Otherwise pixels are rebuilt from the logical size times the GUI
        // scale.
        if (pixelDimension > 0) {
            return Math.max(MINIMAL_DESIGN_SCALE,
                    Math.round((float) pixelDimension / (float) designScale));
        }
        Minecraft minecraft = Minecraft.getInstance();
        double actualGuiScale = minecraft != null && minecraft.getWindow() != null
                ? minecraft.getWindow().getGuiScale()
                : (double) designScale;
        return Math.max(MINIMAL_DESIGN_SCALE, (int) Math.round(
                (double) logicalDimension * actualGuiScale / (double) designScale));
    }

    /**
     * Calculates the ratio of the design scale to the game's GUI scale.
     *
     * @return the multiplier that maps the mod's virtual canvas to the real Minecraft GUI scale
     */
    public static float renderScale() {
        Minecraft minecraft = Minecraft.getInstance();
        double actualGuiScale = minecraft != null && minecraft.getWindow() != null
                ? minecraft.getWindow().getGuiScale()
                : (double) designScale();
        // Design scale 3 at GUI scale 2 gives 1.5.
        return (float) ((double) designScale() / actualGuiScale);
    }

    /**
     * Calculates the matching multiplier for converting raw mouse coordinates into virtual menu
     * coordinates.
     *
     * @return the reciprocal of {@link #renderScale()}
     */
    public static double inputScale() {
        Minecraft minecraft = Minecraft.getInstance();
        double actualGuiScale = minecraft != null && minecraft.getWindow() != null
                ? minecraft.getWindow().getGuiScale()
                : (double) designScale();
        return actualGuiScale / (double) designScale();
    }

    public static float menuSizeFactor() {
        return (float) MENU_SIZE_FACTOR;
    }

    public static float menuOffsetY(Screen screen) {
        // Centres the 87% canvas vertically, then lifts it by 6% of the height. At height 640:
        // 41.6 - 38.4 = 3.2.
        return (float) ((screen.height * (1.0 - MENU_SIZE_FACTOR)) / 2.0
                - screen.height * MENU_TOP_SHIFT);
    }

    /**
     * Converts a margin from the visible left screen edge into a virtual x coordinate on the
     * smaller menu canvas.
     */
    public static int leftEdgeX(Screen screen, int visibleMargin) {
        // Undoes the horizontal centring and the 0.87 shrink, so a visible margin lands at the
        // right virtual x.
        double translation = screen.width * (1.0 - MENU_SIZE_FACTOR) / 2.0;
        return (int) Math.round(((double) visibleMargin * inputScale() - translation)
                / MENU_SIZE_FACTOR);
    }

    public static int rightEdgeX(Screen screen, int widgetWidth, int visibleMargin) {
        double translation = screen.width * (1.0 - MENU_SIZE_FACTOR) / 2.0;
        double visibleRight = (double) screen.width - (double) visibleMargin * inputScale();
        return (int) Math.round((visibleRight - translation) / MENU_SIZE_FACTOR
                - widgetWidth);
    }

    public static int bottomEdgeY(Screen screen, int widgetHeight, int visibleMargin) {
        double visibleBottom = (double) screen.height
                - (double) visibleMargin * inputScale();
        return (int) Math.round(
                (visibleBottom - menuOffsetY(screen)) / MENU_SIZE_FACTOR - widgetHeight);
    }

    /**
     * Only screens from this package are drawn scaled; mouse coordinates for other screens pass
     * through unchanged.
     */
    public static double toDesignX(Screen screen, double screenX) {
        if (!isAtmosphericsScreen(screen)) {
            return screenX;
        }
        double translation = screen.width * (1.0 - MENU_SIZE_FACTOR) / 2.0;
        return (screenX * inputScale() - translation) / MENU_SIZE_FACTOR;
    }

    public static double toDesignY(Screen screen, double screenY) {
        if (!isAtmosphericsScreen(screen)) {
            return screenY;
        }
        double offsetY = menuOffsetY(screen);
        return (screenY * inputScale() - offsetY) / MENU_SIZE_FACTOR;
    }

    public static double toDesignDelta(Screen screen, double screenDelta) {
        if (!isAtmosphericsScreen(screen)) {
            return screenDelta;
        }
        // Deltas skip the translation because it cancels between two positions; only the scale
        // applies.
        return screenDelta * inputScale() / MENU_SIZE_FACTOR;
    }

    public static Screen currentScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.gui != null ? minecraft.gui.screen() : null;
    }

    public static boolean isAtmosphericsScreen(Screen screen) {
        // Any class in this package counts. Moving a screen to another package turns off its
        // coordinate mapping.
        return screen != null
                && screen.getClass().getPackageName().equals("com.briletro.atmospherics.screen");
    }
}
