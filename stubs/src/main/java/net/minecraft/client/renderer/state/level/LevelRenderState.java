// Stand-in of Minecraft's LevelRenderState (not the real game): what is drawn of the level in a frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
