// Stand-in of Minecraft's NativeImage (not the real game): ARGB pixels in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The clear flag is ignored here, and the pixels always start at zero. The game's image leaves
     * its memory uncleared when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /** The older channel order: alpha, blue, green, red. */
    public void setPixelABGR(int x, int y, int abgr) {
        pixels[y * width + x] = (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16);
    }

    /** Decodes an image file (PNG) into ARGB pixels. */
    public static NativeImage read(java.io.InputStream stream) throws java.io.IOException {
        java.awt.image.BufferedImage decoded = javax.imageio.ImageIO.read(stream);
        if (decoded == null) {
            throw new java.io.IOException("not an image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.setPixel(x, y, decoded.getRGB(x, y));
            }
        }
        return image;
    }

    @Override
    public void close() {
    }
}
