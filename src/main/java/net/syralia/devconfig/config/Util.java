package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

/**
 * Contains some utility methods for reading and writing config data.
 */

class Util {

  //----------------------------------------------
  // Class variables
  //----------------------------------------------

  private static final IPAddress ALL_ZEROS_IP_ADDRESS = new IPAddress("0.0.0.0");

  /**
   * The largest byte count a 1-byte length prefix can hold.
   */
  public static final int MAX_ONE_BYTE_STRING_LENGTH = 0xff;
  public static final int BOOLEAN_LENGTH = 1;

  //----------------------------------------------
  // Private constructor
  //----------------------------------------------

  private Util() {
  }



  //----------------------------------------------
  // Methods
  //----------------------------------------------

  /**
   * Converts a string into a byte array where the first <i>length</i> bytes
   * define the length of the string and the remaining bytes contain the string.
   * @param length  the number of bytes used to represent the size of string.
   */
  public static byte[] putString(final int length, final String string) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeString(bytes, length, string);
    }
    catch( IOException exception ) {
      // Should never happen, ByteArrayOutputStream does not throw exceptions.
      throw new Error();
    }
    return bytes.toByteArray();
  }

  public static void writeString(
    final OutputStream outstream, int length, final String string
  ) throws IOException {
    // The length prefix is 1 to 4 bytes wide.
    if( length < 1 || length > 4 ) {
      throw new IllegalArgumentException("Length must be between 1 and 4 inclusive.");
    }
	if( string == null ) {
      // A null string is written as length zero, so it reads back as an empty string, not null.
      outstream.write(new byte[length]);
	} else {
      // Uses the platform default charset. The prefix counts bytes, not characters.
      final byte[] stringBytes = string.getBytes();
      final int stringLength = stringBytes.length;
      // The shift must be on a long: as an int, 1<<32 is 1 and would reject every non-empty
      // string. With a 1-byte prefix the limit is 255 bytes, so 256 bytes throws.
      if( stringLength >= 1L<<(8*length) ) {
        throw new IllegalArgumentException("String too long (" + stringLength + ").");
      }
      ByteUtil.writeMultiByte(outstream, length, stringLength);
      outstream.write(stringBytes);
	}
  }

  /**
   * Converts a byte array into a string where the first <i>length</i> bytes
   * define the length of the string and the remaining bytes contain the string.
   * @param length  the number of bytes used to represent the size of string.
   */
  public static String getString(final byte[] bytes, final int length) throws Exception {
    final ByteArrayInputStream instream = new ByteArrayInputStream(bytes);
    try {
      return readString(instream, length);
    }
    catch( IOException exception ) {
      // Only the message is carried over into the new Exception.
      throw new Exception(exception.getMessage());
    }
  }

  public static String readString(final InputStream instream, final int length)
    throws IOException
  {
    if( length < 1 || length > 4 ) {
      throw new IllegalArgumentException("Length must be between 1 and 4 inclusive.");
    }
    final byte[] countArray = new byte[length];
    // A single read must fill the whole prefix. Anything shorter is treated as missing data.
    final int countRead = instream.read(countArray);
    if( countRead != countArray.length ) {
      throw new ProtocolException("Not enough data to read length.");
    }
    final int stringLength = ByteUtil.getMultiByte(countArray, 0, length);
    // Checked before the decoded value is used to size the buffer.
    if( stringLength < 0 ) {
      throw new ProtocolException("Invalid string length (" + stringLength + ").");
    }
    final ByteArrayOutputStream stringBytes = new ByteArrayOutputStream();
    // Capped at 4096 bytes, so a large declared length does not allocate memory up front. Memory
    // grows only as bytes actually arrive.
    final byte[] buffer = new byte[Math.min(stringLength, 4096)];
    int remaining = stringLength;
    while( remaining > 0 ) {
      final int stringRead = instream.read(buffer, 0, Math.min(buffer.length, remaining));
      // read returns -1 at end of stream. Stopping short of the declared length is a protocol
      // error.
      if( stringRead <= 0 ) {
        throw new ProtocolException("Not enough data to read string.");
      }
      stringBytes.write(buffer, 0, stringRead);
      remaining -= stringRead;
    }
    // Decodes with the default charset, matching writeString.
    return new String(stringBytes.toByteArray());
  }

  /**
   * Converts a Java boolean to a config boolean and stores the
   * boolean in <i>bytes[index]</i>.
   */
  public static void setBoolean(final byte[] bytes, final int index, final boolean bool) {
    if( bool ) {
      bytes[index] = 1;
    }
    else {
      bytes[index] = 0;
    }
  }

  public static void writeBoolean(final OutputStream outstream, final boolean value)
    throws IOException
  {
    if( value ) {
      outstream.write(1);
    }
    else {
      outstream.write(0);
    }
  }

  /**
   * Reads the boolean from <i>bytes[index]</i> and returns a Java boolean.
   */
  public static boolean getBoolean(final byte[] bytes, final int index) throws Exception {
    // Only 0 and 1 are accepted. Any other byte throws ProtocolException.
    if( bytes[index] == 1 ) {
      return true;
    }
    else if( bytes[index] == 0 ) {
      return false;
    }
    throw new ProtocolException("Unexpected boolean value of " + bytes[index] + ".");
  }

  public static boolean readBoolean(final InputStream instream) throws Exception {
    final int value = instream.read();
    // read returns -1 at end of stream.
    if( value == -1 ) {
      throw new EOFException();
    }
    else if( value == 1 ) {
      return true;
    }
    else if( value == 0 ) {
      return false;
    }
    throw new ProtocolException("Unexpected boolean value of " + value + ".");
  }

  /**
   * If the value is null, it is saved as all zeros.
   */
  public static void writeIPAddress(
    final OutputStream outstream, IPAddress address
  ) throws Exception {
    if( address == null ) {
      address = ALL_ZEROS_IP_ADDRESS;
    }
    outstream.write(address.getBytes());
  }

  /**
   * If the value read in is all zeros, a null value is loaded.
   */
  public static IPAddress readIPAddress(final InputStream instream) throws Exception {
    final byte[] ipArray = new byte[4];
    // A single read must return all 4 bytes.
    if( instream.read(ipArray) != ipArray.length ) {
      throw new EOFException();
    }
    IPAddress address = new IPAddress(ipArray);
    if( address.equals(ALL_ZEROS_IP_ADDRESS) ) {
      address = null;
    }
    return address;
  }

}
