package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

/**
 * This class represents a PPP modem profile.
 */
public class ModemPppProfile extends InternetProfile {

    // ################################## Fields ##################################

    private static final String COUNTRY_CODE_US = "us";
    private static final int    VERSION_4 = 4;
    private static final int    DC_VERSION = 0;  // For the Dialing Choice Profile.
    private static final int    LATEST_VERSION = 1;

    private String modemCountryCode;   // The two-letter country/region code (e.g. "us").
    private String v0CountryCode;      // Version 0: "Country code" e.g. "+gci=B5".
    private String modemInitStr;       // The modem init string.
    private boolean dialtoneDetectionDisabled;
    private boolean externalDial;      // Dialing is done externally.
    private String callWaitingPrefix;
    private List pbxPrefixSequence;
    private List primaryDialingSequence;
    private String primaryNumber;
    private List secondaryDialingSequence;
    private String secondaryNumber;
    private int ispType;
    private String loginName;
    private String loginPassword;
    private int mps;               // Maximum packet size.
    private boolean lqmEnabled;    // Link quality monitoring.
    private boolean phcEnabled;

    // ################################ Constructors ##############################

    /**
     * This constructor creates an empty profile.
     */
    public ModemPppProfile() {
        init();
    }


    /**
     * This constructor creates an empty profile.
     * @param name is the name to use for this profile.
     */
    public ModemPppProfile( String name ) {
        super(name);
        init();
    }

    /**
     * Defaults for a new profile: country code "us", empty sequences, and every other field null,
     * false or 0.
     */
    private void init() {
        setType( MODEMPPP_TYPE );
        this.ispType = 0;
        this.loginName = null;
        this.loginPassword = null;
        this.externalDial = false;
        this.mps = 0;
        this.lqmEnabled = false;
        this.phcEnabled = false;
        this.modemCountryCode = COUNTRY_CODE_US;
        this.v0CountryCode = "+gci=B5";
        this.modemInitStr = null;
        this.dialtoneDetectionDisabled = false;
        this.callWaitingPrefix = null;
        this.pbxPrefixSequence = new ArrayList();
        this.primaryDialingSequence = new ArrayList();
        this.primaryNumber = null;
        this.secondaryDialingSequence = new ArrayList();
        this.secondaryNumber = null;
    }


    /**
     * This constructor duplicates a profile.
     * @param profile is the profile to copy.
     */
    public ModemPppProfile( ModemPppProfile profile ) {
        super( profile );
        setType( MODEMPPP_TYPE );
        this.modemCountryCode = profile.modemCountryCode;
        this.ispType = profile.ispType;
        this.loginName = profile.loginName;
        this.loginPassword = profile.loginPassword;
        this.externalDial = profile.externalDial;
        this.mps = profile.mps;
        this.lqmEnabled = profile.lqmEnabled;
        this.phcEnabled = profile.phcEnabled;
        this.v0CountryCode = profile.v0CountryCode;
        this.modemInitStr = profile.modemInitStr;
        this.dialtoneDetectionDisabled = profile.dialtoneDetectionDisabled;
        this.callWaitingPrefix = profile.callWaitingPrefix;
        // The lists are copied so that later edits to either profile do not reach the other. The
        // Strings and Bytes inside them are immutable and can be shared.
        this.pbxPrefixSequence = new ArrayList( profile.pbxPrefixSequence );
        this.primaryDialingSequence = new ArrayList( profile.primaryDialingSequence );
        this.primaryNumber = profile.primaryNumber;
        this.secondaryDialingSequence = new ArrayList( profile.secondaryDialingSequence );
        this.secondaryNumber = profile.secondaryNumber;
    }

    // ############################### Property Methods ###########################
    /**
     * Returns the modem country code.
     * @return modem country code.
     */
    public String getModemCountryCode() {
        return modemCountryCode;
    }

