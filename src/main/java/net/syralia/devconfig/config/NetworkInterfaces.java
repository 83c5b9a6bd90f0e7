package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.devconfig.fs.KFileNameTooLongException;
import net.syralia.devconfig.fs.KFileSystem;

/** Network interfaces */
public class NetworkInterfaces extends ConfigItem {
  private static final int NETDATA_VERSION = 0;

  private static final String NETDATA_FILENAME = "netdata";
  private static final String NETDATADATA_FILENAME = "netdatadata";

  /** The complicated parts of this config item: the interfaces. */
  private Map interfaces;

  /** The interfaces that will be enabled in the config data. */
  private Set enabled;

  /**
   * Builds one of each interface type, keyed by its label, with only ethernet enabled.
   */
  public NetworkInterfaces() {
    super("Network Interfaces");

    // add all the interface types to the map
    interfaces = new HashMap();
    enabled = new HashSet();
    NetworkInterface networkInterface;

    networkInterface = new PPPInterface();
    // Labels must differ or a later put replaces an earlier interface.
    interfaces.put(networkInterface.getLabel(), networkInterface);

    networkInterface = new EthernetInterface();
    interfaces.put(networkInterface.getLabel(), networkInterface);

    // only ethernet enabled
    enabled.add(networkInterface.getLabel());

    networkInterface = new WirelessInterface();
    interfaces.put(networkInterface.getLabel(), networkInterface);
  }

  /**
   * Create the interfaces from the data in a file system.
   */
  protected NetworkInterfaces(KFileSystem fileSys)
    throws Exception
  {
    super("Network Interfaces");

    // Both collections start empty and are filled only from the file system, so every interface
    // read is also enabled.
    interfaces = new HashMap();
    enabled = new HashSet();
    readItemsFromFileSys(fileSys);
  }

  public Iterator iterator() {
    return interfaces.values().iterator();
  }

  public NetworkInterface getNetworkInterface(String label) {
    return (NetworkInterface)interfaces.get(label);
  }

  public boolean isEnabled(String label) {
    return enabled.contains(label);
  }

  /**
   * Only labels already in the map can be enabled, so every enabled label always resolves to an
   * interface.
   */
  public void setEnabled(String label, boolean enable) {
    // make sure something is being enabled
    if (interfaces.containsKey(label)) {
      if (enable) {
        enabled.add(label);
      } else {
        enabled.remove(label);
      }
    } else {
      throw new IllegalArgumentException(label+" is not a "+
                                         "NetworkIterface label.");
    }
  }

  /**
   * add the netdata and netdata data files to the file system.
   */
  public void addItemsToFileSys(KFileSystem fileSys)
    throws Exception
  {
    // only care about version 0
    if (version.get() != NETDATA_VERSION) {
      // For any version other than NETDATA_VERSION nothing is verified or written.
      return;
    }

    verifySettings();
    NetData netData = new NetData();

    // which ones in the map are enabled, gather netdata
    Iterator enIter = enabled.iterator();
    // HashSet order is unspecified, so the order of elements in the netdata files can vary between
    // runs.
    while (enIter.hasNext()) {
      String enLabel = (String)enIter.next();
      NetworkInterface netIf = (NetworkInterface)interfaces.get(enLabel);
      netData.addAll(netIf.getNetDataElements());
    }

    // add the files to the file system
    try {
      // Both files are put before any per-interface items, so a failure in an interface's
      // addItemsToFileSys leaves these two files already in the file system.
      fileSys.putFile(NETDATA_FILENAME, netData.getArrayFile());
      fileSys.putFile(NETDATADATA_FILENAME, netData.getDataFile());
    } catch (KFileNameTooLongException fileTooLong) {
      // Both file names are fixed constants.
      throw new Exception("Internal error: file names should not have been "+
                          "too long.");
    }

    // add items to file system for each interface
    enIter = enabled.iterator();
    while (enIter.hasNext()) {
      String enLabel = (String)enIter.next();
      NetworkInterface netIf = (NetworkInterface)interfaces.get(enLabel);
      netIf.addItemsToFileSys(fileSys);
    }
  }

  /**
   * Read the netdata and netdatadata files from the file system.
   */
  void readItemsFromFileSys(KFileSystem fileSys)
    throws Exception
  {
    // only care about version 0
    if (version.get() != NETDATA_VERSION) {
      // A non-zero version leaves the maps empty, and a later addItemsToFileSys at that version
      // writes nothing.
      return;
    }

    // Both files are required, and either one missing throws before any interface is created.
    byte[] netData = fileSys.getFile(NETDATA_FILENAME);
    if (netData == null) {
      throw new Exception("Couldn't read "+NETDATA_FILENAME+" from "+
                          "file system.");
    }
    byte[] dataData = fileSys.getFile(NETDATADATA_FILENAME);
    if (dataData == null) {
      throw new Exception("Couldn't read "+NETDATADATA_FILENAME+" from "+
                          "file system.");
    }

    NetData allNetData = new NetData(netData, dataData);

    for (Iterator iter = allNetData.iterator(); iter.hasNext();) {
      NetDataElement nde = (NetDataElement)iter.next();
      NetworkInterface network = NetworkInterface.create(allNetData, nde);

      // if it's null, it's something other interfaces deal with
      if (network != null) {
        // The interface reads its own extra items before it is stored.
        network.readItemsFromFileSys(fileSys);

        // add it to the map because it's enabled
        interfaces.put(network.getLabel(), network);
        enabled.add(network.getLabel());
      }
    }
  }

  /** Verify settings for all of the interfaces */
  private void verifySettings()
    throws Exception
  {
    // The map is empty when the file system held no element of a known protocol.
    if (interfaces.isEmpty())
      throw new Exception("At least one interface must exist.");

    Iterator interIter = interfaces.values().iterator();
    while (interIter.hasNext()) {
      NetworkInterface networkInterface = (NetworkInterface)interIter.next();
      try {
        networkInterface.verifySettings();
      } catch (Exception e) {
        // the problem is described but not reported
        StringBuffer sb = new StringBuffer();
        sb.append("Problem with interface ")
          .append(networkInterface.getName())
          .append(": ")
          .append(e.getMessage());
      }
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("// Network Interfaces are only used in Version 0 Configuration Files\n");
    sb.append("Enabled: ");
    sb.append(enabled);

    // HashMap order is unspecified, so interfaces can appear in any order.
    Iterator mapIter = interfaces.entrySet().iterator();
    while (mapIter.hasNext()) {
      Map.Entry entry = (Map.Entry)mapIter.next();
      String label = (String)entry.getKey();
      NetworkInterface network = (NetworkInterface)entry.getValue();

      sb.append("\n");
      sb.append(label);
      sb.append(" (");
      if (enabled.contains(label)) {
        sb.append("enabled");
      } else {
        sb.append("disabled");
      }
      sb.append(") ");
      sb.append(network.toString());
    }

    return sb.toString();
  }
}
