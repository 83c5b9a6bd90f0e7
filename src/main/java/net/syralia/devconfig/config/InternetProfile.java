/*
 * Holds the IP settings shared by Internet-connected network profiles: the DHCP flag, static
 * address, netmask, gateway and DNS, a firewall mode, an HTTP proxy, up to four static routes and
 * an authentication method. writeFile appends these after the superclass's bytes, and readFile
 * consumes them in the same order. Both gate fields on the config version: the firewall byte needs
 * version 2 or higher, and persistence, routes and authentication need version 4 or higher.
 * readFile starts at the typeDataOffset left by the superclass and moves it to the end of this
 * section, so a subclass reader can continue from there. equals and the copy constructor cover the
 * same fields.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

/**
 * Base class for any profile that uses the Internet.
 * Any profile that connects to the Internet is an instance of this class.
 * 
 */
public abstract class InternetProfile extends NetworkProfile {
    /**
     * Used until a port is set; setProxyPort also accepts -1, meaning no port.
     */
    private static final int DEFAULT_HTTP_PROXY_PORT = 80;
    private static final int DEFAULT_FIREWALL_SETTING = 0;
    private static final boolean DEFAULT_PERSISTENT_CONNECTION = false;
    /**
     * Versions below 2 carry no firewall byte, so readFile falls back to DEFAULT_FIREWALL_SETTING
     * for them.
     */
    private static final int VERSION_WITH_FIREWALL = 2;
    /**
     * From this version on, the persistent-connection flag, the route table and the authentication
     * byte follow the proxy port in the file.
     */
    private static final int VERSION_4 = 4; 
    /**
     * Sizes the routes array and caps the route count accepted by readFile; the count itself is
     * stored in a single byte.
     */
    private static final int MAX_STATIC_ROUTES = 4;
    private boolean dynamicInfo;
    private IPAddress address;
    private IPAddress netmask;
    private IPAddress gateway;
    private IPAddress primaryDns;
    private IPAddress secondaryDns;
    /**
     * Mode code stored in one byte; toString names the values 0 through 4 and labels anything else
     * as illegal.
     */
    private int firewall;
    private Host httpProxyHost;
    /**
     * -1 means no port; toString then prints the proxy host without a port.
     */
    private int httpProxyPort;
    private boolean httpPersistentConnection;
    /**
     * Number of leading slots in routes that are in use; readFile, toString, equals and the copy
     * constructor look only at slots below this count.
     */
    private int numRoutes;
    /**
     * Both constructors allocate MAX_STATIC_ROUTES entries up front, so routes are changed by
     * filling slots rather than by replacing the array.
     */
    private SRoute[] routes;
    /**
     * 0 means none; toString lists authentication only when this is above 0.
     */
    private int authMethod;
    
    /**
     * No-arg constructor
     */
    public InternetProfile() {
        // Runs after the implicit superclass constructor and sets this class's fields to their
        // defaults.
        init();
    }

    /**
     * Creates a profile with the given name.
     * @param name the profile's name
     */
    public InternetProfile(String name) {
        super(name);
        init();
    }

    /**
     * Defaults are DHCP with no static addresses, firewall mode 0, proxy port 80, non-persistent
     * connections, four empty route slots and no authentication.
     */
    private void init() {
        dynamicInfo = true;
        address = null;
        netmask = null;
        gateway = null;
        primaryDns = null;
        secondaryDns = null;
        
        firewall = DEFAULT_FIREWALL_SETTING;
        httpProxyHost = null;
        httpProxyPort = DEFAULT_HTTP_PROXY_PORT;
        httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;
        
        // Initialize static routes.
        numRoutes = 0;
        routes = new SRoute[MAX_STATIC_ROUTES];
        for (int i = 0; i < MAX_STATIC_ROUTES; i++) {
            routes[i] = new SRoute();
        }
        
        // Default authentication is "None"
        authMethod = 0;
    }
    
