// Stand-in of Minecraft's KeyboardHandler (not the real game): here only the system clipboard, which
// the host keeps in memory.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
