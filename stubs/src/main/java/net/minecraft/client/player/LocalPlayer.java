// Stand-in of Minecraft's LocalPlayer (not the real game): the host's player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    private final ClientLevel level;
    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel level() {
        return level;
    }

    private final java.util.Set<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> effects = new java.util.HashSet<>();

    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        return effects.contains(effect);
    }

    /** Host: gives the player an effect. */
    public void addEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        effects.add(effect);
    }

    /** How far the eyes have adapted to water, 0 to 1: the host's player is always adapted. */
    public float getWaterVision() {
        return 1.0F;
    }

    /** The host's player is called "Player". */
    public Component getName() {
        return Component.literal("Player");
    }

    /** survival, creative or spectator; the host's player starts in survival. */
    private String gameMode = "survival";

    /** Host: sets the player's game mode. */
    public void setGameMode(String mode) {
        gameMode = mode;
    }

    public boolean isSpectator() {
        return gameMode.equals("spectator");
    }

    public boolean isCreative() {
        return gameMode.equals("creative");
    }
}
