/*
 * Sets the DCT over IP start-on-boot flag and an encrypted master key, builds and reads a version
 * 3 image and checks the keys came back, then shows a version 2 image drops them.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keys of the configure connection over the network (DCT over IP). */
public class DctipKeysTest {

    @Test
    public void theKeysFileIsWrittenFromVersion3On() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        config.getVersion().set(3);
        Connections connections = config.getConnections();
        connections.setDctipNetworkStartOnBoot(true);
        connections.setDctipNetworkEncryptedMasterKey(SecurityTest.encryptedMasterKey());
        // Setting the encrypted master key alone turns the KEK flag on.
        assertTrue(connections.getDctipNetworkKek());

        Connections read = ConfigRoundTripTest.readBack(config).getConnections();
        assertTrue(read.getDctipNetworkStartOnBoot());
        assertTrue(read.getDctipNetworkKek());
        // the keys print in full: the same keys came back
        assertTrue(read.toString().contains("Security: Using Security"));
        assertEquals(connections.toString(), read.toString());

        // The same Config rebuilt at version 2 reads back without the KEK.
        config.getVersion().set(2);
        assertFalse(ConfigRoundTripTest.readBack(config).getConnections().getDctipNetworkKek());
    }
}
