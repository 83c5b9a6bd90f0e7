package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

/**
 * <p>Title: KeepAlive</p>
 * <p>Description: Object for collecting, storing, and returning keep alive
 * information from the devices configuration file system.</p>
 */
public class KeepAlive extends ConfigItem
{
    // Constants for Keep Alive filenames
    private static final String MT_KEEPALIVE_FILENAME = "c-mt-ka";
    /**
     * Each file holds 6 bytes as three 2-byte values at offsets 0, 2 and 4: RX period, TX period,
     * missed interval count. Reading and writing must keep this order.
     */
    private static final String MDH_KEEPALIVE_FILENAME = "c-mdh-ka";

    // Length of Keep Alive byte arrays (values in files)
    private static final int KEEPALIVE_SIZE = 6;
    // Length of Keep Alive entry in byte array (each part)
    private static final int KEEPALIVE_ENTRY_SIZE = 2;

    // Minimum and maximum MDH "keep alive" timer value (seconds)
    private static final int MIN_MDH_KA = 30;
    /**
     * The largest limit, 7200, fits in a 2-byte entry, whose range is 0 to 65535.
     */
    private static final int MAX_MDH_KA = 7200;
    // Minimum and maximum number of Keep Alive messages the MDH can miss
    private static final int MIN_MDH_MI = 2;
    private static final int MAX_MDH_MI = 64;
    // default values for MDH Keep Alive and Missed Interval
    private static final int DEF_MDH_KA = 90;
    private static final int DEF_MDH_MI = 3;

    // Minimum and Maximum MT "keep alive" timer value (seconds)
    private static final int MIN_MT_KA = 5;
    private static final int MAX_MT_KA = 7200;
    // Minimum and maximum number of Keep Alive messages the MT can miss
    private static final int MIN_MT_MI = 2;
    private static final int MAX_MT_MI = 64;
    // default values for MT Keep Alive and Missed Interval
    private static final int DEF_MT_KA = 60;
    private static final int DEF_MT_MI = 3;

    // config version from which the MT/MDH keep alive files are used
    private static final int VERSION_4 = 4;

    // default values are zero so we can detect they have not been set
    private int mt_ka_rx = 0; // MT Keep-alive period Receive side
    private int mt_ka_tx = 0; // MT Keep-alive period Transmit side
    private int mt_ka_mi = 0; // How many ticks to miss before downing MT
    private int mdh_ka_rx = 0; // MDH Keep-alive period Receive side
    private int mdh_ka_tx = 0; // MDH Keep-alive period Transmit side
    private int mdh_ka_mi = 0; // How many ticks to miss before downing MDH

    /**
     * Constructor intializes the parent class.
     */
    public KeepAlive()
    {
        // All fields start at 0, so every getter returns its default until a setter is called.
        super("KeepAlive");
    }


    /**
     * Constructor intializes the parent class and then reads contents of
     * the file system and checks if there is enough data to fill out all of
     * the data fields.
     * @throws Exception caused if unable to read the neccessary files
     * @param system KFileSystem
     */
    protected KeepAlive(KFileSystem system) throws Exception
    {
        super("KeepAlive");

        // Any read failure, or a missing keep alive file at version 4 or later, propagates out of
        // the constructor.
        readItemsFromFileSys(system);
    }

    // KeepAlive public methods
    // MDH Keep-alive and Missed Interval value get/set methods

    public void setMDH_ka_rx(int mdh_ka_rx)
    {
        // The range check applies only to setters. readItemsFromFileSys assigns the fields
        // directly.
        if(mdh_ka_rx < MIN_MDH_KA || mdh_ka_rx > MAX_MDH_KA)
            throw new IllegalArgumentException(
                    "MDH RX Keep Alive value out of range (" + MIN_MDH_KA
                    + "-" + MAX_MDH_KA + ")");
        this.mdh_ka_rx = mdh_ka_rx;
    }


    public int getMDH_ka_rx()
    {
        // Only values below the minimum are replaced by the default. A value above the maximum,
        // possible after a file read, is returned unchanged.
        if(mdh_ka_rx < MIN_MDH_KA)
            return DEF_MDH_KA;
        return mdh_ka_rx;
    }


    public void setMDH_ka_tx(int mdh_ka_tx)
    {
        if(mdh_ka_tx < MIN_MDH_KA || mdh_ka_tx > MAX_MDH_KA)
            throw new IllegalArgumentException(
                    "MDH TX Keep Alive value out of range (" + MIN_MDH_KA
                    + "-" + MAX_MDH_KA + ")");
        this.mdh_ka_tx = mdh_ka_tx;
    }


