// Stand-in for the maker's net.syralia.util.comm.DataBits, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.comm;

/** The number of data bits in a serial character. */
public class DataBits {

    public static final DataBits DB8 = new DataBits(8);

    private final int bits;

    public DataBits(int bits) {
        this.bits = bits;
    }

    public int intValue() {
        return bits;
    }

    public boolean equals(Object o) {
        return (o instanceof DataBits) && ((DataBits) o).bits == bits;
    }

    public int hashCode() {
        return bits;
    }

    public String toString() {
        return String.valueOf(bits);
    }
}
