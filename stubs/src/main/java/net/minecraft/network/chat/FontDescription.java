// Stand-in of Minecraft's FontDescription (not the real game): which font a text is drawn in. The
// host draws every font the same.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
