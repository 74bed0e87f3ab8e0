// Stand-in of Minecraft's OitStage (not the real game): the passes of order-independent transparency.
package net.minecraft.client.renderer.oit;

public enum OitStage {
    ACCUMULATE,
    RESOLVE
}
