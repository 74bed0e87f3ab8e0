// Stand-in of Fabric API's HudElementRegistry (not the real Fabric API): the mod's HUD elements in
// order, drawn by the host's `hud` command.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
        System.out.println("[fabric] hud element " + id + " after " + after);
    }

    public static Map<Identifier, HudElement> elements() {
        return ELEMENTS;
    }
}
