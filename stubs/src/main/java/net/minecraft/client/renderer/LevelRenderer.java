// Stand-in of Minecraft's LevelRenderer (not the real game): the parts of a frame of the level that
// the host runs (`frame`): the sky pass, the clouds of both generations and the lightning bolts.
// The host has no GPU: the renderers do the work that feeds their draws and record it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class LevelRenderer {
    private final SkyRenderer skyRenderer = new SkyRenderer();
    private final CloudRenderer cloudRenderer = new CloudRenderer();
    private final LightningBoltRenderer lightningBoltRenderer = new LightningBoltRenderer();
    private ClientLevel level;
    private int ticks;
    private boolean generateClouds = true;
    private BufferBuilder.RenderedBuffer cloudBuffer;

    // Host: the older cloud pass of the last frame.
    private Vec3 lastCloudColor;
    private float lastCloudHeight = Float.NaN;
    private double lastCloudDrift;
    private boolean lastCloudsPrepared;

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.generateClouds = true;
    }

    public SkyRenderer skyRenderer() {
        return skyRenderer;
    }

    public CloudRenderer cloudRenderer() {
        return cloudRenderer;
    }

    public void tick() {
        ticks++;
    }

    /** The sky pass of the frame graph. */
    public void addSkyPass(GpuBufferSlice fogBuffer, SkyRenderState skyState) {
        lambda$addSkyPass$0(fogBuffer, skyState);
    }

    /** The body of the sky pass (a lambda in the game). */
    private void lambda$addSkyPass$0(GpuBufferSlice fogBuffer, SkyRenderState skyState) {
        this.skyRenderer.render(fogBuffer, skyState);
    }

    /** The newest generation's clouds: prepared, drawn, then the frame ends. */
    public void addCloudsPass(int cloudColor, float cloudHeight, Vec3 cameraPos, float partialTick) {
        cloudRenderer.prepare(cloudColor, CloudStatus.FANCY, cloudHeight, 32, cameraPos, ticks, partialTick);
        try (RenderPass renderPass = new RenderPass("Clouds")) {
            cloudRenderer.render(CloudStatus.FANCY, renderPass);
        }
        lastCloudsPrepared = cloudRenderer.wasPrepared();
        cloudRenderer.endFrame();
    }

    /** Host: whether the newest cloud pass of the last frame was prepared (not skipped). */
    public boolean lastCloudsPrepared() {
        return lastCloudsPrepared;
    }

    /** The older generation's clouds: drift, colour and height, and the cloud mesh when asked. */
    public void renderClouds(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick, double camX, double camY, double camZ) {
        float cloudHeight = this.level.effects().getCloudHeight();
        if (Float.isNaN(cloudHeight)) {
            return;
        }
        double drift = (this.ticks + partialTick) * 0.03F;
        double x = (camX + drift) / 12.0;
        double y = cloudHeight - camY + 0.33F;
        double z = camZ / 12.0 + 0.33F;
        Vec3 cloudColor = this.level.getCloudColor(partialTick);
        if (this.generateClouds) {
            this.generateClouds = false;
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            this.cloudBuffer = this.buildClouds(builder, x, y, z, cloudColor);
        }
        lastCloudColor = cloudColor;
        lastCloudHeight = cloudHeight;
        lastCloudDrift = drift;
    }

    /** One cloud cell: its bottom and top faces. */
    private BufferBuilder.RenderedBuffer buildClouds(BufferBuilder builder, double x, double y, double z, Vec3 cloudColor) {
        float red = (float) cloudColor.x;
        float green = (float) cloudColor.y;
        float blue = (float) cloudColor.z;
        double bottom = Math.floor(y / 4.0) * 4.0;
        for (double height : new double[]{bottom, bottom + 4.0}) {
            float shade = height == bottom ? 0.7F : 1.0F;
            builder.vertex(0.0, height, 12.0).uv(0.0F, 1.0F).color(red * shade, green * shade, blue * shade, 0.8F);
            builder.vertex(12.0, height, 12.0).uv(1.0F, 1.0F).color(red * shade, green * shade, blue * shade, 0.8F);
            builder.vertex(12.0, height, 0.0).uv(1.0F, 0.0F).color(red * shade, green * shade, blue * shade, 0.8F);
            builder.vertex(0.0, height, 0.0).uv(0.0F, 0.0F).color(red * shade, green * shade, blue * shade, 0.8F);
        }
        return new BufferBuilder.RenderedBuffer(builder.build());
    }

    /** The level's entities this renderer draws: its lightning bolts. */
    public void renderEntities(PoseStack poseStack, float partialTick) {
        for (LightningBolt bolt : level.lightningBolts()) {
            lightningBoltRenderer.render(bolt, bolt.getYRot(), partialTick, poseStack, MultiBufferSource.immediate(), 0xF000F0);
        }
    }

    /** Host: the lightning renderer, which counts what it drew. */
    public LightningBoltRenderer lightningBoltRenderer() {
        return lightningBoltRenderer;
    }

    /** Host: the older cloud pass of the last frame. */
    public Vec3 lastCloudColor() {
        return lastCloudColor;
    }

    public float lastCloudHeight() {
        return lastCloudHeight;
    }

    public double lastCloudDrift() {
        return lastCloudDrift;
    }

    /** Host: the cloud mesh last built (older generation), or null. */
    public BufferBuilder.RenderedBuffer cloudBuffer() {
        return cloudBuffer;
    }
}
