package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

/**
 * One 40-byte NET.ARRAY record. The strings name, pname and params live in NET.DATA; the record
 * holds their 4-byte offsets into it.
 */
class NetDataElement {
  public static final String LOCALHOST_NAME = "loc";

  private static final int POINTER_SIZE = 0x04; //bytes
  private static final int MAX_NAME_LENGTH = 0x00000004;
  private static final int MAX_PNAME_LENGTH = 0x00000004;
  private static final int MAX_PARAMS_LENGTH = 0x00000033;
  public static final int I_LEN = 0x04;
  private static final int E_LEN = 0x06;

  /**
   * Record layout in bytes: 0 name offset, 4 pname offset, 8 Imask (4), 12 Iaddr (4), 16 Eaddr
   * (6), 22 flags, 23 padding, 24 lprotoc, 28 dprotoc, 32 adapter, 36 params offset, 40 total.
   * write emits the fields in exactly this order, so any change here must also be made there.
   */
  private static final int NAME_OFFSET = 0x0000;
  private static final int PNAME_OFFSET = 0x0004;
  private static final int IMASK_OFFSET = 0x0008;
  private static final int IADDR_OFFSET = 0x000C;
  private static final int EADDR_OFFSET = 0x0010;
  private static final int FLAGS_OFFSET = 0x0016;
  private static final int FLAGPAD_OFFSET = 0x0017;
  private static final int LPROTOC_OFFSET = 0x0018;
  private static final int DPROTOC_OFFSET = 0x001C;
  private static final int ADAPTER_OFFSET = 0x0020;
  private static final int PARAMS_OFFSET = 0x0024;
  public static final int SIZE = 0x0028;
  /**
   * Each boolean is one bit of the byte at FLAGS_OFFSET, and all eight bits are used.
   */
  private static final byte NOTUSED = 0x01;
  private static final byte BOOTSERVER = 0x02;
  private static final byte TIMESERVER = 0x04;
  private static final byte ROUTER = 0x08;
  private static final byte LOCALHOST = 0x10;
  private static final byte NODE = 0x20;
  private static final byte DIAL = 0x40;
  /**
   * DNSVER is the top bit and is negative as a byte. The & test still works because both operands
   * are sign-extended alike.
   */
  private static final byte DNSVER = (byte)0x80;
  public static final byte[] EMPTY_IADDR = new byte[]{0,0,0,0};
  public static final byte[] EMPTY_IMASK = new byte[]{0,0,0,0};
  public static final byte[] EMPTY_EADDR = new byte[]{0,0,0,0,0,0};
  public static final int LPROTOC_NONE = 0x00000000;
  public static final int LPROTOC_ETHERNET = 0x00000001;
  public static final int LPROTOC_PPP = 0x00000002;
  public static final int LPROTOC_WIRELESS = 0x00000003;
  /**
   * The setters accept values from 0 up to the matching MAX_ constant. Parsing a record does not
   * range-check lprotoc, dprotoc or adapter.
   */
  private static final int MAX_LPROTOC = 3;
  public static final int DPROTOC_NONE = 0x00000000;
  public static final int DPROTOC_AMD961 = 0x00000001;
  public static final int DPROTOC_AM186 = 0x00000002;
  public static final int DPROTOC_PICOMAC = 0x00000003;
  public static final int DPROTOC_WIRELESS = 0x00000004;
  private static final int MAX_DPROTOC = 4;
  public static final int ADAPTER_NONE = 0x00000000;
  /**
   * With MAX_ADAPTER at 0, setAdapter accepts only ADAPTER_NONE.
   */
  private static final int MAX_ADAPTER = 0x00000000;
  private String name;
  private String pname;
  private byte[] Imask;
  private byte[] Iaddr;
  private byte[] Eaddr;
  private boolean notUsed;
  private boolean bootServer;
  private boolean timeServer;
  private boolean router;
  private boolean localhost;
  private boolean node;
  private boolean dial;
  private boolean dnsVer;
  private int lprotoc;
  private int dprotoc;
  private int adapter;
  private String params;

   ////////////////////////
   // Create an empty NetDataElement, using the EMPTY/NONE constants.
   ////////////////////////

