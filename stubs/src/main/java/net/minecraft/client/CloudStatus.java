// Stand-in of Minecraft's CloudStatus (not the real game): the clouds option.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
