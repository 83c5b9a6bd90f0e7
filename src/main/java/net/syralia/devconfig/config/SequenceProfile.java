/*
 * Holds an ordered list of network profiles drawn from a profile pool, and stores that list as
 * pool indexes rather than as the profiles themselves. Pool membership is checked when a pool is
 * attached and when a profile is added, so once a pool is set every entry refers to a pooled
 * profile. writeFile appends a count and one pool index per entry after the base profile's bytes,
 * and readFile walks the same layout from the base class's typeDataOffset, resolving each index
 * through the pool. A pool must therefore be set before either is called.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;

public class SequenceProfile extends NetworkProfile {

  //----------------------------------------------
  // Class variables
  //----------------------------------------------

  protected static final int SEQUENCE_SIZE_LENGTH = 2;
  /**
   * Both widths must match between writeFile and readFile, since readFile advances through the
   * buffer by these same lengths.
   */
  protected static final int PROFILE_INDEX_LENGTH = 2;


  //----------------------------------------------
  // Instance variables
  //----------------------------------------------

  // List is the current sequence.
  private List sequence;

  // Constructors

  public SequenceProfile() {
    // Passing null skips the membership check; a pool can be attached later through
    // setProfilePool.
    init(null);
  }

  public SequenceProfile(final String name, final ProfilePool pool) {
    super(name);
    init(pool);
  }

  /**
   * The list is created before setProfilePool runs, so the membership loop sees an empty list and
   * passes.
   */
  private void init(final ProfilePool pool) {
    setType(SEQUENCE_TYPE);
    sequence = new ArrayList();
    setProfilePool(pool);
  }

  // Copy constructor
  public SequenceProfile(final SequenceProfile profile) {
    super(profile);
    setType(SEQUENCE_TYPE);
    // The list is copied, so adding or removing on the copy leaves the source's order untouched,
    // though both lists hold the same profile objects.
    sequence = new ArrayList(profile.sequence);
  }

  //----------------------------------------------
  // Methods
  //----------------------------------------------

  void setProfilePool(final ProfilePool pool) {
    // Any entry missing from the new pool throws before super.setProfilePool runs, so a rejected
    // pool is never stored; a null pool is accepted without checks.
    if( pool != null && sequence != null ) {
      final Iterator iter = sequence.iterator();
      while( iter.hasNext() ) {
        NetworkProfile profile = (NetworkProfile) iter.next();
        if( !pool.contains(profile) ) {
          throw new NoSuchElementException("This sequence profile contains a profile not in the profile pool.");
        }
      }
    }
    super.setProfilePool(pool);
  }

  public void add(final NetworkProfile profile) {
    if( profile == null ) {
      throw new NullPointerException();
    }
    // With no pool set, any non-null profile is accepted.
    if( profilePool != null ) {
      if( ! profilePool.contains(profile) ) {
        throw new NoSuchElementException("The network profile is not available to be added to this sequence.");
      }
    }
    // The same profile may be added more than once; each occurrence is kept in order.
    sequence.add(profile);
  }

  public void remove(final NetworkProfile profile) {
    // List.remove(Object) drops only the first entry equal to the argument; later duplicates stay.
    sequence.remove(profile);
  }

  /**
   * Callers get a snapshot, so a later add or remove does not disturb their iteration, and
   * removing through the returned iterator does not change the sequence.
   */
  public Iterator iterator() {
    // Return an iterator on a copy of the list
    return (new ArrayList(sequence)).iterator();
  }

  /**
   * Same effect as remove: only the first matching entry is dropped.
   */
  void removed(final NetworkProfile profile) {
    sequence.remove(profile);
  }

  /**
   * Layout is base bytes, a two-byte count, then a two-byte pool index per entry in order; for
   * example, entries at pool indexes 3 and 1 give count 2, then 3, then 1.
   */
  byte[] writeFile(final int version) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(super.writeFile(version));

    // Write the size of the sequence.
    ByteUtil.writeMultiByte(bytes, SEQUENCE_SIZE_LENGTH, sequence.size());

    // Write out each profile.
    Iterator iter = sequence.iterator();
    while( iter.hasNext() ) {
      final NetworkProfile profile = (NetworkProfile) iter.next();
      final int index = profilePool.getIndex(profile);
      ByteUtil.writeMultiByte( bytes, PROFILE_INDEX_LENGTH, index );
    }

    return bytes.toByteArray();
  }

  public void verifySettings() throws Exception {
  }

  void readFile(final int version, final byte[] settings) throws Exception {
    super.readFile(version, settings);
    // typeDataOffset is set by super.readFile and marks where this type's data starts.
    int index = typeDataOffset;
    final int sequenceSize = ByteUtil.getMultiByte(settings, index, SEQUENCE_SIZE_LENGTH);
    index += SEQUENCE_SIZE_LENGTH;

    // This operation calls add and therefore looks up valid profiles.
    for( int i = 0 ; i < sequenceSize ; i++ ) {
      final int profileIndex = ByteUtil.getMultiByte(settings, index, PROFILE_INDEX_LENGTH);
      index += PROFILE_INDEX_LENGTH;
      // Entries are appended to whatever the list already holds, and going through add reapplies
      // the pool membership check.
      add(profilePool.get(profileIndex));
    }
  }

  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(super.toString());
    buffer.append("\n");
    buffer.append("Sequence:");
    final Iterator iter = sequence.iterator();
    while( iter.hasNext() ) {
      NetworkProfile profile = (NetworkProfile) iter.next();
      buffer.append("\n  ");
      buffer.append("#");
      buffer.append( profilePool.getIndex(profile) );
      buffer.append(" ");
      buffer.append(profile.getName());
    }
    return buffer.toString();
  }

  public boolean equals(Object object) {
    if( !(object instanceof SequenceProfile) ) {
      return false;
    }
    if( !super.equals(object) ) {
      return false;
    }

    final SequenceProfile thisPro = this;
    final SequenceProfile thatPro = (SequenceProfile) object;

    // List equality needs the same length and equal profiles in the same order.
    if( ! thisPro.sequence.equals(thatPro.sequence) ) {
      return false;
    }
    return true;
  }
}
