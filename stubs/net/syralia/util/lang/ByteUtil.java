// Stand-in for the maker's net.syralia.util.lang.ByteUtil, which is not available:
// written from the callers in devconfig, with only the members they use.
package net.syralia.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;

public final class ByteUtil {

    private static final int DUMP_BYTES_PER_LINE = 16;

    private ByteUtil() {
    }

    /** Unsigned big-endian value of 1 to 4 bytes. */
    public static int getMultiByte(byte[] b, int off, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }

    /** Unsigned little-endian value of 1 to 4 bytes. */
    public static int getMultiByteL(byte[] b, int off, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (b[off + i] & 0xff);
        }
        return value;
    }

    /** Stores the low len bytes of value, big-endian. */
    public static void setMultiByte(byte[] b, int off, int len, int value) {
        for (int i = len - 1; i >= 0; i--) {
            b[off + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** Stores the low len bytes of value, little-endian. */
    public static void setMultiByteL(byte[] b, int off, int len, int value) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void writeMultiByte(OutputStream out, int len, int value)
    throws IOException {
        byte[] b = new byte[len];
        setMultiByte(b, 0, len, value);
        out.write(b);
    }

    public static void writeMultiByteL(ByteArrayOutputStream out, int len, int value) {
        byte[] b = new byte[len];
        setMultiByteL(b, 0, len, value);
        out.write(b, 0, len);
    }

    /** The NUL-terminated text starting at off (or running to the end). */
    public static String getString(byte[] data, int off) {
        int end = off;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, off, end - off);
    }

    /** Writes the text followed by a NUL. */
    public static void writeString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes();
        out.write(b, 0, b.length);
        out.write(0);
    }

    /** Cuts data into records of size bytes. */
    public static byte[][] getArray(byte[] data, int size) {
        if (data.length % size != 0) {
            throw new IllegalArgumentException("Data length " + data.length +
                " is not a multiple of the record size " + size + ".");
        }
        byte[][] records = new byte[data.length / size][size];
        for (int r = 0; r < records.length; r++) {
            System.arraycopy(data, r * size, records[r], 0, size);
        }
        return records;
    }

    /** Hex dump, DUMP_BYTES_PER_LINE bytes a line. */
    public static String dump(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i += DUMP_BYTES_PER_LINE) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(HexFormat.ofDelimiter(" ").formatHex(b, i, Math.min(b.length, i + DUMP_BYTES_PER_LINE)));
        }
        return sb.toString();
    }
}
