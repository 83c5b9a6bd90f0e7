// Stand-in for the maker's net.syralia.protocol.common.DeviceID, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.protocol.common;

import java.util.Arrays;
import java.util.HexFormat;

/** The identifier of a device, as its bytes. */
public class DeviceID {

    private final byte[] id;

    public DeviceID(byte[] id) {
        this.id = (byte[]) id.clone();
    }

    public byte[] getBytes() {
        return (byte[]) id.clone();
    }

    public boolean equals(Object o) {
        return (o instanceof DeviceID) && Arrays.equals(id, ((DeviceID) o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    /** The bytes in hex. */
    public String toString() {
        return HexFormat.of().formatHex(id);
    }
}
