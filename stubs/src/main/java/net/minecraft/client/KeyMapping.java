// Stand-in of Minecraft's KeyMapping (not the real game): a named key that counts its presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final Category category;
    private int clickCount;
    private boolean down;

    /**
     * The input type argument is ignored in this stub, while Minecraft uses it to look up the
     * default key.
     */
    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public Category getCategory() {
        return category;
    }

    /** Host: one press of the key. */
    public void click() {
        clickCount++;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public enum Category {
        MOVEMENT,
        MISC,
        MULTIPLAYER,
        GAMEPLAY,
        INVENTORY,
        CREATIVE,
        SPECTATOR,
        DEBUG
    }
}
