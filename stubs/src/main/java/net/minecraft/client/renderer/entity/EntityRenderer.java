// Stand-in of Minecraft's EntityRenderer (not the real game): turns an entity into its render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState(T entity, float partialTick);
}
