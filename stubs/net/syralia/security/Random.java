// Stand-in for the maker's net.syralia.security.Random, which is not available:
// written from the callers in devconfig, with only the members they use.
// One process-wide generator (the JDK's SHA1PRNG) that must be seeded before use.
package net.syralia.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Random {

    private static SecureRandom generator;

    private Random() {
    }

    /** A seed of key quality from the given randomness (its SHA-256 digest). */
    public static byte[] genKseed(byte[] randomness) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(randomness);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available.");
        }
    }

    /**
     * Seeds the process-wide generator with kseed and, if not null, more;
     * once seeded, a further seed adds to the generator's state.
     */
    public static synchronized void seedSr(byte[] kseed, byte[] more) {
        if (generator == null) {
            try {
                generator = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA1PRNG is not available.");
            }
        }
        generator.setSeed(kseed);
        if (more != null) {
            generator.setSeed(more);
        }
    }

    /**
     * @throws IllegalStateException if the generator was never seeded.
     */
    public static synchronized void nextBytes(byte[] bytes) {
        if (generator == null) {
            throw new IllegalStateException("The random generator has not been seeded.");
        }
        generator.nextBytes(bytes);
    }
}
