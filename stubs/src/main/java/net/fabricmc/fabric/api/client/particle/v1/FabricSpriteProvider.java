// Stand-in of Fabric API's FabricSpriteProvider (not the real Fabric API): the sprite set a particle type's
// factory is made with.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.SpriteSet;

public interface FabricSpriteProvider extends SpriteSet {
}
