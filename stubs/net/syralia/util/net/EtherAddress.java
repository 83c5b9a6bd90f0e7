// Stand-in for the maker's net.syralia.util.net.EtherAddress, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.net;

import java.util.Arrays;
import java.util.HexFormat;

/** A six-byte Ethernet MAC address. */
public class EtherAddress {

    private static final int LENGTH = 6;

    private final byte[] address;

    public EtherAddress(byte[] six) {
        if (six.length != LENGTH) {
            throw new IllegalArgumentException("An Ethernet address is " + LENGTH + " bytes.");
        }
        address = (byte[]) six.clone();
    }

    public byte[] getBytes() {
        return (byte[]) address.clone();
    }

    public boolean equals(Object o) {
        return (o instanceof EtherAddress) && Arrays.equals(address, ((EtherAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    /** Such as 00:11:22:33:44:55. */
    public String toString() {
        return HexFormat.ofDelimiter(":").formatHex(address);
    }
}
