package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.particle.AtmosphericsParticles;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Allows the player to attack (left-click) a tumbleweed to destroy it and disperse dust particles.
 * <p>
 * Uses ray-against-AABB intersection, similar to how the vanilla client picks blocks/entities
 * for attacking.
 */
public final class TumbleweedHitDetector {
    /**
     * Ray length in blocks, measured from the eye along the view vector.
     */
    private static final double REACH = 4.0;

    private TumbleweedHitDetector() {
    }

    public static void onClientTick(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return;
        }

        // Only check when no GUI is open and the player is actually interacting with the world.
        if (client.gui.screen() != null) {
            return;
        }

        LocalPlayer player = client.player;
        ClientLevel world = client.level;

        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.x * REACH, look.y * REACH, look.z * REACH);

        // Check vanilla block first so we can cap reach behind solid blocks.
        BlockHitResult blockHit = world.clip(new ClipContext(
            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
        ));
        // A miss maps to MAX_VALUE so any tumbleweed on the ray can win. All distances here stay
        // squared and are only compared with each other.
        double blockDistSq = blockHit.getType() == HitResult.Type.MISS
            ? Double.MAX_VALUE
            : blockHit.getLocation().distanceToSqr(eye);

        // --- Find the closest tumbleweed intersecting the ray ---
        TumbleweedInstance closest = null;
        // Starting from the block distance means a tumbleweed behind a solid block is never
        // picked. The strict < gives ties to the block, and then to the earlier tumbleweed.
        double closestDistSq = blockDistSq;

        // The box spanned by the ray's two ends is a cheap prefilter before the exact clip test.
        AABB reach = new AABB(eye, end);

        for (TumbleweedInstance tw : TumbleweedManager.get().all()) {
            if (tw.dead) continue;
            AABB box = tw.getBoundingBox();
            if (!box.intersects(reach)) continue;

            Optional<Vec3> hit = box.clip(eye, end);
            if (hit.isEmpty()) continue;
            double dSq = hit.get().distanceToSqr(eye);
            if (dSq < closestDistSq) {
                closestDistSq = dSq;
                closest = tw;
            }
        }

        // The attack click is taken only when it hits a tumbleweed, so a miss stays with the
        // game's own attack handling.
        if (closest != null && client.options.keyAttack.consumeClick()) {
            destroy(world, closest);
        }
    }

    // ------------------------------------------------------------------
    // Destruction
    // ------------------------------------------------------------------

    private static void destroy(ClientLevel world, TumbleweedInstance tw) {
        RandomSource random = world.getRandom();

        // Set before the effects so this tumbleweed is skipped by later hit checks and by the
        // renderer.
        tw.dead = true;

        // Spawn a burst of dust particles around the tumbleweed.
        for (int i = 0; i < 18; i++) {
            // Offsets are ±0.3 on x/z and 0 to 0.7 upward from the base. Velocities are ±0.075 on
            // x/z and 0 to 0.12 upward.
            double ox = (random.nextDouble() - 0.5) * 0.6;
            double oy = random.nextDouble() * 0.7;
            double oz = (random.nextDouble() - 0.5) * 0.6;
            double vx = (random.nextDouble() - 0.5) * 0.15;
            double vy = random.nextDouble() * 0.12;
            double vz = (random.nextDouble() - 0.5) * 0.15;
            world.addParticle(
                AtmosphericsParticles.DESERT_DUST_GROUND,
                tw.x + ox, tw.y + oy, tw.z + oz,
                vx, vy, vz
            );
        }

        // Pitch falls between 0.85 and 1.05.
        world.playLocalSound(tw.x, tw.y, tw.z, SoundEvents.GRASS_BREAK, SoundSource.BLOCKS, 0.7F, 0.85F + random.nextFloat() * 0.2F, false);
    }
}
