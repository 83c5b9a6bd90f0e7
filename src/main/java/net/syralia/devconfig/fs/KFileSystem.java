/*
 * Holds named byte-array files in a map and converts them to and from one binary image. The image
 * starts with a 20-byte header: magic number, checksum, version, image length, size limit and
 * table size. A table of 4-byte bucket offsets follows, then entries chained per bucket, each with
 * a next offset, name length, name, data length and data, padded to a multiple of 4 bytes.
 * getImage builds this layout from the map, and the byte-array constructor checks the header, then
 * walks every chain and feeds each entry through putFile. When the size limit is nonzero, putFile
 * refuses any put whose estimated image would grow past it, during loading as well.
 */
package net.syralia.devconfig.fs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.syralia.util.lang.ByteUtil;

public class KFileSystem {

    /**
     * Written first in every image and compared on load; an image whose first word differs is
     * rejected.
     */
    private static final int MAGIC_NUMBER = 0xEDEDDFDA;
    private static final int VERSION = 0;

    private static final int MAGIC_NUMBER_SIZE = 4;
    private static final int CHECKSUM_SIZE = 4;
    private static final int VERSION_SIZE = 2;
    private static final int IMAGE_SIZE_SIZE = 4;
    private static final int TABLE_SIZE_SIZE = 2;
    private static final int OFFSET_SIZE = 4;
    private static final int NAME_LENGTH_SIZE = 2;
    private static final int DATA_LENGTH_SIZE = 4;

    /**
     * A size limit of 0 means no limit, and putFile then skips its size check.
     */
    private static final int ANY_IMAGE_SIZE = 0;

    private static final int MAGIC_NUMBER_START = 0;
    private static final int CHECKSUM_START = MAGIC_NUMBER_START + MAGIC_NUMBER_SIZE;
    private static final int VERSION_START = CHECKSUM_START + CHECKSUM_SIZE;
    private static final int IMAGE_SIZE_START = VERSION_START + VERSION_SIZE;
    private static final int MAX_IMAGE_SIZE_START = IMAGE_SIZE_START + IMAGE_SIZE_SIZE;
    private static final int TABLE_SIZE_START = MAX_IMAGE_SIZE_START + IMAGE_SIZE_SIZE;
    /**
     * The offsets follow from the sizes: magic 0-3, checksum 4-7, version 8-9, image size 10-13,
     * size limit 14-17, table size 18-19, so the table starts at byte 20.
     */
    private static final int TABLE_START = TABLE_SIZE_START + TABLE_SIZE_SIZE;

    private int maxImageSize;
    private Map files;

    public KFileSystem() {
        maxImageSize = ANY_IMAGE_SIZE;
        files = new HashMap();
    }

    public KFileSystem(int maxImageSize) {
        this.maxImageSize = maxImageSize;
        files = new HashMap();
    }