    /**
     * Sets the modem country code.
     * @param modemCountryCode is the modem country code to be set. Only two letter
     * country codes are supported; they are stored in lower case. Null is allowed.
     */
    public void setModemCountryCode( String modemCountryCode ) {
        // The code must be exactly two characters or null. Any other length, an empty string
        // included, throws.
        if ( modemCountryCode != null && modemCountryCode.length() != 2 )
            throw new IllegalArgumentException("The modem country code is the incorrect length.");
        // Codes are stored in lower case, so "US" and "us" give the same stored value.
        if ( modemCountryCode == null )
            this.modemCountryCode = modemCountryCode;
        else
            this.modemCountryCode = modemCountryCode.toLowerCase();
    }

    /**
     * Gets the modem init string.
     * @return modemInitStr is the modem init string, or null.
     */
    public String getInitStr() {
        return modemInitStr;
    }

    /**
     * Sets the modem init string.
     * @param modemInitStr is the modem init string, or null for none.
     */
    public void setModemInitStr( String modemInitStr ) {
        if ( modemInitStr == null )
            this.modemInitStr = null;
        else
            this.modemInitStr = modemInitStr;
    }

    /**
     * Determines if dialtone detection is disabled.
     * @return true if dialtone detection is disabled, false otherwise.
     */
    public boolean isDialtoneDetectionDisabled() {
        return dialtoneDetectionDisabled;
    }

    /**
     * Sets whether or not to disable dialtone detection.
     */
    public void setDialtoneDetectionDisabled( boolean dialtoneDetectionDisabled ) {
        this.dialtoneDetectionDisabled = dialtoneDetectionDisabled;
    }

    /**
     * @return the externalDial
     */
    public boolean isExternalDial() {
        return externalDial;
    }

    /**
     * Sets whether or not dialing is done externally.
     * @param externalDial true for external dialing, false otherwise.
     */
    public void setExternalDial(boolean externalDial) {
        this.externalDial = externalDial;
    }

    /**
     * Gets the call waiting prefix to be used when call waiting is disabled at
     * dial time.
     * @return callWaitingPrefix is the call waiting prefix
     */
    public String getCallWaitingPrefix() {
        return callWaitingPrefix;
    }

    /**
     * Set the call waiting prefix to disable call waiting at dial time.
     * @param callWaitingPrefix is the call waiting prefix. Use null for no call
     * waiting prefix. No more than 255 characters are allowed.
     */
    public void setCallWaitingPrefix( String callWaitingPrefix ) {
        if ( callWaitingPrefix != null && callWaitingPrefix.length() > 255 )
            throw new IllegalArgumentException("The call waiting prefix is too long.");
        this.callWaitingPrefix = callWaitingPrefix;
    }

    /**
     * This method adds an entry to the PBX Prefix Sequence.
     * @param entry is a String to be stored in the PBX Prefix Sequence.
     */
    public void addToPbxPrefixSequence( String entry ) {
        pbxPrefixSequence.add( entry );
    }

    /**
     * This method clears all entries from the PBX Prefix Sequence.
     */
    public void clearPbxPrefixSequence() {
        pbxPrefixSequence.clear();
    }

    /**
     * This method returns an iterator of String objects of all the entries in the
     * PBX Prefix Sequence.
     * @return Iterator is an iterator of String objects of the PBX Prefix Sequence.
     */
    public Iterator pbxPrefixSequenceIterator() {
        // Iterates over a copy, so remove() on the iterator does not change the profile, and
        // changing the sequence while iterating does not disturb the iteration.
        return new ArrayList( pbxPrefixSequence ).iterator();
    }

    /**
     * This method appends a dial item to the Primary Dialing Sequence.
     * @param dialItem is the byte value of the dial item.
     */
    public void addToPrimaryDialingSequence( byte dialItem ) {
        primaryDialingSequence.add( new Byte( dialItem ) );
    }

    /**
     * This method removes all entries in the Primary Dialing Sequence.
     */
    public void clearPrimaryDialingSequence() {
        primaryDialingSequence.clear();
    }

    /**
     * This method returns an Iterator of the Primary Dialing Sequence collection.
     * @return Iterator is an iterator over the collection of Byte objects.
     */
    public Iterator primaryDialingSequenceIterator() {
        // Iterates over a copy, as pbxPrefixSequenceIterator does.
        return new ArrayList( primaryDialingSequence ).iterator();
    }

