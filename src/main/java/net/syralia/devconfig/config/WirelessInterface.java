/*
 * Represents the fixed wl1 network interface with a DHCP flag, a channel from 0 to 14, an optional
 * 5- or 13-byte key and an SSID of at most 32 characters. getNetDataElements emits one interface
 * element marked as wireless and, only for static addressing, the base class's address elements.
 * An empty interface address stands for DHCP, both when emitting and when building from NetData.
 * addItemsToFileSys and readItemsFromFileSys store the same settings as small named files in a
 * KFileSystem, where DHCP is marked only by a file's presence.
 */
package net.syralia.devconfig.config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

public class WirelessInterface extends NetworkInterface {
	
	public static final String LABEL = "wireless";
	
	/** mandatory name for a wireless interface */
    private static final String WIRELESS_NAME = "wl1";
    
    /**
     * When building from NetData, an interface address equal to this means DHCP.
     */
    private static final IPAddress EMPTY_IPADDRESS = new IPAddress("0.0.0.0");

	private static final String DHCP_FILENAME = "useDHCP";
    private static final String CHANNEL_FILENAME = "wlchan";
    private static final String KEY_FILENAME = "wlkey";
    private static final String SSID_FILENAME = "wlssid";
    
    /**
     * Channel 0 is accepted here as a normal value inside the 0 to 14 range.
     */
    private static final int CHANNEL_MIN = 0;
    private static final int CHANNEL_MAX = 14;
    private static final int CHANNEL_LENGTH = 2;
    
    private static final int WEP_KEY_LENGTH_64BIT = 5;
    private static final int WEP_KEY_LENGTH_128BIT = 13;
    
	private static final int MAX_SSID_LENGTH = 32;

	private boolean useDHCP;
	private int channel;
	private byte[] key;
	private String ssid;
	
	public WirelessInterface() {
		
		super(WIRELESS_NAME);
		
		this.useDHCP = true;
		this.channel = 0;
		this.key = null;
		this.ssid = "";
	}

	public WirelessInterface(NetData netData, NetDataElement elem) {
		
		super(netData, elem);
		
        this.useDHCP = EMPTY_IPADDRESS.equals(getIPAddress());
        if (this.useDHCP) {
            setIPAddress(null);
            setNetMask(null);
        }
	}

	public String getLabel() {
	
		return LABEL;
	}
	
	public void setUseDHCP(boolean useDHCP) {

		this.useDHCP = useDHCP;
	}

	public boolean isUseDHCP() {

		return this.useDHCP;
	}

	public void setChannel(int channel) {

		if (channel < CHANNEL_MIN || channel > CHANNEL_MAX) {
			StringBuffer sb = new StringBuffer();
			sb.append("Bad channel value '");
			sb.append(channel);
			sb.append("' - channel must be between ");
			sb.append(CHANNEL_MIN);
			sb.append(" and ");
			sb.append(CHANNEL_MAX);
			sb.append(" inclusive.");
			throw new IllegalArgumentException(sb.toString());
		}

		this.channel = channel;
	}
	
	public int getChannel() {

		return this.channel;
	}
	
	public void setKey(byte[] key) {

		if (key == null) {
			this.key = null;
			return;
		}
		
		// Length alone decides validity: 5 or 13 bytes pass, e.g. 10 bytes throw; the bytes are
		// then copied so the caller's array stays separate.
		if (key.length != WEP_KEY_LENGTH_64BIT
				&& key.length != WEP_KEY_LENGTH_128BIT) {
			StringBuffer sb = new StringBuffer();
			sb.append("Bad key length '");
			sb.append(key.length);
			sb.append("' - key length must be either ");
			sb.append(WEP_KEY_LENGTH_64BIT);
			sb.append(" or ");
			sb.append(WEP_KEY_LENGTH_128BIT);
			sb.append(".");
			throw new IllegalArgumentException(sb.toString());
		}
		
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
	}
    
	public byte[] getKey() {

		if (this.key == null) {
			return null;
		}
		
		byte[] b = new byte[this.key.length];
		System.arraycopy(this.key, 0, b, 0, this.key.length);
		return b;
	}
	
