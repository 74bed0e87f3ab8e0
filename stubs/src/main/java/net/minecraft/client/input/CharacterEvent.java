// Stand-in of Minecraft's CharacterEvent (not the real game): one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return codepoint;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** As the game's chat filter: no control characters and no section sign. */
    public boolean isAllowedChatCharacter() {
        return codepoint != 167 && codepoint >= 32 && codepoint != 127;
    }
}
