// Stand-in of Minecraft's LocalPlayer (not the real game): the host's player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    private final ClientLevel level;

    public LocalPlayer(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel level() {
        return level;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }
}
