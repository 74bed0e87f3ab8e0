// Stand-in of Minecraft's EntityRenderState (not the real game): an entity as it is drawn in a frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