    /**
     * This method returns the Primary Number String.
     * @return String object representing the Primary Number
     */
    public String getPrimaryNumber() {
        return primaryNumber;
    }

    /**
     * This method puts in the Primary Number String, no more than 255 characters.
     * @param primaryNumber is String to put in Primary Number
     */
    public void setPrimaryNumber(String primaryNumber) {
        if ( primaryNumber != null && primaryNumber.length() > 255 )
            throw new IllegalArgumentException("The primary number is too long.");
        this.primaryNumber = primaryNumber;
    }

    /**
     * This method appends a dial item to the Secondary Dialing Sequence.
     * @param dialItem is the byte value of the dial item.
     */
    public void addToSecondaryDialingSequence( byte dialItem ) {
        secondaryDialingSequence.add( new Byte( dialItem ) );
    }

    /**
     * This method removes all entries in the Secondary Dialing Sequence.
     */
    public void clearSecondaryDialingSequence() {
        secondaryDialingSequence.clear();
    }

    /**
     * This method returns an Iterator of the Secondary Dialing Sequence collection.
     * @return Iterator is an iterator over the collection of Byte objects.
     */
    public Iterator secondaryDialingSequenceIterator() {
        // Iterates over a copy, as pbxPrefixSequenceIterator does.
        return new ArrayList( secondaryDialingSequence ).iterator();
    }

    /**
     * This method returns the Secondary Number String.
     * @return String object representing the Secondary Number
     */
    public String getSecondaryNumber() {
        return secondaryNumber;
    }

    /**
     * This method puts in the Secondary Number String, no more than 255 characters.
     * @param secondaryNumber is String to put in Secondary Number
     */
    public void setSecondaryNumber(String secondaryNumber) {
        if ( secondaryNumber != null && secondaryNumber.length() > 255 )
            throw new IllegalArgumentException("The secondary number is too long.");
        this.secondaryNumber = secondaryNumber;
    }

    /**
     * This method gets the ISP type field.
     * @return the ISP type field.
     */
    public int getIspType() {
        return ispType;
    }

    /**
     * This method sets the ISP type field.
     * @param ispType is the ISP type field.
     */
    public void setIspType( int ispType ) {
        this.ispType = ispType;
    }

    /**
     * This method gets the login name field.
     * @return is the loginName field.
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * This method sets the login name field.
     * @param loginName is the login name field.
     */
    public void setLoginName(String loginName) {
        if ( loginName != null && loginName.length() > 255 )
            throw new IllegalArgumentException("The login name is too long.");
        this.loginName = loginName;
    }

    /**
     * This method gets the login password field.
     * @return is the login password field.
     */
    public String getLoginPassword() {
        return loginPassword;
    }

    /**
     * This method sets the login password field.
     * @param loginPassword is the specified login password.
     */
    public void setLoginPassword(String loginPassword) {
        if ( loginPassword != null && loginPassword.length() > 255 )
            throw new IllegalArgumentException("The login password is too long.");
        this.loginPassword = loginPassword;
    }

    /**
     * This method sets the maximum packet size (mps).
     * @param mps is the maximum packet size.
     */
    public void setMps( int mps ) {
        this.mps = mps;
    }

    /**
     * This returns the maximum packet size (MPS).
     * @return mps is the maximum packet size.
     */
    public int getMps() {
        return mps;
    }

    /**
     * This method turns on the LQM (Link Quality Monitoring) feature in the PPP profile.
     * @param lqmEnabled is true if LQM is turned on.
     */
    public void setLqmEnabled( boolean lqmEnabled ) {
        this.lqmEnabled = lqmEnabled;
    }

    /**
     * This method returns the status of LQM configuration (enabled/disabled).
     * @return lqmEnabled is true if LQM is enabled, false if LQM is not enabled.
     */
    public boolean isLqmEnabled() {
        return lqmEnabled;
    }

    /**
     * This method turns on the PHC feature in the PPP profile.
     * @param phcEnabled is true if PHC should be turned on, false otherwise.
     */
    public void setPhcEnabled( boolean phcEnabled ) {
        this.phcEnabled = phcEnabled;
    }