    public int getMDH_ka_tx()
    {
        if(mdh_ka_tx < MIN_MDH_KA)
            return DEF_MDH_KA;
        return mdh_ka_tx;
    }


    public void setMDH_ka_mi(int mdh_ka_mi)
    {
        if(mdh_ka_mi < MIN_MDH_MI || mdh_ka_mi > MAX_MDH_MI)
            throw new IllegalArgumentException(
                    "MDH Keep Alive Wait count value out of range (" + MIN_MDH_MI
                    + "-" + MAX_MDH_MI + ")");
        this.mdh_ka_mi = mdh_ka_mi;
    }


    public int getMDH_ka_mi()
    {
        if(mdh_ka_mi < MIN_MDH_MI)
            return DEF_MDH_MI;
        return mdh_ka_mi;
    }

    // MT Keep-alive and Missed Interval value get/set methods

    public void setMT_ka_rx(int mt_ka_rx)
    {
        if(mt_ka_rx < MIN_MT_KA || mt_ka_rx > MAX_MT_KA)
            throw new IllegalArgumentException(
                    "MT RX Keep Alive value out of range (" + MIN_MT_KA
                    + "-" + MAX_MT_KA + ")");
        this.mt_ka_rx = mt_ka_rx;
    }


    public int getMT_ka_rx()
    {
        if(mt_ka_rx < MIN_MT_KA)
            return DEF_MT_KA;
        return mt_ka_rx;
    }


    public void setMT_ka_tx(int mt_ka_tx)
    {
        if(mt_ka_tx < MIN_MT_KA || mt_ka_tx > MAX_MT_KA)
            throw new IllegalArgumentException(
                    "MT TX Keep Alive value out of range (" + MIN_MT_KA
                    + "-" + MAX_MT_KA + ")");
        this.mt_ka_tx = mt_ka_tx;
    }


    public int getMT_ka_tx()
    {
        if(mt_ka_tx < MIN_MT_KA)
            return DEF_MT_KA;
        return mt_ka_tx;
    }


    public void setMT_ka_mi(int mt_ka_mi)
    {
        if(mt_ka_mi < MIN_MT_MI || mt_ka_mi > MAX_MT_MI)
            throw new IllegalArgumentException(
                    "MT Keep Alive Wait count value out of range (" + MIN_MT_MI
                    + "-" + MAX_MT_MI + ")");
        this.mt_ka_mi = mt_ka_mi;
    }


    public int getMT_ka_mi()
    {
        if(mt_ka_mi < MIN_MT_MI)
            return DEF_MT_MI;
        return mt_ka_mi;
    }

    /**
     * Writes this object's contents to the configuration file system - into
     * a formatted byte array for each type (MDH and MT).
     * @param system KFileSystem object for writing data.
     * @throws Exception File system exception.
     */
    public void addItemsToFileSys(KFileSystem system) throws Exception
    {
        // Before config version 4 nothing is written, so the keep alive files are left out
        // entirely. Setter validation is not repeated here; unset fields go out as 0, not as the
        // getter defaults.
        if(version.get() >= VERSION_4) {
            int index;
            byte[] mtbyte = new byte[KEEPALIVE_SIZE];
            byte[] mdhbyte = new byte[KEEPALIVE_SIZE];

            // Write the data to the MDH Keep Alive byte array
            index = 0;
            ByteUtil.setMultiByte(mdhbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mdh_ka_rx);
            index += KEEPALIVE_ENTRY_SIZE;
            ByteUtil.setMultiByte(mdhbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mdh_ka_tx);
            index += KEEPALIVE_ENTRY_SIZE;
            ByteUtil.setMultiByte(mdhbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mdh_ka_mi);
            // Write the byte array to the MDH Keep Alive file
            system.putFile(MDH_KEEPALIVE_FILENAME, mdhbyte);
            // Write the data to the MT Keep Alive byte array
            index = 0;
            ByteUtil.setMultiByte(mtbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mt_ka_rx);
            index += KEEPALIVE_ENTRY_SIZE;
            ByteUtil.setMultiByte(mtbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mt_ka_tx);
            index += KEEPALIVE_ENTRY_SIZE;
            ByteUtil.setMultiByte(mtbyte, index, KEEPALIVE_ENTRY_SIZE,
                    mt_ka_mi);
            // Write the byte array to the MT Keep Alive file
            system.putFile(MT_KEEPALIVE_FILENAME, mtbyte);
        }
    }


