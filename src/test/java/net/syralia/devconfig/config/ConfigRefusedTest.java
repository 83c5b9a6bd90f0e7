/*
 * Damages a built image in one way at a time, or removes one required setting from a Config, and
 * checks the exact message that readImage or buildImage then raises. Every case starts from
 * ConfigRoundTripTest.minimalConfig, which builds and reads without error, so the one change is
 * the cause.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

import org.junit.Test;

/** Images and settings that Config refuses, with the messages it gives. */
public class ConfigRefusedTest {

    /**
     * Returns the message of any exception readImage throws; a normal return fails the test, and
     * fail throws before the return null is reached.
     */
    static String readRefused(byte[] image) {
        try {
            new Config().readImage(image);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("the image was read");
        return null;
    }

    static String buildRefused(Config config) {
        try {
            config.buildImage();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("the image was built");
        return null;
    }

    @Test
    public void badImagesAreRefused() throws Exception {
        byte[] image = ConfigRoundTripTest.minimalConfig().buildImage();

        // Each bad image is its own clone so one corruption does not carry into the next case.
        byte[] badMagic = (byte[]) image.clone();
        ByteUtil.setMultiByteL(badMagic, 0, 4, 0x12345678);
        assertEquals("Couldn't read image: Magic number did not match: Wanted ededdfda but received 12345678.",
                     readRefused(badMagic));

        byte[] badChecksum = (byte[]) image.clone();
        // Flipping the low bit of the last byte leaves magic and length intact, so the checksum
        // catches it; only the message prefix is pinned.
        badChecksum[image.length - 1] ^= 0x01;
        assertTrue(readRefused(badChecksum).startsWith("Couldn't read image: Image has incorrect checksum: "));

        // Four zero bytes are appended and the image states its own length, so a 100-byte image
        // padded to 104 is reported as 104 against 100.
        byte[] longer = Arrays.copyOf(image, image.length + 4);
        assertEquals("Couldn't read image: Image is unexpected length: Received image is " + longer.length
                     + " but internally it says " + image.length + ".", readRefused(longer));

        // An image holding only an id file gets past the framing checks and, lacking version
        // information, is refused as an old release, without the "Couldn't read image" prefix.
        KFileSystem noVersion = new KFileSystem();
        noVersion.putFile("id", new byte[] {1, 2, 3});
        assertEquals("There is a problem with the version information:\n"
                     + "     Release 1 and 2 configuration files no longer supported.",
                     readRefused(noVersion.getImage()));
    }

    @Test
    public void incompleteSettingsAreRefused() throws Exception {
        Config noDeviceId = ConfigRoundTripTest.minimalConfig();
        noDeviceId.getIdentity().setDeviceID(null);
        assertEquals("There is a problem with the Identity information: No device ID specified.",
                     buildRefused(noDeviceId));

        Config noClientUrl = ConfigRoundTripTest.minimalConfig();
        noClientUrl.getConnections().clearClientInitUrls();
        assertEquals("There is a problem with the Connections information: No client-initiated URLs are defined.",
                     buildRefused(noClientUrl));

        Config badOptions = ConfigRoundTripTest.minimalConfig();
        // The minimal Config keeps simple identity verification, so any coding scheme but none is
        // an illegal pair at build time.
        badOptions.getSecurity().setMessagePassingCodingScheme(1);
        assertEquals("There is a problem with the Security information: Illegal combination of options: "
                     + "Identity verification is set to simple, but a coding scheme other than 'none' has been used.",
                     buildRefused(badOptions));
    }
}
