// Stand-in of Fabric API's VanillaHudElements (not the real Fabric API): ids of the game's HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = Identifier.withDefaultNamespace("misc_overlays");

    private VanillaHudElements() {
    }
}