    /**
     * Rebuilds a file system from an image in the getImage layout, throwing
     * KFileSystemImageException if any header check or entry read fails.
     */
    public KFileSystem(byte[] image)
    throws KFileSystemImageException {
        
        // Created before parsing because addFromImage stores entries through putFile, which writes
        // into this map.
        files = new HashMap();

        // Ensures all 20 header bytes exist before any fixed-offset read.
        checkRange(image, 0, TABLE_START);

        int magicNumber = ByteUtil.getMultiByteL(image,
                                                 MAGIC_NUMBER_START,
                                                 MAGIC_NUMBER_SIZE);
        if (magicNumber != MAGIC_NUMBER) {
            StringBuffer sb = new StringBuffer();
            sb.append("Magic number did not match: Wanted ");
            sb.append(Integer.toHexString(MAGIC_NUMBER));
            sb.append(" but received ");
            sb.append(Integer.toHexString(magicNumber));
            sb.append(".");
            throw new KFileSystemImageException(sb.toString());
        }
        
        int readChecksum = ByteUtil.getMultiByteL(image,
                                                  CHECKSUM_START,
                                                  CHECKSUM_SIZE);

        // XOR-ing the read checksum back out counts its field as 0
        int usedChecksum = calculateChecksum(image) ^ readChecksum;

        if (usedChecksum != readChecksum) {
            StringBuffer sb = new StringBuffer();
            sb.append("Image has incorrect checksum: ");
            sb.append("Received checksum is ");
            sb.append(readChecksum);
            sb.append(" but calculated checksum is ");
            sb.append(usedChecksum);
            sb.append(".");
            throw new KFileSystemImageException(sb.toString());
        }

        int readVersion = ByteUtil.getMultiByteL(image,
                                                 VERSION_START,
                                                 VERSION_SIZE);
        if (readVersion != VERSION) {
            StringBuffer sb = new StringBuffer();
            sb.append("Image has incorrect version: ");
            sb.append("Received version is ");
            sb.append(readVersion);
            sb.append(" but we can only read ");
            sb.append(VERSION);
            sb.append(".");
            throw new KFileSystemImageException(sb.toString());
        }
        
        int readImageLength = ByteUtil.getMultiByteL(image,
                                                     IMAGE_SIZE_START,
                                                     IMAGE_SIZE_SIZE);
        // The stored length must equal the array length exactly, so an array with trailing or
        // missing bytes fails here.
        if (readImageLength != image.length) {
            StringBuffer sb = new StringBuffer();
            sb.append("Image is unexpected length: ");
            sb.append("Received image is ");
            sb.append(image.length);
            sb.append(" but internally it says ");
            sb.append(readImageLength);
            sb.append(".");
            throw new KFileSystemImageException(sb.toString());
        }

        // Read before any entry is added because putFile checks each file against this limit; when
        // it is nonzero, entries that push the rebuilt image past it make the load fail.
        maxImageSize = ByteUtil.getMultiByteL(image,
                                              MAX_IMAGE_SIZE_START,
                                              IMAGE_SIZE_SIZE);

        int tableLength = ByteUtil.getMultiByteL(image,
                                                 TABLE_SIZE_START,
                                                 TABLE_SIZE_SIZE);
        // The table size counts 4-byte offsets, so 8 buckets need bytes 20 to 51 to be present.
        checkRange(image, TABLE_START, tableLength * OFFSET_SIZE);

        // Each slot holds the offset of its bucket's first entry, or 0 for an empty bucket, which
        // addFromImage treats as an empty chain.
        for (int t = 0; t < tableLength; t++) {
            addFromImage(
                image,
                ByteUtil.getMultiByteL(image,
                                       TABLE_START + t * OFFSET_SIZE,
                                       OFFSET_SIZE));
        }
    }

    /**
     * The String is turned into bytes with the platform default charset, so names are matched by
     * those bytes.
     */
    public void putFile(String name, byte[] data)
    throws KFileNameTooLongException, KFileSystemFullException {
        putFile(name.getBytes(), data);
    }

    /**
     * Adds a file or replaces the data of one with the same name bytes; a too-long name throws
     * from the KFileName constructor before the map changes.
     */
    public void putFile(byte[] name, byte[] data)
    throws KFileNameTooLongException, KFileSystemFullException {
        if (name == null) {
            throw new NullPointerException("Filename must not be null.");
        }

        if (data == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("Data for file \"");
            sb.append(new String(name));
            sb.append("\" must not be null.");
            throw new NullPointerException(sb.toString());
        }

        KFileName fn = new KFileName(name);
        KFileData fnd = new KFileData(data);

        // The check uses the estimated image size after this put. With a limit of 40, adding a
        // 3-byte name with 5 bytes of data to an empty system estimates 44 bytes and throws.
        if (maxImageSize != ANY_IMAGE_SIZE &&
            getImageSize(fn, fnd) > maxImageSize) {
            StringBuffer sb = new StringBuffer();
            sb.append("Adding file would cause KFileSystem to exceed ");
            sb.append(maxImageSize);
            sb.append(" bytes. (");
            // The remaining figure is based on the current map, without the new file.
            sb.append(maxImageSize - getImageSize());
            sb.append(" remaining.)");
            throw new KFileSystemFullException(sb.toString());
        }
        
        files.put(fn, fnd);
    }

    public byte[] getFile(String name) {
        return getFile(name.getBytes());
    }

    /**
     * A name too long to be stored can't match any key, so the lookup returns null rather than
     * throwing; null also means there is no such file.
     */
    public byte[] getFile(byte[] name) {
        KFileName fn;
        try {
            fn = new KFileName(name);
        } catch (KFileNameTooLongException x) {
            return null;
        }
        KFileData fnd = (KFileData)files.get(fn);
        if (fnd != null) {
            return fnd.getBytes();
        }
        return null;
    }

    public void removeFile(String name) {
        removeFile(name.getBytes());
    }

