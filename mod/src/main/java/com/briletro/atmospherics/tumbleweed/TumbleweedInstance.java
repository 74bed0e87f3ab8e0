/*
 * Simulates one client-side tumbleweed. Each tick() call first saves the previous position, roll,
 * yaw and scale, then aims the horizontal velocity at the local wind and picks a lift or fall step
 * for the vertical velocity. It then moves the bounding box one axis at a time against block
 * collisions. From the resulting velocity it derives roll and heading, and from age and camera
 * distance it derives size and alpha. The saved previous values let the lerped getters blend two
 * ticks for rendering, and setting dead is how the owner learns to drop the instance.
 */
package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.particle.DryWindField;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One tumbleweed instance — raw position/velocity/roll plus the per-instance
 * randomized seed.
 *
 * Not a real Minecraft entity: plain fields hold the state and the physics
 * are simulated on the client.
 */
public final class TumbleweedInstance {

    // ===== Position / motion =====
    public double x, y, z;
    /**
     * Copied from the current values at the start of every tick, so the lerped getters blend from
     * last tick's state to this tick's.
     */
    public double prevX, prevY, prevZ;
    public double velocityX, velocityY, velocityZ;

    // ===== Tumble =====
    /** Current roll around the tumble axis — drives what the model visually rotates through. */
    public float roll;
    public float prevRoll;
    /** Current heading yaw — follows the horizontal velocity while moving. */
    public float yaw;
    public float prevYaw;
    /** Visual scale. Spawn small, grow to full size, shrink again while despawning. */
    public float appearanceScale = 0.18f;
    public float prevAppearanceScale = 0.18f;

    // ===== Lifecycle =====
    public int age = 0;
    public int lifetime;
    public boolean dead = false;
    public boolean onGround = false;

    // ===== Per-instance randomized variation =====
    /** Random 0-1 used to phase-shift the wobble and lift oscillations. */
    public final double custom;
    /** Some instances can periodically get a little air lift and behave like
     *  windblown debris instead of grounded clutter. */
    public final boolean airborne;

    // ===== Visibility =====
    /** 0-1 alpha used to fade in at spawn and fade out during despawn softening. */
    public float alpha = 0f;

    /** Small automatic vertical help so tumbleweeds can hop over low stone bumps. */
    public int climbTicks = 0;

    private static final float HITBOX_HALF = 0.45F;
    private static final float FADE_TICKS = 20.0F;
    private static final float SOFT_END_TICKS = 20.0F;
    private static final double GRAVITY = 0.061;
    private static final double GROUND_FRICTION = 0.935;
    private static final double AIR_FRICTION = 0.978;
    private static final double MIN_TARGET_SPEED = 0.14;
    private static final double LANDING_BOUNCE_FACTOR = 0.35;
    private static final double LANDING_BOUNCE_MIN = 0.02;
    private static final double LANDING_BOUNCE_MAX = 0.06;
    private static final double LANDING_BOUNCE_TRIGGER = 0.045;
    private static final double WIND_LAUNCH_TRIGGER = 0.968;
    private static final double WIND_LAUNCH_BASE = 0.012;
    private static final double WIND_LAUNCH_RAIN = 0.005;

