package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.TestUtil;
import net.syralia.util.net.EtherAddress;

/**
 * In charge of the "id", "dt", and "mac" files.
 * The MAC address is optional.
 * 
 */
public class Identity extends ConfigItem {
    /**
     * "id" and "dt" are required on both write and read. "mac" is optional.
     */
    private static final String DEVICE_ID_FILENAME = "id";
    private static final String DEVICE_TYPE_FILENAME = "dt";
    private static final String MAC_FILENAME = "mac";
    private DeviceID deviceId;
    private String deviceType;
    private EtherAddress mac;
    
    /**
     * Standard constructor
     */
    public Identity() {
        super("Identity");
    }

    /**
     * Constructor used when reading from a file system
     */
    protected Identity(KFileSystem fSys) throws Exception {
        super("Identity");
        readItemsFromFileSys(fSys);
    }

    public DeviceID getDeviceID() {
        return deviceId;
    }
    
    public void setDeviceID(DeviceID devID) {
        deviceId = devID;
    }
    
    public String getDeviceType() {
        return deviceType;
    }
    
    public void setDeviceType(String devType) {
        deviceType = devType;
    }
    
    public EtherAddress getMacAddress() {
        return mac;
    }
    
    public void setMacAddress(EtherAddress mac) {
        this.mac = mac;
    }
    
    /**
     * Adds Identity elements to the file system.
     * 
     * @param fSys the file system
     * @throws Exception if a required item is missing or an I/O problem occurs.
     */
    void addItemsToFileSys(KFileSystem fSys) throws Exception {
        // Checks run in order, so a missing device type fails after the "id" file has already been
        // put.
        if (deviceId == null)
            throw new Exception("No device ID specified.");
        fSys.putFile(DEVICE_ID_FILENAME, deviceId.getBytes());

        if (deviceType == null)
            throw new Exception("No device type specified.");
        // getBytes() here and new String(data) on read both use the platform default charset. A
        // round trip holds only when both sides share it.
        fSys.putFile(DEVICE_TYPE_FILENAME, deviceType.getBytes());
        
        // With no MAC set, nothing is written for it.
        if (mac != null) {
            fSys.putFile(MAC_FILENAME, mac.getBytes());
        }
    }

    /**
     * Reads Identity elements from the file system.
     * 
     * @param fSys the file system
     * @throws Exception if a required item is missing or an I/O problem occurs.
     */
    void readItemsFromFileSys(KFileSystem fSys) throws Exception {
        byte[] data = fSys.getFile(DEVICE_ID_FILENAME);
        if (data == null)
            throw new Exception("No device ID specified.");
        deviceId = new DeviceID(data);

        data = fSys.getFile(DEVICE_TYPE_FILENAME);
        if (data == null)
            throw new Exception("No device type specified.");
        deviceType =  new String(data);
        
        // When "mac" is absent, mac keeps its previous value. It is null only on a freshly
        // constructed object.
        data = fSys.getFile(MAC_FILENAME);
        // this may not exist
        if (data != null) {
            mac = new EtherAddress(data);
        }
    }
    
    /**
     * Determines whether two objects are equal.
     * 
     * @param obj the object to compare to this one
     * @return true, if the objects are equal
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Identity))
            return false;
        
        Identity mine = this;
        Identity other = (Identity)obj;
        
        // Only the three identity fields are compared. The item name is not.
        if (!TestUtil.refEquals(mine.deviceId, other.deviceId))
            return false;

        if (!TestUtil.refEquals(mine.deviceType, other.deviceType))
            return false;

        if (!TestUtil.refEquals(mine.mac, other.mac))
            return false;
        
        return true;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("Device ID:   ");
        sb.append(deviceId);
        sb.append("\n");
        
        sb.append("Device type: ");
        sb.append(deviceType);
        sb.append("\n");
        
        // Unlike the other lines, the MAC line ends without a newline.
        sb.append("MAC address: ");
        sb.append(mac);

        return sb.toString();
    }
}
