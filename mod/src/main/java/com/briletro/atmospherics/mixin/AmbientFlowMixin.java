/*
 * Changes ClientLevel behavior in two ways. During thunder in a dry-storm biome at the player's
 * position, it suppresses sky flashes and the lightning thunder and impact sounds. At the end of
 * each animate tick, it may spawn slowly drifting haze particles at a few block types. The haze
 * path checks, in order, config and shader pack, the fluid at the camera, the block at pos, sky
 * light, and the per-biome settings. spawnMist then rolls a chance scaled by the biome's clamped
 * spawn rate.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.AirHazeSettings;
import com.briletro.atmospherics.particle.AirHazeBiomeSettings;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.util.DryStormBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The three dry-storm handlers below share one guard: nothing changes unless client and
 * client.player are non-null, world.isThundering() is true, and DryStormBiomes.isAt holds at the
 * position of client.player.
 */
@Mixin(value = ClientLevel.class, priority = 1100)
public abstract class AmbientFlowMixin {

    /**
     * Returning 0 at the head makes callers see no flash in progress, whatever value is stored.
     */
    @Inject(method = "getSkyFlashTime()I", at = @At("HEAD"), cancellable = true)
    private void atmospherics$hideDryStormLightningFlash(CallbackInfoReturnable<Integer> cir) {
        ClientLevel world = (ClientLevel) (Object) this;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || !world.isThundering()) {
            return;
        }

