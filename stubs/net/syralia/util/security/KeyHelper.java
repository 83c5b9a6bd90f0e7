// Stand-in for the maker's net.syralia.util.security.KeyHelper, which is not available:
// written from the callers in devconfig, with only the members they use.
// The derivation is HMAC-SHA256 from the JDK, not the maker's own.
package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KeyHelper {

    private static final String ALGORITHM = "HmacSHA256";

    private KeyHelper() {
    }

    /** A 32-byte key derived from key for data (such as a device ID). */
    public static byte[] getStratifiedKey(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " is not available: " + e.getMessage());
        }
    }
}