    /**
     * Constructs a copy of another Internet profile.
     * 
     * @param src the profile to copy
     */
    public InternetProfile(InternetProfile src) {
        super(src);
        
        dynamicInfo = src.dynamicInfo;
        // The address, DNS and proxy-host objects are shared with src by reference, not
        // duplicated.
        address = src.address;
        netmask = src.netmask;
        gateway = src.gateway;
        primaryDns = src.primaryDns;
        secondaryDns = src.secondaryDns;
        firewall = src.firewall;
        
        httpProxyHost = src.httpProxyHost;
        httpProxyPort = src.httpProxyPort;
        httpPersistentConnection = src.httpPersistentConnection;
  
        numRoutes = src.numRoutes;
        // The route slots are new SRoute objects, so changes to the copy's routes leave src
        // untouched; only the first numRoutes slots take src's values.
        routes = new SRoute[MAX_STATIC_ROUTES];
        for (int i = 0; i < MAX_STATIC_ROUTES; i++) {
            routes[i] = new SRoute();
        }
        for (int i = 0; i < numRoutes; i++) {
            routes[i].setRoute(src.routes[i].getRoute());
        }
        
        authMethod = src.authMethod;
    }

    public boolean isDynamicInfo() {
        return dynamicInfo;
    }

    public void setDynamicInfo(boolean dynamicInfo) {
        this.dynamicInfo = dynamicInfo;
    }

    public IPAddress getAddress() {
        return address;
    }

    public void setAddress(IPAddress address) {
        this.address = address;
    }

    public IPAddress getNetmask() {
        return netmask;
    }

    public void setNetmask(IPAddress netmask) {
        this.netmask = netmask;
    }

    public IPAddress getGateway() {
        return gateway;
    }

    public void setGateway(IPAddress gateway) {
        this.gateway = gateway;
    }

    public IPAddress getPrimaryDns() {
        return primaryDns;
    }

    public void setPrimaryDns(IPAddress primaryDns) {
        this.primaryDns = primaryDns;
    }

    public IPAddress getSecondaryDns() {
        return secondaryDns;
    }

    public void setSecondaryDns(IPAddress secondaryDns) {
        this.secondaryDns = secondaryDns;
    }
    
    public int getFirewall() {
        return firewall;
    }

    public void setFirewall(int firewallSetting) {
        this.firewall = firewallSetting;
    }
    
    public Host getProxyHost() {
        return httpProxyHost;
    }

    public void setProxyHost(Host proxyHost) {
        this.httpProxyHost = proxyHost;
    }

    public int getProxyPort() {
        return this.httpProxyPort;
    }

    public void setProxyPort(int proxyPort) {
        // Accepts -1 (no port) through 65535, the largest value that fits the two-byte port field
        // written by writeFile.
        if (proxyPort < -1 || proxyPort > 0xffff)
            throw new IllegalArgumentException("Invalid port number "
                    + proxyPort
                    + ".");
        
        this.httpProxyPort = proxyPort;
    }	

    public boolean isPersistent() {
    	return this.httpPersistentConnection;
    }

    public void setPersistent(boolean persistent) {
    	this.httpPersistentConnection = persistent;
    }


    /**
     * 
     * @param version the config version format to write
     * 
     * @see net.syralia.devconfig.config.NetworkProfile#writeFile(int)
     */ 
    byte[] writeFile(int version) throws Exception {
        // Output is the superclass's bytes followed by this section; readFile must consume the
        // same fields in the same order for the same version.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] base = super.writeFile(version);
        baos.write(base);
        
        // write section specific stuff
        Util.writeBoolean(baos, dynamicInfo);
        Util.writeIPAddress(baos, address);
        Util.writeIPAddress(baos, netmask);
        Util.writeIPAddress(baos, gateway);
        Util.writeIPAddress(baos, primaryDns);
        Util.writeIPAddress(baos, secondaryDns);
        if (VERSION_WITH_FIREWALL <= version) {
            // A single byte, written only for version 2 and up.
            ByteUtil.writeMultiByte(baos, 1, firewall);
        }
        String proxyHostString = null;
        if (httpProxyHost != null)
            proxyHostString = httpProxyHost.toString();
        Util.writeString(baos, 1, proxyHostString);
        // The file has no marker for an unset port, so -1 is written as 0 and readFile maps 0 back
        // to -1; a port set to 0 therefore also reads back as -1.
        if (httpProxyPort != -1)
            ByteUtil.writeMultiByte(baos, 2, httpProxyPort);
        else
            ByteUtil.writeMultiByte(baos, 2, 0);
        if (VERSION_4 <= version)
            Util.writeBoolean(baos, httpPersistentConnection);
        
        if (VERSION_4 <= version) {
            // readFile reads exactly this many route entries, so the number of slots with a
            // destination network must equal numRoutes for the file to parse back in step.
            ByteUtil.writeMultiByte(baos, 1, numRoutes);
            if (numRoutes > 0) {
                for (int i = 0; i < MAX_STATIC_ROUTES; i++) {
                    // Each route written is three addresses plus a one-byte metric; slots without
                    // a destination network are skipped.
                    if (routes[i].getDestNet() != null) {
                        Util.writeIPAddress(baos, routes[i].getDestNet());
                        Util.writeIPAddress(baos, routes[i].getNetmask());
                        Util.writeIPAddress(baos, routes[i].getGateway());
                        ByteUtil.writeMultiByte(baos, 1, routes[i].getMetric());
                    }
                }
            }
            // The authentication byte closes the section for version 4 and up.
            ByteUtil.writeMultiByte(baos, 1, authMethod);
        }
        
        return baos.toByteArray();
    }

