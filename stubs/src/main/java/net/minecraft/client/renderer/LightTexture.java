// Stand-in of Minecraft's LightTexture (not the real game): the light map; the host has no GPU.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;
}