    public TumbleweedInstance(double x, double y, double z, Random random) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.prevX = x;
        this.prevY = y;
        this.prevZ = z;
        // (60 + [0,1) * 10) * 1.5 * 6 gives 540 up to just under 630 ticks; a draw of 0.5 gives 65
        // * 9 = 585.
        this.lifetime = (int) ((60 + random.nextFloat() * 10) * 1.5f * 6f);
        this.roll = (float) (random.nextDouble() * Math.PI * 2);
        this.prevRoll = this.roll;
        this.yaw = (float) (random.nextDouble() * Math.PI * 2);
        this.prevYaw = this.yaw;
        this.custom = random.nextDouble();
        this.airborne = random.nextFloat() < TumbleweedTuning.airborneChance;
        this.velocityX = 0;
        this.velocityY = 0;
        this.velocityZ = 0;
    }

    /** Per-tick update. Rain-coupled wind, collision-respecting movement, roll,
     *  spawn fade-in / despawn fade-out, and death after the lifetime or below the world. */
    public void tick(ClientLevel world, float rain, double cameraDistance, Random random) {
        if (dead) return;
        age++;
        prevX = x;
        prevY = y;
        prevZ = z;
        prevRoll = roll;
        prevYaw = yaw;
        prevAppearanceScale = appearanceScale;
        boolean wasOnGround = onGround;
        TumbleweedTuning.sanitize();
        int activeLifetime = Math.min(lifetime, TumbleweedTuning.maxAgeTicks);
        // The visible life ends at activeLifetime, followed by SOFT_END_TICKS of shrinking and
        // fading before removal; with lifetime 585 under the cap, death comes at age 605.
        if (age >= activeLifetime + SOFT_END_TICKS) {
            dead = true;
            return;
        }

        double ageF = age;
        Vec3 wind = DryWindField.wind(world, x, y, z);
        double windLen = Math.sqrt(wind.x * wind.x + wind.z * wind.z);

        float weatherDriveMult = world.isThundering() ? 0.56f : (world.isRaining() ? 0.68f : 1.0f);
        float tumbleweedSpeedMult = AtmosphericsClient
            .getConfig()
            .sandstormWeather
            .profileForWeather(world.isThundering(), world.isRaining())
            .tumbleweedSpeedMult;
        // The weather multipliers can shrink the drive, but the floor of 0.14 means the wind push
        // never drops below that speed.
        double targetSpeed = Math.max(
            MIN_TARGET_SPEED,
            (TumbleweedTuning.baseDrive + rain * TumbleweedTuning.rainDrive) * weatherDriveMult * tumbleweedSpeedMult
        );
        // With no measurable horizontal wind, the push goes along +X at full targetSpeed.
        double targetX = windLen > 1.0e-4 ? wind.x / windLen * targetSpeed : targetSpeed;
        double targetZ = windLen > 1.0e-4 ? wind.z / windLen * targetSpeed : 0.0;

        // The X velocity is replaced each tick, not accumulated: the wind target plus a ±0.05 sine
        // wobble phase-shifted by custom, plus small gaussian jitter.
        velocityX = targetX
            + 0.05 * Math.sin(ageF * 0.15 + custom * 5)
            + random.nextGaussian() * 0.01;
        // Z takes only 12% of the wind's Z target plus a ±0.02 wobble, so travel leans strongly
        // toward the X axis.
        velocityZ = targetZ * 0.12 + 0.02 * Math.sin(ageF * 0.2 + custom * 2);

        float liftActivity = (airborne ? 0.05f : 0.0f) + rain * 0.22f + (world.isThundering() ? 0.08f : 0.0f);
        // Lift needs activity above 0.03 and the sine above a threshold that rain and thunder
        // lower. A grounded-type instance in clear weather has activity 0 and never lifts; an
        // airborne one in clear weather has 0.05 and lifts while the sine exceeds 0.94.
        boolean weatherLift = liftActivity > 0.03f && Math.sin(ageF * 0.09 + custom * 11) > (0.94f - rain * 0.2f - (world.isThundering() ? 0.07f : 0.0f));
        if (weatherLift) {
            velocityY += 0.0022 + rain * 0.0032 + 0.0014 * Math.sin(ageF * 0.12 + custom * 5);
        } else {
            // Without lift it falls by 0.04392 per tick; the clamp below caps the fall at 0.09, so
            // from rest it reaches full fall speed in about two ticks.
            velocityY -= 0.04392;
        }
        velocityY += 0.0014 * Math.sin(ageF * 0.08 + custom * 3);
        velocityY = Mth.clamp(velocityY, -0.09, weatherLift ? 0.038 : 0.016);

        double newX = x;
        double newY = y;
        double newZ = z;
        // The axes are resolved separately in the order X, Y, climb, Z, so a wall on one axis does
        // not stop motion on the others; currentBox follows each accepted step.
        AABB currentBox = getBoundingBox();
        boolean blockedX = false;
        boolean blockedZ = false;

        if (!collides(world, currentBox.move(velocityX, 0.0, 0.0))) {
            newX += velocityX;
            currentBox = currentBox.move(velocityX, 0.0, 0.0);
        } else {
            blockedX = true;
            // Blocked while grounded with 0.72 of headroom: this starts up to 12 ticks of climbing
            // and marks it airborne.
            if (onGround && !collides(world, currentBox.move(0.0, 0.72, 0.0))) {
                climbTicks = Math.max(climbTicks, 12);
                onGround = false;
            }
            velocityX = 0.0;
        }

        if (!collides(world, currentBox.move(0.0, velocityY, 0.0))) {
            newY += velocityY;
            currentBox = currentBox.move(0.0, velocityY, 0.0);
            onGround = false;
        } else {
            if (velocityY <= 0.0) {
                double fallSpeed = -velocityY;
                // It bounces only on a fresh landing faster than 0.045; a fall of 0.09 bounces up
                // at clamp(0.0315, 0.02, 0.06) = 0.0315. Slower or already-grounded contacts
                // settle instead.
                if (!wasOnGround && fallSpeed > LANDING_BOUNCE_TRIGGER) {
                    onGround = false;
                    velocityY = Mth.clamp(
                        fallSpeed * LANDING_BOUNCE_FACTOR,
                        LANDING_BOUNCE_MIN,
                        LANDING_BOUNCE_MAX
                    );
                } else {
                    onGround = true;
                    // While lift is active on the ground it keeps at least 0.006 of upward speed,
                    // so the next tick can rise off the floor.
                    velocityY = weatherLift ? Math.max(0.006, 0.004 + rain * 0.006) : 0.0;
                }
            } else {
                // Hitting a ceiling stops the upward motion.
                velocityY = 0.0;
            }
        }

        // Each climb tick rises 0.082 if there is space, so 12 ticks add up to 0.984, about one
        // block; the first obstructed step ends the climb.
        if (climbTicks > 0) {
            double climbStep = 0.082;
            if (!collides(world, currentBox.move(0.0, climbStep, 0.0))) {
                newY += climbStep;
                currentBox = currentBox.move(0.0, climbStep, 0.0);
                velocityY = Math.max(0.0, velocityY);
                onGround = true;
                climbTicks--;
            } else {
                climbTicks = 0;
            }
        }

        // Once climbing, it retries the blocked X move at 70% of the wind target from the raised
        // box.
        if (blockedX && climbTicks > 0) {
            double retryX = targetX * 0.7;
            if (!collides(world, currentBox.move(retryX, 0.0, 0.0))) {
                newX += retryX;
                currentBox = currentBox.move(retryX, 0.0, 0.0);
                blockedX = false;
            }
        }

        if (!collides(world, currentBox.move(0.0, 0.0, velocityZ))) {
            newZ += velocityZ;
            currentBox = currentBox.move(0.0, 0.0, velocityZ);
        } else {
            blockedZ = true;
            if (onGround && !collides(world, currentBox.move(0.0, 0.72, 0.0))) {
                climbTicks = Math.max(climbTicks, 12);
                onGround = false;
            }
            velocityZ = 0.0;
        }

        if (blockedZ && climbTicks > 0) {
            double retryZ = targetZ * 0.7;
            if (!collides(world, currentBox.move(0.0, 0.0, retryZ))) {
                newZ += retryZ;
                currentBox.move(0.0, 0.0, retryZ);
                blockedZ = false;
            }
        }

        // Friction scales the velocity that the roll speed and heading below are computed from.
        if (onGround) {
            velocityX *= GROUND_FRICTION;
            velocityZ *= GROUND_FRICTION;
        } else {
            velocityX *= AIR_FRICTION;
            velocityZ *= AIR_FRICTION;
        }

        x = newX;
        y = newY;
        z = newZ;

        // Stuck on the ground: push it along the wind again.
        double horizontalMove = Math.abs(x - prevX) + Math.abs(z - prevZ);
        // Grounded and moved under 0.01 in total: the velocity is re-aimed along the wind at no
        // less than 0.035, and harder (55% instead of 35% of target) when both axes are blocked.
        // Only the axes that are not blocked get reset.
        if (onGround && horizontalMove < 0.01) {
            double pushWindX = windLen > 1.0e-4 ? wind.x / windLen : 1.0;
            double pushWindZ = windLen > 1.0e-4 ? wind.z / windLen : 0.0;
            double restartSpeed = Math.max(
                0.035,
                targetSpeed * (blockedX && blockedZ ? 0.55 : 0.35)
            );
            if (!blockedX) {
                velocityX = pushWindX * restartSpeed;
            }
            if (!blockedZ) {
                velocityZ = pushWindZ * restartSpeed;
            }
            // When exactly one axis is blocked, a small oscillating nudge on the free axis helps
            // it slide along the obstacle.
            if (blockedX != blockedZ) {
                velocityX += (blockedZ ? 1.0 : 0.0) * 0.012 * Math.sin(ageF * 0.17 + custom * 9);
                velocityZ += (blockedX ? 1.0 : 0.0) * 0.012 * Math.cos(ageF * 0.17 + custom * 9);
            }
        }

        // ===== Roll =====
        // Rolling speed is tied to the horizontal velocity so the roll matches
        // the movement and slows down as friction decelerates it. When blocked
        // on the ground it keeps spinning at a minimum speed.
        double visualRollSpeed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        // A blocked, grounded tumbleweed still spins at 22% of targetSpeed, or 34% if both axes
        // are blocked.
        if ((blockedX || blockedZ) && onGround) {
            double blockedSpinFloor = targetSpeed * (blockedX && blockedZ ? 0.34 : 0.22);
            visualRollSpeed = Math.max(visualRollSpeed, blockedSpinFloor);
        }
        // The roll advances 0.63 rad per unit of speed each tick; a speed of 0.2 gives -0.126 rad.
        // The negative sign sets the spin direction.
        float rollDelta = (float) (-visualRollSpeed * 0.63);
        roll += rollDelta;
        // The yaw updates only while it moves noticeably, so a stopped tumbleweed keeps its last
        // heading.
        if (Math.abs(velocityX) + Math.abs(velocityZ) > 1.0e-3) {
            yaw = (float) Math.atan2(velocityX, velocityZ);
        }

        // ===== Appearance fade-in / fade-out =====
        float fadeIn = smootherStep(Mth.clamp(age / FADE_TICKS, 0f, 1f));
        // Stays at 1 through the active life, then falls to 0 over SOFT_END_TICKS.
        float fadeOut = age <= activeLifetime
            ? 1f
            : 1f - smootherStep(Mth.clamp((age - activeLifetime) / SOFT_END_TICKS, 0f, 1f));
        // Scale runs from 0.18 up to 1.0. At age 10, t = 0.5 and smootherStep gives 0.5, so the
        // scale is 0.59.
        appearanceScale = Mth.lerp(fadeIn * fadeOut, 0.18f, 1.0f);

        // Rain above 0.08 stretches the visible distance; rain 0.5 gives a 2.5x multiplier.
        float weatherVisibility = rain > 0.08f ? Mth.lerp(Math.min(1f, rain), 1.8f, 3.2f) : 1f;
        float visibleDistance = TumbleweedTuning.alphaViewDistance * weatherVisibility;
        // Fully opaque until 10 blocks short of visibleDistance, then it fades linearly to 0 at
        // that distance.
        float distAlpha = (float) Mth.clamp(
            (visibleDistance - cameraDistance) / 10.0,
            0.0, 1.0
        );
        alpha = fadeIn * fadeOut * distAlpha;

        // Falling more than 4 blocks below the world's minimum build height kills it.
        if (y < world.getMinBuildHeight() - 4) dead = true;
    }

    private static float smootherStep(float value) {
        // This is 6t^5 - 15t^4 + 10t^3, which maps 0 to 0, 0.5 to 0.5 and 1 to 1, with a flat
        // slope at both ends.
        return value * value * value * (value * (value * 6f - 15f) + 10f);
    }

    private static boolean collides(ClientLevel world, AABB box) {
        // True if any block collision shape overlaps the box; no entity is passed as context.
        return world.getBlockCollisions((Entity) null, box).iterator().hasNext();
    }

    public Vec3 lerpedPosition(float tickDelta) {
        return new Vec3(
            Mth.lerp(tickDelta, prevX, x),
            Mth.lerp(tickDelta, prevY, y),
            Mth.lerp(tickDelta, prevZ, z)
        );
    }

    public float lerpedRoll(float tickDelta) {
        return Mth.lerp(tickDelta, prevRoll, roll);
    }

    public float lerpedYaw(float tickDelta) {
        // IEEEremainder wraps the difference into [-π, π], so yaw takes the short way round. Going
        // from 3.1 to -3.1 gives a difference of about 0.083, not -6.2.
        return prevYaw + tickDelta * (float) Math.IEEEremainder(yaw - prevYaw, Math.PI * 2);
    }

    public float lerpedAppearanceScale(float tickDelta) {
        return Mth.lerp(tickDelta, prevAppearanceScale, appearanceScale);
    }

    /**
     * Axis-aligned bounding box around the tumbleweed, used for collision
     * and hit detection: 0.9 wide and 0.9 tall, standing on its position.
     */
    public AABB getBoundingBox() {
        return new AABB(
            x - HITBOX_HALF,
            y,
            z - HITBOX_HALF,
            x + HITBOX_HALF,
            y + HITBOX_HALF * 2.0F,
            z + HITBOX_HALF
        );
    }
}
