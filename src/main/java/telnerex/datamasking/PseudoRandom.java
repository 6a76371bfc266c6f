package telnerex.datamasking;

import java.util.Random;

/**
 * Source of the random draws used for masking. A repeatable source starts from a fixed seed, so
 * the same sequence of draws comes out on every run; otherwise the seed differs per instance.
 */
public class PseudoRandom {
    private static final long FIXED_SEED = 20121005L;
    private final Random random;

    public PseudoRandom(boolean repeatable) {
        random = repeatable ? new Random(FIXED_SEED) : new Random();
    }

    /** A draw uniformly distributed in [0, 1). */
    public double uniform() {
        return random.nextDouble();
    }
}
