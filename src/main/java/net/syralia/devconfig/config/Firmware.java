package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * In charge of the "fu" (firmware update) file.
 * If noUpdate is true, this indicates that it is not desirable to update
 * firmware.  Otherwise, it is desirable to update firmware.
 * 
 */
public class Firmware extends ConfigItem {
    /**
     * The "fu" file is two bytes: byte 0 holds noUpdate and byte 1 holds strictVersioning.
     * FILE_LENGTH must stay above the highest index.
     */
    private static final String FILENAME = "fu";
    private static final int NO_UPDATE_INDEX = 0;
    private static final int STRICT_VERSIONING_INDEX = 1;
    private static final int FILE_LENGTH = 2;
    private boolean noUpdate;
    private boolean strictVersioning;

    /**
     * Standard constructor
     */
    public Firmware() {
        super("Firmware");
        init();
    }

    /**
     * Constructor used when reading from a file system
     */
    protected Firmware(KFileSystem fSys) throws Exception {
        super("Firmware");
        init();
        // Fields are set to defaults first, and a missing file leaves them at those same defaults.
        readItemsFromFileSys(fSys);
    }
    
    private void init() {
        noUpdate = false;
        strictVersioning = false;
    }

    public void setNoUpdate(boolean noUpdate) {
        this.noUpdate = noUpdate;
    }
    
    public boolean isNoUpdate() {
        return noUpdate;
    }

    public void setStrictVersioning(boolean strictVersioning) {
        this.strictVersioning = strictVersioning;
    }
    
    public boolean isStrictVersioning() {
        return strictVersioning;
    }    
    
    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.ConfigItem#addItemsToFileSys(net.syralia.devconfig.fs.KFileSystem)
     */
    public void addItemsToFileSys(KFileSystem fSys) throws Exception {
        // The full fixed-length file is always written, with both flags present.
        byte[] bFile = new byte[FILE_LENGTH];
        Util.setBoolean(bFile, NO_UPDATE_INDEX, noUpdate);
        Util.setBoolean(bFile, STRICT_VERSIONING_INDEX, strictVersioning);
        
        fSys.putFile(FILENAME, bFile);
    }

    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.ConfigItem#readItemsFromFileSys(net.syralia.devconfig.fs.KFileSystem)
     */
    public void readItemsFromFileSys(KFileSystem fSys) throws Exception {
        byte[] bFile = fSys.getFile(FILENAME);
        // An absent "fu" file reads as both flags false, the same as a new Firmware. A filesystem
        // without the file and a default object therefore compare equal.
        if (bFile == null) {
            // default values
            noUpdate = false;
            strictVersioning = false;
        } else {
            noUpdate = Util.getBoolean(bFile, NO_UPDATE_INDEX);
            strictVersioning = Util.getBoolean(bFile, STRICT_VERSIONING_INDEX);
        }
    }

    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.ConfigItem#verifySettings()
     */
    void verifySettings() throws Exception {
        // nothing to be done
    }

    /* (non-Javadoc)
     * @see net.syralia.devconfig.config.ConfigItem#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("No update:         ");
        sb.append(noUpdate);
        sb.append("\n");
        
        sb.append("Strict versioning: ");
        sb.append(strictVersioning);
        sb.append("\n");
        
        return sb.toString();
    }

    /**
     * Determines whether two objects are equal.
     * 
     * @param obj the object to compare to this one
     * @return true, if the objects are equal
     */
    public boolean equals(Object obj) {
        // Only the two flags are compared. The item name passed to the superclass is not.
        if (!(obj instanceof Firmware))
            return false;
        
        Firmware mine = this;
        Firmware other = (Firmware)obj;
        
        if (mine.noUpdate != other.noUpdate)
            return false;
        
        if (mine.strictVersioning != other.strictVersioning)
            return false;
        
        return true;
    }
}