    /**
     * This method checks if PHC is enabled in the PPP profile.
     * @return boolean value, true if enabled, false if disabled.
     */
    public boolean isPhcEnabled() {
        return phcEnabled;
    }

    /**
     * This method writes a Profile to a byte array. The format is determined
     * by the version passed in. This method overrides the super class method.
     * @param version is the Profile format version to write.
     * @return a byte array with the profile data. 
     */
    byte[] writeFile( int version ) throws Exception {
        // Handle the Dialing Choice Profile special.
        if ( version == ModemPppProfile.DC_VERSION )
            return writeDialingChoice();
        // Every field below is written in the exact order readFile reads it back, including the
        // VERSION_4 test. Adding or moving a field means changing both methods the same way.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write( super.writeFile( version ));
        // readFile turns a zero first byte back into null. A non-null code always has two
        // characters, because setModemCountryCode checks this.
        baos.write( modemCountryCode == null ? new byte[2] : modemCountryCode.getBytes()); // null is stored as zeros.

        // Version 4.
        if ( version >= VERSION_4 )
            Util.writeString( baos, 1, modemInitStr );

        // Only the init string depends on the version; from here on the layout is the same for
        // every version other than DC_VERSION.
        Util.writeBoolean( baos, dialtoneDetectionDisabled );
        Util.writeBoolean( baos, externalDial );
        Util.writeString( baos, 1, callWaitingPrefix );
        writePbxPrefixSequence( baos, pbxPrefixSequence );
        writeDialingSequence( baos, primaryDialingSequence );
        Util.writeString( baos, 1, primaryNumber );
        writeDialingSequence( baos, secondaryDialingSequence );
        Util.writeString( baos, 1, secondaryNumber );
        ByteUtil.writeMultiByte( baos, 2, ispType );
        // Always 0, because this class keeps no ISP type specific data; readFile skips whatever
        // length it finds here.
        ByteUtil.writeMultiByte( baos, 2, 0 );         // ISP type specific data length.
        Util.writeString( baos, 1, loginName );
        Util.writeString( baos, 1, loginPassword );
        ByteUtil.writeMultiByte( baos, 2, mps );
        Util.writeBoolean( baos, lqmEnabled );
        Util.writeBoolean( baos, phcEnabled );
        return baos.toByteArray();
    }

    /**
    * Writes a Dialing Choice Profile to a byte array.
    * @return a byte array with the profile data.
    */
    byte[] writeDialingChoice() throws Exception {
        // Unlike writeFile, this layout starts with the name and includes nothing from
        // super.writeFile. The address and DNS servers are written at the end instead, and
        // v0CountryCode is written only here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Util.writeString( baos, 1, getName() );         // Up to 16 characters.
        Util.writeString( baos, 1, v0CountryCode );     // Version 0: "+gci=B5"
        Util.writeBoolean( baos, dialtoneDetectionDisabled );
        Util.writeBoolean( baos, externalDial );
        Util.writeString( baos, 1, callWaitingPrefix );

        String prefix; // Version 0 specifies a prefix or a sequence of prefixes.
        boolean multiple;
        // Version 0 holds only one prefix or a "multiple" flag, so a list of two or more entries
        // is written as the flag with an empty prefix. readDialingChoice turns the flag back into
        // "9", "8", "" whatever the list held, so only empty and single-entry lists come back
        // unchanged from a version 0 round trip.
        if ( pbxPrefixSequence.isEmpty() ) {
            prefix = "";
            multiple = false;
        } else if ( pbxPrefixSequence.size() == 1 ) {
            prefix = (String)pbxPrefixSequence.get( 0 );
            multiple = false;
        } else {
            prefix = "";
            multiple = true;
        }
        Util.writeBoolean( baos, multiple );            // Version 0: multiple prefixes ("9", or "8").
        Util.writeString( baos, 1, prefix );            // Version 0: Only one prefix.
        writeDialingSequence( baos, primaryDialingSequence );
        Util.writeString( baos, 1, primaryNumber );
        writeDialingSequence( baos, secondaryDialingSequence );
        Util.writeString( baos, 1, secondaryNumber );
        ByteUtil.writeMultiByte( baos, 2, ispType );
        Util.writeString( baos, 1, loginName );
        Util.writeString( baos, 1, loginPassword );
        ByteUtil.writeMultiByte( baos, 2, 0 );         // Version 0: Reserved.
        Util.writeIPAddress( baos, getAddress());      // Version 0: IP Address.
        Util.writeIPAddress( baos, getPrimaryDns());   // Version 0: Primary DNS.
        Util.writeIPAddress( baos, getSecondaryDns()); // Version 0: Secondary DNS.
        return baos.toByteArray();
    }

