/*
 * A fog particle whose size, color and alpha are re-read from the smoothed air haze settings on
 * every tick. Alpha follows one of four profile modes: two fade with distance to the player, and
 * two form a field around the player that removes the particle once it lies outside. A particle is
 * discarded when air haze is turned off, when the blended haze is disabled, or when the runtime
 * generation differs from the one it was created under. A static registry per profile lets the
 * factory refuse to spawn within a profile's exclusion radius of a live particle. Dead entries are
 * pruned only during that lookup.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;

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
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

final class AmbientMistParticle extends TextureSheetParticle {
	/**
	 * Per-profile registry of spawned particles. Only hasNearbyActive removes entries from it.
	 */
	private static final Map<AmbientMistProfile, List<AmbientMistParticle>> ACTIVE = new EnumMap<>(AmbientMistProfile.class);
	private final SpriteSet spriteProvider;
	private final AmbientMistProfile profile;
	private final double initialDx;
	private final double initialDz;
	/**
	 * Generation captured at creation. When AirHazeRuntime's generation moves on, the particle
	 * removes itself on its next tick.
	 */
	private final int generation;
	private boolean alive = true;

	private AmbientMistParticle(ClientLevel world, double x, double y, double z, double velocityX, double velocityY, double velocityZ, SpriteSet spriteProvider, AmbientMistProfile profile) {
		super(world, x, y, z, velocityX, velocityY, velocityZ);
		this.setSprite(spriteProvider.get(0, 1));
		this.spriteProvider = spriteProvider;
		this.profile = profile;
		this.generation = AirHazeRuntime.generation();
		this.hasPhysics = false;
		this.gravity = 0.0f;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.xd = velocityX;
		this.yd = velocityY;
		this.zd = velocityZ;
		// Example: minLifetime 40 and maxLifetime 60 give 40 to 60 ticks. An empty or inverted
		// span gives exactly minLifetime, and the result is never below 4.
		int lifetimeSpan = Math.max(0, profile.maxLifetime - profile.minLifetime);
		this.lifetime = Math.max(4, profile.minLifetime + (lifetimeSpan > 0 ? this.random.nextInt(lifetimeSpan + 1) : 0));
		this.quadSize = profile.size * airHazeSize();
		this.initialDx = velocityX;
		this.initialDz = velocityZ;
		// The offset is applied after the base position, and yo is resynced so the first frame
		// does not interpolate from the unshifted height.
		this.y += profile.offsetY;
		this.yo = this.y;
		this.roll = 0.001f;
		this.oRoll = this.roll;
		applyAirHazeColor();
		// Spawn invisible; the ticker fades alpha in.
		this.alpha = 0.0f;
		// This first update may already remove the particle, through disabled haze, a generation
		// mismatch or the radial distance cutoff. That is why alive is checked before registering,
		// and why the factory returns null.
		applyPolytoneTicker();
		// Reset after the ticker runs, since the age wave and lifetime math start from zero.
		this.age = 0;
		this.setSpriteFromAge(this.spriteProvider);
		if (alive) {
			ACTIVE.computeIfAbsent(profile, ignored -> new ArrayList<>()).add(this);
		}
	}

	@Override
	public void tick() {
		// Age is checked before incrementing, so the particle ticks `lifetime` times before
		// removal.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;

		// Physics is off, so move only applies velocity and does not collide.
		this.move(this.xd, this.yd, this.zd);
		applyPolytoneTicker();
		// Player-field particles also end once they lie outside the player's field.
		if (alive && shouldRemoveByPolytoneCondition()) {
			this.remove();
		}
	}

	private void applyPolytoneTicker() {
		// This discard is checked every tick, so turning haze off clears live particles within one
		// tick.
		if (!AtmosphericsClient.getConfig().airHazeEnabled || !AirHazeBiomeSettings.current().enabled || generation != AirHazeRuntime.generation()) {
			this.alpha = 0.0f;
			this.remove();
			return;
		}
		// Roll grows by rollSpeed each tick and is floored at zero.
		this.roll = Math.max(0.0f, this.roll + profile.rollSpeed);
		if (profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_15 || profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
			// Drift is re-rolled each tick. The random part is always positive, so x and z drift
			// lean positive. Example: a roll of 0.5 with initialDx 0 gives 0.5/75*0.1, about
			// 0.00067 blocks per tick.
			this.xd = (this.random.nextDouble() / 75.0 + this.initialDx * 0.5) * 0.1;
			this.zd = (this.random.nextDouble() / 75.0 + this.initialDz * 0.5) * 0.1;
		} else {
			this.xd = 0.0;
			this.zd = 0.0;
		}
		this.yd = profile.verticalSpeed;

		float alpha = polytoneAlpha();
		// The alpha modes can remove the particle themselves, so alive is checked only after
		// computing alpha.
		if (!alive) {
			this.alpha = 0.0f;
			return;
		}
		this.quadSize = profile.size * airHazeSize();
		applyAirHazeColor();
		// Intensity ranges up to 3, which lets dense haze saturate alpha at 1.
		this.alpha = Mth.clamp(alpha * airHazeIntensity(), 0.0f, 1.0f);
	}

	private void applyAirHazeColor() {
		int color = AirHazeBiomeSettings.current().color & 0xFFFFFF;
		float r = ((color >> 16) & 0xFF) / 255.0f;
		float g = ((color >> 8) & 0xFF) / 255.0f;
		float b = (color & 0xFF) / 255.0f;
		this.setColor(r, g, b);
	}

	private static float airHazeIntensity() {
		return Mth.clamp(AirHazeBiomeSettings.current().intensity, 0.0f, 3.0f);
	}

	private static float airHazeSize() {
		return Mth.clamp(AirHazeBiomeSettings.current().size, 0.25f, 3.0f);
	}

	private static float airHazeStartDistance() {
		return Mth.clamp(AirHazeBiomeSettings.current().startDistance, 0.0f, 30.0f);
	}

	private static float airHazeEndDistance() {
		return Mth.clamp(AirHazeBiomeSettings.current().endDistance, 0.25f, 50.0f);
	}

	@Override
	public ParticleRenderType getRenderType() {
		return AtmosphericsParticleSheets.ADDITIVE_TRANSLUCENT;
	}

	@Override
	public void remove() {
		alive = false;
		super.remove();
	}

	@Override
	public float getQuadSize(float tickProgress) {
		return this.quadSize;
	}

	@Override
	protected int getLightColor(float tickProgress) {
		// Raises the block-light nibble, bits 4 to 7, to at least the profile's level and keeps
		// sky light in bits 20 to 23. Example: block 3 with lightLevel 10 gives 10.
		int packed = super.getLightColor(tickProgress);
		if (profile.lightLevel <= 0) {
			return packed;
		}
		int block = Math.max((packed >> 4) & 0xF, profile.lightLevel);
		int sky = (packed >> 20) & 0xF;
		return (block << 4) | (sky << 20);
	}

	private float polytoneAlpha() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			return 0.0f;
		}
		double dx = client.player.getX() - this.x;
		double dy = client.player.getY() - this.y;
		double dz = client.player.getZ() - this.z;
		double horizontalDistanceSquared = dx * dx + dz * dz;
		double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Rises from 0 at birth to 1 at half the lifetime and returns to 0 at the end, so
		// particles fade in and out.
		float ageWave = (float) Math.sin(Math.PI * this.age / Math.max(1.0f, this.lifetime));

		return switch (profile.alphaMode) {
			case RADIAL -> {
				float maxDistance = profile.maxDistance * airHazeEndDistance();
				float nearDistance = profile.nearDistance * airHazeStartDistance();
				if (distance > maxDistance) {
					remove();
					yield 0.0f;
				}
				// Near fades in over nearRange past nearDistance, and far fades out over the last
				// 5 blocks before maxDistance. Example: maxDistance 20 at distance 17 gives far =
				// 0.6.
				float near = Mth.clamp(((float) distance - nearDistance) / profile.nearRange, 0.0f, 1.0f);
				float far = Mth.clamp(((maxDistance - (float) distance) / 5.0f), 0.0f, 1.0f);
				yield profile.alpha * ageWave * near * far;
			}
			case CAPPED_DISTANCE -> {
				float maxDistance = profile.maxDistance * airHazeEndDistance();
				float nearDistance = profile.nearDistance * airHazeStartDistance();
				if (distance > maxDistance) {
					remove();
					yield 0.0f;
				}
				// Near is not capped at 1 here. Taking the minimum with the age-and-distance wave
				// bounds the result instead.
				float near = Math.max(((float) distance - nearDistance) / profile.nearRange, 0.0f);
				float farWave = ageWave * Mth.clamp(1.0f - (float) distance / maxDistance, 0.0f, 1.0f);
				yield Math.min(near, farWave) * profile.alpha;
			}
			case PLAYER_FIELD_15 -> playerFieldAlpha(0.25f);
			case PLAYER_FIELD_20 -> playerFieldAlpha(0.2f);
		};
	}

	private float playerFieldAlpha(float alphaScale) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			return 0.0f;
		}
		// Flooring snaps the particle to its block corner before measuring, unlike the radial
		// modes.
		double posX = Math.floor(this.x);
		double posZ = Math.floor(this.z);
		double dx = client.player.getX() - posX;
		double dz = client.player.getZ() - posZ;
		double horizontalDistanceSquared = dx * dx + dz * dz;
		float manhattanHorizontal = (float) (Math.abs(dx) + Math.abs(dz));
		float fadeDistance = Math.max(0.01f, 5.0f * airHazeStartDistance());
		// tanh of the Manhattan distance gives a soft hole around the player. At exactly
		// fadeDistance the fade is tanh(1), about 0.76.
		float playerFade = Math.max(0.0f, (float) Math.tanh(manhattanHorizontal / fadeDistance));
		double radius = 12.5 * airHazeEndDistance();
		double radiusSquared = radius * radius;
		// With endDistance 1 the radius is 12.5, so at distance 0 the field is 156.25/155.25,
		// about 1.006, and it falls to 0 at the radius.
		float horizontalField = horizontalDistanceSquared <= radiusSquared
				? (float) ((radiusSquared - horizontalDistanceSquared) / (radiusSquared - 1.0))
				: 0.0f;
		// The sine peaks near age 63 and turns negative after about 126 ticks, where the clamp in
		// the ticker makes alpha 0.
		return playerFade * horizontalField * alphaScale * (float) Math.sin(0.025 * this.age);
	}

	private boolean shouldRemoveByPolytoneCondition() {
		if (profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_15 && profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
			return false;
		}

		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			return true;
		}
		double posX = Math.floor(this.x);
		double posY = Math.floor(this.y);
		double posZ = Math.floor(this.z);
		double dx = client.player.getX() - posX;
		double dy = client.player.getY() - posY;
		double dz = client.player.getZ() - posZ;
		// Removal happens once either the Manhattan horizontal distance or the vertical distance
		// reaches 15 or 20 blocks scaled by endDistance. Squaring only changes the falloff, not
		// where it reaches zero.
		float horizontalLimit = (profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20 ? 20.0f : 15.0f) * airHazeEndDistance();
		float manhattanHorizontal = (float) (Math.abs(dx) + Math.abs(dz));
		float horizontal = Math.max(0.0f, (float) Math.pow(Math.max(0.0f, 1.0f - manhattanHorizontal / horizontalLimit), 2.0));
		float verticalBase = Math.max(0.0f, 1.0f - (float) Math.abs(dy) / horizontalLimit);
		float vertical = profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20 ? verticalBase * verticalBase : verticalBase;
		return Math.min(horizontal, vertical) <= 0.0f;
	}

	/**
	 * The same scan prunes entries that are dead, expired or from another level. The spawn y is
	 * shifted by offsetY to match stored positions, which already include the offset.
	 */
	private static boolean hasNearbyActive(AmbientMistProfile profile, double x, double y, double z) {
		List<AmbientMistParticle> particles = ACTIVE.get(profile);
		if (particles == null || particles.isEmpty()) {
			return false;
		}
		double radiusSquared = profile.exclusionRadius * profile.exclusionRadius;
		Iterator<AmbientMistParticle> iterator = particles.iterator();
		while (iterator.hasNext()) {
			AmbientMistParticle particle = iterator.next();
			if (!particle.alive || particle.age >= particle.lifetime || particle.level != Minecraft.getInstance().level) {
				iterator.remove();
				continue;
			}
			double dx = particle.x - x;
			double dy = particle.y - (y + profile.offsetY);
			double dz = particle.z - z;
			if (dx * dx + dy * dy + dz * dz < radiusSquared) {
				return true;
			}
		}
		return false;
	}

	public static final class Factory implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteProvider;
		private final AmbientMistProfile profile;

		public Factory(SpriteSet spriteProvider, AmbientMistProfile profile) {
			this.spriteProvider = spriteProvider;
			this.profile = profile;
		}

		@Override
		public Particle createParticle(SimpleParticleType parameters, ClientLevel world, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
			var random = world.getRandom();
			// Returning null tells the particle engine to add nothing, so mist never stacks within
			// the exclusion radius.
			if (hasNearbyActive(profile, x, y, z)) {
				return null;
			}
			AmbientMistParticle particle = new AmbientMistParticle(world, x, y, z, velocityX, velocityY, velocityZ, spriteProvider, profile);
			// The constructor's first tick may have removed the particle. A removed particle is
			// not handed to the engine.
			return particle.alive ? particle : null;
		}
	}
}
