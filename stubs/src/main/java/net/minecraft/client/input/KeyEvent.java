// Stand-in of Minecraft's KeyEvent (not the real game): a key press with its GLFW key code, scan code
// and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }

    /** Enter, Space or keypad Enter. */
    public boolean isSelection() {
        return key == 257 || key == 32 || key == 335;
    }

    public boolean isEscape() {
        return key == 256;
    }

    public boolean isLeft() {
        return key == 263;
    }

    public boolean isRight() {
        return key == 262;
    }
}