    /**
     * This method verifies that the field settings make sense and that the
     * profile would work when written to the device.
     * @throws Exception if there is a problem with the settings.
     */
    public void verifySettings() throws Exception {
        super.verifySettings();

        // Make sure IP address and DNS are set in the case where dynamic
        // DNS and IP address is not used.
        if ( !isDynamicInfo()) {
            // Without dynamic info, both the address and the primary DNS are required. The
            // secondary DNS may stay null.
            if ( getAddress() == null || getPrimaryDns() == null ) {
                String string = "The '" + getName() + "' Network Profile does not use IPCP. ";
                string += "An IP Address and Primary DNS must be specified.";
                throw new Exception( string );
            }
        }
    }

    /**
     * This method reads a profile from a byte array.
     * @param version is the Profile format version to read.
     * @param profile is a byte array with the profile data.
     */
    void readFile( int version, byte[] profile ) throws Exception {
        // Handle the Dialing Choice Profile special.
        if ( version == ModemPppProfile.DC_VERSION ) {
            readDialingChoice( profile );
            return;
        }
        super.readFile( version, profile );

        // super.readFile parses the header from its own stream. This second stream starts again at
        // byte 0, so it must skip typeDataOffset bytes to reach the first modem field.
        ByteArrayInputStream bais = new ByteArrayInputStream( profile );
        bais.skip( typeDataOffset ); // Skip the data handled by super.readFile.

        byte[] temp = new byte[2]; // Read the two-letter country code.
        bais.read( temp );
        // This matches writeFile, which stores a null code as two zero bytes. The code read here
        // is kept as it is and is not lower-cased the way setModemCountryCode does it.
        modemCountryCode = temp[0] == 0 ? null : new String( temp );
        // Version 4.
        if ( version >= VERSION_4 ) {
            // An empty string is stored as null.
            modemInitStr = Util.readString( bais, 1 );
            // The file does not tell empty and null apart: an empty string read back becomes null.
            // The same applies to the other single string fields below.
            if ( modemInitStr.length() == 0 )
                modemInitStr = null;
        }

        dialtoneDetectionDisabled = Util.readBoolean( bais );
        externalDial = Util.readBoolean( bais );
        callWaitingPrefix = Util.readString( bais, 1 );
        if ( callWaitingPrefix.length() == 0 )
            callWaitingPrefix = null;
        pbxPrefixSequence = readPbxPrefixSequence( bais );
        primaryDialingSequence = readDialingSequence( bais );
        primaryNumber = Util.readString( bais, 1 );
        if ( primaryNumber.length() == 0 )
            primaryNumber = null;
        secondaryDialingSequence = readDialingSequence( bais );
        secondaryNumber = Util.readString( bais, 1 );
        if ( secondaryNumber.length() == 0 )
            secondaryNumber = null;
        // ispType and mps take two bytes each, matching the two bytes written for them by
        // writeFile, so only values that fit in two bytes come back unchanged.
        byte[] bytes = new byte[2];
        bais.read( bytes );
        ispType = ByteUtil.getMultiByte( bytes, 0, 2);
        // Any ISP type specific data in the file is skipped and dropped. writeFile always writes
        // its length as 0, so such data is lost when a profile is read and then written again.
        bytes = new byte[2];
        bais.read( bytes );
        bais.skip(ByteUtil.getMultiByte(bytes, 0, 2 )); // Skip the ISP type specific data.
        loginName = Util.readString( bais, 1);
        if ( loginName.length() == 0 )
            loginName = null;
        loginPassword = Util.readString( bais, 1 );
        if ( loginPassword.length() == 0 )
            loginPassword = null;
        bytes = new byte[2];
        bais.read( bytes );
        mps = ByteUtil.getMultiByte( bytes, 0, 2);
        lqmEnabled = Util.readBoolean( bais );
        phcEnabled = Util.readBoolean( bais );
    }

