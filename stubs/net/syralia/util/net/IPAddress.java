// Stand-in for the maker's net.syralia.util.net.IPAddress, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.net;

import java.util.Arrays;

/** An IPv4 address. */
public class IPAddress {

    private static final int LENGTH = 4;

    private final byte[] address = new byte[LENGTH];

    /** Parses a dotted quad such as "192.0.2.1". */
    public IPAddress(String dotted) {
        String[] parts = dotted.split("\\.", -1);
        if (parts.length != LENGTH) {
            throw new IllegalArgumentException("Not a dotted quad: \"" + dotted + "\".");
        }
        for (int i = 0; i < LENGTH; i++) {
            int part;
            try {
                part = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a dotted quad: \"" + dotted + "\".");
            }
            if (part < 0 || part > 0xff) {
                throw new IllegalArgumentException("Not a dotted quad: \"" + dotted + "\".");
            }
            address[i] = (byte) part;
        }
    }

    public IPAddress(byte[] four) {
        this(four, 0);
    }

    /** The address in the four bytes of b starting at off. */
    public IPAddress(byte[] b, int off) {
        System.arraycopy(b, off, address, 0, LENGTH);
    }

    public byte[] getBytes() {
        return (byte[]) address.clone();
    }

    /** Copies the four bytes into dst at off. */
    public void getBytes(byte[] dst, int off) {
        System.arraycopy(address, 0, dst, off, LENGTH);
    }

    public boolean equals(Object o) {
        return (o instanceof IPAddress) && Arrays.equals(address, ((IPAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < LENGTH; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(address[i] & 0xff);
        }
        return sb.toString();
    }
}
