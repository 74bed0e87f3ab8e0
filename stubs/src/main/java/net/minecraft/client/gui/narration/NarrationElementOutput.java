// Stand-in of Minecraft's NarrationElementOutput (not the real game): the host has no narrator, so
// nothing is ever added to it.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
