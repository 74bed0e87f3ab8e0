// Stand-in of Minecraft's OitRenderPassProvider (not the real game): opens the passes of
// order-independent transparency.
package net.minecraft.client.renderer.oit;

public interface OitRenderPassProvider {
    record Parameters(String label) {
    }
}
