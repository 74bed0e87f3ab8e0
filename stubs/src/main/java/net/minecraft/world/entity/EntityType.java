// Stand-in of Minecraft's EntityType (not the real game): a kind of entity; the kinds the mod looks up
// are in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.FallingBlockEntity;

public class EntityType<T extends Entity> {
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = new EntityType<>();
}
