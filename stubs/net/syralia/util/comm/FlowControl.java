// Stand-in for the maker's net.syralia.util.comm.FlowControl, which is not available.
package net.syralia.util.comm;

/** Serial port flow control. */
public enum FlowControl {
    NONE, SOFTWARE, HARDWARE
}
