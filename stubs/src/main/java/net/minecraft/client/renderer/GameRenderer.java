// Stand-in of Minecraft's GameRenderer (not the real game): the frame's main render target and main camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance PARTICLE_SHADER = new ShaderInstance("particle");
    private final RenderTarget mainRenderTarget = new RenderTarget(320, 180);
    private final Camera mainCamera = new Camera();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE_SHADER;
    }
}
