package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.particle.AtmosphericsParticles;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Left-click to destroy tumbleweeds aimed at.
 *
 * Tumbleweeds are client-only visual state, so the attack click is consumed
 * here and the raycast is done by hand.
 *
 * The tumbleweed is destroyed entirely (one hit = gone) because it has no
 * HP bar.
 */
public final class TumbleweedHitDetector {

    private TumbleweedHitDetector() {}

    /** Player reach in blocks. */
    private static final double REACH = 4.0;

    public static void onClientTick(Minecraft client) {
        if (client == null || client.player == null || client.level == null) return;
        // Skipped while a screen is open, so clicks inside menus never count as hits.
        if (client.screen != null) return;
        // A queued attack click is taken only when a tumbleweed is hit (see below), so other
        // clicks stay available for anything else reading keyAttack.

        LocalPlayer player = client.player;
        ClientLevel world = client.level;

        Vec3 eye = player.getEyePosition(1f);
        Vec3 look = player.getViewVector(1f);
        // The view vector is unit length, so end lies exactly REACH (4) blocks out along the look.
        Vec3 end = eye.add(look.x * REACH, look.y * REACH, look.z * REACH);

        // Block raycast against world collision
        BlockHitResult blockHit = world.clip(new ClipContext(
            eye, end,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
            player
        ));
        // On a miss the limit is MAX_VALUE, so any tumbleweed on the ray can win. Squared
        // distances avoid a square root.
        final double blockDistSq = blockHit.getType() == HitResult.Type.MISS
            ? Double.MAX_VALUE
            : blockHit.getLocation().distanceToSqr(eye);

        // Tumbleweed raycast — nearest hit in front of any block wins.
        TumbleweedInstance closest = null;
        // Seeding with the block distance means a tumbleweed behind a wall never beats the wall.
        double closestDistSq = blockDistSq;
        // Box spanning eye to end is a cheap prefilter before the exact clip.
        AABB reach = new AABB(eye, end);
        for (TumbleweedInstance tw : TumbleweedManager.get().all()) {
            if (tw.dead) continue;
            AABB box = tw.getBoundingBox();
            if (!box.inflate(0).intersects(reach)) continue;
            Optional<Vec3> hit = box.clip(eye, end);
            if (hit.isEmpty()) continue;
            double dSq = hit.get().distanceToSqr(eye);
            if (dSq < closestDistSq) {
                closestDistSq = dSq;
                closest = tw;
            }
        }

        // Only the single nearest tumbleweed is destroyed per click.
        if (closest != null && client.options.keyAttack.consumeClick()) {
            destroy(world, closest);
        }
    }

    /**
     * Only flags the instance dead. TumbleweedManager.tick removes it from the list on its next
     * pass.
     */
    private static void destroy(ClientLevel world, TumbleweedInstance tw) {
        // Kill it
        tw.dead = true;

        // Dust burst around the tumbleweed's position.
        for (int i = 0; i < 18; i++) {
            double ox = (world.random.nextDouble() - 0.5) * 0.6;
            double oy = world.random.nextDouble() * 0.7;
            double oz = (world.random.nextDouble() - 0.5) * 0.6;
            double vx = (world.random.nextDouble() - 0.5) * 0.15;
            double vy = world.random.nextDouble() * 0.12;
            double vz = (world.random.nextDouble() - 0.5) * 0.15;
            world.addParticle(
                (ParticleOptions) AtmosphericsParticles.DESERT_DUST_GROUND.get(),
                tw.x + ox, tw.y + oy, tw.z + oz,
                vx, vy, vz
            );
        }

        // Play a grass break sound so the hit feels impactful.
        // The sound is local only, since tumbleweeds are client-only.
        world.playLocalSound(
            tw.x, tw.y, tw.z,
            SoundEvents.GRASS_BREAK,
            SoundSource.BLOCKS,
            0.7f,
            0.85f + world.random.nextFloat() * 0.2f,
            false
        );
    }
}
