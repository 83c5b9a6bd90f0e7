/*
 * Models a wireless network profile on top of InternetProfile: a channel, an SSID, a WEP on/off
 * flag, a default key id, four WEP key slots and a protocol mode, each checked against its allowed
 * range by its setter. writeFile and readFile turn these fields into and out of a versioned byte
 * layout that follows the base class's bytes. The version decides whether one key or four keys are
 * stored, and whether the protocol mode is present. The key slots are W802Dot11BWepKey objects
 * built by init in every constructor and only changed in place afterwards, so every index-based
 * accessor can rely on exactly four entries.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

public class W802Dot11BProfile extends InternetProfile {
    
    /**
     * Layouts at or above this version store the default key id and all four key slots; version 1
     * stores a single key in a fixed 13-byte block.
     */
    public static final int VERSION_WITH_MULTIPLE_WEP_KEYS = 2;
    /**
     * Layouts at or above this version also store one protocol-mode byte after the four key slots.
     */
    public static final int VERSION_WITH_PROTOCOL_MODE     = 3;
    
    /**
     * Channel 0 is accepted alongside the 1 to 14 range, and toString prints it as "Any".
     */
    public static final int ANY_CHANNEL = 0;
    private static final int CHANNEL_MIN = 1;
    private static final int CHANNEL_MAX = 14;
    private static final int CHANNEL_LENGTH = 2;
    private static final int DEFAULT_CHANNEL = ANY_CHANNEL;

    private static final int MAX_SSID_LENGTH = 32;
    private static final String DEFAULT_SSID = "";

    public static final int MAX_NUM_WEP_KEYS = 4;
    public static final int DEFAULT_WEP_KEY_ID = 0;
    public static final int WEP_64_BIT       = 0;
    public static final int WEP_128_BIT      = 1;
    
    /**
     * Marks a slot with no key; in the version 2 layout it is the single type byte 0xff with no
     * key bytes after it.
     */
    public static final int WEP_KEY_TYPE_UNDEFINED = 0xff;
    
    private static final boolean DEFAULT_USE_WEP = false;

    private static final int WEP_KEY_LENGTH_64_BIT  = 5;
    private static final int WEP_KEY_LENGTH_128_BIT = 13;

    /**
     * Key byte lengths indexed by WEP type, so WEP_KEY_LENGTH[WEP_128_BIT] is 13; the undefined
     * type has no entry here.
     */
    private static final int[] WEP_KEY_LENGTH = {
                WEP_KEY_LENGTH_64_BIT,
                WEP_KEY_LENGTH_128_BIT
    };

    private static final int PROTOCOL_MODE_MIN = 0;
    private static final int PROTOCOL_MODE_MAX = 2;
    
    public static final int PROTOCOL_MODE_AD_HOC                   = 0;
    public static final int PROTOCOL_MODE_INFRASTRUCTURE           = 1;
    public static final int PROTOCOL_MODE_AD_HOC_NO_GROUP          = 2;
    
    /** channel. */
    private int channel;

    /** SSID */
    private String ssid;

    /** use WEP */
    private boolean useWep;

    /** default WEP key index */
    private int defaultWepKeyId;

    /** key for Wired Equiv. Privacy */
    private List wepKeys; // 4 W802Dot11BWepKeys
    
    /**
     * Not set by init, so a new profile starts at 0 (PROTOCOL_MODE_AD_HOC), while readFile sets 1
     * for layouts older than version 3.
     */
    private int protocolMode;

	public W802Dot11BProfile() {

		setType(W802DOT11B_TYPE);
		init();
	}

	public W802Dot11BProfile(String name) {

		super(name);
		setType(W802DOT11B_TYPE);
		init();
	}

	/**
	 * Resets every field except protocolMode to its default and fills the list with four empty
	 * slots, each of undefined type with a null key.
	 */
	private void init() {

        channel = DEFAULT_CHANNEL;
        ssid = DEFAULT_SSID;
        useWep = DEFAULT_USE_WEP;
        defaultWepKeyId = DEFAULT_WEP_KEY_ID;
        wepKeys = new ArrayList();
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            wepKeys.add(new W802Dot11BWepKey());
        }
	}
	
    public W802Dot11BProfile(W802Dot11BProfile copyFrom) {

        super(copyFrom);
        setType(W802DOT11B_TYPE);
        // init gives the copy its own slot objects, so the loop below copies type and bytes into
        // them instead of sharing the source's slots.
        init();
        this.channel = copyFrom.channel;
        this.ssid = copyFrom.ssid;
        this.useWep = copyFrom.useWep;
        this.defaultWepKeyId = copyFrom.defaultWepKeyId;
        this.protocolMode = copyFrom.protocolMode;
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            W802Dot11BWepKey to   = (W802Dot11BWepKey) this.wepKeys.get(i);
            W802Dot11BWepKey from = (W802Dot11BWepKey) copyFrom.wepKeys.get(i);
            // The type is set before the key so that setWepKey checks the copied key's length
            // against the copied type, e.g. a 5-byte key against WEP_64_BIT.
            to.setWepType(from.getWepType());
            to.setWepKey(from.getWepKey());
        }
    }

    /**
     * Sets the channel.
     * @param channel  ANY_CHANNEL or an integer ONLY between CHANNEL_MIN 
     * and CHANNEL_MAX inclusive. 
     */
    public void setChannel(int channel) {

        // Anything other than 0 or 1 to 14 throws IllegalArgumentException and leaves the previous
        // channel in place.
        validateChannel(channel);
        this.channel = channel;
    }

    public int getChannel() {
        
        return channel;
    }

    /**
     * Set whether or not WEP is used.
     * @param useWep if true, WEP is used - false, no WEP
     */
    public void setUseWep(boolean useWep) {
    	
        this.useWep = useWep;
    }
    
    public boolean isUseWep() {

        return useWep;
    }

    /**
     * Set the default WEP key id.
     * @param defaultWepKeyId An integer ONLY between 0 and MAX_NUM_WEP_KEYS - 1 inclusive.
     */
    public void setDefaultWepKeyId(int defaultWepKeyId) {
    	
        validateDefaultWepKeyId(defaultWepKeyId);
        this.defaultWepKeyId = defaultWepKeyId;
    }

    public int getDefaultWepKeyId() {

        return defaultWepKeyId;
    }
    
    /**
     * Sets the WEP type for WEP key index 0.
     * @param wepType One of WEP_64_BIT, WEP_128_BIT, or WEP_KEY_TYPE_UNDEFINED.
     */
    public void setWepType(int wepType) {

    	// Acts on slot 0, the only slot the version 1 layout stores.
    	setWepType(0, wepType);
    }
    
    /**
     * Sets the WEP type for a WEP key by index.
     * @param wepKeyIndex An integer ONLY between 0 and MAX_NUM_WEP_KEYS - 1 inclusive.
     * @param wepType One of WEP_64_BIT, WEP_128_BIT, or WEP_KEY_TYPE_UNDEFINED.
     */
    public void setWepType(int wepKeyIndex, int wepType) {

        // The index is checked before the list lookup, so a bad index raises
        // IllegalArgumentException with this class's message rather than the list's own exception.
        validateWepKeyIndex(wepKeyIndex);
        W802Dot11BWepKey w74WepKey = (W802Dot11BWepKey) wepKeys.get(wepKeyIndex);
        // The type is checked here against 0, 1 and 0xff because W802Dot11BWepKey.setWepType
        // stores any value it is given.
        W802Dot11BWepKey.validateWepType(wepType);
        w74WepKey.setWepType(wepType);
    }

    /**
     * Gets the WEP type for WEP key index 0.
     * @return the WEP type for WEP key index 0.
     */
    public int getWepType() {
        
        return getWepType(0);
    }
    
    /**
     * Gets the WEP type for a WEP key by index.
     * @param wepKeyIndex An integer ONLY between 0 and MAX_NUM_WEP_KEYS - 1
     * inclusive.
     * @return the WEP type for WEP key index <code>wepKeyIndex</code>.
     */
    public int getWepType(int wepKeyIndex) {
        
        validateWepKeyIndex(wepKeyIndex);
        return ((W802Dot11BWepKey) wepKeys.get(wepKeyIndex)).getWepType();
    }
    
    /**
     * Sets the key for Wired Equivalent Privacy for WEP key index 0.
     * @param wepKey a byte array from 64-bit or 128-bit array depending on
     * the WEP type.
     */
    public void setWepKey(byte[] wepKey) {

        setWepKey(0, wepKey);
    }
    
    /**
     * Sets the key for Wired Equivalent Privacy.
     * @param wepKeyIndex An integer ONLY between 0 and MAX_NUM_WEP_KEYS - 1
     * inclusive.
     * @param wepKey a byte array from 64-bit or 128-bit array depending on
     * the WEP type.
     */
    public void setWepKey(int wepKeyIndex, byte[] wepKey) {
        
        validateWepKeyIndex(wepKeyIndex);
        W802Dot11BWepKey w74WepKey = (W802Dot11BWepKey) wepKeys.get(wepKeyIndex);
        // The key length is checked against the slot's current type, so the type has to be set
        // first; under the undefined type any length passes.
        W802Dot11BWepKey.validateWepKey(wepKey, w74WepKey.getWepType());
        w74WepKey.setWepKey(wepKey);
    }

    /**
     * Gets the WEP key for index 0.
     * @return the WEP key for index 0.
     */
    public byte[] getWepKey() {
        
        return getWepKey(0);
    }
    
    /**
     * Gets the WEP key for a WEP key by index.
     * @param wepKeyIndex An integer ONLY between 0 and MAX_NUM_WEP_KEYS - 1
     * inclusive.
     * @return the WEP key for WEP key index <code>wepKeyIndex</code>.
     */
    public byte[] getWepKey(int wepKeyIndex) {
        
        validateWepKeyIndex(wepKeyIndex);
        // Returns a copy of the stored bytes, or null for an empty slot.
        return ((W802Dot11BWepKey) wepKeys.get(wepKeyIndex)).getWepKey();
    }

    /**
     * Sets the SSID.
     * @param ssid the SSID string.  It can not exceed MAX_SSID_LENGTH bytes.
     */
    public void setSsid(String ssid) {

        // Null is rejected here because validateSsid reads the length without a null check.
        if (ssid == null) {
            throw new IllegalArgumentException("SSID must not be null.");
        }
        
        validateSsid(ssid);
        this.ssid = ssid;
    }
    
    public String getSsid() {

        return ssid;
    }
    
    public void setProtocolMode(int protocolMode) {
        
        validateProtocolMode(protocolMode);
        this.protocolMode = protocolMode;
    }
    
    public int getProtocolMode() {
        
        return protocolMode;
    }
    
    /**
     * Appends this profile's fields to the base class's bytes for the same version. From version
     * 2: channel byte, SSID, WEP flag, default key id byte, then for each of the four slots a type
     * byte followed by 5 bytes (64-bit), 13 bytes (128-bit) or nothing (undefined); version 3 adds
     * a protocol-mode byte. Version 1 writes one type byte and a fixed 13-byte key block.
     */
    byte[] writeFile(int versionToWrite) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        baos.write(super.writeFile(versionToWrite));

        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, which holds every channel
        // the setter accepts (0 to 14).
        baos.write(channel);
        Util.writeString(baos, 1, ssid);
        Util.writeBoolean(baos, useWep);
        if (versionToWrite >= VERSION_WITH_MULTIPLE_WEP_KEYS) {
            baos.write(defaultWepKeyId);
            for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
                W802Dot11BWepKey w74WepKey = (W802Dot11BWepKey) wepKeys.get(i);
                int wepType = w74WepKey.getWepType();
                byte[] wepKey = w74WepKey.getWepKey();
                // The type byte comes first so readFile can tell how many key bytes follow it.
                baos.write(wepType);
                switch (wepType) {
                    case WEP_64_BIT:
                        baos.write(wepKey);
                        break;
                    case WEP_128_BIT:
                        baos.write(wepKey);
                        break;
                    default:
                        // WEP key type is WEP_KEY_TYPE_UNDEFINED or data is corrupt.
                        // Don't write out WEP key if we can't tell what its length is.
                }
            }
            // Nested inside the version 2 branch, so the protocol mode is written only together
            // with the four-slot layout.
            if (versionToWrite >= VERSION_WITH_PROTOCOL_MODE) {
                baos.write(protocolMode);
            }
        } else {
            // Version 1 stores only a single key
            baos.write(getWepType());
            // Make default WEP key
            if (getWepKey() == null) {
                // An empty slot 0 is written as 13 zero bytes, so the version 1 key block keeps
                // the same size.
                baos.write(new byte[WEP_KEY_LENGTH[WEP_128_BIT]]);
            } else if (getWepType() == WEP_64_BIT) {
                // A 64-bit key is followed by 13 - 5 = 8 zero bytes, filling the same 13-byte
                // block as a 128-bit key.
                byte[] padding = new byte[WEP_KEY_LENGTH_128_BIT - WEP_KEY_LENGTH_64_BIT];
                baos.write(getWepKey());
                baos.write(padding);
            } else {
                baos.write(getWepKey());
            }
        }
        return baos.toByteArray();
    }
    
    public void verifySettings() throws Exception {

        super.verifySettings();

        // Without dynamic info, all four address values must be set; this runs after the base
        // class's own checks have passed.
        if ( !isDynamicInfo() ) {
    		if ( getAddress() == null || getNetmask() == null ||
    		     getGateway() == null || getPrimaryDns() == null ) {
    			String msg = "The '" + getName()
    			           + "' Network Profile does not use DHCP. "
    			           + "An IP Address, Net Mask, Gateway, and Primary DNS must be specified.";
    			throw new Exception(msg);
    		}
        }
    }

    /**
     * Reads the layout writeFile produces for the same version, checking each field as it is read,
     * so a bad byte raises an exception partway through and leaves the fields read so far already
     * set.
     */
    void readFile(int version, byte[] data) throws Exception {
        
        super.readFile(version, data);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // A fresh stream over the whole array is advanced by the inherited typeDataOffset before
        // this class's fields are read.
        bais.skip(typeDataOffset);
        
        // The channel byte arrives as 0 to 255, or -1 at end of stream, and is stored as read.
        channel = bais.read();
        ssid = Util.readString(bais, 1);
        validateSsid(ssid);
        useWep = Util.readBoolean(bais);
        if (version >= VERSION_WITH_MULTIPLE_WEP_KEYS ) {
            // A truncated stream yields -1 here, which validateDefaultWepKeyId rejects along with
            // anything above 3.
            defaultWepKeyId = bais.read();
            validateDefaultWepKeyId(defaultWepKeyId);
            for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
                W802Dot11BWepKey w74WepKey = (W802Dot11BWepKey) wepKeys.get(i);
                int wepType = bais.read();
                // Only 0, 1 and 0xff pass; the type is stored before the key so the length check
                // in setWepKey uses it.
                validateWepType(wepType);
                w74WepKey.setWepType(wepType);
                switch (wepType) {
                    case WEP_64_BIT:
                        byte[] key64 = new byte[WEP_KEY_LENGTH_64_BIT];
                        bais.read(key64);
                        w74WepKey.setWepKey(key64);
                        break;
                    case WEP_128_BIT:
                        byte[] key128 = new byte[WEP_KEY_LENGTH_128_BIT];
                        bais.read(key128);
                        w74WepKey.setWepKey(key128);
                        break;
                    case WEP_KEY_TYPE_UNDEFINED:
                        // An undefined slot has no key bytes in the stream, matching writeFile,
                        // and its key is cleared.
                        w74WepKey.setWepKey(null);
                        break;
                    default: 
                        throw new IllegalArgumentException("Bad WEP type.");
                }
            }
            if (version >= VERSION_WITH_PROTOCOL_MODE) {
                protocolMode = bais.read();
                validateProtocolMode(protocolMode);
            } else {
                // Layouts older than version 3 carry no protocol mode; 1 is
                // PROTOCOL_MODE_INFRASTRUCTURE.
                protocolMode = 1; // default for versions before 3
            }
        } else {
            // The version 1 layout holds one key, always in slot 0, so the default key id is fixed
            // at 0.
            setDefaultWepKeyId(0);
            int wepType = bais.read();
            validateWepType(wepType);
            setWepType(wepType);
            byte[] wepKey;
            // In this branch only 64-bit and 128-bit types are accepted; 0xff ends with "Bad WEP
            // type."
            if (wepType == WEP_64_BIT) {
                wepKey = new byte[WEP_KEY_LENGTH_64_BIT];
            } else if (wepType == WEP_128_BIT) {
                wepKey = new byte[WEP_KEY_LENGTH_128_BIT];
            } else {
                throw new IllegalArgumentException("Bad WEP type.");
            }
            // For a 64-bit key only 5 bytes are read; the 8 padding bytes that writeFile adds stay
            // unread, and nothing is read after them.
            bais.read(wepKey);
            setWepKey(wepKey);
            protocolMode = 1;
        }        
    }

    /**
     * For example, 0, 1 and 14 pass, while -1 and 15 throw.
     */
    private static void validateChannel(int channel) {
        
        if (channel != ANY_CHANNEL
                && (channel < CHANNEL_MIN || channel > CHANNEL_MAX)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Bad channel value '");
            sb.append(channel);
            sb.append("' - channel must be ANY_CHANNEL, or between ");
            sb.append(CHANNEL_MIN);
            sb.append(" and ");
            sb.append(CHANNEL_MAX);
            sb.append(" inclusive.");
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Counts the String's characters, so an SSID of 32 characters passes and one of 33 throws.
     */
    private static void validateSsid(String ssid) {

        // Do not check ssid for null.  Assume we never set an ssid to
        // null, and in readFile, we are not passing null.
        if (ssid.length() > MAX_SSID_LENGTH) {
            StringBuffer sb = new StringBuffer();
            sb.append("Bad SSID length '");
            sb.append(ssid.length());
            sb.append("' - SSID length must be less than or equal to ");
            sb.append(MAX_SSID_LENGTH);
            sb.append(".");
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Accepts 0 to 3, the slot indexes of the four-entry key list.
     */
    private static void validateDefaultWepKeyId(int defaultWepKeyId) {
        
        if ( defaultWepKeyId < 0 || defaultWepKeyId > (MAX_NUM_WEP_KEYS - 1) ) {
            throw new IllegalArgumentException("Bad Default WEP Key ID.");
        }
    }

    /**
     * Same 0 to 3 range as the default key id, applied to the slot argument of every key accessor.
     */
    private static void validateWepKeyIndex(int wepKeyIndex) {
        
        if ( wepKeyIndex < 0 || wepKeyIndex > (MAX_NUM_WEP_KEYS - 1) ) {
            throw new IllegalArgumentException("Bad WEP Key Index.");
        }
    }
    
    private static void validateWepType(int wepType) {
        
        W802Dot11BWepKey.validateWepType(wepType);
    }

    private static void validateWepKey(byte[] wepKey, int wepType) {

        W802Dot11BWepKey.validateWepKey(wepKey, wepType);
    }

    /**
     * Accepts 0, 1 and 2, the values of the three PROTOCOL_MODE_ constants.
     */
    private static void validateProtocolMode(int protocolMode) {
        
        if (protocolMode < PROTOCOL_MODE_MIN || protocolMode > PROTOCOL_MODE_MAX) {
            StringBuffer sb = new StringBuffer();
            sb.append("Bad protocol mode value '");
            sb.append(protocolMode);
            sb.append("' - protocol mode must be between ");
            sb.append(PROTOCOL_MODE_MIN);
            sb.append(" and ");
            sb.append(PROTOCOL_MODE_MAX);
            sb.append(" inclusive.");
            throw new IllegalArgumentException(sb.toString());
        }
    }
    
    /**
     * Prints key 0 first and inserts a version 2 header before key 1, since keys 1 to 3 appear
     * only in layouts from version 2 on; key bytes are dumped only when the slot holds some.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append("\n");
        sb.append("Channel:  ");
        if (channel == ANY_CHANNEL) {
        	sb.append("Any");
        } else {
        	sb.append(channel);
        }
        sb.append("\n");
        sb.append("SSID:     \"");
        sb.append(ssid);
        sb.append("\"\n");
        sb.append("Use WEP:  ");
        sb.append(useWep);
        sb.append("\n");
        sb.append("Default WEP Key ID:  ");
        sb.append(defaultWepKeyId);
        sb.append("\n");
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            W802Dot11BWepKey wepKey = (W802Dot11BWepKey) wepKeys.get(i);
            int wepKeyType = wepKey.getWepType();
            byte[] wepKeyBytes = wepKey.getWepKey();
            if (i == 1) {
	            sb.append("\n");
	            sb.append("// Parameters introduced in Version ");
	            sb.append(VERSION_WITH_MULTIPLE_WEP_KEYS);
	            sb.append("\n");
            }
            sb.append("WEP Key ");
            sb.append(i);
            sb.append(": ");
            if (wepKeyType == WEP_64_BIT) {
            	sb.append("64-bit:  ");
            } else if (wepKeyType == WEP_128_BIT) {
            	sb.append("128-bit: ");
            } else {
            	sb.append("Undefined key");
            }
            if (wepKeyBytes != null) {
            	sb.append(ByteUtil.dump(wepKeyBytes));
            }
            sb.append("\n");
        }
        sb.append("\n");
        sb.append("// Parameters introduced in Version ");
        sb.append(VERSION_WITH_PROTOCOL_MODE);
        sb.append("\n");
        sb.append("Protocol Mode:  ");
        sb.append(protocolMode);
        if (protocolMode == PROTOCOL_MODE_AD_HOC) {
            sb.append(" // Join or Create an Ad Hoc Group (IBSS)");
        } else if (protocolMode == PROTOCOL_MODE_INFRASTRUCTURE) {
            sb.append(" // Join a network in Infrastructure mode");
        } else if (protocolMode == PROTOCOL_MODE_AD_HOC_NO_GROUP) {
            sb.append(" // Only join an Ad Hoc group, don't create group");
        } else {
            sb.append(" // Illegal value");
        }
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Compares the base class fields first, then every field of this class, and checks all four
     * slots by type and bytes; two null keys count as equal, a null and a non-null key do not.
     */
    public boolean equals(Object o) {
        
        if (!(o instanceof W802Dot11BProfile)) {
            return false;
        }
        
        if (!super.equals(o)) {
            return false;
        }
        
        W802Dot11BProfile lhs = this;
        W802Dot11BProfile rhs = (W802Dot11BProfile) o;
        
        if (lhs.channel != rhs.channel) {
            return false;
        }
        
        if (!TestUtil.refEquals(lhs.ssid, rhs.ssid)) {
            return false;
        }
        
        if (lhs.protocolMode != rhs.protocolMode) {
            return false;
        }
        
        if (lhs.useWep != rhs.useWep) {
            return false;
        }
        
        if (lhs.getWepType() != rhs.getWepType()) {
            return false;
        }
        
        if (lhs.defaultWepKeyId != rhs.defaultWepKeyId) {
            return false;
        }
        
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            W802Dot11BWepKey lhsKey = (W802Dot11BWepKey) lhs.wepKeys.get(i);
            W802Dot11BWepKey rhsKey = (W802Dot11BWepKey) rhs.wepKeys.get(i);
            byte[] lhsWepBytes = lhsKey.getWepKey();
            byte[] rhsWepBytes = rhsKey.getWepKey();
            if ( lhsKey.getWepType() != rhsKey.getWepType()
                    || (lhsWepBytes == null && rhsWepBytes != null)
                    || (lhsWepBytes != null && rhsWepBytes == null)
                    || (lhsWepBytes != null && rhsWepBytes != null
                            && !TestUtil.byteArraysEqual(lhsWepBytes, rhsWepBytes))) {
                return false;
            }
        }
        
        return true;
    }
}
