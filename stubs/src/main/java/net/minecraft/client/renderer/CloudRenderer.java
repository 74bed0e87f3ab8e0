// Stand-in of Minecraft's CloudRenderer (not the real game): prepares the cloud layer of a frame and
// writes its uniform block (colour, offset, cell size) as the game does. The host has no GPU: the
// cloud texture is a placeholder and the draws go to a recording render pass.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer implements AutoCloseable {
    private static final int CELL_SIZE_IN_BLOCKS = 12;
    private static final int HEIGHT_IN_BLOCKS = 4;
    private static final float BLOCKS_PER_SECOND = 0.6F;
    private static final com.mojang.renderpearl.api.pipeline.RenderPipeline PIPELINE =
            com.mojang.renderpearl.api.pipeline.RenderPipeline.builder().withLocation("minecraft/clouds").build();
    private static final int UBO_SIZE = new Std140SizeCalculator().putVec4().putVec3().putVec3().get();

    private TextureData texture;
    private boolean needsRebuild = true;
    private int prevCellX = Integer.MIN_VALUE;
    private int prevCellZ = Integer.MIN_VALUE;
    private boolean prepared;

    // Host: what the last prepare wrote.
    private int lastColor;
    private float lastHeight;
    private ByteBuffer lastUniforms;

    public void markForRebuild() {
        needsRebuild = true;
    }

    /** Prepares one frame's clouds: the cell the camera is in, the mesh if it moved, the uniforms. */
    public void prepare(int color, CloudStatus status, float cloudHeight, int cloudRange, Vec3 cameraPos, long ticks, float partialTick) {
        if (texture == null) {
            texture = new TextureData(256, 256);
        }
        double drift = (ticks + partialTick) / 20.0F * BLOCKS_PER_SECOND;
        double x = cameraPos.x + drift;
        double z = cameraPos.z + 0.33F;
        float relativeY = (float) (cloudHeight - cameraPos.y);
        int cellX = Mth.floor(x / CELL_SIZE_IN_BLOCKS);
        int cellZ = Mth.floor(z / CELL_SIZE_IN_BLOCKS);
        if (needsRebuild || cellX != prevCellX || cellZ != prevCellZ) {
            needsRebuild = false;
            prevCellX = cellX;
            prevCellZ = cellZ;
        }
        float offsetX = (float) (x - cellX * CELL_SIZE_IN_BLOCKS);
        float offsetZ = (float) (z - cellZ * CELL_SIZE_IN_BLOCKS);
        ByteBuffer uniforms = ByteBuffer.allocate(UBO_SIZE);
        Std140Builder.intoBuffer(uniforms)
                .putVec4(ARGB.red(color) / 255.0F, ARGB.green(color) / 255.0F, ARGB.blue(color) / 255.0F, ARGB.alpha(color) / 255.0F)
                .putVec3(-offsetX, relativeY, -offsetZ)
                .putVec3(CELL_SIZE_IN_BLOCKS, HEIGHT_IN_BLOCKS, CELL_SIZE_IN_BLOCKS);
        lastColor = color;
        lastHeight = cloudHeight;
        lastUniforms = uniforms;
        prepared = true;
    }

    public void render(CloudStatus status, RenderPass renderPass) {
        if (prepared) {
            renderPass.setPipeline(PIPELINE);
            renderPass.draw(status == CloudStatus.FANCY ? 36 : 6, 1, 0, 0);
        }
    }

    public void renderOit(CloudStatus status, OitStage stage, GpuTextureView textureView, OitRenderPassProvider.Parameters parameters) {
    }

    public void endFrame() {
        prepared = false;
    }

    @Override
    public void close() {
        texture = null;
    }

    /** Host: whether this frame's prepare ran to its end. */
    public boolean wasPrepared() {
        return prepared;
    }

    /** Host: the colour and height the last prepare used. */
    public int lastColor() {
        return lastColor;
    }

    public float lastHeight() {
        return lastHeight;
    }

    /** Host: the uniform block the last prepare wrote, and the size the class computed for it. */
    public ByteBuffer lastUniforms() {
        return lastUniforms;
    }

    public static int uniformSize() {
        return UBO_SIZE;
    }

    /** The cloud cells of the texture. */
    public record TextureData(int width, int height) {
    }
}
