/*
 * Checks KFileSystem on its own. Files are put, replaced and removed by name, turned into a byte
 * image, and read back from it into an equal file system. The tests also check that reading leaves
 * the caller's image unchanged and that a size limit passed to the constructor refuses a file that
 * would overflow it. An image too short for its first region must be refused.
 */
package net.syralia.devconfig.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The flash file system on its own. */
public class KFileSystemTest {

    /**
     * Builds five named files with distinct contents plus one empty file, the same way on each
     * call, so two results compare equal.
     */
    private static KFileSystem filled() {
        KFileSystem fs = new KFileSystem();
        for (int i = 0; i < 5; i++) {
            fs.putFile("file-" + i, ("contents of file " + i).getBytes());
        }
        fs.putFile("empty", new byte[0]);
        return fs;
    }

    @Test
    public void filesSurviveTheImage() throws Exception {
        KFileSystem fs = filled();
        // Putting a file under an existing name replaces its contents instead of adding a second
        // file.
        fs.putFile("file-1", "replaced".getBytes());
        fs.removeFile("file-3");
        // Removing a name that is not there throws nothing.
        fs.removeFile("never there");

        Set names = new HashSet();
        byte[][] fileNames = fs.getFileNames();
        for (int i = 0; i < fileNames.length; i++) {
            names.add(new String(fileNames[i]));
        }
        assertEquals(Set.of("file-0", "file-1", "file-2", "file-4", "empty"), names);

        byte[] image = fs.getImage();
        // The image length is a multiple of four bytes.
        assertEquals(0, image.length % 4);
        KFileSystem read = new KFileSystem(image);
        assertEquals(fs, read);
        assertArrayEquals("replaced".getBytes(), read.getFile("file-1"));
        assertArrayEquals("contents of file 4".getBytes(), read.getFile("file-4"));
        assertArrayEquals(new byte[0], read.getFile("empty"));
        assertNull(read.getFile("file-3"));
    }

    @Test
    public void readingAnImageLeavesTheCallersBytesAsTheyWere() throws Exception {
        byte[] image = filled().getImage();
        // A copy taken before reading shows whether the constructor wrote into the caller's array.
        byte[] copy = (byte[]) image.clone();

        new KFileSystem(image);
        assertArrayEquals(copy, image);
        assertEquals(filled(), new KFileSystem(image));
    }

    @Test
    public void aFileThatWouldPassTheSizeLimitIsRefused() {
        KFileSystem fs = new KFileSystem(64);
        fs.putFile("a", new byte[8]);
        try {
            // The 8-byte file fits, but adding 40 more bytes is refused under the 64-byte limit.
            fs.putFile("b", new byte[40]);
            fail("a file past the size limit was taken");
        } catch (KFileSystemFullException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Adding file would cause KFileSystem to exceed 64 bytes."));
        }
        // The refused file is not left behind, and the image stays within the limit.
        assertNull(fs.getFile("b"));
        assertTrue(fs.getImage().length <= 64);
    }

    @Test
    public void aTruncatedImageIsRefused() {
        try {
            // Eight bytes are fewer than the 20-byte region the reader expects at offset 0, as the
            // expected message states.
            new KFileSystem(new byte[8]);
            fail("a truncated image was read");
        } catch (KFileSystemImageException e) {
            assertEquals("Image region at offset 0 of length 20 exceeds image size 8.", e.getMessage());
        }
    }
}
