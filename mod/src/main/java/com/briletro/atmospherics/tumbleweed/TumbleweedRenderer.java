/*
 * Draws every live tumbleweed from TumbleweedManager as a dead bush block, using one reused
 * FallingBlockEntity per level as the render source. Each frame it finds the camera render state
 * through reflection. For each visible instance it then moves that entity to the interpolated
 * position, extracts a falling-block render state from the entity render dispatcher, and submits
 * it under a pose that applies the instance's roll and scale. The entity and the reflective Field
 * and Method handles are cached in static fields and reused on later frames.
 */
package com.briletro.atmospherics.tumbleweed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.FallingBlockRenderer;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TumbleweedRenderer {
    /**
     * Squared distances are never negative, so a threshold of 0.0 skips no instance; a larger
     * value would hide tumbleweeds closer to the camera than its square root.
     */
    private static final double MIN_RENDER_DISTANCE_SQ = 0.0;

    private static final BlockState DEAD_BUSH_STATE = Blocks.DEAD_BUSH.defaultBlockState();

    private static Field fallingBlockStateField;
    private static Method levelStateMethod;
    /**
     * Shared across frames and instances, and rebuilt only when the client is on a different
     * level.
     */
    private static FallingBlockEntity renderProxy;

    private TumbleweedRenderer() {
    }

    public static void render(LevelRenderContext ctx) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client.level;
        if (world == null) {
            return;
        }

        TumbleweedManager manager = TumbleweedManager.get();
        if (manager.aliveCount() == 0) {
            return;
        }

        PoseStack matrices = ctx.poseStack();
        if (matrices == null) {
            return;
        }

        CameraRenderState cameraRenderState = cameraRenderState(ctx);
        if (cameraRenderState == null) {
            return;
        }

        // Null when reflection fails; the frame is then skipped and the next frame tries again.
        FallingBlockEntity proxy = proxyEntity(world);
        if (proxy == null) {
            return;
        }

        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        FallingBlockRenderer renderer = (FallingBlockRenderer) (Object) dispatcher.getRenderer(proxy);
        // Fraction of the way between the last two game ticks, used to interpolate each instance's
        // position, roll and scale.
        float tickDelta = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);

        for (TumbleweedInstance tw : manager.all()) {
            // Instances at or below 0.01 alpha are skipped as effectively invisible.
            if (tw.dead || tw.alpha <= 0.01F) {
                continue;
            }

            Vec3 pos = tw.lerpedPosition(tickDelta);
            Vec3 camPos = cameraRenderState.pos;
            if (pos.distanceToSqr(camPos) < MIN_RENDER_DISTANCE_SQ) {
                continue;
            }

            // The start position is taken a quarter block above the base, e.g. y 64.8 gives 65.05,
            // which is block 65.
            BlockPos bp = BlockPos.containing(pos.x, pos.y + 0.25, pos.z);
            float roll = tw.lerpedRoll(tickDelta);
            float appearanceScale = tw.lerpedAppearanceScale(tickDelta);

            // The proxy's position and rotation are overwritten before each extraction, so each
            // render state reflects the current instance rather than the previous one.
            proxy.setPos(pos.x, pos.y, pos.z);
            proxy.setStartPos(bp);
            proxy.setYRot(0.0F);
            proxy.setXRot(0.0F);

            FallingBlockRenderState renderState = (FallingBlockRenderState) (Object) dispatcher.extractEntity(proxy, tickDelta);

            // Move to camera-relative space, raise the pivot half a block, roll about X, scale,
            // then lower again, so the bush spins and grows around a point half a block above its
            // base. At appearance scale 1.0 it draws 1.15 times normal size.
            matrices.pushPose();
            matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
            matrices.translate(0.0, 0.5, 0.0);
            matrices.mulPose(new Matrix4f().set(Axis.XP.rotation(roll)));
            float sizeBoost = 1.15F;
            matrices.scale(appearanceScale * sizeBoost, appearanceScale * sizeBoost, appearanceScale * sizeBoost);
            matrices.translate(0.0, -0.5, 0.0);
            renderer.submit(renderState, matrices, ctx.submitNodeCollector(), cameraRenderState);
            matrices.popPose();
        }
    }

    private static FallingBlockEntity proxyEntity(ClientLevel world) {
        // A proxy built for a previous level is replaced, because it still references that level.
        if (renderProxy != null && renderProxy.level() == world) {
            return renderProxy;
        }

        try {
            @SuppressWarnings("unchecked")
            EntityType<? extends FallingBlockEntity> fallingBlockType = (EntityType<? extends FallingBlockEntity>) BuiltInRegistries.ENTITY_TYPE
                .get(Identifier.withDefaultNamespace("falling_block"))
                .orElseThrow()
                .value();
            FallingBlockEntity proxy = new FallingBlockEntity(fallingBlockType, world);
            proxy.setNoGravity(true);
            proxy.time = 1;
            proxy.disableDrop();
            proxy.setId(-1);

            // blockState is a private field of FallingBlockEntity, so it is set by reflection to
            // make the proxy render as a dead bush.
            blockStateField().set(proxy, DEAD_BUSH_STATE);

            renderProxy = proxy;
            return renderProxy;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Looks the field up on first use and keeps the accessible handle for later calls.
     */
    private static Field blockStateField() throws ReflectiveOperationException {
        if (fallingBlockStateField == null) {
            fallingBlockStateField = FallingBlockEntity.class.getDeclaredField("blockState");
            fallingBlockStateField.setAccessible(true);
        }
        return fallingBlockStateField;
    }

    /**
     * Calls levelState() on the context and reads the public cameraRenderState field of the
     * result, both found by name at runtime. Any reflective failure or a null level state returns
     * null, which makes render skip the frame.
     */
    private static CameraRenderState cameraRenderState(LevelRenderContext ctx) {
        try {
            if (levelStateMethod == null) {
                levelStateMethod = ctx.getClass().getMethod("levelState");
                levelStateMethod.setAccessible(true);
            }
            Object levelState = levelStateMethod.invoke(ctx);
            if (levelState == null) {
                return null;
            }
            Field cameraField = levelState.getClass().getField("cameraRenderState");
            return (CameraRenderState) cameraField.get(levelState);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
