package net.syralia.devconfig.config;

import net.syralia.util.lang.ByteUtil;

/**
 * MssgObj usage:  To build a list of message objects, use the alternative
 * constructor to create individual MssgObj objects, ie:
 *  MssgObj mssg = new MssgObj( to_str, cc_str, subject_str, mssg_str )
 *  mssgArr[0] = mssg
 *  byte[] mssgByt = MssgObj.buildMssgData( mssgArr )
 *  <db> = mssgByt (as byte data)
 *
 *  To get the data out of the byte array, <db>, and into MssgObj objects
 *  use:
 *  MssgObj mssgArr[] = MssgObj.getMssgObjs( <db> as byte array )
 *  to get the first mssgObj (of n) use mssgArr[0].
 */

public class MssgObj
  {
    /**
     * Header layout written by buildMssgData and read by getMssgObjs: a 2-byte entry count, then
     * one 6-byte record per message holding a 4-byte offset and a 2-byte length. ENTRY_CNT_SZ and
     * HDR_CNT_SZ both size the count field, so they must stay equal.
     */
    private static final int ENTRY_CNT_SZ = 2;   // bytes at the top of the file  which are number of enties
    private static final int HDR_CNT_SZ = 2;    // number of entries bytes
    // offset in table to offset of each string, currently we have 4 for offset and 2 for length
    private static final int HDR_OFF_SZ = 4;    // offset of entries
    private static final int HDR_LEN_SZ = 2;    // length of string

    private String toStr = new String( "" );
    private String ccStr = new String( "" );
    private String subjectStr = new String( "" );
    private String mssgStr = new String( "" );


    /////////////////////////////////////////////////////////////////////
    //  Read the null terminated to, subject, cc and mssg strings
    //  starting at offset.
    /////////////////////////////////////////////////////////////////////
    public MssgObj( byte[] db, int offset )
      {

        // * Get to points to a string which is null terminated.
        for ( int i = offset; i < db.length; i += 1 )
          {
            // Fields are read in the order to, subject, cc, mssg, which is the order getBytes
            // writes them. Each field ends at the first zero byte. If no zero byte is found before
            // the end of db, the field keeps its empty default and offset does not move, so the
            // later fields stay empty too.
            if ( db[i] == 0 )
              {
                // The bytes are decoded with the platform default charset, the same one getBytes
                // and getObjSize use. The terminator itself is not included.
                this.toStr = new String( db, offset, i - offset );

                // Step past the terminator so that the next field starts right after it.
                ++i;
                offset = i;
                break;

              } // * if ( db[i] == 0 )

          } // * for ( i = offset... )

        // * Get subject which is null terminated.
        for ( int i = offset; i < db.length; i += 1 )
          {
            if ( db[i] == 0 )
              {
                this.subjectStr = new String( db, offset, i - offset );

                ++i;
                offset = i;
                break;

              } // * if ( db[i] == 0 )

          } // * for ( i = offset... )

        // * Get Cc points to a string which is null terminated.
        for ( int i = offset; i < db.length; i += 1 )
          {
            if ( db[i] == 0 )
              {
                this.ccStr = new String( db, offset, i - offset );

                ++i;
                offset = i;
                break;

              } // * if ( db[i] == 0 )

          } // * for ( i = offset... )

        // * Get mssg which is null terminated ( the last one ).
        for ( int i = offset; i < db.length; i += 1 )
          {
            if ( db[i] == 0 )
              {
                this.mssgStr = new String( db, offset, i - offset );

                break;

              } // * if ( db[i] == 0 )

          } // * for ( i = offset... )

      }

    public MssgObj()
      {
        super();
      }

    /**
     * Reads to, subject, cc (one line each, after a fixed prefix) and the
     * rest of the data as the message.
     *
     * @param db
     */
    public MssgObj( byte[] db )
      {

        toStr = getLine( 0, 3, db, false );
        subjectStr = getLine( 1, 8, db, false );
        ccStr = getLine( 2, 3, db, false );
        mssgStr = getLine( 3, 0, db, true );
      }

    public MssgObj( String to, String cc, String subject, String mssg )
      {
        this.toStr = to;
        this.ccStr = cc;
        this.subjectStr = subject;
        this.mssgStr = mssg;
      }

    public String getToString()
      {
        return this.toStr;
      }

    public void setToString( String toStr )
      {
        this.toStr = toStr;
      }

    public String getCcString()
      {
        return this.ccStr;
      }

    public void setCcString( String ccStr )
      {
        this.ccStr = ccStr;
      }

    public String getSubjString()
      {
        return this.subjectStr;
      }

    public void setSubjString( String subjectStr )
      {
        this.subjectStr = subjectStr;
      }

    public String getMssgString()
      {
        return this.mssgStr;
      }

    public void setMssgString( String mssgStr )
      {
        this.mssgStr = mssgStr;
      }

    /**
     * Size of the four strings plus their null terminators.
     *
     * @return
     */
    public int getObjSize()
      {
        // This counts encoded bytes in the default charset, not characters, plus one terminator
        // per string. It must match what getBytes writes, because buildMssgData uses it to size
        // and place each entry. Example: to "ab" with three empty strings gives 2+1+1+1+1 = 6. A
        // null field throws NullPointerException here.
        return toStr.getBytes().length + 1 + ccStr.getBytes().length + 1 + subjectStr.getBytes().length + 1 + mssgStr.getBytes().length + 1;
      }

    /**
     * Returns line lineNum starting offset bytes into the line; if rest is
     * set, everything from there to the end of the data.
     *
     * @param lineNum
     * @param offset
     * @param db
     * @param rest
     *
     * @return
     */
    private String getLine( int lineNum, int offset, byte[] db, boolean rest )
      {
        // The buffer is sized to the whole input, so the copy loops can never overrun it.
        byte[] bstr = new byte[db.length];
        String retStr;

        // Offset is added without checking the line length. On a line shorter than offset, reading
        // begins in a later line. Past the end of db the result is "".
        int lineOff = offset + findLineOffset( lineNum, db );

        int j = 0;
        // * offset to entry

        if ( rest )
          {
            while ( ( lineOff < db.length ) )
              {
                bstr[j++] = db[lineOff++];

              }
          }
        else
          {
            // A line ends at CR (13), at LF (10), or at the end of the data.
            while ( ( lineOff < db.length ) && ( db[lineOff] != 13 ) && ( db[lineOff] != 10 ) )
              {
                bstr[j++] = db[lineOff++];

              }
          }

        retStr = new String( bstr, 0, j );

        return retStr;

      }

    /**
     * Returns the offset of the start of line entryNo.
     *
     * @param entryNo
     * @param db
     *
     * @return
     */
    private int findLineOffset( int entryNo, byte[] db )
      {
        int dIndex = 0;

        int i = 0;

        while ( i < entryNo )
          {
            // * scan for end of lines
            while ( ( dIndex < db.length ) && !( ( db[dIndex] == 13 ) || ( db[dIndex] == 10 ) ) )
              {

                ++dIndex;

              }

            // * scan for end of lines
            while ( ( dIndex < db.length ) && ( ( db[dIndex] == 13 ) || ( db[dIndex] == 10 ) ) )
              {

                ++dIndex;

              }

            ++i;
          }

        return dIndex;
      }

    // ****
    // buildMssgData - simply put all of the command data together in on big blob
// ////////////////////

    public static byte[] buildMssgData( MssgObj[] mssgArr_pp )
      {
        ///////////////////////////////////////////////////////////////////////
        // find the size of header, this is the count and the offset and length combinations(if offset was variable length replace 4 with number of bytes)
        int hdrSize = HDR_CNT_SZ + ( mssgArr_pp.length * ( HDR_LEN_SZ + HDR_OFF_SZ ) );

        // Example: three messages give a header of 2 + 3 * (4 + 2) = 20 bytes, so the first entry
        // is placed at offset 20.
        byte hdrArr[] = new byte[hdrSize];

        ByteUtil.setMultiByteL( hdrArr, 0, ENTRY_CNT_SZ, mssgArr_pp.length );

        ///////////////////////////////////////////////////
        //  Each header entry holds the offset and length
        //  of one message object.
        //
        //  The offset starts after the header.

        int offset = hdrSize;
        int entryPoint = HDR_CNT_SZ;
        int entrySize = 0;

        for ( int i = 0; i < mssgArr_pp.length; i++ )
          {
            // Offsets are absolute from the start of the returned array, not relative to the data
            // area.
            ByteUtil.setMultiByteL( hdrArr, entryPoint, HDR_OFF_SZ, offset );

            //////////////////////////////////////////////////////////////////////
            // offset the size of String + the len of the len field and the offset field

            entrySize = mssgArr_pp[i].getObjSize();
            // The length follows the offset in each 6-byte record. getMssgObjs never reads it back
            // and relies on the zero terminators instead.
            ByteUtil.setMultiByteL( hdrArr, entryPoint + HDR_OFF_SZ, HDR_LEN_SZ, entrySize );

            offset += entrySize;
            entryPoint += HDR_LEN_SZ + HDR_OFF_SZ;
          }

        //////////////////////////////////////////////////////////////////////
        // allocate an array for the header and all of the data entries
        byte retArr[] = new byte[offset];

        ///////////////////////////////////////////////////////////////////////
        // put the header arry into the final array
        System.arraycopy( hdrArr, 0, retArr, 0, hdrSize );

        // ///////////////////////////////////////////////////////////////////////
        // now write all of the data entries into the array

        int insertOffset = hdrSize;

        for ( int i = 0; i < mssgArr_pp.length; i++ )
          {

            // This must give the same size as in the first loop, or the entries would no longer
            // line up with the header offsets.
            entrySize = mssgArr_pp[i].getObjSize();

            // getBytes needs getObjSize() bytes free at insertOffset. retArr is exactly header
            // plus all entries, so the last entry ends at retArr.length.
            mssgArr_pp[i].getBytes( retArr, insertOffset );

            insertOffset += entrySize;

          } // * for( loop to copy data in

        return retArr;

      }


    // * getMssgObjs - get all of the object data out of the blob and extract out
    // * all of the message objects.
// /////////////////////////
    public static MssgObj[] getMssgObjs( byte[] db )
      {

        int offset, entryCount, entryIndex;
        MssgObj mArr[] = null;

        ///////////////////////////////////////////////////////////////////
        // find the number of entries then size the array
        //  to contain all of them.

        entryCount = ByteUtil.getMultiByteL( db, 0, ENTRY_CNT_SZ );

        // A count of zero gives an empty array. The count comes from the data, so db must hold
        // that many 6-byte records after it.
        mArr = new MssgObj[entryCount];

        /////////////////////////////////////////////
        //  Each header entry holds the offset and length
        //  of one message object.

        entryIndex = ENTRY_CNT_SZ;

        for ( int i = 0; i < mArr.length; i++ )
          {
            offset = ByteUtil.getMultiByteL( db, entryIndex, HDR_OFF_SZ );

            // Only the offset is used. Each object is read by scanning for zero terminators from
            // that point.
            mArr[i] = new MssgObj( db, offset );
            entryIndex += ( HDR_OFF_SZ + HDR_LEN_SZ );
          }

        return mArr;

      }

    /**
     * Writes the four null terminated strings into db at offset.
     *
     * @param db
     * @param offset
     */
    public void getBytes( byte[] db, int offset )
      {
        int nextOffset;

        // * Insert to and offset
        byte[] toBytes = toStr.getBytes();
        // Writes to, subject, cc and mssg in that order, each followed by a zero byte. db needs
        // getObjSize() bytes free at offset. A zero byte inside a string would end that field
        // early when it is read back.
        System.arraycopy( toBytes, 0, db, offset, toBytes.length );

        nextOffset = offset + toBytes.length;

        ByteUtil.setMultiByteL( db, nextOffset++, 1, 0x00 );

        // * Insert subject and offset

        byte[] subjectBytes = subjectStr.getBytes();
        System.arraycopy( subjectBytes, 0, db, nextOffset, subjectBytes.length );

        nextOffset += subjectBytes.length;

        ByteUtil.setMultiByteL( db, nextOffset++, 1, 0x00 );

        // * Insert Cc and offset
        byte[] ccBytes = ccStr.getBytes();
        System.arraycopy( ccBytes, 0, db, nextOffset, ccBytes.length );

        nextOffset += ccBytes.length;

        ByteUtil.setMultiByteL( db, nextOffset++, 1, 0x00 );

        // * Insert mssg and offset
        byte[] mssgBytes = mssgStr.getBytes();
        System.arraycopy( mssgBytes, 0, db, nextOffset, mssgBytes.length );

        nextOffset += mssgBytes.length;

        ByteUtil.setMultiByteL( db, nextOffset++, 1, 0x00 );

      }
  }

//
// //// I N D E N T A T I O N /////////
// Local Variables:
// mode: java
// c-basic-offset: 2
// tab-width: 8
// End:
//
// /////////////////////////////////////