    /**
     * This method reads a Dialing Choice profile from a byte array.
     * @param profile is a byte array with the profile data.
     */
    private void readDialingChoice( byte[] profile ) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream( profile );
        String name = Util.readString( bais, 1 ); // Up to 16 characters.
        if ( name.length() > 16 ) // Truncate in case the file is not correct.
            name = name.substring( 0, 16 );
        if ( profilePool != null ) {
            // Each rejected name is collected in excludedNames and passed to StringUtil.uniqify
            // with the same 16-character limit as the truncation above. The loop ends only when
            // profilePool no longer contains the candidate. Without a pool the name is used as
            // read.
            Collection excludedNames = new HashSet();
            while ( profilePool.contains( name )) {
                excludedNames.add( name );
                name = StringUtil.uniqify( name, excludedNames, 16 );
            }
        }
        setName( name );
        // Version 0 carries no modem country code, init string, MPS, LQM or PHC setting, so those
        // fields keep whatever value this profile already had.
        v0CountryCode = Util.readString( bais, 1 );       // Version 0: "+gci=B5"
        dialtoneDetectionDisabled = Util.readBoolean( bais );
        externalDial = Util.readBoolean( bais );
        callWaitingPrefix = Util.readString( bais, 1 );
        if ( callWaitingPrefix.length() == 0 )
            callWaitingPrefix = null;
        boolean multiple = Util.readBoolean( bais );      // Version 0: multiple prefixes ("9", or "8").
        String prefix = Util.readString( bais, 1 );       // Version 0: Only one prefix.