	public void setSSID(String ssid) {

		if (ssid == null) {
			throw new IllegalArgumentException("SSID must not be null.");
		}
		
		if (ssid.length() > MAX_SSID_LENGTH) {
			StringBuffer sb = new StringBuffer();
			sb.append("Bad SSID length '");
			sb.append(ssid.length());
			sb.append("' - SSID length must be less than or equal to ");
			sb.append(MAX_SSID_LENGTH);
			sb.append(".");
			throw new IllegalArgumentException(sb.toString());
		}
		
		this.ssid = ssid;
	}
	
	public String getSSID() {
		
		return this.ssid;
	}
	
	public List getNetDataElements() throws Exception {

		// Settings are checked before any element is built, so an incomplete static setup throws
		// and returns nothing.
		verifySettings();
		
		List elems = new ArrayList();
		NetDataElement elem = new NetDataElement();
		setInterfaceNetDataElement(elem);
		elems.add(elem);
		// Under DHCP only the interface element is returned; the base class's address elements are
		// added only for static addressing.
		if (!this.useDHCP) {
			elems.addAll(super.getNetDataElements());
		}
		
		return elems;
	}
	
	protected NetDataElement setInterfaceNetDataElement(
			NetDataElement interfaceNetDataElem) {
		
		super.setInterfaceNetDataElement(interfaceNetDataElem);
           
		// Under DHCP the interface address is overwritten with EMPTY_IADDR after the base class
		// has filled in the element.
		if (this.useDHCP) {
			interfaceNetDataElem.setIaddr(NetDataElement.EMPTY_IADDR);
		}
		
		interfaceNetDataElem.setLprotoc(NetDataElement.LPROTOC_WIRELESS);

		return interfaceNetDataElem;
	}
	
	void verifySettings() throws Exception {
		
		// Base checks apply only when DHCP is off, and their message is prefixed so the error
		// names the DHCP setting.
		if (!this.useDHCP) {
			try {
				super.verifySettings();
			}
			catch (Exception e) {
				throw new Exception("DHCP is off but " + e.getMessage());
			}
		}
	}

    void addItemsToFileSys(KFileSystem fileSys) throws Exception {

        if (isUseDHCP()) {
            // the file's presence alone marks DHCP use
            byte[] data = new byte[1];
            fileSys.putFile(DHCP_FILENAME, data);
        }

        // The channel goes into CHANNEL_LENGTH (2) bytes through ByteUtil.setMultiByte, which
        // readItemsFromFileSys reverses with getMultiByte.
        byte[] data = new byte[CHANNEL_LENGTH];
        ByteUtil.setMultiByte(data, 0, CHANNEL_LENGTH, this.channel);
        fileSys.putFile(CHANNEL_FILENAME, data);
        
        // No key file is written when there is no key, so reading back yields a null key.
        if (this.key != null) {
            fileSys.putFile(KEY_FILENAME, this.key);
        }

        // Encoded as US-ASCII, where String.getBytes replaces characters outside ASCII with '?'.
        data = this.ssid.getBytes("US-ASCII");
        fileSys.putFile(SSID_FILENAME, data);
    }
    
    void readItemsFromFileSys(KFileSystem fileSys) {

    	// DHCP is on exactly when the marker file exists, whatever its contents.
    	setUseDHCP(fileSys.getFile(DHCP_FILENAME) != null);
    	
    	byte[] data = fileSys.getFile(CHANNEL_FILENAME);
    	// Read back without the range check that setChannel applies.
    	this.channel = ByteUtil.getMultiByte(data, 0, CHANNEL_LENGTH);
    	
    	data = fileSys.getFile(KEY_FILENAME);
    	// The returned array is assigned as it is, without the length check or copy that setKey
    	// performs.
    	this.key = data;
    	
    	try {
    		data = fileSys.getFile(SSID_FILENAME);
    		this.ssid = new String(data, "US-ASCII");
    	} catch (UnsupportedEncodingException uee) {
    		// ignore this exception - it never happens.
    	}
    }

	public String toString() {
		
		return "// WirelessInterface";
	}
}
