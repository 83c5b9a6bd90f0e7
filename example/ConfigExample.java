import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import net.syralia.devconfig.config.Config;
import net.syralia.devconfig.config.EthernetProfile;
import net.syralia.protocol.common.DeviceID;

/**
 * Sets up a configuration, writes its image to the file named by the
 * argument, reads that file back and prints the configuration read.
 *
 * Run after the build: java -cp target/classes example/ConfigExample.java device.img
 */
public class ConfigExample {

    public static void main(String[] args) throws Exception {
        Path imageFile = Path.of(args[0]);

        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID(new byte[] {0x00, 0x20, 0x4a, 0x12, 0x34, 0x56}));
        config.getIdentity().setDeviceType("example-device");
        config.getNetworkProfiles().add(new EthernetProfile("Office LAN"));
        config.getConnections().addClientInitUrl(new URL("http://127.0.0.1/devices"));
        Files.write(imageFile, config.buildImage());

        Config read = new Config();
        read.readImage(Files.readAllBytes(imageFile));
        System.out.println(read);
    }
}
