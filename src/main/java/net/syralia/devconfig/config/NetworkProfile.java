package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

/**
 * Serialized layout: ID (2 bytes at 0), flags (2 bytes at 2), type (1 byte at 4), then name and
 * comport, each with a one-byte length prefix.
 */
public abstract class NetworkProfile {
  /** The preset ID of a new default profile */
  public static final int DEFAULT_ID = 0xf000;

  /** This appears as a profile choice on the device */
  private static final int DISPLAY_ON_DEVICE_FLAG = 0x8000;

  /** This profile may only be used through a sequence */
  private static final int USE_ONLY_FLAG = 0x4000;

  private static final int ID_INDEX = 0;
  private static final int ID_LENGTH = 2;
  private static final int FLAGS_INDEX = ID_INDEX+ID_LENGTH;
  private static final int FLAGS_LENGTH = 2;
  private static final int TYPE_INDEX = FLAGS_INDEX+FLAGS_LENGTH;
  private static final int TYPE_LENGTH = 1;

  private static final int ONE_BYTE_LENGTH = 0xff;

  public static final int MIN_NAME_LENGTH = 1;
  public static final int MAX_NAME_LENGTH = 16;
  /**
   * A one-byte length prefix caps the comport at 255.
   */
  private static final int MAX_COMPORT_LENGTH = ONE_BYTE_LENGTH;

  /** Modem/PPP profile */
  static final int MODEMPPP_TYPE  = 0x00;

  /** Ethernet profile */
  static final int ETHERNET_TYPE  = 0x01;

  /** 802.11b profile */
  static final int W802DOT11B_TYPE = 0x02;

  /** Sequence of profiles */
  static final int SEQUENCE_TYPE  = 0x80;

  /*
   * Instance data
   */

  /** The profile ID */
  private int id;

  /** The profile appears in the Network profile choice list */
  private boolean displayOnDevice;

  /** The profile may only be used in sequences */
  private boolean useOnly;

  /** One of the above types */
  private int type;

  /** 1 byte length string on device. */
  private String name;

  /** null == no comport */
  private String comport;

  /** The descendents keep track of where the data starts. */
  int typeDataOffset;

  /** The profile pool is added when necessary to get/set data */
  protected ProfilePool profilePool;

  /** Create a new network profile without a name. */
  NetworkProfile() { this((String)null); }

  NetworkProfile(String name) {
    setId(DEFAULT_ID);
    setDisplayOnDevice(true);
    setUseOnly(false);
    setName(name);
  }

  /**
   * Copying goes through the setters so name and comport limits are checked again; typeDataOffset
   * is not copied.
   */
  NetworkProfile(NetworkProfile np) {
    this.setId(np.id);
    this.setDisplayOnDevice(np.displayOnDevice);
    this.setUseOnly(np.useOnly);
    this.setName(np.name);
    this.setType(np.type);
    this.setComport(np.comport);
    this.setProfilePool(np.profilePool);
  }

  /**
   * Create a profile from data in a file system.
   */
  static NetworkProfile create(byte[] data, int version)
    throws Exception
  {
    return create(data, version, null);
  }

  /**
   * Create a profile from data in a file system.
   */
  static NetworkProfile create(byte[] data, int version, ProfilePool pool)
    throws Exception
  {
    NetworkProfile profile = null;
    int type;

    // version 0 data is always a modem/PPP profile
    if (version == 0) {
      // Version 0 data is never inspected for a type byte.
      type = MODEMPPP_TYPE;
    } else {
      type = readType(data);
    }

    switch (type) {
    case MODEMPPP_TYPE:
      profile = new ModemPppProfile();
      break;
    case ETHERNET_TYPE:
      profile = new EthernetProfile();
      break;
    case W802DOT11B_TYPE:
      profile = new W802Dot11BProfile();
      break;
    case SEQUENCE_TYPE:
      profile = new SequenceProfile();
      break;
    default:
      throw new Exception("Profile type "+type+" is unknown.");
    }

    // The pool is set before readFile so a subclass can use it while reading.
    profile.setProfilePool(pool);
    profile.readFile(version, data);

    return profile;
  }

  static int readType(byte[] data) {
    // Reads the raw type byte at offset 4, so data must hold at least 5 bytes.
    return ByteUtil.getMultiByte(data, TYPE_INDEX, TYPE_LENGTH);
  }

  public int getType() { return type; }
  void setType(int type) {
    // Limited to 0..0xff because writeFile stores the type as a single byte.
    if (type < 0 || type > 0xff) {
      throw new IllegalArgumentException("Invalid type.");
    }
    this.type = type;
  }

  public int getId() { return id; }
  public void setId(int id) { this.id = id; }

  public String getName() { return name; }
  public void setName(String name) {
    if ((name != null) && (name.length() > MAX_NAME_LENGTH)) {
      throw new IllegalArgumentException("The name must be at most "+
                                         MAX_NAME_LENGTH+" characters.");
    }
    // An empty name is rejected, so null is the only way to mean "no name".
    if ((name != null) && (name.length() < MIN_NAME_LENGTH)) {
      throw new IllegalArgumentException("The name must be at least "+
                                         MIN_NAME_LENGTH+" character.");
    }
    this.name = name;
  }

