/*
 * A wind streak particle laid flat in the world that drifts at a fixed horizontal velocity, fades
 * in and out along sine curves and steps through its sprite set over its life. The Factory holds
 * one lifetime for every particle it makes. On creation it moves the spawn point onto a random
 * ring 40 to 69 blocks around the requested position and up to 28 blocks higher. Lifetimes of 40
 * or less mark a storm variant whose sprite animation runs twice as fast, and the particle draws
 * on the additive translucent sheet.
 */
package com.briletro.atmospherics.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;

public final class WindStreakParticle extends TextureSheetParticle {
    /**
     * scale() multiplies the default quad size by BASE_SCALE; BASE_ALPHA is the peak opacity,
     * approached only when both fades are near 1.
     */
    private static final float BASE_SCALE = 50.5F;
    private static final float BASE_ALPHA = 0.30F;
    /**
     * A fade lasts 55% of the lifetime but at least 18 ticks, so fade-in and fade-out always
     * overlap in the middle.
     */
    private static final float FADE_PORTION = 0.55F;
    private static final int MIN_FADE_TICKS = 18;
    /**
     * A quarter turn about X lays the quad flat and horizontal instead of facing the camera.
     */
    private static final Quaternionf WORLD_HORIZONTAL_ROTATION = new Quaternionf(
        new Quaternionf().rotateX((float) (Math.PI / 2.0)));
    private final SpriteSet spriteProvider;
    private final double driftX;
    private final double driftZ;
    private final boolean stormVariant;

    private WindStreakParticle(ClientLevel world, double x, double y, double z,
                               double velocityX, double velocityY, double velocityZ,
                               SpriteSet spriteProvider, int lifetime) {
        super(world, x, y, z, velocityX, velocityY, velocityZ);
        this.setSprite(spriteProvider.get(0, 1));
        this.spriteProvider = spriteProvider;
        // With physics on, move() collides with blocks, and zero gravity keeps the particle level.
        this.hasPhysics = true;
        this.gravity = 0.0F;
        this.lifetime = lifetime;
        this.scale(BASE_SCALE);
        // Starts invisible; tick() raises the alpha.
        this.alpha = 0.0F;
        this.setPos(x, y, z);
        this.setParticleSpeed(velocityX, velocityY, velocityZ);
        // The horizontal velocity is stored and restored every tick, while the vertical velocity
        // is not kept.
        this.driftX = velocityX;
        this.driftZ = velocityZ;
        // The lifetime decides the variant, so each Factory's lifetime fixes whether its particles
        // animate fast.
        this.stormVariant = lifetime <= 40;
        this.setSpriteFromAge(this.spriteProvider);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // The post-increment compares the age from before this tick, so the particle moves on
        // lifetime ticks and is removed on the next tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Resetting velocity every tick keeps the drift constant, overwriting whatever move() left
        // in xd, yd and zd and discarding vertical motion.
        this.xd = this.driftX;
        this.yd = 0.0;
        this.zd = this.driftZ;
        this.move(this.xd, this.yd, this.zd);

        // Calculate smooth fade in/out
        float fadeTicks = Math.max(MIN_FADE_TICKS, this.lifetime * FADE_PORTION);
        float fadeIn = Mth.clamp((float) this.age / fadeTicks, 0.0F, 1.0F);
        float fadeOut = Mth.clamp((float) (this.lifetime - this.age) / fadeTicks, 0.0F, 1.0F);

        // Ease in and out using sine curve for smoother transitions
        fadeIn = sineEase(fadeIn);
        fadeOut = sineEase(fadeOut);

        // With lifetime 100 (fadeTicks 55) at age 20, fadeIn eases 0.364 to about 0.54 and alpha
        // is about 0.16; at age 50 both fades are about 0.989 and alpha is about 0.293.
        this.alpha = BASE_ALPHA * fadeIn * fadeOut;
        // With a storm lifetime of 30, frames run on 2 * age against a maximum of 15, so the
        // animation finishes by age 8 and then holds the last frame.
        int spriteAge = this.stormVariant ? this.age * 2 : this.age;
        int spriteMaxAge = this.stormVariant ? Math.max(1, this.lifetime / 2) : this.lifetime;
        this.setSprite(this.spriteProvider.get(Math.min(spriteAge, spriteMaxAge), Math.max(1, spriteMaxAge)));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return AtmosphericsParticleSheets.ADDITIVE_TRANSLUCENT;
    }

    @Override
    public void render(VertexConsumer vertexConsumer, Camera camera, float tickProgress) {
        Quaternionf rotation = new Quaternionf(WORLD_HORIZONTAL_ROTATION);
        // Both copies keep the static rotation from ever being handed to the renderer.
        this.renderRotatedQuad(vertexConsumer, camera, new Quaternionf(rotation), tickProgress);
    }

    /**
     * Sine ease function for smooth transitions.
     * Input: 0.0 to 1.0 progress value
     * Output: Eased value following a sine curve
     */
    private static float sineEase(float t) {
        // For example, 0.5 maps to about 0.707; the curve rises fastest near 0 and flattens near
        // 1.
        return (float) Math.sin(t * Math.PI * 0.5D);
    }

    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteProvider;
        private final int lifetime;

        private Factory(SpriteSet spriteProvider, int lifetime) {
            this.spriteProvider = spriteProvider;
            this.lifetime = lifetime;
        }

        public static Factory withLifetime(SpriteSet spriteProvider, int lifetime) {
            return new Factory(spriteProvider, lifetime);
        }

        @Override
        public Particle createParticle(SimpleParticleType parameters, ClientLevel world,
                                       double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ) {
            RandomSource random = world.getRandom();
            // A distance of 40 to 69 at a uniform angle puts the particle on a ring around the
            // given x and z; two draws of 0 to 14 raise y by 0 to 28 blocks, most often 14.
            int distance = random.nextInt(30) + 40;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double newY = y + random.nextInt(15) + random.nextInt(15);

            return new WindStreakParticle(world,
                Math.cos(angle) * distance + x,
                newY,
                Math.sin(angle) * distance + z,
                velocityX, velocityY, velocityZ,
                this.spriteProvider, this.lifetime);
        }
    }
}
