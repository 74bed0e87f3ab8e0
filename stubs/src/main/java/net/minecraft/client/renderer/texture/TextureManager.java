// Stand-in of Minecraft's TextureManager (not the real game): handed to particle render types; the
// host has no GPU, so it holds no textures. Textures a screen registers by id are kept until released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> registered = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = registered.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        AbstractTexture old = registered.remove(id);
        if (old != null) {
            old.close();
        }
    }
}
