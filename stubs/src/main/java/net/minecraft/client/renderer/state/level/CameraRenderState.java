// Stand-in of Minecraft's CameraRenderState (not the real game): the camera of the frame being drawn.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
