// Stand-in of Minecraft's ClientLevel (not the real game): the level the host's player stands in.
// One biome covers it (the host's `biome` command sets it); the ground is flat at SURFACE_Y; below
// it lies water in oceans and rivers, stone elsewhere. Weather and time are set by the host.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.timeline.Timelines;

public class ClientLevel extends Level {
    public static final int SURFACE_Y = 64;
    /** Host: the render distance in chunks, which gives the level's base fog distances. */
    public static final int RENDER_DISTANCE_CHUNKS = 12;

    private final Registry<Biome> biomes;
    private Holder.Reference<Biome> biome;
    private float rainLevel;
    private float thunderLevel;
    private long dayTime = 1000L;
    private long gameTime;
    private final EnvironmentAttributeSystem environmentAttributes;
    /** Host: seeded, so that a run can be repeated. */
    public final RandomSource random = RandomSource.create(0L);

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess);
        this.biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        this.environmentAttributes = this.addEnvironmentAttributeLayers(EnvironmentAttributeSystem.builder()).build();
        setBiome(Identifier.withDefaultNamespace("plains"));
    }

    /** Host: a level with the host's biome registry. */
    public static ClientLevel create() {
        RegistryAccess access = new RegistryAccess();
        access.add(Registries.BIOME, Biomes.createRegistry());
        access.add(Registries.TIMELINE, Timelines.createRegistry());
        return new ClientLevel(access);
    }

    /**
     * The level's layers: the default ones (timelines, biome colours), then the fog distances of the
     * render distance (terrain fog: it ends at the render distance and starts a tenth before, 4 to 64
     * blocks).
     */
    private EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
        builder.addDefaultLayers(this);
        float renderDistance = RENDER_DISTANCE_CHUNKS * 16.0F;
        builder.addConstantLayer(EnvironmentAttributes.FOG_START_DISTANCE,
                start -> renderDistance - Mth.clamp(renderDistance / 10.0F, 4.0F, 64.0F));
        builder.addConstantLayer(EnvironmentAttributes.FOG_END_DISTANCE, end -> renderDistance);
        return builder;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** Host: the biome of the whole level. */
    public void setBiome(Identifier id) {
        biome = biomes.get(net.minecraft.resources.ResourceKey.create(Registries.BIOME, id))
                .orElseThrow(() -> new IllegalArgumentException("unknown biome " + id));
    }

    /** Host: rain and thunder strength, 0 to 1. */
    public void setWeather(float rain, float thunder) {
        rainLevel = rain;
        thunderLevel = thunder;
        environmentAttributes.invalidateTickCache();
    }

    /** Host: the time of day in ticks. */
    public void setDayTime(long time) {
        dayTime = time;
        environmentAttributes.invalidateTickCache();
    }

    /** Host: one tick of the level clock. */
    public void tickTime() {
        gameTime++;
        dayTime++;
        environmentAttributes.invalidateTickCache();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The newest generation's name of the overworld's time of day. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    public int getMinY() {
        return -64;
    }

    /** The older name of getMinY(). */
    public int getMinBuildHeight() {
        return getMinY();
    }

    public int getMaxY() {
        return 319;
    }

    /** Host: whether the level has water below the surface here (oceans and rivers). */
    public boolean isWaterAt(BlockPos pos) {
        String path = biome.key().identifier().getPath();
        return pos.getY() < SURFACE_Y && (path.contains("ocean") || path.contains("river"));
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return pos.getY() >= SURFACE_Y;
    }

    /** Sky light is full above the ground and none below it; nothing gives block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= SURFACE_Y;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The first block above the ground, which is flat (water in oceans and rivers counts as ground). */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), SURFACE_Y, pos.getZ());
    }

    /** Sky light lowered by the sky's darkening, or block light if that is more. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    /** As the game darkens the sky by the time of day, rain and thunder: 0 at noon, 11 at midnight. */
    private int skyDarken() {
        double dayFraction = dayTime / 24000.0 - 0.25;
        dayFraction -= Math.floor(dayFraction);
        double timeOfDay = (dayFraction * 2.0 + (0.5 - Math.cos(dayFraction * Math.PI) / 2.0)) / 3.0;
        double daylight = 0.5 + 2.0 * Mth.clamp(Math.cos(timeOfDay * Math.PI * 2.0), -0.25, 0.25);
        double rain = 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        return (int) ((1.0 - daylight * rain * thunder) * 11.0);
    }

    /**
     * Hands the particle to the client's particle engine. As the game's level renderer does, a
     * particle more than 32 blocks from the camera is not made unless its type overrides the limiter.
     */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft client = Minecraft.getInstance();
        if (options.getType().getOverrideLimiter()
                || client.gameRenderer.getMainCamera().getPosition().distanceToSqr(new Vec3(x, y, z)) <= 1024.0) {
            client.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
        }
    }
}
