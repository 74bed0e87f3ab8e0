// Stand-in of Fabric API's KeyMappingHelper (not the real Fabric API): keeps the mod's key mappings,
// which the host's `key` command presses.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        System.out.println("[fabric] key mapping " + mapping.getName());
        return mapping;
    }

    public static List<KeyMapping> registered() {
        return MAPPINGS;
    }
}
