/*
 * Keeps transparent serial port settings keyed by port number and stores each one as its own file
 * in a KFileSystem. Every get, set and unset checks the number against the range 0 to maxPort.
 * addItemsToFileSys writes each stored port under the name "ts-" plus its number in the current
 * version's format. readItemsFromFileSys clears the map, then probes "ts-0" up to "ts-" plus
 * maxPort, so maxPort must be set before reading and files above it are not loaded. Both setPort
 * and the read loop stamp the port number onto the port object.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.StringUtil;

public class TransparentSerial extends ConfigItem {

  //----------------------------------------------
  // Class variables
  //----------------------------------------------

  private static final String FILENAME_PREFIX = "ts-";
  private static final int MIN_PORT = 0;
  private static final int DEFAULT_MAX_PORT = 10;

  //----------------------------------------------
  // Instance variables
  //----------------------------------------------

  private Map ports = new HashMap();
  /**
   * Inclusive upper bound: the default of 10 allows the eleven ports 0 through 10.
   */
  private int maxPort = DEFAULT_MAX_PORT;

  // Constructors

  public TransparentSerial() {
    super("TransparentSerial");
  }

  //----------------------------------------------
  // Methods
  //----------------------------------------------

  public TransparentSerialPort getPort(final int portNum) {
    validatePortNumber(portNum);
    // Returns null for a valid number that has no port set.
    return (TransparentSerialPort) ports.get(new Integer(portNum));
  }

  public void setPort(final int portNum, final TransparentSerialPort port) {
    validatePortNumber(portNum);
    if( port == null ) {
      throw new NullPointerException("TransparentSerialPort is null.");
    }
    ports.put(new Integer(portNum), port);
	// The caller's object is stored as is and given its slot number, so later changes to it show
	// up in this map.
	port.setPortNum(portNum);
  }

  public void unsetPort(final int portNum) {
    validatePortNumber(portNum);
    // Removing a number that has no port is a no-op.
    ports.remove(new Integer(portNum));
  }

  public void setMaxPort(final int maxPort) {
    // Only get, set, unset and the read loop use this limit; entries already stored above a
    // lowered limit stay in the map.
    this.maxPort = maxPort;
  }

  public int getMaxPort() {
    return maxPort;
  }

  private void validatePortNumber(final int portNum) {
    // With maxPort 10, both 0 and 10 pass, while -1 and 11 throw.
    if( portNum < MIN_PORT || portNum > maxPort ) {
      throw new IllegalArgumentException("Bad port number.");
    }
  }

  void addItemsToFileSys(final KFileSystem fileSys) throws Exception {
    final Iterator iter = ports.entrySet().iterator();
    while( iter.hasNext() ) {
      final Map.Entry entry = (Map.Entry) iter.next();
      final int portNum = ((Integer)entry.getKey()).intValue();
      final TransparentSerialPort port = (TransparentSerialPort) entry.getValue();
      // Port 3, for example, is stored under "ts-3".
      fileSys.putFile(FILENAME_PREFIX + portNum, port.writeFile(version.get()));
    }
  }

  void readItemsFromFileSys(final KFileSystem fileSys) throws Exception {
    ports.clear();
    // The map is cleared first so ports without a file do not linger; the loop bound is inclusive,
    // matching validatePortNumber.
    for( int i = 0 ; i <= maxPort ; i++ ) {
      final byte[] fileData = fileSys.getFile(FILENAME_PREFIX + i);
      if( fileData != null ) {
        TransparentSerialPort port = new TransparentSerialPort();
        // The version file is read from the same file system for each port found, and a missing
        // version file makes this throw.
        port.readFile((new Version(fileSys)).get(), fileData);
        ports.put(new Integer(i), port);
        port.setPortNum(i);
      }
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Max port: ");
    buffer.append(maxPort);
    buffer.append("\nPorts: ");
    Iterator iter = ports.entrySet().iterator();
    while( iter.hasNext() ) {
      Map.Entry entry = (Map.Entry) iter.next();
      int portNum = ((Integer)entry.getKey()).intValue();
      TransparentSerialPort port = (TransparentSerialPort) entry.getValue();
      buffer.append("\nPort #");
      buffer.append(portNum);
      buffer.append("\n");
      buffer.append( StringUtil.wrapLines(port.toString(), Integer.MAX_VALUE, "    ") );
    }
    return buffer.toString();
  }

  public boolean equals(final Object object) {
    if( !(object instanceof TransparentSerial) ) {
      return false;
	}
	final TransparentSerial thisTransparentSerial = this;
	final TransparentSerial thatTransparentSerial = (TransparentSerial) object;

    if( thisTransparentSerial.maxPort != thatTransparentSerial.maxPort ) {
	  return false;
	}
    // Map equality compares ports with TransparentSerialPort.equals, which ignores portNum.
    if( ! thisTransparentSerial.ports.equals(thatTransparentSerial.ports) ) {
	  return false;
	}
    return true;
  }

}
