// Stand-in of Minecraft's InputWithModifiers (not the real game): an input event with GLFW modifier bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** The key code, mouse button or character. */
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
