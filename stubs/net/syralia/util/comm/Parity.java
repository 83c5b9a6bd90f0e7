// Stand-in for the maker's net.syralia.util.comm.Parity, which is not available.
package net.syralia.util.comm;

/** Serial port parity. */
public enum Parity {
    NONE, EVEN, ODD, MARK, SPACE
}
