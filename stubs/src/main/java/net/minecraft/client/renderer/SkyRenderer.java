// Stand-in of Minecraft's SkyRenderer (not the real game): the sky pass in the game's order (sky
// disc, sunrise glow, sun, moon, stars). The host has no GPU: each step does the work that feeds the
// draw (colours, scales, star mesh) and records it, and the draws go to a recording render pass.
// Both generations of the sky disc are held: the newest form packs its colour and hands it to the
// older form, which turns it into the shader's colour vector.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.MoonPhase;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public class SkyRenderer implements AutoCloseable {
    private static final float SUN_SIZE = 30.0F;
    private static final float MOON_SIZE = 20.0F;
    private static final int STAR_COUNT = 1500;
    private static final RenderPipeline SKY = pipeline("minecraft/sky");
    private static final RenderPipeline SUNRISE_SUNSET = pipeline("minecraft/sunrise_sunset");
    private static final RenderPipeline CELESTIAL = pipeline("minecraft/celestial");
    private static final RenderPipeline STARS = pipeline("minecraft/stars");

    private final RenderTarget renderTarget = new RenderTarget(320, 180);
    private final TextureAtlas celestialsAtlas = new TextureAtlas();
    private final RenderSystem.AutoStorageIndexBuffer quadIndices = new RenderSystem.AutoStorageIndexBuffer(4, 6);
    private final GpuBuffer starBuffer;
    private int starIndexCount;

    // Host: what the last frame submitted.
    private Vector4f lastSkyDisc;
    private Vector4fc lastSunriseColor;
    private float lastSunScale;
    private float lastMoonScale;

    public SkyRenderer() {
        this.starBuffer = this.buildStars();
    }

    private static RenderPipeline pipeline(String location) {
        return RenderPipeline.builder().withLocation(location).build();
    }

    /** The sky pass of a frame. */
    public void render(GpuBufferSlice fogBuffer, SkyRenderState state) {
        lastSkyDisc = null;
        lastSunriseColor = null;
        lastSunScale = 0.0F;
        lastMoonScale = 0.0F;
        PoseStack poseStack = new PoseStack();
        try (RenderPass renderPass = new RenderPass("Sky")) {
            renderSkyDisc(renderPass, state.skyColor());
            if (state.isSunriseOrSunset) {
                renderSunriseAndSunset(renderPass, poseStack, state.sunAngle, state.sunriseAndSunsetColor);
            }
            renderSunMoonAndStars(renderPass, poseStack, state.sunAngle, state.moonAngle, state.starAngle,
                    state.moonPhase, state.rainBrightness, state.starBrightness);
        }
    }

    /** The newest form: the disc in the sky colour. */
    private void renderSkyDisc(RenderPass renderPass, Vector3fc skyColor) {
        renderSkyDisc(ARGB.colorFromFloat(1.0F, skyColor.x(), skyColor.y(), skyColor.z()));
        renderPass.setPipeline(SKY);
        renderPass.draw(18, 1, 0, 0);
    }

    /** The older form: the colour as the shader's colour vector. */
    private void renderSkyDisc(int skyColor) {
        Vector4f color = ARGB.vector4fFromARGB32(skyColor);
        lastSkyDisc = color;
    }

    private void renderSunriseAndSunset(RenderPass renderPass, PoseStack poseStack, float sunAngle, Vector4fc color) {
        lastSunriseColor = color;
        renderPass.setPipeline(SUNRISE_SUNSET);
        renderPass.draw(18, 1, 0, 0);
    }

    private void renderSunMoonAndStars(RenderPass renderPass, PoseStack poseStack, float sunAngle, float moonAngle,
                                       float starAngle, MoonPhase moonPhase, float rainBrightness, float starBrightness) {
        poseStack.pushPose();
        renderSun(renderPass, rainBrightness, poseStack);
        renderMoon(renderPass, moonPhase, rainBrightness, poseStack);
        if (starBrightness > 0.0F) {
            renderStars(renderPass, starBrightness, poseStack);
        }
        poseStack.popPose();
    }

    private void renderSun(RenderPass renderPass, float alpha, PoseStack poseStack) {
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.mul(poseStack.last().pose());
        Matrix4f scaled = stack.scale(SUN_SIZE, 1.0F, SUN_SIZE);
        lastSunScale = scaled.getScale(new Vector3f()).x();
        renderPass.setPipeline(CELESTIAL);
        renderPass.draw(6, 1, 0, 0);
        stack.popMatrix();
    }

    private void renderMoon(RenderPass renderPass, MoonPhase moonPhase, float alpha, PoseStack poseStack) {
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.mul(poseStack.last().pose());
        Matrix4f scaled = stack.scale(MOON_SIZE, 1.0F, MOON_SIZE);
        lastMoonScale = scaled.getScale(new Vector3f()).x();
        renderPass.setPipeline(CELESTIAL);
        renderPass.draw(6, 1, 0, 0);
        stack.popMatrix();
    }

    private void renderStars(RenderPass renderPass, float brightness, PoseStack poseStack) {
        renderPass.setPipeline(STARS);
        renderPass.drawIndexed(0, 0, this.starIndexCount, 1, 0);
    }

    /** The star quads: random directions on a sphere of radius 100, sizes 0.15 to 0.25. */
    private GpuBuffer buildStars() {
        RandomSource random = RandomSource.create(10842L);
        ByteBufferBuilder bytes = new ByteBufferBuilder(STAR_COUNT * 4 * DefaultVertexFormat.POSITION.getVertexSize());
        BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
        for (int i = 0; i < STAR_COUNT; i++) {
            float x = random.nextFloat() * 2.0F - 1.0F;
            float y = random.nextFloat() * 2.0F - 1.0F;
            float z = random.nextFloat() * 2.0F - 1.0F;
            float size = 0.15F + random.nextFloat() * 0.1F;
            float lengthSqr = x * x + y * y + z * z;
            if (lengthSqr <= 0.010000001F || lengthSqr >= 1.0F) {
                continue;
            }
            Vector3f center = new Vector3f(x, y, z).normalize(100.0F);
            Vector3f side = new Vector3f(center).cross(0.0F, 1.0F, 0.0F);
            if (side.lengthSquared() < 1.0E-6F) {
                side.set(1.0F, 0.0F, 0.0F);
            }
            side.normalize(size);
            Vector3f up = new Vector3f(center).cross(side).normalize(size);
            builder.addVertex(center.x() - side.x() - up.x(), center.y() - side.y() - up.y(), center.z() - side.z() - up.z());
            builder.addVertex(center.x() + side.x() - up.x(), center.y() + side.y() - up.y(), center.z() + side.z() - up.z());
            builder.addVertex(center.x() + side.x() + up.x(), center.y() + side.y() + up.y(), center.z() + side.z() + up.z());
            builder.addVertex(center.x() - side.x() + up.x(), center.y() - side.y() + up.y(), center.z() - side.z() + up.z());
        }
        try (MeshData mesh = builder.build()) {
            this.starIndexCount = mesh.drawState().indexCount();
            return RenderSystem.getDevice().createBuffer(() -> "Stars vertex buffer", 32, mesh.vertexBuffer());
        }
    }

    @Override
    public void close() {
        starBuffer.close();
    }

    /** Host: the sky disc's colour vector of the last frame (null when another draw replaced it). */
    public Vector4f lastSkyDisc() {
        return lastSkyDisc;
    }

    /** Host: the sunrise glow's colour of the last frame (null when none was drawn). */
    public Vector4fc lastSunriseColor() {
        return lastSunriseColor;
    }

    /** Host: the sun's and moon's scale of the last frame (0 when not drawn). */
    public float lastSunScale() {
        return lastSunScale;
    }

    public float lastMoonScale() {
        return lastMoonScale;
    }
}