    public void verifySettings() throws Exception {
        super.verifySettings();
    }
    
    /**
     * Reads the profile from the given file contents.
     * 
     * @param version the config version format to read
     * @param file the file to read
     */
    void readFile(int version, byte[] file) throws Exception {        
        super.readFile(version, file);        
        
        // typeDataOffset marks where the superclass stopped; offset counts the bytes consumed here
        // so it can be passed on at the end.
        int offset = typeDataOffset;
        
        // normal section specific stuff
        ByteArrayInputStream bais = new ByteArrayInputStream(file);
        // The stream starts at the beginning of file, so it must skip the superclass section
        // before reading.
        bais.skip(offset);
        
        dynamicInfo = Util.readBoolean(bais);
        offset += 1;
        address = Util.readIPAddress(bais);
        netmask = Util.readIPAddress(bais);
        gateway = Util.readIPAddress(bais);
        primaryDns = Util.readIPAddress(bais);
        secondaryDns = Util.readIPAddress(bais);
        // Four bytes for each of the five addresses read above.
        offset += 20;        
        
        if (VERSION_WITH_FIREWALL <= version) {
            byte[] firewallByte = new byte[1];
            bais.read(firewallByte);
            offset++;

            firewall = ByteUtil.getMultiByte(firewallByte, 0, 1);
        } else {
            firewall = DEFAULT_FIREWALL_SETTING;
        }
        String proxyHostString = Util.readString(bais, 1);
        // The proxy host takes its string bytes plus one; an empty string means no proxy is set.
        offset += proxyHostString.getBytes().length + 1;
        if (proxyHostString.length() == 0)
            httpProxyHost = null;
        else
            httpProxyHost = Host.create(proxyHostString);
        byte[] bb = new byte[2];
        bais.read(bb);
        offset += 2;
        // A stored 0 is turned into -1, the internal value for no port.
        httpProxyPort = ByteUtil.getMultiByte(bb, 0, 2);
        // If the file holds a port number of 0, we translate that to
        // (our internal) port number -1.
        if (httpProxyPort == 0)
            httpProxyPort = -1;
        
        if (VERSION_4 <= version) {
            httpPersistentConnection = Util.readBoolean(bais);
            offset += 1;
        } else {
            // Older files carry no flag, so the default is used.
            httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;
        }
        
        if (VERSION_4 <= version) {
            byte[] firewallByte = new byte[1];
            bais.read(firewallByte);
            offset += 1;
            
            int routeCount = ByteUtil.getMultiByte(firewallByte, 0, 1);
            // Counts above MAX_STATIC_ROUTES are rejected before any route is read, because routes
            // has only that many slots.
            if (routeCount > MAX_STATIC_ROUTES)
                throw new Exception("Invalid number of static routes "
                        + routeCount
                        + ".");
            numRoutes = routeCount;
            for (int i = 0; i < numRoutes; i++) {
                routes[i].setDestNet(Util.readIPAddress(bais));
                routes[i].setNetmask(Util.readIPAddress(bais));
                routes[i].setGateway(Util.readIPAddress(bais));
                // the metric is stored as a single byte
                routes[i].setMetric(bais.read());
                // Three four-byte addresses plus the metric byte.
                offset += 13;
            }
            
            byte[] authByte = new byte[1];
            bais.read(authByte);
            offset++;
            
            authMethod = ByteUtil.getMultiByte(authByte, 0, 1);
        }
        // Example for version 4 with proxy host "proxy" and two routes: 1 + 20 + 1 + 6 + 2 + 1 + 1
        // + 26 + 1 = 59 bytes past the starting offset, which is where a subclass reader
        // continues.
        typeDataOffset = offset;
    }

    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.NetworkProfile#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String firewall_str;
        String base = super.toString();
        sb.append(base);
        sb.append("\n");
        
        sb.append("Dynamic info:  ");
        sb.append(dynamicInfo);
        sb.append("\n");
        
