/*
 * Checks how Security gets its keys. The key encrypting key comes from an encrypted master key
 * together with the device ID. A config build is refused until the master key, the key generating
 * key and the seed can each be supplied or made from given randomness. Refusals are read as
 * messages from ConfigRefusedTest.buildRefused. A successful build is written and read back with
 * ConfigRoundTripTest.readBack so that every key can be compared.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HexFormat;

import net.syralia.protocol.common.DeviceID;

import org.junit.Test;

/** The device keys that Security derives, writes and reads. */
public class SecurityTest {

    /** What the key management stand-in takes as an encrypted master key. */
    static byte[] encryptedMasterKey() {
        // The 136 bytes are filled with a fixed pattern and returned as hex text, which
        // KeyMgmt.decryptMasterKey parses back into the same bytes.
        byte[] key = new byte[136];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (i * 7);
        }
        return HexFormat.of().formatHex(key).getBytes();
    }

    @Test
    public void theMasterKeyGivesAKeyEncryptingKeyForTheDevice() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        Security security = config.getSecurity();
        security.setMasterKey(encryptedMasterKey());

        // The derived key is 32 bytes long.
        byte[] kek = security.getKeyEncryptingKey();
        assertEquals(32, kek.length);
        config.getIdentity().setDeviceID(new DeviceID(new byte[] {0x00, 0x20, 0x4a, 0x01, 0x02, 0x04}));
        // A different device ID gives a different key, and going back to the first ID gives the
        // first key again. So the key follows the current device ID and is not fixed when the
        // master key is set.
        assertFalse(Arrays.equals(kek, security.getKeyEncryptingKey()));
        config.getIdentity().setDeviceID(new DeviceID(ConfigRoundTripTest.DEVICE_ID));
        assertArrayEquals(kek, security.getKeyEncryptingKey());
    }

    private static Config withMasterKey() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        config.getSecurity().setIdentityVerificationForm(1);
        config.getSecurity().setMasterKey(encryptedMasterKey());
        return config;
    }

    @Test
    public void theKeysFileIsWrittenOnceTheKeysCanBeMade() throws Exception {
        String problem = "There is a problem with the Security information: ";
        Config noMasterKey = ConfigRoundTripTest.minimalConfig();
        noMasterKey.getSecurity().setIdentityVerificationForm(1);
        // With no master key, the build stops at the first check, the one for the KEK.
        assertEquals(problem + "KEK (or master key) is needed.", ConfigRefusedTest.buildRefused(noMasterKey));

        Config config = withMasterKey();
        Security security = config.getSecurity();
        security.setKeySize(16);
        // With a master key but neither a key generating key nor randomness, the next refusal is
        // about the KGK.
        assertEquals(problem + "Either KGK needs to be supplied or randomness provided to generate it.",
                     ConfigRefusedTest.buildRefused(config));
        Config withKgk = withMasterKey();
        withKgk.getSecurity().setKeyGeneratingKey("a key generating key of 32 bytes".getBytes());
        // Supplying the KGK moves the refusal on to the seed, so the checks run in the order KEK,
        // KGK, seed.
        assertEquals(problem + "Either the seed needs to be supplied or randomness provided to generate it.",
                     ConfigRefusedTest.buildRefused(withKgk));

        // Randomness alone is enough to make both the KGK and the seed, so this build goes
        // through.
        security.setRandomness("thirty or more bytes of randomness".getBytes());
        Security read = ConfigRoundTripTest.readBack(config).getSecurity();

        assertEquals(1, read.getIdentityVerificationForm());
        // The key size of 16, set on the build that was refused earlier, is kept in the written
        // config.
        assertEquals(16, read.getKeySize());
        assertArrayEquals(security.getKeyEncryptingKey(), read.getKeyEncryptingKey());
        assertArrayEquals(security.getKeyGeneratingKey(), read.getKeyGeneratingKey());
        assertArrayEquals(security.getInitialPRNGSeed(), read.getInitialPRNGSeed());
        // made from the randomness, not left over from the refused builds
        assertFalse(Arrays.equals(new byte[32], read.getKeyGeneratingKey()));
        // withKgk had its own KGK but no randomness and was refused before. Here its build is
        // expected to give a seed that is not a blank 16-byte array.
        assertFalse(Arrays.equals(new byte[16],
            ConfigRoundTripTest.readBack(withKgk).getSecurity().getInitialPRNGSeed()));
    }
}
