// Stand-in for the maker's net.syralia.security.KeyMgmt, which is not available.
// The maker's master-key decryption is not available either: this stand-in takes the
// 272 "encrypted" bytes as the hex text of the 136-byte master key.
package net.syralia.security;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public final class KeyMgmt {

    private KeyMgmt() {
    }

    /**
     * @throws IllegalArgumentException if the bytes are not hex text.
     */
    public static byte[] decryptMasterKey(byte[] encrypted) {
        return HexFormat.of().parseHex(new String(encrypted, StandardCharsets.US_ASCII));
    }
}