    /**
     * Reads file system contents into the MT/MDH Keep Alive item's object-
     * specific fields.
     * @param system KFileSystem
     * @throws Exception File system exception.
     */
    public void readItemsFromFileSys(KFileSystem system) throws Exception
    {
        int index = 0;

        // Both files are fetched before either is checked. If both are missing at version 4 or
        // later, only the MT exception is raised.
        byte mtbyte[] = system.getFile(MT_KEEPALIVE_FILENAME);
        byte mdhbyte[] = system.getFile(MDH_KEEPALIVE_FILENAME);

        // The version is read from the same file system here, while addItemsToFileSys uses the
        // inherited version value.
        Version ver = new Version(system);

        // A missing file leaves the fields as they were, which is 0 when called from the
        // constructor. Values read from a file are not range checked.
        if (mtbyte == null)
        {
            // check that keep alive files for MT/MDH were present if
            // config file version uses them

            if(ver.get() < VERSION_4) {
                // MT keep alive file is optional before this config version
            } else {
                // mt keep alive data not present, when it should be
                throw new IllegalArgumentException("MT Keep Alive data Exception");
            }
        } else {
            // The index must restart at 0 for each file's own byte array.
            index = 0;
            // Read 'MT' Keep Alive RX value
            mt_ka_rx = ByteUtil.getMultiByte(mtbyte, index,
                                             KEEPALIVE_ENTRY_SIZE);
            index += KEEPALIVE_ENTRY_SIZE;
            // Read MT Keep Alive TX value
            mt_ka_tx = ByteUtil.getMultiByte(mtbyte, index,
                                             KEEPALIVE_ENTRY_SIZE);
            index += KEEPALIVE_ENTRY_SIZE;
            // Read MT Keep Alive Missed Interval count
            mt_ka_mi = ByteUtil.getMultiByte(mtbyte, index,
                                             KEEPALIVE_ENTRY_SIZE);
        }

        // The MT fields have already been stored when this check throws.
        if (mdhbyte == null)
        {
            // check that keep alive files for MT/MDH were present if
            // config file version uses them

            if(ver.get() < VERSION_4) {
                // MDH keep alive file is optional before this config version
            } else {
                // mdh keep alive data not present, when it should be
                throw new IllegalArgumentException("MDH Keep Alive data Exception");
            }
        } else {
            // The index was advanced while reading the MT data, so it is reset before reading the
            // MDH array.
            index = 0;
            // Read 'MDH' Keep Alive RX value
            mdh_ka_rx = ByteUtil.getMultiByte(mdhbyte, index,
                                              KEEPALIVE_ENTRY_SIZE);
            index += KEEPALIVE_ENTRY_SIZE;
            // Read MDH Keep Alive TX value
            mdh_ka_tx = ByteUtil.getMultiByte(mdhbyte, index,
                                              KEEPALIVE_ENTRY_SIZE);
            index += KEEPALIVE_ENTRY_SIZE;
            // Read MDH Keep Alive Missed Interval count
            mdh_ka_mi = ByteUtil.getMultiByte(mdhbyte, index,
                                              KEEPALIVE_ENTRY_SIZE);
        }
    }
    /**
     * Determines whether two Keep Alive data elements contain the same values.
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        // Raw fields are compared, so an unset field (0) and a field explicitly set to the default
        // value are not equal, even though their getters return the same number.
        if(!(o instanceof KeepAlive))
          return false;

        KeepAlive this_ = this;
        KeepAlive ka = (KeepAlive)o;

        if(this_.mdh_ka_rx != ka.mdh_ka_rx)
            return false;
        if(this_.mdh_ka_tx != ka.mdh_ka_tx)
            return false;
        if(this_.mdh_ka_mi != ka.mdh_ka_mi)
            return false;

        if(this_.mt_ka_rx != ka.mt_ka_rx)
            return false;
        if(this_.mt_ka_tx != ka.mt_ka_tx)
            return false;
        if(this_.mt_ka_mi != ka.mt_ka_mi)
            return false;

        return true;
    }
    /**
     * Returns a string of this object.
     * @return String
     */
    public String toString()
    {
        // Prints raw field values, so unset fields show as 0 rather than as the getter defaults.
        StringBuffer buffer = new StringBuffer();

        buffer.append("MT RX Keep Alive: ");
        buffer.append(mt_ka_rx);
        buffer.append("\nMT TX Keep Alive: ");
        buffer.append(mt_ka_tx);
        buffer.append("\nMT Keep Alive Missed Interval: ");
        buffer.append(mt_ka_mi);
        buffer.append("\n\nMDH RX Keep Alive: ");
        buffer.append(mdh_ka_rx);
        buffer.append("\nMDH TX Keep Alive: ");
        buffer.append(mdh_ka_tx);
        buffer.append("\nMDH Keep Alive Missed Interval: ");
        buffer.append(mdh_ka_mi);
        buffer.append("\n");

        return buffer.toString();
    }
}
