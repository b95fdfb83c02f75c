// Stand-in for Minecraft's RandomSource, written for this project's callers: a source of random
// numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Minecraft seeds this from its own unique-seed generator, and its create(seed) gives a legacy
     * random source rather than a wrapped java.util.Random.
     */
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }
        };
    }

    float nextFloat();

    double nextDouble();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    double nextGaussian();

    void setSeed(long seed);

    /** A value around {@code center}, at most {@code spread} away, more often near the centre. */
    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }
}
