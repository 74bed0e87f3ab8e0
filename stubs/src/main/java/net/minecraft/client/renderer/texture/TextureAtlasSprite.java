// Stand-in of Minecraft's TextureAtlasSprite (not the real game): a blank sprite that only knows its
// texture's name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    /** Host: the texture the sprite stands for. */
    public Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