        if (DryStormBiomes.isAt(world, client.player.blockPosition())) {
            cir.setReturnValue(0);
        }
    }

    /**
     * Cancelling at the head drops the new flash time, so a flash started during a dry storm is
     * not stored.
     */
    @Inject(method = "setSkyFlashTime(I)V", at = @At("HEAD"), cancellable = true)
    private void atmospherics$blockDryStormLightningFlash(int skyFlashTime, CallbackInfo ci) {
        ClientLevel world = (ClientLevel) (Object) this;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || !world.isThundering()) {
            return;
        }

        if (DryStormBiomes.isAt(world, client.player.blockPosition())) {
            ci.cancel();
        }
    }

    @Inject(
            method = "playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void atmospherics$muteDryStormLightningSound(
            double x,
            double y,
            double z,
            SoundEvent sound,
            SoundSource category,
            float volume,
            float pitch,
            boolean useDistance,
            CallbackInfo ci
    ) {
        // The sound identity check runs first, so every other sound skips the player and biome
        // lookups.
        if (sound != SoundEvents.LIGHTNING_BOLT_THUNDER && sound != SoundEvents.LIGHTNING_BOLT_IMPACT) {
            return;
        }

        ClientLevel world = (ClientLevel) (Object) this;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || !world.isThundering()) {
            return;
        }

        if (DryStormBiomes.isAt(world, client.player.blockPosition())) {
            ci.cancel();
        }
    }

    /**
     * With require = 0, Mixin does not fail when this target is not found; the haze then never
     * spawns.
     */
    @Inject(
            method = "doAnimateTick(IIIILnet/minecraft/util/RandomSource;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/core/BlockPos$MutableBlockPos;)V",
            at = @At("TAIL"),
            require = 0
    )
    private void atmospherics$spawnPolytoneMist(
            int x,
            int y,
            int z,
            int radius,
            RandomSource random,
            Block block,
            net.minecraft.core.BlockPos.MutableBlockPos pos,
            CallbackInfo ci
    ) {
        // Either a disabled config flag or an active shader pack stops the haze before any world
        // lookup.
        if (!com.briletro.atmospherics.AtmosphericsClient.getConfig().airHazeEnabled
                || com.briletro.atmospherics.AtmosphericsClient.isShaderPackActive()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // A null renderer skips only the fluid check, not the spawn.
        if (mc != null && mc.gameRenderer != null) {
            FogType sub = mc.gameRenderer.mainCamera().getFluidInCamera();
            if (sub != FogType.NONE) {
                return; // Don't spawn air haze while the camera is inside a fluid
            }
        }

        // The block is read from the world at pos rather than taken from the block parameter, so
        // the filter below tests what is actually at pos.
        BlockState state = ((ClientLevel) (Object) this).getBlockState(pos);
        Block actualBlock = state.getBlock();
        
        // Only these blocks emit mist
        if (actualBlock != Blocks.AIR
                && actualBlock != Blocks.GRASS_BLOCK
                && actualBlock != Blocks.SAND
                && actualBlock != Blocks.RED_SAND
                && actualBlock != Blocks.END_STONE
                && actualBlock != Blocks.DIRT_PATH
                && actualBlock != Blocks.PODZOL
                && actualBlock != Blocks.MUD
                && actualBlock != Blocks.SNOW_BLOCK
                && actualBlock != Blocks.MYCELIUM) {
            return;
        }
        
        ClientLevel world = (ClientLevel) (Object) this;
        // For AIR only, any sky light above 0 stops the spawn, so that block yields mist only
        // where sky light is 0.
        if (actualBlock == Blocks.AIR && world.getBrightness(LightLayer.SKY, pos) > 0) {
            return;
        }

        // Per-biome settings can switch haze off even when the global config flag is on.
        AirHazeSettings settings = AirHazeBiomeSettings.current();
        if (!settings.enabled) {
            return;
        }

        // With lowerCorner true and yOffset 2, a hit at (10, 64, -3) spawns at (10, 66, -3); the
        // base chance is 0.12 per call.
        spawnMist(
                world,
                random,
                pos,
                AtmosphericsParticles.FOG,
                0.12D,
                2D,
                randomMistDy(random),
                true
        );
    }

    /**
     * Upward speed in [0.001, 0.002), because nextDouble is in [0, 1).
     */
    private static double randomMistDy(RandomSource random) {
        return 0.001D + (random.nextDouble() * 0.001D);
    }

    /**
     * Overload that places the particle without a horizontal offset.
     */
    private static void spawnMist(
            ClientLevel world,
            RandomSource random,
            BlockPos pos,
            SimpleParticleType particle,
            double chance,
            double yOffset,
            double dy,
            boolean lowerCorner
    ) {
        spawnMist(world, random, pos, particle, chance, yOffset, dy, lowerCorner, 0.0D, 0.0D);
    }

    private static void spawnMist(
            ClientLevel world,
            RandomSource random,
            BlockPos pos,
            SimpleParticleType particle,
            double chance,
            double yOffset,
            double dy,
            boolean lowerCorner,
            double xOffset,
            double zOffset
    ) {
        // The spawn rate is clamped to [0, 3] and multiplies the chance, which is capped at 1. For
        // example, chance 0.12 at rate 2.5 gives 0.3, so about three calls in ten spawn. Rate 0
        // never spawns, since nextDouble is always at least 0.
        double spawnRate = Math.max(0.0D, Math.min(3.0D, AirHazeBiomeSettings.current().spawnRate));
        if (random.nextDouble() >= Math.min(1.0D, chance * spawnRate)) {
            return;
        }

        // lowerCorner uses the block's corner; otherwise the block's center, with 0.5 added on
        // every axis, y included.
        double spawnBase = lowerCorner ? 0.0D : 0.5D;
        double x = pos.getX() + spawnBase + xOffset;
        double y = pos.getY() + spawnBase + yOffset;
        double z = pos.getZ() + spawnBase + zOffset;

        // Each horizontal speed lies in [0, 0.1/75), so under about 0.00133, and is never
        // negative, so drift leans toward +x and +z.
        double dx = random.nextDouble() / 75.0D * 0.1D;
        double dz = random.nextDouble() / 75.0D * 0.1D;
        world.addParticle(particle, true, x, y, z, dx, dy, dz);
    }
}
