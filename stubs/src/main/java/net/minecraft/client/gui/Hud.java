// Stand-in of Minecraft's Hud (not the real game): whether the HUD is hidden (F1).
package net.minecraft.client.gui;

public class Hud {
    private boolean isHidden;

    /** Host: the game's own F1 toggle. */
    public void toggleHidden() {
        isHidden = !isHidden;
    }
}
