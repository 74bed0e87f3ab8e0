// Stand-in of Minecraft's GameRenderer (not the real game): the frame's main render target and main camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");
    /**
     * Fixed at 320 by 180 in this stub, whereas the game's main target follows the window size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(320, 180);
    private final Camera mainCamera = new Camera();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    private final net.minecraft.client.renderer.fog.FogRenderer fogRenderer = new net.minecraft.client.renderer.fog.FogRenderer();

    public net.minecraft.client.renderer.fog.FogRenderer getFogRenderer() {
        return fogRenderer;
    }

    /** The newest generation's name of getMainCamera(). */
    public Camera mainCamera() {
        return mainCamera;
    }

    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR_SHADER;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE_SHADER;
    }
}