  public String getComport() { return comport; }
  public void setComport(String comport) {
    if ((comport != null) && (comport.length() > MAX_COMPORT_LENGTH)) {
      throw new IllegalArgumentException("Comport too long.");
    }
    this.comport = comport;
  }

  public boolean isDisplayOnDevice() { return displayOnDevice; }
  public void setDisplayOnDevice(boolean displayOnDevice) {
    this.displayOnDevice = displayOnDevice;
  }

  public boolean isUseOnly() { return useOnly; }
  public void setUseOnly(boolean useOnly) {
    this.useOnly = useOnly;
  }

  byte[] writeFile(int version)
    throws Exception
  {
    verifySettings();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // ID & flags
    ByteUtil.writeMultiByte(baos, ID_LENGTH, id);

    int flags = 0;
    // Both flags set gives 0xC000, display only gives 0x8000, and neither gives 0.
    flags |= (displayOnDevice ? DISPLAY_ON_DEVICE_FLAG : 0);
    flags |= (useOnly ? USE_ONLY_FLAG : 0);
    ByteUtil.writeMultiByte(baos, FLAGS_LENGTH, flags);

    // type
    baos.write(type);

    // name (1)
    Util.writeString(baos, 1, name);

    // comport (1)
    Util.writeString(baos, 1, comport);

    return baos.toByteArray();
  }

  /**
   * Each profile must verify its own settings.
   * The network profile checks the name not equal to null.
   */
  public void verifySettings()
    throws Exception
  {
    if (name == null) {
      throw new Exception("No name specified.");
    }
  }

  void readFile(int version, byte[] data)
    throws Exception
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    // Counts the bytes consumed so subclasses know where their type data begins.
    typeDataOffset = 0;

    // ID & flags
    byte[] bytes = new byte[ID_LENGTH];
    bais.read(bytes);
    typeDataOffset += bytes.length;
    setId(ByteUtil.getMultiByte(bytes, 0, ID_LENGTH));

    bytes = new byte[FLAGS_LENGTH];
    bais.read(bytes);
    typeDataOffset += bytes.length;
    int flags = ByteUtil.getMultiByte(bytes, 0, FLAGS_LENGTH);
    setDisplayOnDevice((flags & DISPLAY_ON_DEVICE_FLAG) != 0);
    setUseOnly((flags & USE_ONLY_FLAG) != 0);

    // type
    type = bais.read();
    // The type is stored without going through setType.
    typeDataOffset += 1;

    // name (1)
    String name  = Util.readString(bais, 1);
    // Adds one length byte plus the encoded name, so "Home" with an empty comport ends at
    // 2+2+1+5+1 = 11.
    typeDataOffset += name.getBytes().length+1;
    // Stored empty strings become null, which setName accepts where "" would be rejected.
    if (name.length() == 0) name = null;
    setName(name);

    // comport (1)
    String comport = Util.readString(bais, 1);
    typeDataOffset += comport.getBytes().length+1;
    if (comport.length() == 0) comport = null;
    setComport(comport);

    // done
  }

  /** Set the profile pool that this profile belongs to */
  void setProfilePool(ProfilePool pool) {
    profilePool = pool;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("ID: ");
    sb.append(id);
    sb.append("\n");

    sb.append("Flags:\n");
    sb.append("    Display on device: ");
    sb.append(displayOnDevice);
    sb.append("\n");

    sb.append("    Use only: ");
    sb.append(useOnly);
    sb.append("\n");

    sb.append("Type: ");
    switch (type) {
    default:
      sb.append("Unknown type ");
      sb.append(type);
      break;
    case MODEMPPP_TYPE:
      sb.append("Modem/PPP");
      break;
    case ETHERNET_TYPE:
      sb.append("Ethernet");
      break;
    case W802DOT11B_TYPE:
      sb.append("802.11b");
      break;
    case SEQUENCE_TYPE:
      sb.append("sequence");
      break;
    }
    sb.append("\n");

    sb.append("Name: ");
    sb.append(name);
    sb.append("\n");

    sb.append("Comport: ");
    sb.append(comport);
    sb.append("\n");

    return sb.toString();
  }

  /**
   * profilePool and typeDataOffset take no part in equality.
   */
  public boolean equals(Object oo) {
    if (!(oo instanceof NetworkProfile)) {
      return false;
    }
    NetworkProfile o = (NetworkProfile)oo;

    if (this.id != o.id) {
      return false;
    }
    if (this.displayOnDevice != o.displayOnDevice) {
      return false;
    }
    if (this.useOnly != o.useOnly) {
      return false;
    }
    if (this.type != o.type) {
      return false;
    }
    if (!TestUtil.refEquals(this.name, o.name)) {
      return false;
    }
    if (!TestUtil.refEquals(this.comport, o.comport)) {
      return false;
    }

    return true;
  }
}
