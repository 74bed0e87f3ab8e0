// Stand-in of Minecraft's InputConstants (not the real game): key and mouse codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        /** The older name of KEYSYM. */
        public static final Type KEYBOARD = KEYSYM;
    }
}
