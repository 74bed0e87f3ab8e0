// Stand-in of Minecraft's Camera (not the real game): the view from the host player's eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        Minecraft client = Minecraft.getInstance();
        return client == null || client.player == null ? Vec3.ZERO : client.player.getEyePosition();
    }

    /** Water where the level has water at the eyes, otherwise nothing. */
    public FogType getFluidInCamera() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return FogType.NONE;
        }
        Vec3 eye = getPosition();
        return client.level.isWaterAt(BlockPos.containing(eye.x, eye.y, eye.z)) ? FogType.WATER : FogType.NONE;
    }
}
