/*
 * Draws one drifting dust or sandstorm sprite per instance, configured by a DesertDustLayer. The
 * constructor sanitizes and reads the tuning for its layer, then rolls lifetime, size, alpha, spin
 * and a biome-tinted color, leaving alpha at zero. tick() steers the particle along DryWindField's
 * horizontal direction at its spawn speed. It then recomputes alpha from fade-in, fade-out, camera
 * distance and, for storm layers, shelter. Factory captures the sprite set, fallback color and
 * layer for ParticleProvider. distanceFade() can also remove the particle, so it limits lifetime
 * as well as opacity.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public final class DesertDustParticle extends TextureSheetParticle {
    /**
     * Fraction of the active lifetime spent fading in, and out for non-storm layers; a 100-tick
     * life fades over 18 ticks.
     */
    private static final float AMBIENTFOG_FADE_PORTION = 0.18f;
    /**
     * Floor on the fade length so short lives still fade; a 30-tick life gives 5.4, which is
     * raised to 8.
     */
    private static final float AMBIENTFOG_MIN_FADE_TICKS = 8f;

    /**
     * Lifetime after the weather multiplier, never below 4; the fade math in tick() reads this
     * instead of the inherited lifetime field.
     */
    private final int activeLifetime;
    private final float baseScale;
    /**
     * Random phase in [0, 2π) so particles spawned together do not bob in sync.
     */
    private final float driftPhase;
    private final float baseAlpha;
    /**
     * Horizontal speed taken from the spawn velocity; tick() keeps this magnitude and takes only
     * direction from the wind field.
     */
    private final float baseWindSpeed;
    /**
     * True only for STORM_TOP, STORM_GROUND and STORM_FEET; STORM_HAZE and STORM_SURFACE use their
     * own tuning but follow the non-storm paths for lifetime, alpha, spin, tint, drift and fades.
     */
    private final boolean stormLayer;
    /**
     * One-in-18 roll that shrinks the particle to 28% size, dims it to 72% alpha and uses sprite
     * index 1.
     */
    private final boolean crossVariant;
    private final float angularVelocity;
    /**
     * Per-layer distance that scales the fade and despawn thresholds in distanceFade().
     */
    private final float renderDistance;

    private DesertDustParticle(ClientLevel world, double x, double y, double z, double velocityX, double velocityY,
                               double velocityZ, SpriteSet spriteProvider, int colorRgb, DesertDustLayer layer) {
        super(world, x, y, z, velocityX, velocityY, velocityZ);
        // A sprite is set at once so the particle has one before the variant is rolled; it is
        // replaced at the end of the constructor.
        this.setSprite(spriteProvider.get(0, 1));
        this.stormLayer = layer == DesertDustLayer.STORM_TOP || layer == DesertDustLayer.STORM_GROUND
                || layer == DesertDustLayer.STORM_FEET;

        int configuredLifetimeMin;
        int configuredLifetimeMax;
        float configuredSizeMin;
        float configuredSizeMax;
        float configuredAlpha;
        // Each layer sanitizes its own tuning class before reading it, so max is never below min;
        // the default branch serves CLEAR_TOP, the one layer from resolveRenderDistance's list not
        // named here.
        switch (layer) {
            default -> {
                DesertDustTuning.sanitize();
                configuredLifetimeMin = DesertDustTuning.lifetimeMin;
                configuredLifetimeMax = DesertDustTuning.lifetimeMax;
                configuredSizeMin = DesertDustTuning.sizeMin;
                configuredSizeMax = DesertDustTuning.sizeMax;
                configuredAlpha = DesertDustTuning.alpha;
            }
            case CLEAR_GROUND -> {
                DesertDustGroundTuning.sanitize();
                configuredLifetimeMin = DesertDustGroundTuning.lifetimeMin;
                configuredLifetimeMax = DesertDustGroundTuning.lifetimeMax;
                configuredSizeMin = DesertDustGroundTuning.sizeMin;
                configuredSizeMax = DesertDustGroundTuning.sizeMax;
                configuredAlpha = DesertDustGroundTuning.alpha;
            }
            case STORM_TOP -> {
                DesertSandstormTuning.sanitize();
                configuredLifetimeMin = DesertSandstormTuning.lifetimeMin;
                configuredLifetimeMax = DesertSandstormTuning.lifetimeMax;
                configuredSizeMin = DesertSandstormTuning.sizeMin;
                configuredSizeMax = DesertSandstormTuning.sizeMax;
                configuredAlpha = DesertSandstormTuning.alpha;
            }
            case STORM_GROUND -> {
                DesertSandstormGroundTuning.sanitize();
                configuredLifetimeMin = DesertSandstormGroundTuning.lifetimeMin;
                configuredLifetimeMax = DesertSandstormGroundTuning.lifetimeMax;
                configuredSizeMin = DesertSandstormGroundTuning.sizeMin;
                configuredSizeMax = DesertSandstormGroundTuning.sizeMax;
                configuredAlpha = DesertSandstormGroundTuning.alpha;
            }
            case STORM_FEET -> {
                DesertSandstormFeetTuning.sanitize();
                configuredLifetimeMin = DesertSandstormFeetTuning.lifetimeMin;
                configuredLifetimeMax = DesertSandstormFeetTuning.lifetimeMax;
                configuredSizeMin = DesertSandstormFeetTuning.sizeMin;
                configuredSizeMax = DesertSandstormFeetTuning.sizeMax;
                configuredAlpha = DesertSandstormFeetTuning.alpha;
            }
            case STORM_HAZE -> {
                DesertSandstormHazeTuning.sanitize();
                configuredLifetimeMin = DesertSandstormHazeTuning.lifetimeMin;
                configuredLifetimeMax = DesertSandstormHazeTuning.lifetimeMax;
                configuredSizeMin = DesertSandstormHazeTuning.sizeMin;
                configuredSizeMax = DesertSandstormHazeTuning.sizeMax;
                configuredAlpha = DesertSandstormHazeTuning.alpha;
            }
            case STORM_SURFACE -> {
                DesertSandstormSurfaceTuning.sanitize();
                configuredLifetimeMin = DesertSandstormSurfaceTuning.lifetimeMin;
                configuredLifetimeMax = DesertSandstormSurfaceTuning.lifetimeMax;
                configuredSizeMin = DesertSandstormSurfaceTuning.sizeMin;
                configuredSizeMax = DesertSandstormSurfaceTuning.sizeMax;
                configuredAlpha = DesertSandstormSurfaceTuning.alpha;
            }
        }

        // Collision is off and gravity is zero, so motion comes only from the velocity tick()
        // sets.
        this.hasPhysics = false;
        this.gravity = 0.0f;
        // The weather profile stretches lifetime only for the three storm layers.
        float lifetimeMult = this.stormLayer ? SandstormWeatherTuning.profile(world).lifetimeMult : 1.0f;
        int lifeSpan = Math.max(0, configuredLifetimeMax - configuredLifetimeMin);
        // Inclusive roll: with 70 and 120, nextInt(51) yields 70..120; equal bounds give exactly
        // min.
        int baseLifetime = configuredLifetimeMin + (lifeSpan > 0 ? this.random.nextInt(lifeSpan + 1) : 0);
        // Rounded after the weather multiplier and floored at 4; 100 × 0.5 gives 50, while 5 × 0.5
        // rounds to 3 and becomes 4.
        this.activeLifetime = Math.max(4, Math.round(baseLifetime * lifetimeMult));
        this.lifetime = this.activeLifetime;
        float sizeSpan = Math.max(0f, configuredSizeMax - configuredSizeMin);
        float baseScale = configuredSizeMin + this.random.nextFloat() * sizeSpan;
        this.crossVariant = this.random.nextInt(18) == 0;
        // Storm layers get a further size jitter of 0.92..1.08.
        float layerSizeMult = this.stormLayer ? 0.92f + this.random.nextFloat() * 0.16f : 1.0f;
        // Weather size scaling applies to both clear layers and the three storm layers, but not to
        // haze or surface.
        float weatherSizeMult = layer == DesertDustLayer.CLEAR_TOP || layer == DesertDustLayer.CLEAR_GROUND || this.stormLayer
                ? SandstormWeatherTuning.sizeMult(world)
                : 1.0f;
        float variantSizeMult = this.crossVariant ? 0.28f : 1.0f;
        // Final size is the product of all factors; a 0.4 roll on a cross variant with weather
        // multiplier 1.0 gives 0.4 × 0.28 = 0.112.
        this.baseScale = baseScale * layerSizeMult * weatherSizeMult * variantSizeMult;
        this.quadSize = this.baseScale;
        this.driftPhase = this.random.nextFloat() * (Mth.TWO_PI);
        float weatherAlphaMult = this.stormLayer ? SandstormWeatherTuning.profile(world).alphaMult : 1.0f;
        float variantAlphaMult = this.crossVariant ? 0.72f : 1.0f;
        // Target alpha that the fades scale down from: storm layers jitter it to 94–100% of the
        // tuned value, others to 85–100%.
        this.baseAlpha = configuredAlpha
                * weatherAlphaMult
                * (this.stormLayer ? 0.94f + this.random.nextFloat() * 0.06f : 0.85f + this.random.nextFloat() * 0.15f)
                * variantAlphaMult;
        this.renderDistance = resolveRenderDistance(layer, world);
        // Floored at 0.001 so a particle spawned with no horizontal velocity still creeps along
        // the wind direction.
        this.baseWindSpeed = Math.max(0.001f, (float) Math.sqrt((velocityX * velocityX) + (velocityZ * velocityZ)));
        this.xd = velocityX;
        this.yd = velocityY;
        this.zd = velocityZ;
        // Random starting roll, copied to oRoll so the first frame does not interpolate from zero.
        this.roll = this.random.nextFloat() * (Mth.TWO_PI);
        this.oRoll = this.roll;
        float spinSign = this.random.nextBoolean() ? 1f : -1f;
        if (this.stormLayer) {
            // Storm spin scales with weather speed: a speed multiplier of 1 gives 0.45 + 1.55 =
            // 2.0, and anything below 0.35 counts as 0.35, giving 0.9925.
            float weatherSpinMult = Math.max(0.35f, SandstormWeatherTuning.speedMult(world));
            float stormSpinMult = 0.45f + weatherSpinMult * 1.55f;
            this.angularVelocity = spinSign * (0.01f + this.random.nextFloat() * 0.03f) * stormSpinMult;
        } else {
            this.angularVelocity = spinSign * (0.01f + this.random.nextFloat() * 0.03f);
        }

        // The biome is sampled once at the spawn position, so the color stays fixed even if the
        // particle drifts into another biome.
        int resolvedColorRgb = resolveBiomeColor(world, x, y, z, colorRgb, layer);
        float red = ((resolvedColorRgb >> 16) & 0xff) / 255.0f;
        float green = ((resolvedColorRgb >> 8) & 0xff) / 255.0f;
        float blue = (resolvedColorRgb & 0xff) / 255.0f;
        // Brightness jitter is wider for storm layers (0.82..1.14) than for others (0.90..1.08).
        float tint = this.stormLayer ? 0.82f + this.random.nextFloat() * 0.32f : 0.90f + this.random.nextFloat() * 0.18f;
        float warmCoolShift = this.stormLayer ? (this.random.nextFloat() - 0.5f) * 0.08f : (this.random.nextFloat() - 0.5f) * 0.04f;
        // A positive shift warms the color and a negative one only dims green; shift 0.04 with
        // tint 1.0 adds 0.04 to red and scales green by 0.99 and blue by 0.966, each clamped to
        // [0, 1].
        red = Mth.clamp(red * tint + Math.max(0f, warmCoolShift), 0f, 1f);
        green = Mth.clamp(green * (tint - Math.abs(warmCoolShift) * 0.25f), 0f, 1f);
        blue = Mth.clamp(blue * (tint - Math.max(0f, warmCoolShift) * 0.85f), 0f, 1f);
        this.setColor(red, green, blue);

        // Starts invisible; tick() fades it in.
        this.alpha = 0.0f;
        // Swap to the final sprite now that the variant is known.
        this.setSprite(spriteProvider.get(this.crossVariant ? 1 : 0, 1));
    }

    @Override
    public void tick() {
        // Post-increment compares the previous age, so removal happens on the tick that starts
        // with age equal to lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Previous position and roll are saved before moving so rendering can interpolate between
        // ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        if (this.angularVelocity != 0.0f) {
            this.roll += this.angularVelocity;
        }

        // Post-increment has already run, so this is the new age used by the drift and fade
        // curves.
        float age = this.age;
        // Storm layers sink steadily at -0.006..-0.002 per tick with a slower wobble; others bob
        // ±0.004 around level.
        double yOffset = this.stormLayer
                ? -0.004 + 0.002 * Math.sin(age * 0.03 + this.driftPhase)
                : 0.004 * Math.sin(age * 0.06 + this.driftPhase);
        // Small z wobble added on top of the wind velocity; there is no matching x term.
        double zOffset = this.stormLayer
                ? 0.0015 * Math.sin(age * 0.03 + this.driftPhase * 1.7)
                : 0.002 * Math.sin(age * 0.05 + this.driftPhase * 1.7);
        // Only the horizontal direction of the wind is used; its strength is discarded when
        // normalizing.
        Vec3 wind = DryWindField.wind(this.level, this.x, this.y, this.z);
        double windX = wind.x;
        double windZ = wind.z;
        double windLength = Math.sqrt(windX * windX + windZ * windZ);
        // Without a usable wind direction, fall back to a diagonal drift.
        if (windLength < 1.0e-4) {
            windX = 1.0;
            windZ = 1.0;
            windLength = Math.sqrt(2.0);
        }
        // Thunder adds 15% speed to storm layers only.
        double stormGustBoost = this.stormLayer && this.level.isThundering() ? 1.15 : 1.0;
        // Velocity is rebuilt each tick rather than accumulated, so speed stays at baseWindSpeed
        // times the gust boost whatever the wind strength.
        this.xd = (windX / windLength) * this.baseWindSpeed * stormGustBoost;
        this.zd = (windZ / windLength) * this.baseWindSpeed * stormGustBoost + zOffset;
        this.yd = yOffset;
        this.move(this.xd, this.yd, this.zd);

        if (this.onGround) {
            this.xd *= 0.82;
            this.zd *= 0.82;
        }

        // With activeLifetime 100 this is max(8, 18) = 18 ticks: fadeIn reaches 1 at age 18, and a
        // non-storm fadeOut starts falling at age 82.
        float fadeTicks = Math.max(AMBIENTFOG_MIN_FADE_TICKS, this.activeLifetime * AMBIENTFOG_FADE_PORTION);
        float fadeIn = smootherStep(Mth.clamp(age / fadeTicks, 0f, 1f));
        // Storm layers never fade out by age: they stay at full alpha until removed at lifetime,
        // dimmed only by distance and shelter.
        float fadeOut = this.stormLayer
                ? 1.0f
                : smootherStep(Mth.clamp((this.activeLifetime - age) / fadeTicks, 0f, 1f));
        // Runs for every layer and may remove the particle.
        float distanceFade = this.distanceFade();
        float shelterFade = this.stormLayer ? this.shelterFade() : 1.0f;
        float fade = fadeIn * fadeOut;
        // quadSize is restored to baseScale every tick, so the size stays constant.
        this.quadSize = this.baseScale;
        this.alpha = this.baseAlpha * fade * distanceFade * shelterFade;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return AtmosphericsParticleSheets.TRANSLUCENT;
    }

    @Override
    public float getQuadSize(float tickProgress) {
        return this.quadSize;
    }

    /**
     * Each factory fixes one sprite set, fallback color and layer for every particle it creates.
     */
    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteProvider;
        private final int colorRgb;
        private final DesertDustLayer layer;

        public Factory(SpriteSet spriteProvider, int colorRgb, DesertDustLayer layer) {
            this.spriteProvider = spriteProvider;
            this.colorRgb = colorRgb;
            this.layer = layer;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                                       double velocityX, double velocityY, double velocityZ) {
            world.getRandom();
            return new DesertDustParticle(world, x, y, z, velocityX, velocityY, velocityZ, this.spriteProvider,
                    this.colorRgb, this.layer);
        }
    }

    // Smootherstep easing: 6t^5 - 15t^4 + 10t^3.
    private static float smootherStep(float t) {
        // Callers clamp t to [0, 1] first; the curve gives 0 at 0, 0.5 at 0.5 and 1 at 1, with
        // zero slope at both ends.
        return t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
    }

    /**
     * Full alpha up to 72% of renderDistance, easing to zero at 118%, with removal at 132% or
     * more; renderDistance 50 gives 36, 59 and 66. Returns 1 while no camera exists.
     */
    private float distanceFade() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null || client.gameRenderer.getMainCamera() == null) {
            return 1.0f;
        }

        Vec3 cameraPos = client.gameRenderer.getMainCamera().getPosition();
        float distance = (float) cameraPos.distanceTo(new Vec3(this.x, this.y, this.z));
        float fadeStart = this.renderDistance * 0.72f;
        float fadeEnd = this.renderDistance * 1.18f;
        float despawnBeyond = this.renderDistance * 1.32f;
        // Between fadeEnd and despawnBeyond the particle stays alive at zero alpha, so it
        // reappears if it drifts back toward the camera.
        if (distance >= despawnBeyond) {
            this.remove();
            return 0.0f;
        }
        if (distance <= fadeStart) {
            return 1.0f;
        }

        // At distance 47.5 with renderDistance 50: (47.5 - 36) / 23 = 0.5, inverted to 0.5 and
        // eased to 0.5.
        float normalized = 1.0f - Mth.clamp((distance - fadeStart) / (fadeEnd - fadeStart), 0f, 1f);
        return smootherStep(normalized);
    }

    /**
     * The camera counts as exposed if VoxyCompat.isSkyVisible is true for its block, lifted 0.2,
     * or for the block above; otherwise alpha is reduced by height difference.
     */
    private float shelterFade() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null || client.gameRenderer.getMainCamera() == null) {
            return 1.0f;
        }

        Vec3 cameraPos = client.gameRenderer.getMainCamera().getPosition();
        BlockPos cameraBlockPos = BlockPos.containing(cameraPos.x, cameraPos.y + 0.2, cameraPos.z);
        boolean cameraExposed = VoxyCompat.isSkyVisible(this.level, cameraBlockPos)
                || VoxyCompat.isSkyVisible(this.level, cameraBlockPos.above());
        if (!cameraExposed) {
            // tick() calls this only for storm layers, so the base is 0.18 in practice.
            float indoorBaseFade = this.stormLayer ? 0.18f : 1.0f;
            float verticalDelta = (float) Math.abs(this.y - cameraPos.y);
            // Rises from 0.18 at camera height to 0.45 at 8 or more blocks above or below; 4
            // blocks off gives lerp(0.5, 0.18, 0.45) = 0.315.
            float verticalFade = Mth.clamp(verticalDelta / 8.0f, 0f, 1f);
            return Mth.lerp(verticalFade, indoorBaseFade, 0.45f);
        }

        return 1.0f;
    }

    /**
     * Each layer's radius, times the weather profile's distanceMult for the STORM_ layers, is
     * floored at a per-layer minimum; STORM_TOP with radius 40 and distanceMult 1.0 gives max(52,
     * 42) = 52. The constructor has already sanitized this layer's radius.
     */
    private static float resolveRenderDistance(DesertDustLayer layer, ClientLevel world) {
        return switch (layer) {
            case CLEAR_TOP -> Math.max(32f, DesertDustTuning.radius * 1.20f);
            case CLEAR_GROUND -> Math.max(28f, DesertDustGroundTuning.radius * 1.15f);
            case STORM_TOP -> Math.max(52f, DesertSandstormTuning.radius * SandstormWeatherTuning.profile(world).distanceMult * 1.05f);
            case STORM_GROUND ->
                    Math.max(44f, DesertSandstormGroundTuning.radius * SandstormWeatherTuning.profile(world).distanceMult);
            case STORM_FEET -> Math.max(26f, DesertSandstormFeetTuning.radius * SandstormWeatherTuning.profile(world).distanceMult);
            case STORM_HAZE -> Math.max(56f, DesertSandstormHazeTuning.radius * SandstormWeatherTuning.profile(world).distanceMult * 1.08f);
            case STORM_SURFACE -> Math.max(28f, DesertSandstormSurfaceTuning.radius * SandstormWeatherTuning.profile(world).distanceMult);
        };
    }

    /**
     * Desert, the three badlands biomes and the three savanna biomes each map a layer to a fixed
     * color; checks run in order and any other biome gets the factory's fallback color.
     */
    private static int resolveBiomeColor(ClientLevel world, double x, double y, double z, int fallbackColorRgb, DesertDustLayer layer) {
        BlockPos pos = BlockPos.containing(x, y, z);
        Holder<Biome> biome = world.getBiome(pos);
        if (biome.is(Biomes.DESERT)) {
            return switch (layer) {
                case CLEAR_TOP -> 0xD4BC8C;
                case CLEAR_GROUND -> 0xC7AA73;
                case STORM_TOP -> 0xC6A46B;
                case STORM_GROUND -> 0xB88F57;
                case STORM_FEET -> 0xA8824E;
                case STORM_HAZE -> 0xCFB07C;
                case STORM_SURFACE -> 0xBA945D;
            };
        }
        if (biome.is(Biomes.BADLANDS)) {
            return switch (layer) {
                case CLEAR_TOP -> 0xC98C67;
                case CLEAR_GROUND -> 0xB56F4D;
                case STORM_TOP -> 0xB86B45;
                case STORM_GROUND -> 0xA75A37;
                case STORM_FEET -> 0x8E4C2F;
                case STORM_HAZE -> 0xBE7C53;
                case STORM_SURFACE -> 0xA8653E;
            };
        }
        if (biome.is(Biomes.ERODED_BADLANDS)) {
            return switch (layer) {
                case CLEAR_TOP -> 0xD39A73;
                case CLEAR_GROUND -> 0xC1784F;
                case STORM_TOP -> 0xC87449;
                case STORM_GROUND -> 0xB5633A;
                case STORM_FEET -> 0x995334;
                case STORM_HAZE -> 0xCC8556;
                case STORM_SURFACE -> 0xB86E44;
            };
        }
        if (biome.is(Biomes.WOODED_BADLANDS)) {
            return switch (layer) {
                case CLEAR_TOP -> 0xB78C62;
                case CLEAR_GROUND -> 0x9F734A;
                case STORM_TOP -> 0xA66B44;
                case STORM_GROUND -> 0x8E5A38;
                case STORM_FEET -> 0x75482E;
                case STORM_HAZE -> 0xA4764F;
                case STORM_SURFACE -> 0x92613E;
            };
        }
        if (biome.is(Biomes.SAVANNA) || biome.is(Biomes.SAVANNA_PLATEAU) || biome.is(Biomes.WINDSWEPT_SAVANNA)) {
            return switch (layer) {
                case CLEAR_TOP -> 0xC8B07A;
                case CLEAR_GROUND -> 0xB6955D;
                case STORM_TOP -> 0xBC995A;
                case STORM_GROUND -> 0xA98549;
                case STORM_FEET -> 0x8F703D;
                case STORM_HAZE -> 0xC0A06A;
                case STORM_SURFACE -> 0xB79050;
            };
        }
        return fallbackColorRgb;
    }
}