    /**
     * As in getFile, an over-long name is ignored, and removing a name that is not present leaves
     * the map unchanged.
     */
    public void removeFile(byte[] name) {
        KFileName fn;
        try {
            fn = new KFileName(name);
        } catch (KFileNameTooLongException x) {
            return;
        }
        files.remove(fn);
    }

    /**
     * Serializes the map into the image layout, bucketing entries by KFileName.getHash; header
     * fields that depend on later output are written as zeros and patched at the end.
     */
    public byte[] getImage() {
        // Table size: Next higher power of 2 above number of files
        int numFiles = files.size();
        // For example, 5 files become 4, three shifts follow, and the table gets 8 slots; 0 or 1
        // file gives 1 slot.
        if (numFiles != 0) --numFiles;
        int tableSize = 0;
        while (numFiles != 0) {
            numFiles >>>= 1;
            tableSize++;
        }
        tableSize = 1 << tableSize;

        // Hash table
        List [] tableEntries = new List[tableSize];
        for (int l = 0; l < tableEntries.length; l++) {
            tableEntries[l] = new ArrayList();
        }

        Set fns = files.keySet();
        Iterator ifn = fns.iterator();
        while (ifn.hasNext()) {
            KFileName fn = (KFileName)ifn.next();
            tableEntries[fn.getHash()%tableSize].add(fn);
        }

        // Generate filesystem image
        ByteArrayOutputStream arrayStream =
            new ByteArrayOutputStream();

        // Write header with placeholders for checksum and image size
        ByteUtil.writeMultiByteL(arrayStream,
                                 MAGIC_NUMBER_SIZE,
                                 MAGIC_NUMBER);
        // The checksum stays 0 here so the final checksum is computed with this field as 0.
        ByteUtil.writeMultiByteL(arrayStream,
                                 CHECKSUM_SIZE,
                                 0);
        // Version 0, the same value as VERSION, which the loader requires.
        ByteUtil.writeMultiByteL(arrayStream,
                                 VERSION_SIZE,
                                 0);
        // The image size is unknown until the end and is patched in afterwards.
        ByteUtil.writeMultiByteL(arrayStream,
                                 IMAGE_SIZE_SIZE,
                                 0);
        ByteUtil.writeMultiByteL(arrayStream,
                                 IMAGE_SIZE_SIZE,
                                 maxImageSize);
        ByteUtil.writeMultiByteL(arrayStream,
                                 TABLE_SIZE_SIZE,
                                 tableSize);

        int [] tableIndexes = new int[tableEntries.length];
        // Zeroed space for one 4-byte root offset per bucket, filled in after the entries are
        // written.
        byte [] empty = new byte[(OFFSET_SIZE * tableIndexes.length)];
        arrayStream.write(empty, 0, empty.length);

        // Write table entries:
        for (int l = 0; l < tableEntries.length; l++) {
            Iterator eit = tableEntries[l].iterator();
            if (eit.hasNext()) {
                // A bucket's root is the stream position of its first entry. An empty bucket keeps
                // 0, which is never an entry offset because the header sits at byte 0.
                tableIndexes[l] = arrayStream.size();
            } else {
                tableIndexes[l] = 0;
            }

            while (eit.hasNext()) {
                KFileName fn = (KFileName)eit.next();
                KFileData fd = (KFileData)files.get(fn);

                byte[] fnameb = fn.getName();
                byte[] fileb = fd.getBytes();

                // The last entry of a bucket links to 0, which ends the chain.
                int nextOffset = 0;
                if (eit.hasNext()) {
                    // Entries of one bucket are written back to back, so the next one starts right
                    // after this entry's 10 fixed bytes, its name and its data.
                    nextOffset = arrayStream.size() +
                                 OFFSET_SIZE +
                                 NAME_LENGTH_SIZE +
                                 fnameb.length +
                                 DATA_LENGTH_SIZE +
                                 fileb.length;
                }
                
                ByteUtil.writeMultiByteL(arrayStream,
                                         OFFSET_SIZE,
                                         nextOffset);
                
                ByteUtil.writeMultiByteL(arrayStream,
                                         NAME_LENGTH_SIZE,
                                         fnameb.length);
                
                arrayStream.write(fnameb,
                                  0,
                                  fnameb.length);
                
                ByteUtil.writeMultiByteL(arrayStream,
                                         DATA_LENGTH_SIZE,
                                         fileb.length);
                
                arrayStream.write(fileb,
                                  0,
                                  fileb.length);
            }
        }

        // Pad image to a multiple of 4 bytes
        int slopBytes = 4 - (arrayStream.size() % 4);
        // A 42-byte stream gives 4 - 2 = 2 pad bytes and reaches 44; a length already divisible by
        // 4 gives 4 and nothing is written. The checksum needs this alignment.
        if (slopBytes != 4) {
            ByteUtil.writeMultiByteL(arrayStream,
                                     slopBytes,
                                     0);
        }

        // Reinsert table roots
        byte[] imageba = arrayStream.toByteArray();
        for (int l = 0; l < tableIndexes.length; l++) {
            // Roots are patched into the array because the table comes before the entries in the
            // stream.
            ByteUtil.setMultiByteL(imageba,
                                   TABLE_START + l * OFFSET_SIZE,
                                   OFFSET_SIZE,
                                   tableIndexes[l]);
        }

        // Insert image size
        ByteUtil.setMultiByteL(imageba,
                               IMAGE_SIZE_START,
                               IMAGE_SIZE_SIZE,
                               imageba.length);

        // Insert checksum
        int checkSumWord;
        // Computed last, over the finished image with the checksum field still 0, so it covers the
        // patched roots and size. The padding above makes the length a multiple of 4, so the
        // checked exception is only rewrapped as unchecked.
        try {
            checkSumWord = calculateChecksum(imageba);
        } catch (KFileSystemImageException x) {
            throw new RuntimeException(x.getMessage());
        }

        ByteUtil.setMultiByteL(imageba,
                               CHECKSUM_START,
                               CHECKSUM_SIZE,
                               checkSumWord);
        
        return imageba;
    }

