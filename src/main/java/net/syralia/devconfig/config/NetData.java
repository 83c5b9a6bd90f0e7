/*
 * Keeps an ordered list of network entries together with the two byte images that encode them: a
 * fixed-size record array and a string data block. Parsing splits the array image into records and
 * builds one element per record against the shared data block. The two images act as a cache.
 * Adding elements nulls them, and the getters rebuild both from the list only when either one is
 * missing.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.util.lang.ByteUtil;

class NetData {
  private List elements;
  private byte[] arrayFile;
  private byte[] dataFile;
 
  public NetData() {
    elements = new ArrayList();
    invalidateFiles();
  }

  //////
  // Parse a set of NET.ARRAY/NET.DATA files.
  //////
  NetData( byte[] arrayFile, byte[] dataFile )
      throws Exception
  {
    // The given images become the cache, so the getters return these same arrays until an element
    // is added.
    this.arrayFile = arrayFile;
    this.dataFile = dataFile;
    byte[][] array = ByteUtil.getArray( arrayFile, NetDataElement.SIZE );

    elements = new ArrayList();
    for ( int i = 0; i < array.length; i++ ) {
      NetDataElement element;
      try {
        // A failure on any record aborts the whole parse, and only the cause's message survives in
        // the rethrown exception.
        element = new NetDataElement( array[i], dataFile );
      } catch ( Exception e ) {
        throw new Exception(
            "Error creating NetDataElement from file system: " +
            e.getMessage() );
      }
      elements.add ( element );
    }
  }


   ////////////////////////
   // Add an element to the set.
   ////////////////////////

  public void add( NetDataElement element ) {
    elements.add( element );
    invalidateFiles();
  }

   ////////////////////////
   // Add elements to the set.
   ////////////////////////

  public void addAll( List list ) {
    elements.addAll( list );
    invalidateFiles();
  }

  public Iterator iterator() {
    return elements.iterator();
  }

  ////////////////
  // Get the NET.ARRAY file for this set.
  ////////////////

  public byte[] getArrayFile() throws Exception {
    ensureFilesValid();
    return arrayFile;
  }

  public byte[] getDataFile() throws Exception {
    ensureFilesValid();
    return dataFile;
  }

  private void prepareFiles() throws Exception {
    ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
    ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    Iterator it = elements.iterator();
    while ( it.hasNext() ) {
      NetDataElement element = ( NetDataElement )it.next();
      // Each element appends its record to arrayStream and its strings to dataStream, storing the
      // data offset at that moment. Both streams must therefore be shared across elements and
      // filled in list order.
      element.write( arrayStream, dataStream );
    }

    arrayFile = arrayStream.toByteArray();
    dataFile = dataStream.toByteArray();
  }

  private boolean filesValid() {
    return( ( arrayFile == null ) || ( dataFile == null ) ) ? false : true;
  }

  private void ensureFilesValid() throws Exception {
    if ( !filesValid() ) {
      prepareFiles();
    }
  }
  /**
   * Nulling both fields is what makes the next getter call rebuild the images.
   */
  private void invalidateFiles() {
    arrayFile = null;
    dataFile = null;
  }
}

// * INDENTATION *************************************************
// Local Variables:
// mode: java
// c-basic-offset: 2
// tab-width: 8
// End:
