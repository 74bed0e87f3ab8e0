// Stand-in of Minecraft's ClientLevel (not the real game): the level the host's player stands in.
// One biome covers it (the host's `biome` command sets it); the ground is flat at SURFACE_Y; below
// it lies water in oceans and rivers, stone elsewhere. Weather and time are set by the host.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public class ClientLevel extends Level {
    public static final int SURFACE_Y = 64;

    private final Registry<Biome> biomes;
    private Holder.Reference<Biome> biome;
    private float rainLevel;
    private float thunderLevel;
    private long dayTime = 1000L;
    private long gameTime;

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess);
        this.biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        setBiome(Identifier.withDefaultNamespace("plains"));
    }

    /** Host: a level with the host's biome registry. */
    public static ClientLevel create() {
        RegistryAccess access = new RegistryAccess();
        access.add(Registries.BIOME, Biomes.createRegistry());
        return new ClientLevel(access);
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
    }

    /** Host: the time of day in ticks. */
    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Host: one tick of the level clock. */
    public void tickTime() {
        gameTime++;
        dayTime++;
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

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= SURFACE_Y;
    }
}
