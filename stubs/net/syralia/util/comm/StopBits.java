// Stand-in for the maker's net.syralia.util.comm.StopBits, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.comm;

/** The number of stop bits after a serial character. */
public class StopBits {

    public static final StopBits SB1 = new StopBits(1);

    private final int bits;

    public StopBits(int bits) {
        this.bits = bits;
    }

    public int intValue() {
        return bits;
    }

    public boolean equals(Object o) {
        return (o instanceof StopBits) && ((StopBits) o).bits == bits;
    }

    public int hashCode() {
        return bits;
    }

    public String toString() {
        return String.valueOf(bits);
    }
}
