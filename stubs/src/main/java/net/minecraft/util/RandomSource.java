// Stand-in of Minecraft's RandomSource (not the real game), over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create() {
        // Seeds from System.nanoTime alone, unlike the game, which also mixes in a changing
        // counter.
        return new RandomSource(System.nanoTime());
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public int nextInt(int origin, int bound) {
        return origin + random.nextInt(bound - origin);
    }

    public int nextIntBetweenInclusive(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public long nextLong() {
        return random.nextLong();
    }
}