    /**
     * Returns a copy of each name in the map's iteration order, which has no defined sort.
     */
    public byte[][] getFileNames() {
        byte[][] fileNames = new byte[files.size()][];
        int fileNum = 0;
        Iterator it = files.keySet().iterator();
        while (it.hasNext()) {
            KFileName fn = (KFileName)it.next();
            fileNames[fileNum] = fn.getName();
            fileNum++;
        }
        return fileNames;
    }

    private int getImageSize() {
        return getImageSize(null, null);
    }

    // Provide an estimate of the image size, either as it is, with a new
    // file, or replacing an existing file.
    private int getImageSize(KFileName fn0, KFileData fd0) {
        // Header + table size
        int filesize = TABLE_START;
        // Replacing an existing name keeps the entry count; only a new name adds one.
        int fileEntries = files.size();

        if (fn0 != null &&
            fd0 != null &&
            !files.containsKey(fn0)) {
            fileEntries++;
        }

        // Table size: next higher power of 2 above file entries
        if (fileEntries != 0) --fileEntries;
        int tableSize = 0;
        while (fileEntries != 0) {
            fileEntries >>>= 1;
            tableSize++;
        }
        tableSize = 1 << tableSize;

        // reserve space for index
        filesize += OFFSET_SIZE * tableSize;

        Set fns = files.keySet();
        Iterator ifn = fns.iterator();
        while (ifn.hasNext()) {
            KFileName fn = (KFileName)ifn.next();
            // The old data of a name being replaced is skipped and counted below with the new
            // data.
            if (fn0 != null && fn.equals(fn0)) {
                // This file will be replaced.
                continue;
            }
            byte [] fileb = ((KFileData)files.get(fn)).getBytes();
            // Each entry costs 10 fixed bytes for next offset, name length and data length, plus
            // its name and data.
            filesize += OFFSET_SIZE + NAME_LENGTH_SIZE +
                        fn.getName().length +
                        DATA_LENGTH_SIZE + fileb.length;
        }

        if (fn0 != null && fd0 != null) {
            filesize += OFFSET_SIZE + NAME_LENGTH_SIZE +
                        fn0.getName().length +
                        DATA_LENGTH_SIZE + fd0.getBytes().length;
        }

        // Rounds up to a multiple of 4 as getImage pads, so 42 becomes 44 and 44 stays 44.
        return filesize + (4 - filesize % 4) % 4;
    }

    /**
     * Two file systems are equal when they hold the same names with byte-equal data; the size
     * limit is not compared.
     */
    public boolean equals(Object o) {
        if (!(o instanceof KFileSystem)) {
            return false;
        }
        KFileSystem other = (KFileSystem)o;
        return (files.equals(other.files));
    }