  public NetDataElement() {
   // * we don't know it, so it's full of zeros.
    Iaddr = EMPTY_IADDR;
    // name and pname stay null here, so write fails in checkVariables until both are set. The
    // address fields refer to the shared EMPTY arrays. Getters hand out copies and setters replace
    // the reference.
    Imask = EMPTY_IMASK;
    Eaddr = EMPTY_EADDR;
    notUsed = false;
    bootServer = false;
    timeServer = false;
    router = false;
    localhost = false;
    node = false;
    dial = false;
    dnsVer = false;
    lprotoc = LPROTOC_NONE;
    dprotoc = DPROTOC_NONE;
    adapter = ADAPTER_NONE;
    // With params empty, getParam returns null for every key.
    params = new String();
  }

   /////////////////////////
   // Create a NetDataElement from a "NET.ARRAY" element and a dataFile
   /////////////////////////
  public NetDataElement( byte[] entry, byte[] dataFile )
  
      throws Exception {
    createNetDataElement( entry, 0, dataFile );
  }

   /////////////////////////////////////////////////////////////////////////
   // Create a NetDataElement from an entry inside a larger byte array.
   //  The entry offset is the offset of this entry into the byte image
   //  of the NET.ARRAY file.
   ////////////////////////////////////////////////////////////////////////
  public NetDataElement( byte[] entry, int entryOffset, byte[] dataFile )
      throws Exception
  {
    createNetDataElement( entry, entryOffset, dataFile );
  }

   ////////////////////////////////////////////////////////////////////////
   // Parse out the NetDataElement entries.
   ////////////////////////////////////////////////////////////////////////
  private void createNetDataElement( byte[] entry, int entryOffset,
      byte[] dataFile )
      throws Exception
  {
    //
    // Get the name.
    //

    name = ByteUtil.getString( dataFile, ByteUtil.getMultiByteL(
                                         entry, entryOffset + NAME_OFFSET, POINTER_SIZE ) );

    // The limits count characters, not encoded bytes.
    if ( name.length() > MAX_NAME_LENGTH ) {
      throw new Exception( "Length of name exceeds MAX_NAME_LENGTH! (" +
                           name.length() + " > " + MAX_NAME_LENGTH + ")" );
    }

    //
    // Get the pname
    //
    pname = ByteUtil.getString( dataFile, ByteUtil.getMultiByteL(
                                          entry, entryOffset + PNAME_OFFSET, POINTER_SIZE ) );

    if ( pname.length() > MAX_PNAME_LENGTH ) {
      throw new
          Exception( "Length of pname exceeds MAX_PNAME_LENGTH! (" +
                     pname.length() + " > " + MAX_PNAME_LENGTH + ")" );
    }

    //
    // Get the Imask.
    //
    Imask = new byte[I_LEN];
    // The byte fields are copied, so the element does not share storage with entry.
    System.arraycopy( entry, entryOffset + IMASK_OFFSET, Imask, 0, I_LEN );

    //
    // Get the Iaddr.
    //
    Iaddr = new byte[I_LEN];
    System.arraycopy( entry, entryOffset + IADDR_OFFSET, Iaddr, 0, I_LEN );

    //
    // Get the Eaddr.
    //
    Eaddr = new byte[E_LEN];
    System.arraycopy( entry, entryOffset + EADDR_OFFSET, Eaddr, 0, E_LEN );

    //
    // Get the flags.
    //
    byte flags = entry[entryOffset + FLAGS_OFFSET];

    notUsed = (flags & NOTUSED) != 0;
    bootServer = (flags & BOOTSERVER) != 0;
    timeServer = (flags & TIMESERVER) != 0;
    router = (flags & ROUTER) != 0;
    localhost = (flags & LOCALHOST) != 0;
    node = (flags & NODE) != 0;
    dial = (flags & DIAL) != 0;
    dnsVer = (flags & DNSVER) != 0;

    //
    // Get the lprotoc
    //
    lprotoc = ByteUtil.getMultiByteL( entry, entryOffset + LPROTOC_OFFSET, 4 );

    //
    // Get the dprotoc
    //
    dprotoc = ByteUtil.getMultiByteL( entry, entryOffset + DPROTOC_OFFSET, 4 );

    //
    // Get the adapter
    //
    adapter = ByteUtil.getMultiByteL( entry, entryOffset + ADAPTER_OFFSET, 4 );

    //
    // Get the params
    //
    params = ByteUtil.getString( dataFile, ByteUtil.getMultiByteL(
                                           entry, entryOffset + PARAMS_OFFSET, POINTER_SIZE ) );
    // MAX_PARAMS_LENGTH is 0x33, which is 51 characters.
    if ( params.length() > MAX_PARAMS_LENGTH ) {
      throw new Exception( "Length of params exceeds MAX_PARAMS_LENGTH! (" +
                           params.length() + " > " + MAX_PARAMS_LENGTH + ")" );
    }
  }

