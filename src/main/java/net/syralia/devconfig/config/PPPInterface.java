/*
 * Holds the settings of a PPP dial-up interface: bit rate, modem line parameters, phone number and
 * prefix, local and remote authentication, and the LQM, PHC and packet-size options.
 * getNetDataElements first checks the settings. It then writes the bit rate, phone number and
 * prefix as a parameter string onto an interface NetDataElement, placed ahead of the superclass's
 * elements; the second constructor parses those same three values back. addItemsToFileSys and
 * readItemsFromFileSys store the other settings as one small file each. Two flags are encoded by
 * whether a file exists, and credentials are written only for PAP or CHAP.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class PPPInterface
    extends NetworkInterface
{

    //
    // Constants
    //

    public static final String LABEL = "ppp";

    /* Modem Types */
    public static final int MODEM_TYPE_HAYES = 0;

    /* Parities */
    public static final int PARITY_NONE = 0;
    /**
     * Parity codes, like the other code sets here, are stored and written as given; no setter
     * checks a value against them.
     */
    public static final int PARITY_EVEN = 1;
    public static final int PARITY_ODD = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    /* User Authentication Protocol */
    public static final int AUTH_NONE = 0;
    /**
     * Local authentication types; PAP and CHAP are the two for which a name and password are
     * written and read.
     */
    public static final int AUTH_PAP = 1;
    public static final int AUTH_CHAP = 2;

    /* Remote Authentication Protocol */
    public static final int RAUTH_NONE = 0;
    /**
     * Remote authentication uses the same numbering, with its own name and password files.
     */
    public static final int RAUTH_PAP = 1;
    public static final int RAUTH_CHAP = 2;

    //
    // Internal Constants
    //

    private static final String PPP_NAME               = "ppp";

    //
    // Field sizes
    //

    private static final int SHORT_SIZE = 2;
    /**
     * Byte widths of the numeric files: most settings take two bytes, and the bit rate takes four.
     */
    private static final int LONG_SIZE = 4;


    //
    // File System Entries
    //

    /* ppp Parameters */
    private static final String BITRATE_FILENAME       = "pppbitrate";

    /* Modem */
    private static final String MODEM_FILENAME         = "pppmodem";
    private static final String PARITY_FILENAME        = "pppparity";
    private static final String DBIT_FILENAME          = "pppdatabits";
    private static final String SBIT_FILENAME          = "pppstopbits";

    /* Authentication */
    private static final String AUTH_TYPE_FILENAME     = "pppauthtype";
    private static final String AUTH_NAME_FILENAME     = "pppauthname";
    private static final String AUTH_PASS_FILENAME     = "pppauthpass";

    /* Remote authentication */
    private static final String RAUTH_TYPE_FILENAME    = "ppprauthtype";
    private static final String RAUTH_NAME_FILENAME    = "ppprauthname";
    private static final String RAUTH_PASS_FILENAME    = "ppprauthpass";

    // LQM is enabled if this file exists
    private static final String LQM_FILENAME           = "ppp-lqm";

    // PHC is enabled if this file exists
    private static final String PHC_FILENAME           = "ppp-phc";

    // MPS (Max Packet Size) is stored here
    private static final String MPS_FILENAME           = "ppppacksize";

    //
    // NetDataElementns
    //
    private static final String BAUD_PARAM      = "BAUD";
    /**
     * Parameter keys in the NetDataElement string built by setInterfaceNetDataElement and parsed
     * by the second constructor.
     */
    private static final String PHONENUM_PARAM  = "PHONENUM";
    private static final String PHONEPFX_PARAM  = "PHONEPFX";

    // LCP Option

    // LQM is enabled
    private boolean lqmEnabled;

    // PHC is enabled
    private boolean phcEnabled;

    // Max Packet Size
    private int     mps;

    //
    // Settings
    //

    /* Bit Rate */
    private int bitRate;

    /* Modem Settings */
    private int modemType;
    private int modemParity;
    private int modemDBits;
    private int modemSBits;
    private long  modemPhoneNum;
    private String modemPhonePfx;

    /* Authentication Settings */
    private int authType;
    private String authName;
    private String authPass;
    private int rAuthType;
    private String rAuthName;
    private String rAuthPass;

    //
    // Constructors
    //

    public PPPInterface()
    {
        // String settings start empty, so the params string and the credential files have a value
        // when the setters are never called.
        super(LABEL);
        modemPhonePfx = "";
        authName = "";
        authPass = "";
        rAuthName = "";
        rAuthPass = "";
    }

    //
    // Internal Constructor
    //

    public PPPInterface(NetData netData, NetDataElement de)
    {
        // Only the bit rate, phone number and prefix come from the element, and no other setting
        // of this class is set here. parseInt and parseLong throw NumberFormatException when a
        // parameter is missing or not numeric.
        super(netData, de);

        // Bit rate
        bitRate = Integer.parseInt(de.getParam(BAUD_PARAM));

        // Phone Number
        modemPhoneNum = Long.parseLong(de.getParam(PHONENUM_PARAM));

        // Phone Prefix
        modemPhonePfx = de.getParam(PHONEPFX_PARAM);
    }
    //------------------------------------------------------------------------
    //

    public String getLabel()
    {
        return LABEL;
    }

    //------------------------------------------------------------------------
    //

    // LCP

    public void setLQMEnabled(boolean lqmEnabled)
    {
        this.lqmEnabled = lqmEnabled;
    }

    public boolean isLQMEnabled()
    {
        return lqmEnabled;
    }

    public void setPHCEnabled(boolean phcEnabled)
    {
        this.phcEnabled = phcEnabled;
    }

    public boolean isPHCEnabled()
    {
        return phcEnabled;
    }

    //
    // MPS
    //

    public void setMPS(int mps)
    {
        // Held as an int but written in two bytes by addItemsToFileSys.
        this.mps = mps;
    }

    public int getMPS()
    {
        return mps;
    }

    // Bit Rate

    public void setBitRate(int bitRate)
    {
        // Zero means unset: verifySettingsHelper rejects it. The value is written to the file
        // system as four bytes.
        this.bitRate = bitRate;
    }

    public int getBitRate()
    {
        return bitRate;
    }

    // Modem

    public void setModemType(int modemType)
    {
        this.modemType = modemType;
    }

    public int getModemType()
    {
        return modemType;
    }

    public void setModemParity(int modemParity)
    {
        this.modemParity = modemParity;
    }

    public int getModemParity()
    {
        return modemParity;
    }

    public void setModemDataBits(int modemDBits)
    {
        this.modemDBits = modemDBits;
    }

    public int getModemDataBits()
    {
        return modemDBits;
    }

    public void setModemStopBits(int modemSBits)
    {
        this.modemSBits = modemSBits;
    }

    public int getModemStopBits()
    {
        return modemSBits;
    }

    //
    // Phone Number
    //

    public void setModemPhoneNum(long modemPhoneNum)
    {
        this.modemPhoneNum = modemPhoneNum;
    }

    public long getModemPhoneNum()
    {
        return modemPhoneNum;
    }

    //
    // Phone Prefix
    //

    public void setModemPhonePfx(String modemPhonePfx)
    {
        // Written as-is after PHONEPFX= in the params string.
        this.modemPhonePfx = modemPhonePfx;
    }

    public String getModemPhonePfx()
    {
        return modemPhonePfx;
    }

    // Authentication

    public void setAuthType(int authType)
    {
        // Decides whether addItemsToFileSys writes the name and password; any value other than
        // AUTH_PAP or AUTH_CHAP leaves them out.
        this.authType = authType;
    }

    public int getAuthType()
    {
        return authType;
    }

    public void setRAuthType(int rAuthType)
    {
        // Same rule for the remote name and password, with RAUTH_PAP or RAUTH_CHAP.
        this.rAuthType = rAuthType;
    }

    public int getRAuthType()
    {
        return rAuthType;
    }

    // Authentication Name

    public void setAuthName(String authName)
    {
        this.authName = authName;
    }

    public String getAuthName()
    {
        return authName;
    }

    // Authentication Password

    public void setAuthPass(String authPass)
    {
        // Written with String.getBytes, so in the platform default charset, and read back with new
        // String(byte[]).
        this.authPass = authPass;
    }

    public String getAuthPass()
    {
        return authPass;
    }

    // Remote Authentication Name

    public void setRAuthName(String rAuthName)
    {
        this.rAuthName = rAuthName;
    }

    public String getRAuthName()
    {
        return rAuthName;
    }

    // Remote Authentication Password

    public void setRAuthPass(String rAuthPass)
    {
        this.rAuthPass = rAuthPass;
    }

    public String getRAuthPass()
    {
        return rAuthPass;
    }

    //------------------------------------------------------------------------
    //

    public List getNetDataElements() throws Exception
    {
        // Settings are checked before anything is built, so a zero bit rate throws and no elements
        // are returned.
        verifySettings();

        List elements = new ArrayList();

        // Add the interface NetDataElement
        elements.add(setInterfaceNetDataElement(new NetDataElement()));

        // Get the rest of them from the superclass
        elements.addAll(super.getNetDataElements());

        return elements;
    } // END: List getNetDataElements()

    //------------------------------------------------------------------------
    //

    protected NetDataElement setInterfaceNetDataElement(NetDataElement de)
    {
        // Let the superclass write all the protocols.
        super.setInterfaceNetDataElement(de);

        // LProtoc: 2
        de.setLprotoc(NetDataElement.LPROTOC_PPP);

        // DProtoc: 2
        de.setDprotoc(2);

        // Parameters
        de.setParams(BAUD_PARAM + "=" + Integer.toString(bitRate) +
                     " " +
                     PHONENUM_PARAM + "=" + Long.toString(modemPhoneNum) +
                     " " +
                     PHONEPFX_PARAM + "=" + modemPhonePfx);

        // Example: bit rate 9600, phone number 1234567 and prefix "9" give the params "BAUD=9600
        // PHONENUM=1234567 PHONEPFX=9", with key and value joined by = and pairs split by single
        // spaces. The protocols and params are set after the superclass call, so these are the
        // values left on the element.
        return de;
    } // END: protected NetDataElement setInterfaceNetDataElement(NetDataElement)

    //------------------------------------------------------------------------
    //

    void verifySettings()
        throws Exception
    {
        // Any failure from the helper is rethrown as a plain Exception whose message is "PPP
        // interface:" and a newline followed by the helper's message; the original type and cause
        // are not kept.
        try
        {
            verifySettingsHelper();
        }
        catch(Exception e)
        {
            throw new Exception("PPP interface:\n"
                                + e.getMessage());
        }
    } // END: void verifySettings()

    //------------------------------------------------------------------------
    //

    private void verifySettingsHelper()
        throws Exception
    {
        // Only the bit rate is validated. Zero is the field default, so a newly constructed
        // interface fails here until setBitRate is called.
        if(bitRate == 0)
        {
            throw new Exception("Bit rate not set.");
        }
    } // END: void verifySettingsHelper()

    //------------------------------------------------------------------------
    //

    void addItemsToFileSys(KFileSystem kfs) throws Exception
    {
        // Use this as a file containing nothing.
        byte[] emptyFile = new byte[1];

        // LCP

        // LQM enabled
        if(isLQMEnabled())
        {
            // The one-byte content is ignored on reading, since only the file's presence enables
            // LQM; when LQM is disabled, nothing is written.
            kfs.putFile(LQM_FILENAME, emptyFile);
        }

        // PHC enabled
        if(isPHCEnabled())
        {
            kfs.putFile(PHC_FILENAME, emptyFile);
        }

        // Max packet size
        byte[] mpsFile = new byte[SHORT_SIZE];
        // MPS, modem type, parity, data bits and stop bits each get a two-byte file through
        // ByteUtil.setMultiByteL, and getMultiByteL with the same width reads them back.
        ByteUtil.setMultiByteL(mpsFile, 0, SHORT_SIZE, getMPS());
        kfs.putFile(MPS_FILENAME, mpsFile);

        // Modem Type
        byte[] modemTypeFile = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(modemTypeFile, 0, SHORT_SIZE, getModemType());
        kfs.putFile(MODEM_FILENAME, modemTypeFile);

        // Bit Rate
        byte[] bitRateFile = new byte[LONG_SIZE];
        // The bit rate is the only four-byte field.
        ByteUtil.setMultiByteL(bitRateFile, 0, LONG_SIZE, getBitRate());
        kfs.putFile(BITRATE_FILENAME, bitRateFile);

        // Parity
        byte[] parityFile = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(parityFile, 0, SHORT_SIZE, getModemParity());
        kfs.putFile(PARITY_FILENAME, parityFile);

        // Data Bits
        byte[] dataBitsFile = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(dataBitsFile, 0, SHORT_SIZE, getModemDataBits());
        kfs.putFile(DBIT_FILENAME, dataBitsFile);

        // Stop Bits
        byte[] stopBitsFile = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(stopBitsFile, 0, SHORT_SIZE, getModemStopBits());
        kfs.putFile(SBIT_FILENAME, stopBitsFile);

        // Authentication
        byte[] authTypeFile = new byte[SHORT_SIZE];
        int authType = getAuthType();
        ByteUtil.setMultiByteL(authTypeFile, 0, SHORT_SIZE, authType);
        kfs.putFile(AUTH_TYPE_FILENAME, authTypeFile);
        // Example: authType AUTH_CHAP writes pppauthtype holding 2 plus pppauthname and
        // pppauthpass, while AUTH_NONE writes only the type file.
        if(authType == AUTH_PAP || authType == AUTH_CHAP)
        {
            // getBytes() uses the platform default charset, which matches new String(byte[]) in
            // readItemsFromFileSys on the same platform.
            kfs.putFile(AUTH_NAME_FILENAME, getAuthName().getBytes());
            kfs.putFile(AUTH_PASS_FILENAME, getAuthPass().getBytes());
        }
        byte[] rAuthTypeFile = new byte[SHORT_SIZE];
        int rAuthType = getRAuthType();
        ByteUtil.setMultiByteL(rAuthTypeFile, 0, SHORT_SIZE, rAuthType);
        kfs.putFile(RAUTH_TYPE_FILENAME, rAuthTypeFile);
        if(rAuthType == RAUTH_PAP || rAuthType == RAUTH_CHAP)
        {
            kfs.putFile(RAUTH_NAME_FILENAME, getRAuthName().getBytes());
            kfs.putFile(RAUTH_PASS_FILENAME, getRAuthPass().getBytes());
        }
    } // END: void addItemsToFileSys(KFileSystem) throws Exception

    //------------------------------------------------------------------------
    //

    void readItemsFromFileSys(KFileSystem kfs) throws Exception
    {
        byte[] file;

        // LCP

        // LQM
        file = kfs.getFile(LQM_FILENAME);
        // Flags come from file presence alone: getFile returning null turns the option off, and
        // any file turns it on.
        setLQMEnabled(file != null);

        // PHC
        file = kfs.getFile(PHC_FILENAME);
        setPHCEnabled(file != null);

        // MPS
        file = kfs.getFile(MPS_FILENAME);
        // Each numeric file is optional; when it is absent, the setting keeps whatever value this
        // object already holds.
        if(file != null)
        {
            setMPS(ByteUtil.getMultiByteL(file, 0, SHORT_SIZE));
        }

        // Modem Type
        file = kfs.getFile(MODEM_FILENAME);
        if(file != null)
        {
            setModemType(ByteUtil.getMultiByteL(file, 0, SHORT_SIZE));
        }

        // Bit Rate
        file = kfs.getFile(BITRATE_FILENAME);
        if(file != null)
        {
            setBitRate(ByteUtil.getMultiByteL(file, 0, LONG_SIZE));
        }

        // Parity
        file = kfs.getFile(PARITY_FILENAME);
        if(file != null)
        {
            setModemParity(ByteUtil.getMultiByteL(file, 0, SHORT_SIZE));
        }

        // Data Bits
        file = kfs.getFile(DBIT_FILENAME);
        if(file != null)
        {
            setModemDataBits(ByteUtil.getMultiByteL(file, 0, SHORT_SIZE));
        }

        // Stop Bits
        file = kfs.getFile(SBIT_FILENAME);
        if(file != null)
        {
            setModemStopBits(ByteUtil.getMultiByteL(file, 0, SHORT_SIZE));
        }

        // Authentication
        file = kfs.getFile(AUTH_TYPE_FILENAME);
        if(file != null)
        {
            int type = ByteUtil.getMultiByteL(file, 0, SHORT_SIZE);
            setAuthType(type);
            // The name and password are looked for only when the stored type is PAP or CHAP, as on
            // the write side; otherwise the current name and password stay.
            if(type == AUTH_PAP || type == AUTH_CHAP)
            {
                file = kfs.getFile(AUTH_NAME_FILENAME);
                if(file != null)
                {
                    setAuthName(new String(file));
                }
                file = kfs.getFile(AUTH_PASS_FILENAME);
                if(file != null)
                {
                    setAuthPass(new String(file));
                }
            } // END: auth type is PAP or CHAP
        } // END: gotten authentication file

        // RAuthentication
        file = kfs.getFile(RAUTH_TYPE_FILENAME);
        if(file != null)
        {
            int type = ByteUtil.getMultiByteL(file, 0, SHORT_SIZE);
            setRAuthType(type);
            if(type == RAUTH_PAP || type == RAUTH_CHAP)
            {
                file = kfs.getFile(RAUTH_NAME_FILENAME);
                if(file != null)
                {
                    setRAuthName(new String(file));
                }
                file = kfs.getFile(RAUTH_PASS_FILENAME);
                if(file != null)
                {
                    setRAuthPass(new String(file));
                }
            } // END: auth type is PAP or CHAP
        } // END: gotten RAuthentication file
    } // END: void readItemsFromFileSys(KFileSystem) throws Exception

    public String toString()
    {
        // Returns a fixed text that includes none of the settings.
        return "// PPPInterface";
    }

} // END: class PPPInterface extends NetworkInterface
