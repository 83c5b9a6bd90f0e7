package net.syralia.devconfig.config;

/**
 * Represents a wired profile.
 * This can be either a DHCP or static configuration.
 * 
 */
public class EthernetProfile extends InternetProfile {
    /**
     * No-arg constructor
     */
    public EthernetProfile() {
        // The type is set after the superclass constructor runs, so every Ethernet profile reports
        // the Ethernet type whatever the base constructors leave behind.
        super();
        setType(ETHERNET_TYPE);
    }

    /**
     * Creates a profile with the given name.
     * @param name the profile's name
     */
    public EthernetProfile(String name) {
        super(name);
        setType(ETHERNET_TYPE);
    }

    /**
     * Constructs a copy of another Ethernet profile.
     * @param src the profile to copy
     */
    public EthernetProfile(EthernetProfile src) {
        super(src);
        // A copy is forced to the Ethernet type even though its other fields come from src.
        setType(ETHERNET_TYPE);
    }
    
    /**
     * 
     * @param version the config version to write
     * 
     * @see net.syralia.devconfig.config.NetworkProfile#writeFile(int)
     * 
     * @return the profile, represented as a byte array
     */
    byte[] writeFile(int version) throws Exception {
        // Ethernet appends no bytes of its own, so this layout equals the InternetProfile layout.
        // readFile must stay in step and consume nothing further.
        byte[] base = super.writeFile(version);
        
        // currently, there is nothing added.
        return base;
    }

    public void verifySettings() throws Exception {
        super.verifySettings();
        
        // ensure static assignment info exists if DHCP isn't used.
        if (!isDynamicInfo()) {

            // Secondary DNS is optional. The other four must all be set whenever DHCP is off.
            if (getAddress() == null
                    || getNetmask() == null
                    || getGateway() == null 
                    || getPrimaryDns() == null) {
                String msg = "The '" 
                    + getName()
                    + "' Network Profile does not use DHCP. "
                    + "An IP Address, Net Mask, Gateway, and "
                    + "Primary DNS must be specified.";
                throw new Exception(msg);
            }
        }
    }
    
    /**
     * Reads the profile from the given file contents.
     * 
     * @param version the config version to read
     * @param file the file to read
     */
    void readFile(int version, byte[] file) throws Exception {        
        // typeDataOffset is left where the InternetProfile read stopped.
        super.readFile(version, file);        
        
        // nothing be added yet
    }

    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.InternetProfile#toString()
     */
    public String toString() {
        String base = super.toString();
        
        // nothing be added yet
        
        return base;        
    }
    
    /**
     * Determines whether two objects are equal.
     * 
     * @param obj the object to compare to this one
     * @return true, if the objects are equal
     */
    public boolean equals(Object obj) {
        // Only another EthernetProfile can be equal. All field checks are done by the superclass.
        if (!(obj instanceof EthernetProfile))
            return false;
                        
        if (!super.equals(obj))
            return false;
                
        return true;
    }
}
