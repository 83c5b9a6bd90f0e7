/*
 * Holds the config format version number and stores it as a four-byte file named "v" in a
 * KFileSystem. New instances start at the value of VERSION_4_2, and TransparentSerialPort compares
 * the stored number against its own threshold to decide which fields a port file carries. Reading
 * from a file system that has no version file throws, and the protected constructor reads the file
 * as soon as it is built.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class Version extends ConfigItem {

  //----------------------------------------------
  // Class variables
  //----------------------------------------------

  private static final String VERSION_FILENAME = "v";
  private static final int VERSION_SIZE = 4;

  private static final int VERSION_3_2 = 2;  // Release 3.2
  private static final int VERSION_3_5 = 3;  // Release 3.5
  private static final int VERSION_4_2 = 4;  // Release 4

  private static final int NEW_VERSION = VERSION_4_2;

  private static final int DEFAULT_VERSION = VERSION_4_2;

  private static final int PRE_FILE_VERSION = 0;


  //----------------------------------------------
  // Instance variables
  //----------------------------------------------

  private int version = NEW_VERSION;

  // Constructors

  public Version() {
    super("Version");
  }

  public Version(final int version) {
    super("Version");
    this.version = version;
  }

  /**
   * The version is read straight away, so construction fails when the file system has no version
   * file.
   */
  protected Version(final KFileSystem fileSys) throws Exception {
    super("Version");
    readItemsFromFileSys(fileSys);
  }

  //----------------------------------------------
  // Methods
  //----------------------------------------------

  public int get() {
    return version;
  }

  public void set(final int version) {
    this.version = version;
  }

  public void addItemsToFileSys(final KFileSystem fileSys) throws Exception {
    final byte[] bytes = new byte[VERSION_SIZE];
    // The value fills four bytes at offset 0, the same width readItemsFromFileSys reads back.
    ByteUtil.setMultiByte(bytes, 0, VERSION_SIZE, version);
    fileSys.putFile(VERSION_FILENAME, bytes);
  }

  public void readItemsFromFileSys(final KFileSystem fileSys) throws Exception {
    final byte[] bytes = fileSys.getFile(VERSION_FILENAME);
    // A missing file is the only case rejected here; any stored number is accepted as is.
    if( bytes == null ) {
      // No version file: release 1 and 2 config files cannot be handled.
      throw new IllegalArgumentException(
        "Release 1 and 2 configuration files no longer supported.");
    }
    version = ByteUtil.getMultiByte(bytes, 0, VERSION_SIZE);
  }

  public boolean equals(final Object object) {
    if( !(object instanceof Version) ) {
      return false;
    }
    final Version thisVersion = this;
    final Version thatVersion = (Version) object;

    // Only the number is compared.
    if( thisVersion.version != thatVersion.version ) {
      return false;
    }
    return true;
  }

  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("Version: ");
    buffer.append(version);
    return buffer.toString();
  }
}
