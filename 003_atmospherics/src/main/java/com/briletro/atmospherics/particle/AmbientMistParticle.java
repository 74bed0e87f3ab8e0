/*
 * Mist particles whose lifetime, drift, size, color and visibility are recomputed every tick from
 * an AmbientMistProfile, the current AirHazeBiomeSettings and the particle's distance to the
 * client's f_91074_. The nested Factory first checks the shared ACTIVE registry, so no particle
 * spawns within its profile's exclusion radius of a live one of the same profile, and then builds
 * one. The constructor runs the same applyPolytoneTicker pass that each m_5989_ tick runs, and the
 * Factory yields null if that first pass already removed the particle. Removal clears alive, which
 * the registry relies on for lazy pruning, and every instance draws through one additive-blend
 * render type.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

final class AmbientMistParticle extends TextureSheetParticle {
    /**
     * Returned by m_7556_ for every instance, and reachable from other classes through
     * AtmosphericsParticles.ambientMistSheet.
     */
    static final ParticleRenderType ADDITIVE_TRANSLUCENT_LAYER = createAdditiveTranslucentSheet();
    /**
     * Per-profile lists of constructed particles, added to only by constructors that end with
     * alive still true; entries are pruned lazily in hasNearbyActive, not when m_107274_ runs.
     */
    private static final Map<AmbientMistProfile, List<AmbientMistParticle>> ACTIVE = new EnumMap<>(AmbientMistProfile.class);

    private final AmbientMistProfile profile;
    /**
     * Spawn velocities are kept so the player-field modes can recompute horizontal drift from them
     * on every pass.
     */
    private final double initialDx;
    private final double initialDz;
    /**
     * Snapshot of AirHazeRuntime.generation(); once the runtime value moves on, the next
     * applyPolytoneTicker pass removes this particle.
     */
    private final int generation;
    /**
     * Cleared only by the m_107274_ override; the Factory and hasNearbyActive read it.
     */
    private boolean alive = true;

    private AmbientMistParticle(ClientLevel level, double x, double y, double z,
                                double velocityX, double velocityY, double velocityZ,
                                SpriteSet spriteSet, AmbientMistProfile profile) {
        super(level, x, y, z, velocityX, velocityY, velocityZ);
        this.profile = profile;
        this.generation = AirHazeRuntime.generation();
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107215_ = velocityX;
        this.f_107216_ = velocityY;
        this.f_107217_ = velocityZ;

        // Example: minLifetime 40 and maxLifetime 60 give span 20 and a lifetime of 40 plus
        // m_188503_(21); an inverted range gives span 0 and exactly minLifetime, and the result is
        // never below 4.
        int lifetimeSpan = Math.max(0, profile.maxLifetime - profile.minLifetime);
        this.f_107225_ = Math.max(4, profile.minLifetime + (lifetimeSpan > 0 ? this.f_107223_.m_188503_(lifetimeSpan + 1) : 0));
        this.f_107663_ = profile.size * airHazeSize();
        this.initialDx = velocityX;
        this.initialDz = velocityZ;
        // Shift the spawn height by the profile offset and copy it into f_107210_ so both y fields
        // start out equal.
        this.f_107213_ += (double) profile.offsetY;
        this.f_107210_ = this.f_107213_;
        this.f_107231_ = 0.001F;
        this.f_107204_ = this.f_107231_;
        // Run the per-tick pass once up front; it can already remove the particle, which is why
        // registration below checks alive.
        applyAirHazeColor();
        this.m_107271_(0.0F);
        applyPolytoneTicker();
        this.f_107224_ = 0;
        this.m_108337_(spriteSet.m_5819_(0, 1));
        if (this.alive) {
            ACTIVE.computeIfAbsent(profile, ignored -> new ArrayList<>()).add(this);
        }
    }

    @Override
    public void m_5989_() {
        // Post-increment: the counter is compared before it grows, so with f_107225_ at 40 the
        // call that reads 40 removes the particle.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // Copy the current position and f_107231_ into their second fields before moving, so those
        // hold the previous tick's values.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        applyPolytoneTicker();
        // applyPolytoneTicker may have removed the particle; the distance check is skipped then.
        if (!this.alive) {
            return;
        }

        // Only the player-field modes are removed here; the other two modes are removed inside
        // polytoneAlpha instead.
        if (shouldRemoveByPolytoneCondition()) {
            this.m_107274_();
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ADDITIVE_TRANSLUCENT_LAYER;
    }

    @Override
    public void m_107274_() {
        this.alive = false;
        super.m_107274_();
    }

    @Override
    public float m_5902_(float partialTick) {
        return this.f_107663_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        int packed = super.m_6355_(partialTick);
        // A lightLevel of 0 or below returns super's value unchanged. Example: block 3 and sky 12
        // with lightLevel 8 yield block 8 and sky 12; bits outside those two 4-bit fields are
        // dropped.
        if (profile.lightLevel <= 0) {
            return packed;
        }
        // Raise the block light to the profile's minimum, keep the sky light
        int block = Math.max(packed >> 4 & 15, profile.lightLevel);
        int sky = packed >> 20 & 15;
        return block << 4 | sky << 20;
    }

    /**
     * Shared by constructor and tick: removes the particle when
     * AtmosphericsClient.isShaderPackActive() is true, the config or current biome settings turn
     * air haze off, or the generation changed; otherwise it refreshes f_107231_, velocity, size,
     * color and the value passed to m_107271_.
     */
    private void applyPolytoneTicker() {
        if (AtmosphericsClient.isShaderPackActive() || !AtmosphericsClient.getConfig().airHazeEnabled
                || !AirHazeBiomeSettings.current().enabled || generation != AirHazeRuntime.generation()) {
            this.m_107271_(0.0F);
            this.m_107274_();
            return;
        }
        // f_107231_ grows by rollSpeed each pass and is held at zero or above when rollSpeed is
        // negative.
        this.f_107231_ = Math.max(0.0F, this.f_107231_ + profile.rollSpeed);
        if (profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_15
                || profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
            // Example: initialDx 0.02 and a draw r from m_188500_ give (r / 75 + 0.01) * 0.1, that
            // is 0.001 plus r / 750.
            this.f_107215_ = (this.f_107223_.m_188500_() / 75.0D + this.initialDx * 0.5D) * 0.1D;
            this.f_107217_ = (this.f_107223_.m_188500_() / 75.0D + this.initialDz * 0.5D) * 0.1D;
        } else {
            this.f_107215_ = 0.0D;
            this.f_107217_ = 0.0D;
        }
        this.f_107216_ = profile.verticalSpeed;

        // polytoneAlpha can remove the particle in the two distance modes, so the alive check has
        // to follow it.
        float alpha = polytoneAlpha();
        if (!this.alive) {
            this.m_107271_(0.0F);
            return;
        }
        // Size and color are re-read on every pass so changed biome settings reach particles
        // already alive.
        this.f_107663_ = profile.size * airHazeSize();
        applyAirHazeColor();
        // Example: alpha 0.4 with intensity 2 gives 0.8 going into m_14036_ with bounds 0 and 1.
        this.m_107271_(Mth.m_14036_(alpha * airHazeIntensity(), 0.0F, 1.0F));
    }

    private void applyAirHazeColor() {
        // Only the low 24 bits are used; for example 0x80FF40 splits into 128, 255 and 64, giving
        // about 0.502, 1.0 and 0.251.
        int color = AirHazeBiomeSettings.current().color & 0xFFFFFF;
        float r = (color >> 16 & 0xFF) / 255.0F;
        float g = (color >> 8 & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        this.m_107253_(r, g, b);
    }

    /**
     * These four helpers pass a current biome setting through m_14036_ with fixed bounds; the
     * start and end distances scale the profile's distances below.
     */
    private static float airHazeIntensity() {
        return Mth.m_14036_(AirHazeBiomeSettings.current().intensity, 0.0F, 3.0F);
    }

    private static float airHazeSize() {
        return Mth.m_14036_(AirHazeBiomeSettings.current().size, 0.25F, 3.0F);
    }

    private static float airHazeStartDistance() {
        return Mth.m_14036_(AirHazeBiomeSettings.current().startDistance, 0.0F, 30.0F);
    }

    private static float airHazeEndDistance() {
        return Mth.m_14036_(AirHazeBiomeSettings.current().endDistance, 0.25F, 50.0F);
    }

    /**
     * Returns a visibility factor for the profile's alphaMode, or 0 when the client or its
     * f_91074_ is missing.
     */
    private float polytoneAlpha() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return 0.0F;
        }

        double dx = client.f_91074_.m_20185_() - this.f_107212_;
        double dy = client.f_91074_.m_20186_() - this.f_107213_;
        double dz = client.f_91074_.m_20189_() - this.f_107214_;
        double horizontalDistanceSquared = dx * dx + dz * dz;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Rises from 0 to 1 at half the lifetime and back: with f_107225_ at 100, f_107224_ 25
        // gives about 0.707 and 50 gives 1; max(1, ...) guards a zero divisor.
        float ageWave = (float) Math.sin(Math.PI * this.f_107224_ / Math.max(1.0F, this.f_107225_));

        return switch (profile.alphaMode) {
            case RADIAL -> {
                // Both limits are profile distances scaled by the biome end and start distances;
                // past the far limit the particle is removed.
                float maxDistance = profile.maxDistance * airHazeEndDistance();
                float nearDistance = profile.nearDistance * airHazeStartDistance();
                if (distance > maxDistance) {
                    this.m_107274_();
                    yield 0.0F;
                }
                // near ramps up from nearDistance over nearRange; far ramps down over the last 5
                // units, e.g. maxDistance 20 and distance 17 give far 0.6.
                float near = Mth.m_14036_(((float) distance - nearDistance) / profile.nearRange, 0.0F, 1.0F);
                float far = Mth.m_14036_((maxDistance - (float) distance) / 5.0F, 0.0F, 1.0F);
                yield profile.alpha * ageWave * near * far;
            }
            case CAPPED_DISTANCE -> {
                float maxDistance = profile.maxDistance * airHazeEndDistance();
                float nearDistance = profile.nearDistance * airHazeStartDistance();
                if (distance > maxDistance) {
                    this.m_107274_();
                    yield 0.0F;
                }
                // Unlike RADIAL, near has no upper bound; e.g. distance 10, maxDistance 20 and
                // ageWave 1 give farWave 0.5, and with near 2 the result is 0.5 times alpha.
                float near = Math.max(((float) distance - nearDistance) / profile.nearRange, 0.0F);
                float farWave = ageWave * Mth.m_14036_(1.0F - (float) distance / maxDistance, 0.0F, 1.0F);
                yield Math.min(near, farWave) * profile.alpha;
            }
            case PLAYER_FIELD_15 -> playerFieldAlpha(0.25F, horizontalDistanceSquared);
            case PLAYER_FIELD_20 -> playerFieldAlpha(0.2F, horizontalDistanceSquared);
        };
    }

    /**
     * Fades the particle out next to the player through tanh of the Manhattan distance from its
     * floored column, and toward radius 12.5 times the end distance through the unfloored squared
     * distance.
     */
    private float playerFieldAlpha(float alphaScale, double horizontalDistanceSquared) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return 0.0F;
        }
        double posX = Math.floor(this.f_107212_);
        double posZ = Math.floor(this.f_107214_);
        double dx = client.f_91074_.m_20185_() - posX;
        double dz = client.f_91074_.m_20189_() - posZ;
        float manhattanHorizontal = (float) (Math.abs(dx) + Math.abs(dz));
        // The 0.01 floor keeps the division defined when startDistance is 0; tanh is then close to
        // 1 except right at the column.
        float fadeDistance = Math.max(0.01F, 5.0F * airHazeStartDistance());
        float playerFade = Math.max(0.0F, (float) Math.tanh(manhattanHorizontal / fadeDistance));

        double radius = 12.5D * airHazeEndDistance();
        double radiusSquared = radius * radius;
        // Example with end distance 1: radius 12.5 and radiusSquared 156.25; horizontal distance 5
        // gives (156.25 - 25) / 155.25, about 0.845.
        float horizontalField = horizontalDistanceSquared <= radiusSquared
                ? (float) ((radiusSquared - horizontalDistanceSquared) / (radiusSquared - 1.0D))
                : 0.0F;
        // sin(0.025 * f_107224_) peaks near f_107224_ 63.
        return playerFade * horizontalField * alphaScale * (float) Math.sin(0.025D * this.f_107224_);
    }

    /**
     * Removes a player-field particle once its floored position is at least the limit away from
     * the client's f_91074_, either by Manhattan horizontal distance or by vertical offset.
     */
    private boolean shouldRemoveByPolytoneCondition() {
        if (profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_15
                && profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
            return false;
        }

        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            // Without a client or f_91074_ a player-field particle is removed at once.
            return true;
        }

        double posX = Math.floor(this.f_107212_);
        double posY = Math.floor(this.f_107213_);
        double posZ = Math.floor(this.f_107214_);
        double dx = client.f_91074_.m_20185_() - posX;
        double dy = client.f_91074_.m_20186_() - posY;
        double dz = client.f_91074_.m_20189_() - posZ;
        // Example: PLAYER_FIELD_15 with end distance 1 gives a limit of 15; offsets dx 10 and dz 6
        // sum to 16, so horizontal is 0 and the particle goes. Squaring the factors changes their
        // shape, not where they reach 0.
        float horizontalLimit = (profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20 ? 20.0F : 15.0F) * airHazeEndDistance();
        float verticalLimit = horizontalLimit;
        float manhattanHorizontal = (float) (Math.abs(dx) + Math.abs(dz));
        float horizontal = (float) Math.pow(Math.max(0.0F, 1.0F - manhattanHorizontal / horizontalLimit), 2.0D);
        float verticalBase = Math.max(0.0F, 1.0F - (float) Math.abs(dy) / verticalLimit);
        float vertical = profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20
                ? verticalBase * verticalBase
                : verticalBase;
        return Math.min(horizontal, vertical) <= 0.0F;
    }

    // Prunes dead particles and reports whether a live one of the profile sits within its exclusion radius
    private static boolean hasNearbyActive(AmbientMistProfile profile, double x, double y, double z) {
        List<AmbientMistParticle> particles = ACTIVE.get(profile);
        if (particles == null || particles.isEmpty()) {
            return false;
        }

        double radiusSquared = profile.exclusionRadius * profile.exclusionRadius;
        Iterator<AmbientMistParticle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            AmbientMistParticle particle = iterator.next();
            // Entries are dropped once removed, past their lifetime, or belonging to a level other
            // than the client's f_91073_.
            if (!particle.alive || particle.f_107224_ >= particle.f_107225_
                    || particle.f_107208_ != Minecraft.m_91087_().f_91073_) {
                iterator.remove();
                continue;
            }
            double dx = particle.f_107212_ - x;
            // Compare against the spawn height after offsetY, as the constructor applies it; the
            // strict less-than admits a spawn exactly on the radius, and the early return leaves
            // later entries unpruned.
            double dy = particle.f_107213_ - (y + profile.offsetY);
            double dz = particle.f_107214_ - z;
            if (dx * dx + dy * dy + dz * dz < radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Render state for the mist layer: depth writes off, blend factors SRC_ALPHA and ONE so
     * overlapping mist adds up rather than covering, the mod's mist program or
     * GameRenderer.m_172829_ when that is null, and the f_118260_ atlas.
     */
    private static ParticleRenderType createAdditiveTranslucentSheet() {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                RenderSystem.depthMask(false);
                RenderSystem.setShader(() -> {
                    ShaderInstance shader = AtmosphericsClient.getMistParticleProgram();
                    return shader != null ? shader : GameRenderer.m_172829_();
                });
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                textureManager.m_118506_(TextureAtlas.f_118260_).m_117960_(true, false);
                RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
                RenderSystem.enableBlend();
                RenderSystem.depthMask(false);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tessellator) {
                // Undoes the begin step: the (false, false) call pairs with the (true, false) call
                // made there, and depth writes and blending are restored.
                BufferUploader.m_231202_(tessellator.m_85915_().m_231175_());
                Minecraft.m_91087_().m_91097_().m_118506_(TextureAtlas.f_118260_).m_117960_(false, false);
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }

            @Override
            public String toString() {
                return "atmospherics_additive_translucent";
            }
        };
    }

    /**
     * Provider bound to one profile and sprite set; returns null instead of a particle when the
     * spot is already covered or the constructor's first pass removed it.
     */
    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;
        private final AmbientMistProfile profile;

        public Factory(SpriteSet spriteSet, AmbientMistProfile profile) {
            this.spriteSet = spriteSet;
            this.profile = profile;
        }

        @Override
        public Particle m_6966_(SimpleParticleType parameters, ClientLevel level,
                                double x, double y, double z,
                                double velocityX, double velocityY, double velocityZ) {
            if (hasNearbyActive(profile, x, y, z)) {
                return null;
            }
            AmbientMistParticle particle = new AmbientMistParticle(level, x, y, z, velocityX, velocityY, velocityZ, spriteSet, profile);
            return particle.alive ? particle : null;
        }
    }
}