   ////////////////////////
   // Set the name for this entry.  Max of MAX_NAME_LENGTH characters.
   ////////////////////////

  public void setName( String name ) throws IllegalArgumentException {
    // A null name throws NullPointerException here. The check runs before assignment, so a
    // rejected name leaves the old value in place.
    if ( name.length() > MAX_NAME_LENGTH ) {
      String s =
          "NetDataElement name \"" + name + "\" exceeds "
          + "MAX_NAME_LENGTH characters " + "(" +
          name.length() + " > " + MAX_NAME_LENGTH + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    this.name = name;
  }

   ////////////////////////
   // Get the name for this element.
   ////////////////////////

  public String getName() {
    return name;
  }

   ////////////////////////
   // Set the pname for this entry.  Max of MAX_PNAME_LENGTH characters.
   ////////////////////////

  public void setPname( String pname ) throws IllegalArgumentException {
    if ( pname.length() > MAX_PNAME_LENGTH ) {
      String s =
          "NetDataElement pname \"" + pname + "\" exceeds "
          + "MAX_PNAME_LENGTH characters " + "(" +
          pname.length() + " > " + MAX_PNAME_LENGTH + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    this.pname = pname;
  }

   ////////////////////////
   // Get the pname for this element.
   ////////////////////////

  public String getPname() {
    return pname;
  }

   ////////////////////////
   // Set the imask for this entry.
   ////////////////////////

  public void setImask( byte[] mask ) throws IllegalArgumentException {
    // Exactly I_LEN bytes are required. The array is copied, so later changes by the caller do not
    // reach this element.
    if ( mask.length != I_LEN ) {
      String s =
          "NetDataElement Imask is incorrect length (is " +
          mask.length + ", should be " +   I_LEN + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    Imask = new byte[I_LEN];
    System.arraycopy( mask, 0, Imask, 0, I_LEN );
  }

   ////////////////////////
   // Get the imask for this element.
   ////////////////////////

  public byte[] getImask() {
    // Returns a copy, so changing the result does not alter the element.
    if ( Imask == null ) {
      return null;
    }

    byte[] t = new byte[I_LEN];

    System.arraycopy( Imask, 0, t, 0, I_LEN );

    return t;
  }

   ////////////////////////
   // Set the Iaddr for this entry.
   ////////////////////////

  public void setIaddr( byte[] addr ) throws IllegalArgumentException {
    if ( addr.length != I_LEN ) {
      String s =
          "NetDataElement Iaddr is incorrect length (is " +
          addr.length + ", should be " + I_LEN + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    Iaddr = new byte[I_LEN];
    System.arraycopy( addr, 0, Iaddr, 0, I_LEN );
  }

   ////////////////////////
   // Get the Iaddr for this element.
   ////////////////////////

  public byte[] getIaddr() {
    if ( Iaddr == null ) {
      return null;
    }

    byte[] t = new byte[I_LEN];
    System.arraycopy( Iaddr, 0, t, 0, I_LEN );

    return t;
  }

   ////////////////////////
   // Set the Eaddr for this entry.
   ////////////////////////

  public void setEaddr( byte[] addr ) throws IllegalArgumentException {
    if ( addr.length != E_LEN ) {
      String s =
          "NetDataElement Eaddr is incorrect length (is " +
          addr.length + ", should be " +   E_LEN + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    Eaddr = new byte[E_LEN];
    System.arraycopy( addr, 0, Eaddr, 0, E_LEN );
  }

   ////////////////////////
   // Get the Eaddr for this element.
   ////////////////////////

  public byte[] getEaddr() {
    if ( Eaddr == null ) {
      return null;
    }

    byte[] t = new byte[E_LEN];
    System.arraycopy( Eaddr, 0, t, 0, E_LEN );

    return t;
  }

   ////////////////////////
   // Set the notUsed bit for this entry.
   ////////////////////////

  public void setNotUsed( boolean notUsed ) {
    this.notUsed = notUsed;
  }

   ////////////////////////
   // Get the notUsed bit for this entry.
   ////////////////////////

  public boolean getNotUsed() {
    return notUsed;
  }

   ////////////////////////
   // Set the bootServer bit for this entry.
   ////////////////////////

  public void setBootServer( boolean bootServer ) {
    this.bootServer = bootServer;
  }

   ////////////////////////
   // Get the bootServer bit for this entry.
   ////////////////////////

  public boolean getBootServer() {
    return bootServer;
  }

   ////////////////////////
   // Set the timeServer bit for this entry.
   ////////////////////////

  public void setTimeServer( boolean timeServer ) {
    this.timeServer = timeServer;
  }

   ////////////////////////
   // Get the timeServer bit for this entry.
   ////////////////////////

  public boolean getTimeServer() {
    return timeServer;
  }

   ////////////////////////
   // Set the router bit for this entry.
   ////////////////////////

  public void setRouter( boolean router ) {
    this.router = router;
  }

   ////////////////////////
   // Get the router bit for this entry.
   ////////////////////////

  public boolean getRouter() {
    return router;
  }

   ////////////////////////
   // Set the localhost bit for this entry.
   ////////////////////////

  public void setLocalhost( boolean localhost ) {
    this.localhost = localhost;
  }

   ////////////////////////
   // Get the localhost bit for this entry.
   ////////////////////////

  public boolean getLocalhost() {
    return localhost;
  }

   ////////////////////////
   // Set the node bit for this entry.
   ////////////////////////

  public void setNode( boolean node ) {
    this.node = node;
  }

   ////////////////////////
   // Get the node bit for this entry.
   ////////////////////////

  public boolean getNode() {
    return node;
  }

   ////////////////////////
   // Set the dial bit for this entry.
   ////////////////////////

  public void setDial( boolean dial ) {
    this.dial = dial;
  }

   ////////////////////////
   // Get the dial bit for this entry.
   ////////////////////////

  public boolean getDial() {
    return dial;
  }

   ////////////////////////
   // Set the dnsVer for this entry.
   ////////////////////////

  public void setDnsVer( boolean dnsVer ) {
    this.dnsVer = dnsVer;
  }

   ////////////////////////
   // Get the dnsVer for this entry.
   ////////////////////////

  public boolean getDnsVer() {
    return dnsVer;
  }

   ////////////////////////
   // Set the lprotoc for this entry.
   ////////////////////////

  public void setLprotoc( int lprotoc ) throws IllegalArgumentException {
    // The valid range is LPROTOC_NONE (0) through LPROTOC_WIRELESS (3).
    if ( ( lprotoc < 0 ) || ( lprotoc > MAX_LPROTOC ) ) {
      String s = "NetDataElement lprotoc is invalid.";

      throw new IllegalArgumentException( s );
    }

    this.lprotoc = lprotoc;
  }

   ////////////////////////
   // Get the lprotoc for this entry.
   ////////////////////////

  public int getLprotoc() {
    return lprotoc;
  }

   ////////////////////////
   // Set the dprotoc for this entry.
   ////////////////////////

  public void setDprotoc( int dprotoc ) throws IllegalArgumentException {
    // The valid range is DPROTOC_NONE (0) through DPROTOC_WIRELESS (4).
    if ( ( dprotoc < 0 ) || ( dprotoc > MAX_DPROTOC ) ) {
      String s = "NetDataElement dprotoc is invalid.";

      throw new IllegalArgumentException( s );
    }

    this.dprotoc = dprotoc;
  }

   ////////////////////////
   // Get the dprotoc for this entry.
   ////////////////////////

  public int getDprotoc() {
    return dprotoc;
  }

   ////////////////////////
   // Set the adapter for this entry.
   ////////////////////////

  public void setAdapter( int adapter ) throws Exception {
    // Unlike the other setters, this one throws a checked Exception.
    if ( ( adapter < 0 ) || ( adapter > MAX_ADAPTER ) ) {
      String s = "NetDataElement adapter is invalid.";

      throw new Exception( s );
    }

    this.adapter = adapter;
  }

   ////////////////////////
   // Get the adapter for this entry.
   ////////////////////////

  public int getAdapter() {
    return adapter;
  }

   ////////////////////////
   // Set the parameters for this entry.  Max of
   //  MAX_PARAMS_LENGTH characters.
   ////////////////////////

  public void setParams( String params ) throws IllegalArgumentException {
    if ( params.length() > MAX_PARAMS_LENGTH ) {
      String s =
          "NetDataElement params \"" + params + "\" exceeds "
          + "MAX_PARAMS_LENGTH characters " + "(" +
          params.length() + " > " + MAX_PARAMS_LENGTH + ")."
          ;
      throw new IllegalArgumentException( s );
    }

    this.params = params;
  }

   ////////////////////////
   // Get the params for this element.
   ////////////////////////

  public String getParams() {
    return params;
  }

   ////////////////////////
   // Get the value of a parameter.
   ////////////////////////
  public String getParam( String key ) {
    // Params are whitespace-separated key=value tokens. The key ends at the first '=', so "a=b=c"
    // gives "b=c" for key "a". Tokens without '=' are skipped, the first match wins, and null
    // means no match. Example: with params "ip=1 gw=2", getParam("gw") returns "2".
    StringTokenizer tokenizer = new StringTokenizer( params );
    while( tokenizer.hasMoreTokens() ) {
      String token = tokenizer.nextToken();
      int eq = token.indexOf( '=' );
      if( eq != -1 ) {
        if( key.equals( token.substring( 0, eq ) ) ) {
          return token.substring( eq + 1, token.length() );
        }
      }
    }
    return null;
  }

   ////////////////////////
   // Write out this element.
   ////////////////////////

  public void write( ByteArrayOutputStream arrayStream,
      ByteArrayOutputStream dataStream )
      throws Exception {
    // This runs before anything is written, so a missing field leaves both streams untouched.
    checkVariables();

    // Each pointer is the data stream's size just before its string is written, which makes it
    // that string's offset in NET.DATA. The pointer must therefore be written before its string.
    ByteUtil.writeMultiByteL( arrayStream, POINTER_SIZE, dataStream.size() );
    ByteUtil.writeString( dataStream, name );
    ByteUtil.writeMultiByteL( arrayStream, POINTER_SIZE, dataStream.size() );
    ByteUtil.writeString( dataStream, pname );
    arrayStream.write( Imask, 0, I_LEN );
    arrayStream.write( Iaddr, 0, I_LEN );
    arrayStream.write( Eaddr, 0, E_LEN );

    byte flags = 0;

    if ( notUsed ) {
      flags |= NOTUSED;
    }

    if ( bootServer ) {
      flags |= BOOTSERVER;
    }

    if ( timeServer ) {
      flags |= TIMESERVER;
    }

    if ( router ) {
      flags |= ROUTER;
    }

    if ( localhost ) {
      flags |= LOCALHOST;
    }

    if ( node ) {
      flags |= NODE;
    }

    if ( dial ) {
      flags |= DIAL;
    }

    if ( dnsVer ) {
      flags |= DNSVER;
    }

    // write(int) keeps the low 8 bits, so a flags byte made negative by DNSVER is written
    // unchanged.
    arrayStream.write( flags );
    // This padding byte keeps lprotoc at offset 24.
    arrayStream.write( 0 ); // Padding
    ByteUtil.writeMultiByteL( arrayStream, 4, lprotoc );
    ByteUtil.writeMultiByteL( arrayStream, 4, dprotoc );
    ByteUtil.writeMultiByteL( arrayStream, 4, adapter );
    // The params pointer comes last, at offset 36, and completes the 40-byte record.
    ByteUtil.writeMultiByteL( arrayStream, POINTER_SIZE, dataStream.size() );
    ByteUtil.writeString( dataStream, params );
  }

  private void checkVariables() throws Exception {
    if ( name == null ) {
      throw new Exception( "NetDataElement name is missing." );
    }

    if ( pname == null ) {
      throw new Exception( "NetDataElement pname is missing." );
    }

    if ( Iaddr == null ) {
      throw new Exception( "NetDataElement Iaddr is missing." );
    }
  }
}

   // * INDENTATION CONFIGURATION ****************************
   //
   //  Local Variables:
   //  mode: java
   //  c-basic-offset: 2
   //  tab-width: 8
   //  End:
