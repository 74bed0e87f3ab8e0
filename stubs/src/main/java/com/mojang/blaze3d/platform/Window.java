// Stand-in of Minecraft's Window (not the real game): its size in pixels and the GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 3;

    /** Host: the window size in pixels and the GUI scale (options' guiScale). */
    public void resize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    /**
     * The host opens no GLFW window (GLFW is never initialised here), so this is a placeholder
     * handle: not null, so LWJGL lets a key query through, and GLFW, not initialised, answers every
     * key as released without reading the handle. Keys held down cannot be shown this way.
     */
    public long getWindow() {
        return 1L;
    }
}
