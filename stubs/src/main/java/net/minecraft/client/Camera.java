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

    /** The newest generation's name of getPosition(). */
    public Vec3 position() {
        return getPosition();
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(getPosition());
    }

    /** The entity the camera follows: the host's player. */
    public net.minecraft.world.entity.Entity getEntity() {
        Minecraft client = Minecraft.getInstance();
        return client == null ? null : client.player;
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