    /**
     * Lists the file count, then one line per file: the name decoded with the default charset, the
     * data length and a ByteUtil dump of the data.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Number of files: ");
        sb.append(files.size());
        sb.append("\n");
        Set fns = files.keySet();
        Iterator ifn = fns.iterator();
        while (ifn.hasNext()) {
            KFileName fn = (KFileName)ifn.next();
            sb.append(new String(fn.getName()));
            sb.append("\t");
            KFileData fd = (KFileData)files.get(fn);
            sb.append(fd.getBytes().length);
            sb.append("\t");
            sb.append(ByteUtil.dump(fd.getBytes()));
            sb.append("\n");
        }
        return sb.toString();
    }

    // Private methods
    
    // Add the chain of entries starting at the given offset in the image:
    private void addFromImage(byte[] image, int index)
    throws KFileSystemImageException {
        // Offsets already followed, so a chain that loops back is rejected instead of being walked
        // forever.
        Set visited = new HashSet();
        while (index != 0) {
            if (!visited.add(Integer.valueOf(index))) {
                throw new KFileSystemImageException(
                    "Entry chain revisits offset " + index + ".");
            }
            // Each field is range-checked before it is read, so a truncated or corrupt entry
            // throws KFileSystemImageException instead of an array index error.
            checkRange(image, index, OFFSET_SIZE + NAME_LENGTH_SIZE);
            // The next offset is kept aside while index moves over this entry's fields.
            int nextIndex = ByteUtil.getMultiByteL(image, index, OFFSET_SIZE);
            index += OFFSET_SIZE;

            int fileNameLength = ByteUtil.getMultiByteL(image,
                                                        index,
                                                        NAME_LENGTH_SIZE);
            index += NAME_LENGTH_SIZE;

            checkRange(image, index, fileNameLength);
            byte[] fileName = new byte[fileNameLength];
            System.arraycopy(image, index, fileName, 0, fileNameLength);
            index += fileNameLength;

            checkRange(image, index, DATA_LENGTH_SIZE);
            int fileDataLength = ByteUtil.getMultiByteL(image,
                                                        index,
                                                        DATA_LENGTH_SIZE);
            index += DATA_LENGTH_SIZE;
            
            checkRange(image, index, fileDataLength);
            byte[] fileData = new byte[fileDataLength];
            System.arraycopy(image, index, fileData, 0, fileDataLength);
            index += fileDataLength;

            try {
                // A name repeated in the image replaces the earlier entry, and putFile's unchecked
                // errors become image errors.
                putFile(fileName, fileData);
            } catch (KFileSystemFullException x) {
                throw new KFileSystemImageException(
                    "File system full: " + x.getMessage());
            } catch (KFileNameTooLongException x) {
                throw new KFileSystemImageException(
                    "File name too long: " + x.getMessage());
            }

            index = nextIndex;
        }
    }

    private static void checkRange(byte[] image, int start, int length)
    throws KFileSystemImageException {
        // Comparing start with image.length - length avoids overflow in start + length; a 30-byte
        // image with start 20 and length 12 fails because 20 > 18.
        if (start < 0 || length < 0 || start > image.length - length) {
            throw new KFileSystemImageException(
                "Image region at offset " + start + " of length " + length +
                " exceeds image size " + image.length + ".");
        }
    }

    /**
     * XORs the image as consecutive 4-byte words read through ByteUtil, and rejects an image whose
     * length isn't a multiple of 4.
     */
    private static int calculateChecksum(byte[] content)
    throws KFileSystemImageException {
        if (content.length % 4 != 0) {
            throw new KFileSystemImageException(
                "Image length should be a multiple of 4!");
        }

        int calculatedChecksum = 0;
        for (int i = 0; i < content.length; i += 4) {
            calculatedChecksum ^=
                ByteUtil.getMultiByteL(content, i, 4);
        }

        return calculatedChecksum;
    }

    /**
     * Holds one file's data; equals compares contents byte by byte, so KFileSystem.equals compares
     * the map by content.
     */
    class KFileData {

        public byte[] data;

        public KFileData(byte[] data) {
            this.data = data;
        }

        public byte[] getBytes() {
            return data;
        }

        public boolean equals(Object o) {
            if (!(o instanceof KFileData)) {
                return false;
            }
            KFileData other = (KFileData)o;
            if (data.length != other.data.length) {
                return false;
            }
            for (int l = 0; l < data.length; l++) {
                if (this.data[l] != other.data[l]) {
                    return false;
                }
            }
            return true;
        }
    }
}