        // Set up the prefixes: If multiple, then use "9", "8" or "".
        // If not, then use the prefix string (if any).
        clearPbxPrefixSequence();
        // The flag always expands to the fixed list "9", "8", "" in that order, and any prefix
        // string read with it is ignored. Without the flag, an empty prefix leaves the list empty.
        if ( multiple ) {
            addToPbxPrefixSequence( "9" );
            addToPbxPrefixSequence( "8" );
            addToPbxPrefixSequence( "" );
        } else {
            if ( prefix.length() != 0 )
                addToPbxPrefixSequence( prefix );
        }
        primaryDialingSequence = readDialingSequence( bais );
        primaryNumber = Util.readString( bais, 1 );
        if ( primaryNumber.length() == 0 )
            primaryNumber = null;
        secondaryDialingSequence = readDialingSequence( bais );
        secondaryNumber = Util.readString( bais, 1 );
        if ( secondaryNumber.length() == 0 )
            secondaryNumber = null;
        // In version 0 the ISP type is followed directly by the login name, with no length for ISP
        // type specific data.
        byte[] bytes = new byte[2];
        bais.read( bytes );
        ispType = ByteUtil.getMultiByte( bytes, 0, 2);
        loginName = Util.readString( bais, 1);
        if ( loginName.length() == 0 )
            loginName = null;
        loginPassword = Util.readString( bais, 1 );
        if ( loginPassword.length() == 0 )
            loginPassword = null;
        // The two reserved bytes that writeDialingChoice writes as 0 are skipped without checking
        // their value.
        bais.read(); // Version 0: Reserved.
        bais.read(); // Version 0: Reserved.
        setAddress( Util.readIPAddress( bais ));        // Version 0: IP Address xxx.xxx.xxx.xxx
        setPrimaryDns( Util.readIPAddress( bais ));     // Version 0: Primary DNS xxx.xxx.xxx.xxx
        setSecondaryDns( Util.readIPAddress( bais ));   // Version 0: Secondary DNS xxx.xxx.xxx.xxx
    }

    /**
     * This method writes a Dialing Sequence list.
     *
     * @param baos is the output stream to write to.
     * @param dialingSequence is the DialingSequence collection to be written to the 
     * output stream.
     * @exception Exception is thrown if there is a problem writing the 
     * DialingSequence collection to the output stream.  
     */
    private void writeDialingSequence( ByteArrayOutputStream baos, List dialingSequence ) throws Exception {
        // baos.write keeps only the low eight bits, so the count is a single byte and the list
        // must stay at 255 entries or fewer. A list of 256 would be written with a count of 0, and
        // the reader would then take the dial items for the fields that follow.
        baos.write( dialingSequence.size());  // dialSequenceSize

        Iterator seqIterator = dialingSequence.iterator();
        while ( seqIterator.hasNext() ) {
            Byte dialItem = (Byte)seqIterator.next();
            baos.write( dialItem.byteValue() );
        }
    }

    /**
     * This method reads a Dialing Sequence list.
     *
     * @param bais is the input stream to read from.
     * @return a List of Byte objects. 
     * @exception Exception is thrown if there is a problem reading the input stream.  
     */
    private List readDialingSequence( ByteArrayInputStream bais ) throws Exception {
        List dialingSequence = new ArrayList();
        // read() gives 0 to 255 for a byte and -1 at the end of the data, so the count is unsigned
        // and an empty sequence is a single 0 byte.
        int dialingSequenceSize = bais.read();
        if ( dialingSequenceSize == -1 )
            throw new EOFException();
        for ( int i = 0; i < dialingSequenceSize; i++ ) {
            int value = bais.read();
            if ( value == -1 )
                throw new EOFException();
            dialingSequence.add(new Byte((byte)value));
        }
        return dialingSequence;
    }

    /**
     * This method writes a PbxPrefix collection.
     *
     * @param baos is the output stream to be written to.
     * @param pbxPrefixSequence is the PbxPrefixSequence collection to be written 
     * to the output stream.
     * @exception Exception is thrown if there is a problem writing the collection 
     * to the output stream.  
     */
    private void writePbxPrefixSequence( ByteArrayOutputStream baos, List pbxPrefixSequence ) throws Exception {
        // The count is one byte, as in writeDialingSequence, so no more than 255 prefixes can be
        // written.
        baos.write( pbxPrefixSequence.size());  // pbxPrefixListSize

        Iterator pbxPrefixIterator = pbxPrefixSequence.iterator();
        while ( pbxPrefixIterator.hasNext() ) {
            String prefixString = (String)pbxPrefixIterator.next();
            Util.writeString( baos, 1, prefixString );
        }
    }

    /**
     * This method reads a PbxPrefixSequence object.
     *
     * @param bais is the input stream to read from.
     * @return a PbxPrefixSequence List.
     * @exception Exception is thrown if there is a problem reading the input stream.  
     */
    private List readPbxPrefixSequence( ByteArrayInputStream bais ) throws Exception {
        List pbxPrefixSequence = new ArrayList();
        int pbxPrefixSequenceSize = bais.read();
        if ( pbxPrefixSequenceSize == -1 )
            throw new EOFException();
        // Prefixes are kept exactly as read, empty strings included, unlike the other string
        // fields, where an empty string becomes null.
        for ( int i = 0; i < pbxPrefixSequenceSize; i++ )
            pbxPrefixSequence.add( Util.readString( bais, 1 ));
        return pbxPrefixSequence;
    }

    // ################################ Object Methods ############################

    /**
     * This method returns a human-readable string of the ModemPppProfile fields.
     * @return the fields in a human-readable format.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append( super.toString());
        buf.append( '\n' );
        buf.append( "Modem country code:          " );
        buf.append( modemCountryCode );
        buf.append( '\n' );
        buf.append( "Modem Initialization String: " );
        buf.append( modemInitStr );
        buf.append( '\n' );
        buf.append( "Dialtone detection disabled: " );
        buf.append( dialtoneDetectionDisabled );
        buf.append( '\n' );
        buf.append( "External dial:               " );
        buf.append( externalDial );
        buf.append( '\n' );
        buf.append( "Call waiting prefix:         " );
        buf.append( callWaitingPrefix );
        buf.append( '\n' );
        buf.append( "PBX prefix sequence:         " );
        Iterator iter = pbxPrefixSequence.iterator();
        while ( iter.hasNext()) {
            buf.append(( String )iter.next());
            if ( iter.hasNext())
                buf.append( ", " );
        }
        buf.append( ".\n" );
        buf.append( "Primary dialing sequence:    " );
        iter = primaryDialingSequence.iterator();
        while ( iter.hasNext()) {
            // Dial items are printed as signed bytes, so values above 127 show as negative
            // numbers; for example 0xC8 prints as -56.
            buf.append((( Byte )iter.next()).byteValue());
            if ( iter.hasNext())
                buf.append( ", " );
        }
        buf.append( ".\n" );
        buf.append( "Primary number:              " );
        buf.append( primaryNumber );
        buf.append( '\n' );
        buf.append( "Secondary dialing sequence:  " );
        iter = secondaryDialingSequence.iterator();
        while ( iter.hasNext()) {
            buf.append((( Byte )iter.next()).byteValue());
            if ( iter.hasNext())
                buf.append( ", " );
        }
        buf.append( ".\n" );
        buf.append( "Secondary number:            " );
        buf.append( secondaryNumber );
        buf.append( '\n' );
        buf.append( "ISP type:                    " );
        buf.append( ispType );
        buf.append( '\n' );
        // This line is fixed because the profile never holds ISP type specific data.
        buf.append( "ISP type specific info:      none\n" );
        buf.append( "Login name:                  " );
        buf.append( loginName );
        buf.append( '\n' );
        buf.append( "Login password:              " );
        buf.append( loginPassword );
        buf.append( '\n' );
        buf.append( "Maximum Packet Size:         " );
        buf.append( mps );
        buf.append( '\n' );
        buf.append( "LQM enabled:                 " );
        buf.append( lqmEnabled );
        buf.append( '\n' );
        buf.append( "PHC enabled:                 " );
        buf.append( phcEnabled );
        buf.append( '\n' );
        return buf.toString();
    }

    /**
     * This method determines if two profiles are equal by comparing field by field.
     * @param obj is the object to compare to.
     * @return true if the profiles are equal, false otherwise.
     */
    public boolean equals( Object obj ) {
        // Only another ModemPppProfile can be equal. This check comes first, so the cast below
        // cannot fail.
        if ( !( obj instanceof ModemPppProfile ))
            return false;
        if ( !super.equals( obj ))
            return false;
        ModemPppProfile profile = this;
        ModemPppProfile other = ( ModemPppProfile )obj;

        if ( !TestUtil.refEquals( profile.modemCountryCode, other.modemCountryCode ))
            return false;
        if ( !TestUtil.refEquals( profile.modemInitStr, other.modemInitStr ))
            return false;
        if ( profile.dialtoneDetectionDisabled != other.dialtoneDetectionDisabled )
            return false;
        if ( profile.externalDial != other.externalDial )
            return false;
        if ( !TestUtil.refEquals( profile.callWaitingPrefix, other.callWaitingPrefix ))
            return false;
        // The lists are compared element by element in order, so the same entries in a different
        // order are not equal.
        if ( !( profile.pbxPrefixSequence.equals( other.pbxPrefixSequence )))
            return false;
        if ( !( profile.primaryDialingSequence.equals( other.primaryDialingSequence )))
            return false;
        if ( !TestUtil.refEquals( profile.primaryNumber, other.primaryNumber ))
            return false;
        if ( !( profile.secondaryDialingSequence.equals( other.secondaryDialingSequence )))
            return false;
        if ( !TestUtil.refEquals( profile.secondaryNumber, other.secondaryNumber ))
            return false;
        if ( profile.ispType != other.ispType )
            return false;
        if ( !TestUtil.refEquals( profile.loginName, other.loginName ))
            return false;
        if ( !TestUtil.refEquals( profile.loginPassword, other.loginPassword ))
            return false;
        if ( profile.mps != other.mps )
            return false;
        if ( profile.lqmEnabled != other.lqmEnabled )
            return false;
        if ( profile.phcEnabled != other.phcEnabled )
            return false;
        return true;
    }
}
