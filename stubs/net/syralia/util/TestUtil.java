// Stand-in for the maker's net.syralia.util.TestUtil, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util;

import java.util.Arrays;
import java.util.Objects;

public final class TestUtil {

    private TestUtil() {
    }

    /** Null-safe equals. */
    public static boolean refEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