        sb.append("Address:       ");
        sb.append(address);
        sb.append("\n");
        
        sb.append("Netmask:       ");
        sb.append(netmask);
        sb.append("\n");
        
        sb.append("Gateway:       ");
        sb.append(gateway);
        sb.append("\n");
        
        sb.append("Primary DNS:   ");
        sb.append(primaryDns);
        sb.append("\n");

        sb.append("Secondary DNS: ");
        sb.append(secondaryDns);
        sb.append("\n");
        
        sb.append("Firewall:      ");
        firewall_str = "// Illegal Value";
        switch (firewall) {
        case (0):
            firewall_str =  " // Auto-detect (default)";
            break;
        case (1):
            firewall_str = " // None";
            break;
        case (2):
            firewall_str =  " // Allow all outgoing TCP connections";
            break;
        case (3):
            firewall_str =  " // Allow outgoing HTTP connections";
            break;
        case (4):
            firewall_str =  " // Requires explicit HTTP proxy";
            break;
        }
        // Prints the raw code followed by its label; for example, 3 gives "3 // Allow outgoing
        // HTTP connections".
        sb.append(firewall + firewall_str);
        sb.append("\n");

        sb.append("HTTP proxy:    ");
        if (httpProxyHost == null)
            sb.append("(not specified)");
        else {
            sb.append(httpProxyHost);
            // The port is shown only when one is set.
            if (httpProxyPort != -1) {
                sb.append(":");
                sb.append(httpProxyPort);
            }
        }
        sb.append("\n");

        sb.append("HTTP Persistent Connection: ");
        sb.append(httpPersistentConnection);
        sb.append("\n");

        sb.append("Static Routes:\n");
        if (numRoutes > 0) {
            sb.append("Destination Network  Netmask  Gateway  Metric\n");
            for (int i = 0; i < numRoutes; i++) {
                sb.append(routes[i].getDestNet() + "   ");
                sb.append(routes[i].getNetmask() + "  ");
                sb.append(routes[i].getGateway() + "  ");
                sb.append(routes[i].getMetric() + "\n");
                
            }
        }
        else {
            sb.append("     None\n");
        }

        sb.append("802.1x Authentication:\n");
        if (authMethod > 0) {
            sb.append("Username: ");
            sb.append("Password: ");
            
        }
        else {
            sb.append("     None.\n");
        }
        
        return sb.toString();
    }

    /**
     * Determines whether two objects are equal.
     * 
     * @param obj the object to compare to this one
     * @return true, if the objects are equal
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof InternetProfile))
            return false;
        
        // The superclass fields are checked first, and any mismatch there ends the comparison.
        if (!super.equals(obj))
            return false;
        
        InternetProfile mine = this;
        InternetProfile other = (InternetProfile)obj;
       
        if (mine.dynamicInfo != other.dynamicInfo)
            return false;
        
        if (!TestUtil.refEquals(mine.address, other.address))
            return false;
        
        if (!TestUtil.refEquals(mine.netmask, other.netmask))
            return false;
        
        if (!TestUtil.refEquals(mine.gateway, other.gateway))
            return false;
        
        if (!TestUtil.refEquals(mine.primaryDns, other.primaryDns))
            return false;
        
        if (!TestUtil.refEquals(mine.secondaryDns, other.secondaryDns))
            return false;
                
        if (mine.firewall != other.firewall)
            return false;
        
        if (mine.httpProxyPort != other.httpProxyPort)
            return false;

        if (mine.httpPersistentConnection != other.httpPersistentConnection)
            return false;

        if (!TestUtil.refEquals(mine.httpProxyHost, other.httpProxyHost))
            return false;

        if (mine.numRoutes != other.numRoutes)
            return false;

        // Only the first numRoutes slots are compared, field by field; leftover data in later
        // slots does not affect equality.
        for (int i = 0; i < numRoutes; i++) {
            SRoute mineRoute = mine.routes[i];
            SRoute otherRoute = other.routes[i];
            if (!TestUtil.refEquals(mineRoute.getDestNet(), otherRoute.getDestNet())
                    || !TestUtil.refEquals(mineRoute.getNetmask(), otherRoute.getNetmask())
                    || !TestUtil.refEquals(mineRoute.getGateway(), otherRoute.getGateway())
                    || mineRoute.getMetric() != otherRoute.getMetric())
                return false;
        }

        if (mine.authMethod != other.authMethod)
            return false;
        
        return true;
    }
}
