// Stand-in of Minecraft's EntityRenderDispatcher (not the real game): the renderer of each kind of
// entity; the host draws falling blocks only.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;

public class EntityRenderDispatcher {
    private final FallingBlockRenderer fallingBlockRenderer = new FallingBlockRenderer();

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        if (entity instanceof FallingBlockEntity) {
            return (EntityRenderer<? super E, ?>) (Object) fallingBlockRenderer;
        }
        throw new IllegalArgumentException("the host has no renderer for " + entity.getClass().getSimpleName());
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }
}
