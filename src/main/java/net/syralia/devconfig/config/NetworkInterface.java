package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.net.IPAddress;

/**
 * Abstract network interface (ethernet, PPP or wireless).
 */
public abstract class NetworkInterface {
  /**
   * Limit on DNS servers per interface, enforced by addDNSServer and checked again in
   * verifySettings.
   */
  private static final int MAX_DNS_SERVERS = 2;

  private String name;
  private IPAddress ipAddress;
  private IPAddress netMask;
  private IPAddress defaultRouter;
  private List dnsServers;         // List of IPAddress

  public NetworkInterface(String name) {
    this.name = name;
    dnsServers = new ArrayList();
  }

  /**
   * Create an interface with data initialized from NetData
   */
  public NetworkInterface(NetData allNetData, NetDataElement netData) {
    this.name = netData.getPname();
    ipAddress = new IPAddress(netData.getIaddr());
    netMask = new IPAddress(netData.getImask());
    dnsServers = new ArrayList();

    // search for a router as well
    for (Iterator iter = allNetData.iterator(); iter.hasNext();) {
      NetDataElement data = (NetDataElement)iter.next();

      // find a router and grab it
      if (data.getRouter() && defaultRouter == null) {
        defaultRouter = new IPAddress(data.getIaddr());
      }
    }
  }

  /**
   * Create an interface with the correct subclass based on NetDataElement
   * protocol.
   */
  public static NetworkInterface create(NetData allNetData, NetDataElement netData) {
    NetworkInterface networkInterface = null;

    // Protocols not listed below give null, and callers treat null as data some other part
    // handles.
    switch (netData.getLprotoc()) {
    default:
      break;
    case NetDataElement.LPROTOC_ETHERNET:
      networkInterface = new EthernetInterface(allNetData, netData);
      break;
    case NetDataElement.LPROTOC_PPP:
      networkInterface = new PPPInterface(allNetData, netData);
      break;
    case NetDataElement.LPROTOC_WIRELESS:
      networkInterface = new WirelessInterface(allNetData, netData);
      break;
    }

    return networkInterface;
  }

  /** Return the label for a UI */
  public abstract String getLabel();

  /** Also a label for a UI */
  public String getName() { return name; }

  public void setIPAddress(IPAddress ipAddress) { this.ipAddress = ipAddress; }
  public IPAddress getIPAddress() { return ipAddress; }

  public void setNetMask(IPAddress netMask) { this.netMask = netMask; }
  public IPAddress getNetMask() { return netMask; }

  /**
   * @return the most DNS Servers that can be set.
   */
  public int getMaxDNSServers() {
    return MAX_DNS_SERVERS;
  }

  /**
   * Add a DNS Server's IP Address to this interface.
   * @throws IllegalArgumentException if too many DNS servers are added.
   */
  public void addDNSServer(IPAddress ipAddress)
    throws IllegalArgumentException
  {
    // Only one DNS server can be added per call, so size never passes the limit through this
    // method and equality is enough.
    if (dnsServers.size() == MAX_DNS_SERVERS) {
      throw new IllegalArgumentException("Only "+MAX_DNS_SERVERS+" DNS servers"+
                                         " are supported.");
    }

    dnsServers.add(ipAddress);
  }

  /**
   * Delete all DNS Servers from this interface.
   */
  public void deleteDNSServers() {
    dnsServers.clear();
  }

  /**
   * Get the DNS Servers being used by this interface.
   * @return an Iterator of IPAddress, the DNS server addresses.
   */
  public Iterator getDNSServers() {
    return dnsServers.iterator();
  }

  public void setDefaultRouter(IPAddress defaultRouter) {
    this.defaultRouter = defaultRouter;
  }
  public IPAddress getDefaultRouter() { return defaultRouter; }

  /**
   * Return a List of net data elements
   */
  public List getNetDataElements()
    throws Exception
  {
    List elements = new ArrayList();

    // getDefaultRouterNetDataElement reads defaultRouter's bytes, so it is only called when a
    // router is set.
    if (getDefaultRouter() != null) {
      elements.add(getDefaultRouterNetDataElement());
    }
    // The router element, when present, always comes before the DNS elements.
    elements.addAll(getDNSNetDataElements());

    return elements;
  }

  protected NetDataElement setInterfaceNetDataElement(NetDataElement element) {
    // Every interface element is named "loc", while pname carries the interface name.
    element.setName("loc");
    element.setPname(getName());

    IPAddress netmask = getNetMask();
    // An unset mask or address leaves that field of the element as it was.
    if (netmask != null) element.setImask(netmask.getBytes());

    IPAddress ipaddress = getIPAddress();
    if (ipaddress != null) element.setIaddr(ipaddress.getBytes());

    return element;
  }

  private List getDNSNetDataElements() {
    List dnsElements = new ArrayList();
    Iterator dns = dnsServers.iterator();
    int dnsID = 1;        // names start counting at 1

    while (dns.hasNext()) {
      IPAddress dnsAddr = (IPAddress)dns.next();
      NetDataElement dnsElement = new NetDataElement();
      // Names are the interface name plus a 1-based index, so an interface named "if0" with two
      // servers gives "if01" and "if02".
      String dnsName = new StringBuffer().append(name).append(dnsID).toString();
      dnsElement.setName(dnsName);
      dnsElement.setPname(dnsName);
      dnsElement.setIaddr(dnsAddr.getBytes());
      dnsElement.setDnsVer(true);

      dnsElements.add(dnsElement);
      dnsID++;
    }

    return dnsElements;
  }

  public NetDataElement getDefaultRouterNetDataElement() {
    NetDataElement routerElement = new NetDataElement();
    // The router element's name is the interface name plus "g", so "if0" gives "if0g".
    String routerName = new StringBuffer().append(name).append("g").toString();
    routerElement.setName(routerName);
    routerElement.setPname(routerName);
    routerElement.setIaddr(defaultRouter.getBytes());
    routerElement.setRouter(true);

    return routerElement;
  }

  /**
   * Verify that the configuration is complete.
   * null is okay for the name.
   *
   * @throws Exception if something is not valid.
   */
  void verifySettings()
    throws Exception
  {
    if (getIPAddress() == null) {
      throw new Exception("IP address is unset.");
    }
    if (getNetMask() == null) {
      throw new Exception("Net mask is unset.");
    }
    if (getDefaultRouter() == null) {
      throw new Exception("Default router is unset.");
    }
    if (dnsServers.size() > MAX_DNS_SERVERS) {
      throw new Exception("More than " +
                          MAX_DNS_SERVERS+"DNS servers specified.");
    }
  }

  /**
   * Add items to the file system that are additional for this
   * interface.
   */
  void addItemsToFileSys(KFileSystem fileSys)
    throws Exception
  {
    // empty
  }

  /**
   * Reinitialize this interface with information from a file system.
   */
  void readItemsFromFileSys(KFileSystem fileSys)
    throws Exception
  {
    // empty
  }
}
