/*
 * Keeps an ordered list of network profiles with unique names, one of which is the default, plus a
 * server-managed flag, and saves or loads them through a KFileSystem. Profiles added here receive
 * a shared ProfilePool, a live view onto the list that lets a profile look up others by object,
 * name or index; remove and clear detach it again. On save, an info file holds the count and the
 * flag, each profile goes to a file named by its list position, and a separate file records the
 * default's position. Loading reads the same files back in two passes and fills list slots by
 * position.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.DuplicateException;
import net.syralia.util.lang.exception.OverflowException;

/**
 * List of profiles for access to networks.
 *
 */
public class NetworkProfiles
    extends ConfigItem
{
    
    //
    // Network Profile File System Entries
    //
    private static final int DEFAULT_VERSION=1;
    private static final int LATEST_VERSION=2;
    private static final String NETWORK_PROFILES_FILENAME_PREFIX = "np-";
    private static final String INFO_FILENAME = NETWORK_PROFILES_FILENAME_PREFIX
                                                + "info";
    private static final String DEFAULT_FILENAME = NETWORK_PROFILES_FILENAME_PREFIX
                                                   + "def";
    /**
     * Each profile is stored under this prefix followed by its decimal list position, so the files
     * are np-p-0, np-p-1 and so on.
     */
    private static final String PROFILE_FILENAME_PREFIX = NETWORK_PROFILES_FILENAME_PREFIX
                                                          + "p-";

    /**
     * Upper bound on the list size, checked by add before inserting and by readItemsFromFileSys
     * against the stored count.
     */
    private static final int MAX_NUMBER_OF_PROFILES = 64 * 1024;

    // number of profiles INFO
    private static final int NUMBER_OF_PROFILES_INDEX = 0;
    /**
     * The info file starts with the profile count in two bytes at offset 0, and the server-managed
     * flag follows as one byte at offset 2, giving a three-byte file.
     */
    private static final int NUMBER_OF_PROFILES_LENGTH = 2;

    // server managed profiles flag INFO
    private static final int SERVER_MANAGED_PROFILES_INDEX =
        NUMBER_OF_PROFILES_INDEX + NUMBER_OF_PROFILES_LENGTH;
    private static final int SERVER_MANAGED_PROFILES_LENGTH = 1;

    // length of the INFO file
    private static final int INFO_LENGTH = NUMBER_OF_PROFILES_LENGTH
                                           + SERVER_MANAGED_PROFILES_LENGTH;

    // number of the default profile DEFAULT
    private static final int DEFAULT_INDEX = 0;
    /**
     * The default file holds only the default profile's list position, in two bytes at offset 0.
     */
    private static final int DEFAULT_LENGTH = 2;

    /**
     * Filter applied to a raw profile file while loading; readProfile creates the profile only
     * when eval returns true, which is how the two loading passes split the files by type.
     */
    private interface Condition {
        boolean eval(byte[] file);
    }

    /**
     * List of <code>NetworkProfile</code>'s in the order they should be
     * attempted in.
     */
    private List/*<NetworkProfile>*/ networkProfiles =
        new ArrayList/*<NetworkProfile>*/();

    /** List of network profile names. */
    private Set/*<String>*/ networkProfileNames = new HashSet/*<String>*/();

    /**
     * One of the <code>NetworkProfile</code>'s in <code>networkProfiles</code>
     * which is to be the default network profile.
     */
    private NetworkProfile defaultProfile = null;

    /** Set up the <code>ProfilePool</code> for use by the profiles. */
    private ProfilePool profilePool = new ProfilePool() {

            // Each pool method reads networkProfiles or networkProfileNames at call time, so the
            // pool reflects later adds, removals and reorders without being rebuilt.
            public boolean contains(NetworkProfile profile) {
                return networkProfiles.contains(profile);
            }

            public boolean contains(String name) {
                return networkProfileNames.contains(name);
            }

            public NetworkProfile get(int index) {
                return (NetworkProfile)networkProfiles.get(index);
            }

            public int getIndex(NetworkProfile profile) {
                // Returns -1 when the profile is not in the list, as List.indexOf does.
                return networkProfiles.indexOf(profile);
            }

        };

    /**
     * Server managed network profiles. Flag that specifies that the profiles
     * are managed by the server.
     */
    private boolean serverManagedProfiles = true;

    //
    // Constructor
    //

    public NetworkProfiles() {
        super("Network Profile");
    }

    // -----------------------------------------------------------------------
    // Administration

    public void add(NetworkProfile networkProfile) {
        // Checks run in this order: size limit, then null, then name uniqueness; a profile that
        // fails any of them leaves both collections unchanged.
        if(networkProfiles.size() == MAX_NUMBER_OF_PROFILES)
            throw new OverflowException("Too many network profiles.");
        if(networkProfile == null)
            throw new NullPointerException("Network profile may not be null.");
        if(networkProfileNames.contains(networkProfile.getName()))
            throw new DuplicateException
                ("There is already a network profile with \""
                 + networkProfile.getName() + "\" as its name.");
        else
            networkProfileNames.add(networkProfile.getName());
        // The name was recorded just above, so once this line runs the list and the name set hold
        // the same profiles.
        networkProfiles.add(networkProfile);

        // handle the first one being set as the default
        if(networkProfiles.size() == 1)
            defaultProfile = networkProfile;

        // Give the profile this pool
        networkProfile.setProfilePool(profilePool);
    }

    /**
     * Reports whether a profile with exactly this name is present, using the same set that add
     * checks for duplicates.
     */
    public boolean getNetworkProfileNames(String name){
        if(networkProfileNames.contains(name))
        return true;
        else
        return false;
    }
    
    /**
     * Unlike add, the null check comes first; an unknown profile throws NoSuchElementException and
     * changes nothing.
     */
    public void remove(NetworkProfile networkProfile) {
        if(networkProfile == null)
            throw new NullPointerException("Network profile may not be null.");
        if(!networkProfiles.contains(networkProfile))
            throw new NoSuchElementException
                ("Network profile is not in the list of network profiles.");
        // List.remove(Object) matches by equals; dropping the name from the set lets the same name
        // be added again later.
        networkProfiles.remove(networkProfile);
        networkProfileNames.remove(networkProfile.getName());

        // The first one left becomes the default, as the first one added does
        if(networkProfile == defaultProfile)
            defaultProfile = networkProfiles.isEmpty() ? null
                : (NetworkProfile)networkProfiles.get(0);

        // Take it out of the sequences that hold it
        for(Iterator/*<NetworkProfile>*/ it = networkProfiles.iterator();
            it.hasNext();) {
            // Only the remaining profiles are visited, because the removed one is already gone
            // from the list; each SequenceProfile among them is told which profile left.
            NetworkProfile profile = (NetworkProfile)it.next();
            if(profile instanceof SequenceProfile)
                ((SequenceProfile)profile).removed(networkProfile);
        }

        // Remove this pool from the profile
        networkProfile.setProfilePool(null);
    }

    /**
     * Detaches the pool from every profile before emptying both collections and dropping the
     * default; the server-managed flag keeps its value.
     */
    public void clear() {
        // Remove this pool from the profiles
        for(Iterator/*<NetworkProfile>*/ it = networkProfiles.iterator();
            it.hasNext();)
           ((NetworkProfile)it.next()).setProfilePool(null);
        networkProfiles.clear();
        networkProfileNames.clear();
        defaultProfile = null;
    }

    /**
     * Accepts only a list of the same length that holds the same set of profiles. With distinct
     * entries, that makes it a permutation. The default is held by reference, so it stays the same
     * profile wherever it moves.
     */
    public void reorder(List newOrder) {
        if(newOrder == null)
            throw new NullPointerException("New order may not be null.");
        if(newOrder.size() != networkProfiles.size())
            throw new IllegalArgumentException
                ("New order is a different length than the old order.");
        // Sets ignore order and repeats, so it is the length check above that rejects, for
        // example, [A, A, B, C] against [A, B, C].
        if(!new HashSet(newOrder).equals(new HashSet(networkProfiles)))
            throw new IllegalArgumentException
                ("New order contains different network profiles than " +
                 "the old order.");
        networkProfiles.clear();
        networkProfiles.addAll(newOrder);
    }

    public Iterator/*<NetworkProfile>*/ iterator() {
        // Iterates over a copy, so a caller may add or remove profiles while iterating without a
        // ConcurrentModificationException; such changes are not seen by the running iterator.
        return new ArrayList(networkProfiles).iterator();
    }
    public int size() {
        return networkProfiles.size();
    }
    public int maxSize() {
        return MAX_NUMBER_OF_PROFILES;
    }

    /**
     * @throws NoSuchElementException if the specified network profile is not
     *         in the list of network profiles.
     * @throws NullPointerException if the default is <code>null</code>.
     */
    public void setDefault(NetworkProfile networkProfile) {
        if(networkProfile == null)
            throw new NullPointerException("Default may not be null.");
        if(!networkProfiles.contains(networkProfile))
            throw new NoSuchElementException
                ("Default is not in the list of network profiles.");
        defaultProfile = networkProfile;
    }

    public NetworkProfile getDefault() {
        return defaultProfile;
    }

    public void setServerManagedProfiles(boolean newManaged) {
        serverManagedProfiles = newManaged;
    }

    public boolean isServerManagedProfiles() { return serverManagedProfiles; }

    // -----------------------------------------------------------------------
    // 

    void addItemsToFileSys(KFileSystem kfs) throws Exception {
        // Example: three profiles with the second as default give an info file holding 3 and the
        // flag, files np-p-0 to np-p-2, and np-def holding 1.
        byte[] info = new byte[INFO_LENGTH];
        ByteUtil.setMultiByte(info, NUMBER_OF_PROFILES_INDEX, 
                              NUMBER_OF_PROFILES_LENGTH, networkProfiles.size());
        Util.setBoolean(info, SERVER_MANAGED_PROFILES_INDEX, serverManagedProfiles);
        kfs.putFile(INFO_FILENAME, info);

        // index is the list position. It becomes the file suffix and, for the default, the value
        // stored in np-def, so on reading each position maps back to the same slot.
        int index = 0;

            for(Iterator/*<NetworkProfile>*/ it = networkProfiles.iterator();
                it.hasNext(); index++) {
                NetworkProfile networkProfile = (NetworkProfile)it.next();
                // The same version value is passed to NetworkProfile.create when the files are
                // read back.
                byte[] profile = networkProfile.writeFile(version.get());
                kfs.putFile(PROFILE_FILENAME_PREFIX + index, profile);
                // If this is the default, set it as the default
                if(networkProfile.equals(defaultProfile)) {
                    byte[] defFile = new byte[DEFAULT_LENGTH];
                    ByteUtil.setMultiByte(defFile, DEFAULT_INDEX, DEFAULT_LENGTH, index);
                    kfs.putFile(DEFAULT_FILENAME, defFile);
                }
            }

    }

    void readItemsFromFileSys(KFileSystem kfs) throws Exception {
        // A missing info file stops loading before any of this object's state is touched.
        byte[] info = kfs.getFile(INFO_FILENAME);
        if(info == null) throw new Exception("File " + INFO_FILENAME
                                             + " missing from file system.");
        int numProfiles =
            ByteUtil.getMultiByte(info, NUMBER_OF_PROFILES_INDEX, NUMBER_OF_PROFILES_LENGTH);

        // The count comes from two bytes and is checked before any list is allocated.
        if(numProfiles > MAX_NUMBER_OF_PROFILES)
            throw new Exception("Too many network profiles ("
                                + numProfiles + ").");

        serverManagedProfiles = Util.getBoolean(info, SERVER_MANAGED_PROFILES_INDEX);

        // The list is pre-filled with numProfiles nulls so readProfile can set each profile at its
        // file index in either pass; the previous list and names are replaced, not merged.
        networkProfiles = new ArrayList(Collections.nCopies(numProfiles, null));
        networkProfileNames = new HashSet();
        for(int i = 0; i < numProfiles; i++) {
            // The first pass creates every profile whose type, read from its raw bytes, is not
            // 128, and leaves the other slots null.
            readProfile(kfs, PROFILE_FILENAME_PREFIX, i, new Condition() {
                public boolean eval(byte[] file) {
                    return NetworkProfile.readType(file) != 128;
                }
            });
        }

        // Now that all the non mobile subprofiles are added, add the ones
        // with a mobile profile
        for(int i = 0; i < numProfiles; i++) {
            // The second pass fills the remaining slots; by then the pool handed to create already
            // holds every profile loaded in the first pass.
            readProfile(kfs, PROFILE_FILENAME_PREFIX, i, new Condition() {
                public boolean eval(byte[] file) {
                    return NetworkProfile.readType(file) == 128;
                }
            });
        }

        // Example: with 4 profiles and np-def holding 2, the third profile becomes the default,
        // while a stored value of 4 or more throws.
        if(numProfiles > 0) {
            byte[] defFile = kfs.getFile(DEFAULT_FILENAME);
            if(defFile == null)
                throw new Exception("No default profile is specified.");
            int num =
                 ByteUtil.getMultiByte(defFile, DEFAULT_INDEX, DEFAULT_LENGTH);
            if(num < 0 || num >= networkProfiles.size())
                throw new Exception("Illegal default specificiation.");
            defaultProfile = (NetworkProfile)networkProfiles.get(num);
        }
    }


    private void readProfile(KFileSystem kfs,
                             String filePrefix,
                             int num,
                             Condition cond)
        throws Exception
    {
        // Both passes read every file, so a missing file fails in the first pass with its index in
        // the message.
        byte[] file = kfs.getFile(filePrefix + num);
        if(file == null)
                throw new Exception("Couldn't find profile "
                                            + num + ".");
        // When the condition is false, the slot is left as it is for the other pass.
        if(cond.eval(file)) {
            NetworkProfile newProfile = null;
            try {
                newProfile =
                    NetworkProfile.create(file, version.get(),
                                          profilePool);
            } catch(Exception e) {
                // Wraps any creation failure with the profile index; only the message of the
                // original exception is kept.
                throw new Exception("Could not create profile #"
                                    + num + ": "
                                    + e.getMessage());
            }
            // Names must be unique across both passes, so a duplicate found in the second pass
            // aborts after the first pass has already filled part of the list.
            if(networkProfileNames.contains(newProfile.getName())) {
                throw new DuplicateException
                            ("There is already a network profile with \""
                             + newProfile.getName() + "\" as its name.");
            } else {
                networkProfiles.set(num, newProfile);
                networkProfileNames.add(newProfile.getName());
            }
        }
    }

    /**
     * Stops at the first profile whose own check throws; the walk runs over the copy returned by
     * iterator().
     */
    void verifySettings() throws Exception {
        for(Iterator/*<NetworkProfile>*/ it = iterator(); it.hasNext();) {
            NetworkProfile profile = (NetworkProfile)it.next();
            profile.verifySettings();
        }
    }

    // Mobile Stuff

    public boolean contains(NetworkProfile profile) {
        // Differs from the pool's contains: a listed profile whose type is 128 counts as absent
        // here.
        if(networkProfiles.contains(profile)) {
            // Make sure the profile is not a subprofile of a mobile profile
            if(profile.getType() != 128)
                return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer stuff = new StringBuffer();
        stuff.append("Server managed profiles: ");
        stuff.append(serverManagedProfiles);
        stuff.append("\nDefault: ");
        // indexOf gives -1 when the default is null and the list holds no null entry.
        stuff.append(networkProfiles.indexOf(defaultProfile));
        int i = 0;
        for(Iterator it = iterator(); it.hasNext();) {
            stuff.append("\n");
            stuff.append("Network Profile #");
            stuff.append(i++);
            stuff.append("\n");
            // Each profile's text goes through StringUtil.wrapLines, with Integer.MAX_VALUE as the
            // width and four spaces as the prefix argument.
            stuff.append(StringUtil.wrapLines(
                ((NetworkProfile)it.next()).toString(),
                Integer.MAX_VALUE, "    "));
        }
        return stuff.toString();
    }

    public boolean equals(Object o) {
        // The lists are compared with List.equals, so order matters. The default is compared
        // through TestUtil.refEquals. The name set is not compared, since it follows from the
        // list.
        if(!(o instanceof NetworkProfiles)) return false;
        NetworkProfiles np = this;
        NetworkProfiles that = (NetworkProfiles)o;
        if(np.serverManagedProfiles != that.serverManagedProfiles)
            return false;
        if(!TestUtil.refEquals(np.defaultProfile, that.defaultProfile))
            return false;
        if(!np.networkProfiles.equals(that.networkProfiles))
            return false;
        return true;
    }

}
