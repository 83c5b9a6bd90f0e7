/*
 * Holds one WEP key slot: a type code and an optional key byte array, plus static checks that the
 * profile also calls. Stored bytes are copied on the way in and on the way out, so callers never
 * share the internal array. setWepKey checks the length against whatever type is set at that
 * moment, so the type must be set before the key.
 */
package net.syralia.devconfig.config;

public class W802Dot11BWepKey {

    public static final int WEP_64_BIT       = 0;
    public static final int WEP_128_BIT      = 1;
    public static final int WEP_KEY_TYPE_UNDEFINED = 0xff;

    private static final int WEP_KEY_LENGTH_64_BIT  = 5;
    private static final int WEP_KEY_LENGTH_128_BIT = 13;

    private static final int[] WEP_KEY_LENGTH = {
            WEP_KEY_LENGTH_64_BIT,
            WEP_KEY_LENGTH_128_BIT
    };
    
    private int wepType;
    
    private byte[] wepKey;
    
    /**
     * A new slot is empty: undefined type and no key.
     */
    public W802Dot11BWepKey() {
        
        setWepType(WEP_KEY_TYPE_UNDEFINED);
        setWepKey(null);
    }

    /**
     * Stores any value without checking; callers run validateWepType first.
     */
    public void setWepType(int wepType) {
        
        this.wepType = wepType;
    }

    public int getWepType() {
        
        return wepType;
    }
    
    public void setWepKey(byte[] wepKey) {
        
        // Null clears the slot without any length check.
        if (wepKey == null) {
            this.wepKey = null;
            return;
        }
        
        // Checked against the current type, e.g. a 13-byte key under WEP_64_BIT throws, while
        // under the undefined type any length is kept.
        validateWepKey(wepKey, this.wepType);
        this.wepKey = new byte[wepKey.length];
        System.arraycopy(wepKey, 0, this.wepKey, 0, wepKey.length);
    }

    public byte[] getWepKey() {
        
        if (this.wepKey == null) {
            return null;
        }
        
        byte[] b = new byte[this.wepKey.length];
        System.arraycopy(this.wepKey, 0, b, 0, this.wepKey.length);
        return b;
    }
    
    /**
     * Accepts exactly 0, 1 and 0xff.
     */
    public static void validateWepType(int wepType) {
        
        if (    wepType != WEP_64_BIT
                && wepType != WEP_128_BIT
                && wepType != WEP_KEY_TYPE_UNDEFINED) {
            throw new IllegalArgumentException("Bad WEP type.");
        }
    }

    /**
     * Only the two known types constrain the length: 64-bit needs 5 bytes, 128-bit needs 13, and
     * any other type passes without a check.
     */
    public static void validateWepKey(byte[] wepKey, int wepType) {
        
        if ( wepType == WEP_64_BIT && wepKey.length != WEP_KEY_LENGTH_64_BIT ) {
            StringBuffer sb = new StringBuffer();
            sb.append("Bad key length '");
            sb.append(wepKey.length);
            sb.append("' - for 64-bit WEP key length must be ");
            sb.append(WEP_KEY_LENGTH_64_BIT);
            sb.append(".");
            throw new IllegalArgumentException(sb.toString());
        }
        if ( wepType == WEP_128_BIT && wepKey.length != WEP_KEY_LENGTH_128_BIT ) {
            StringBuffer sb = new StringBuffer();
            sb.append("Bad key length '");
            sb.append(wepKey.length);
            sb.append("' - for 128-bit WEP key length must be ");
            sb.append(WEP_KEY_LENGTH_128_BIT);
            sb.append(".");
            throw new IllegalArgumentException(sb.toString());
        }
    }
}
