/*
 * Builds a Config in memory, turns it into an image with buildImage, reads that image into a fresh
 * Config and compares the two. fullConfig sets items across every section at a chosen version, so
 * a test can see which ones an older image format drops: a dropped item reads back as some other
 * value instead of the one set here. The version 4 test expects everything back, the lower-version
 * tests pin what each older format keeps, and the version 0 test goes through the legacy
 * dialing-choice and appliance files.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import net.syralia.protocol.common.DeviceID;
import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

import org.junit.Test;

/** Building an image from a Config and reading it back, at each version. */
public class ConfigRoundTripTest {

    static final byte[] DEVICE_ID = {0x00, 0x20, 0x4a, 0x01, 0x02, 0x03};

    /**
     * Thirteen and five bytes, the key lengths of 128-bit and 64-bit WEP, matching the key types
     * set in slots 0 and 2 below.
     */
    static final byte[] WEP_128 = "abcdefghijklm".getBytes();

    static final byte[] WEP_64 = "nopqr".getBytes();

    /** A Config with identity and one client-initiated URL: the least that builds. */
    static Config minimalConfig() throws Exception {
        Config config = new Config();
        // Without a device ID or a client-initiated URL, buildImage refuses the Config, as
        // ConfigRefusedTest shows.
        config.getIdentity().setDeviceID(new DeviceID(DEVICE_ID));
        config.getIdentity().setDeviceType("DX-100");
        config.getConnections().addClientInitUrl(new URL("http://127.0.0.1/ci"));
        return config;
    }

    /**
     * Only the built bytes reach the new Config, so anything read back came through the image and
     * not through shared objects.
     */
    static Config readBack(Config config) throws Exception {
        Config read = new Config();
        read.readImage(config.buildImage());
        return read;
    }

    private static Config fullConfig(int version) throws Exception {
        Config config = minimalConfig();
        // The version decides which items the image holds; the older-version tests rely on that.
        config.getVersion().set(version);
        config.getIdentity().setMacAddress(new EtherAddress(new byte[] {0, 0x20, 0x4a, 9, 8, 7}));

        // Only port 1 is set; port 0 stays unset and reads back as null.
        TransparentSerialPort port = new TransparentSerialPort();
        port.setEnabled(true);
        port.setSpeed(57600);
        port.setDataBits(new DataBits(7));
        port.setStopBits(new StopBits(2));
        port.setParity(Parity.EVEN);
        port.setFlowControl(FlowControl.HARDWARE);
        // The send delay of 500 reads back as 200 from a version 3 image, which is how that test
        // sees it dropped.
        port.setSendIdleWait(50);
        port.setMaxSendDelay(500);
        port.setMaxBufferSize(1024);
        config.getTransparentSerial().setPort(1, port);

        config.getFirmware().setNoUpdate(true);
        config.getFirmware().setStrictVersioning(true);

        // Profiles go in as modem, Ethernet, wireless, then the sequence; profile() relies on that
        // order for indexes 0 to 3.
        NetworkProfiles profiles = config.getNetworkProfiles();
        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        modem.setModemInitStr("ATZ");
        modem.addToPbxPrefixSequence("9");
        modem.addToPrimaryDialingSequence((byte) 1);
        modem.setPrimaryNumber("5551234");
        modem.setLoginName("user");
        modem.setLoginPassword("secret");
        modem.setMps(1500);
        modem.setLqmEnabled(true);
        profiles.add(modem);

        EthernetProfile ethernet = new EthernetProfile("Office");
        ethernet.setDynamicInfo(false);
        ethernet.setAddress(new IPAddress("10.1.2.3"));
        ethernet.setNetmask(new IPAddress("255.255.255.0"));
        ethernet.setGateway(new IPAddress("10.1.2.1"));
        ethernet.setPrimaryDns(new IPAddress("10.1.2.53"));
        ethernet.setFirewall(3);
        ethernet.setProxyHost(Host.create("proxy.localhost"));
        ethernet.setProxyPort(8080);
        ethernet.setPersistent(true);
        profiles.add(ethernet);

        W802Dot11BProfile wireless = new W802Dot11BProfile("Wireless");
        wireless.setSsid("plant-floor");
        wireless.setChannel(6);
        wireless.setUseWep(true);
        // Slots 0 and 2 are filled and slot 1 left empty; the default key is slot 2, which version
        // 1 cannot keep and reads back as 0.
        wireless.setWepType(0, W802Dot11BProfile.WEP_128_BIT);
        wireless.setWepKey(0, WEP_128);
        wireless.setWepType(2, W802Dot11BProfile.WEP_64_BIT);
        wireless.setWepKey(2, WEP_64);
        wireless.setDefaultWepKeyId(2);
        wireless.setProtocolMode(W802Dot11BProfile.PROTOCOL_MODE_AD_HOC);
        profiles.add(wireless);

        // The sequence joins the list before its steps are added, so each add is checked against
        // the list, which already holds wireless and Ethernet.
        SequenceProfile sequence = new SequenceProfile("Wireless first", null);
        profiles.add(sequence);
        sequence.add(wireless);
        sequence.add(ethernet);
        // Without this the default would stay the first profile added, the modem.
        profiles.setDefault(sequence);

        KeepAlive keepAlive = config.getKeepAlive();
        // A transmit value of 180 differs from the 90 a version 3 image reads back, so losing the
        // keep-alive files shows.
        keepAlive.setMDH_ka_rx(120);
        keepAlive.setMDH_ka_tx(180);
        keepAlive.setMDH_ka_mi(4);
        keepAlive.setMT_ka_rx(30);
        keepAlive.setMT_ka_tx(45);
        keepAlive.setMT_ka_mi(5);

        Connections connections = config.getConnections();
        connections.setStartOnBootTimeout(10);
        connections.setServerInitStartOnBoot(true);
        connections.setServerInitLkaOn(true);
        connections.addServerInitLkaUrl(new URL("http://127.0.0.1/lka"));
        connections.setTimedStartOnBoot(true);
        connections.addTimedUrl(new URL("http://localhost/timed"));
        connections.setTimedPeriod(30);
        connections.setTimedOffset(Connections.TIMED_OFFSET_PERIOD);
        // Forever for the first wait but 60 for the reconnect wait, so version 1, which reads the
        // reconnect back as WAIT_FOREVER_TIMEOUT, can be told apart.
        connections.setClientInitTimeout(Connections.WAIT_FOREVER_TIMEOUT);
        connections.setClientInitReconnectTimeout(60);
        connections.setDctipSerialStartOnBootTimeout(5);
        // The serial DCT settings are kept from version 3 on; version 2 reads the start-on-boot
        // timeout as DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED.
        connections.setDctipSerialPort(1);
        connections.setDctipSerialBaud(19200);

        AccessControlList acl = config.getACL();
        acl.setACLEnable(true);
        acl.setAllowLocalSubnets(true);
        acl.addIpAddr(new IPAddress("192.0.2.10"));
        acl.addIpAddr(new IPAddress("192.0.2.11"));
        acl.addSubnet(new IPAddress("198.51.100.0"), new IPAddress("255.255.255.0"));

        config.getApplication().putParam("greeting", "hello".getBytes());
        return config;
    }

    /**
     * Calls next index times and returns the following profile, so index 0 is the first in list
     * order; an index past the end makes next throw NoSuchElementException.
     */
    private static NetworkProfile profile(Config config, int index) {
        Iterator it = config.getNetworkProfiles().iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return (NetworkProfile) it.next();
    }

    @Test
    public void currentVersionImageReadsBackEveryItem() throws Exception {
        // Version 4 holds every item, so the whole Config must compare equal; the checks after it
        // pin single read values.
        Config config = fullConfig(4);
        Config read = readBack(config);

        assertEquals(config, read);
        assertEquals(4, read.getVersion().get());
        assertEquals(new DeviceID(DEVICE_ID), read.getIdentity().getDeviceID());
        assertEquals("DX-100", read.getIdentity().getDeviceType());
        assertEquals("00:20:4a:09:08:07", read.getIdentity().getMacAddress().toString());

        TransparentSerialPort port = read.getTransparentSerial().getPort(1);
        assertEquals(57600, port.getSpeed());
        assertEquals(7, port.getDataBits().intValue());
        assertEquals(2, port.getStopBits().intValue());
        assertEquals(Parity.EVEN, port.getParity());
        assertEquals(FlowControl.HARDWARE, port.getFlowControl());
        assertEquals(1024, port.getMaxBufferSize());
        // Port 0 was never set, so reading creates none.
        assertNull(read.getTransparentSerial().getPort(0));

        assertTrue(read.getFirmware().isNoUpdate());
        assertTrue(read.getFirmware().isStrictVersioning());

        // The count of four includes the sequence as a profile of its own.
        assertEquals(4, read.getNetworkProfiles().size());
        ModemPppProfile modem = (ModemPppProfile) profile(read, 0);
        assertEquals("ATZ", modem.getInitStr());
        assertEquals("5551234", modem.getPrimaryNumber());
        assertEquals(1500, modem.getMps());
        EthernetProfile ethernet = (EthernetProfile) profile(read, 1);
        assertFalse(ethernet.isDynamicInfo());
        assertEquals(new IPAddress("10.1.2.1"), ethernet.getGateway());
        assertEquals(3, ethernet.getFirewall());
        assertEquals("proxy.localhost", ethernet.getProxyHost().toString());
        assertEquals(8080, ethernet.getProxyPort());
        W802Dot11BProfile wireless = (W802Dot11BProfile) profile(read, 2);
        assertEquals("plant-floor", wireless.getSsid());
        assertEquals(2, wireless.getDefaultWepKeyId());
        assertArrayEquals(WEP_64, wireless.getWepKey(2));
        // Slot 1 was left empty and must stay empty after reading.
        assertNull(wireless.getWepKey(1));
        assertEquals(W802Dot11BProfile.PROTOCOL_MODE_AD_HOC, wireless.getProtocolMode());
        SequenceProfile sequence = (SequenceProfile) read.getNetworkProfiles().getDefault();
        assertEquals("Wireless first", sequence.getName());
        Iterator steps = sequence.iterator();
        // The steps keep their order, wireless before Ethernet, through the image.
        assertEquals(wireless, steps.next());
        assertEquals(ethernet, steps.next());

        assertEquals(120, read.getKeepAlive().getMDH_ka_rx());
        assertEquals(5, read.getKeepAlive().getMT_ka_mi());

        Connections connections = read.getConnections();
        assertEquals(new URL("http://127.0.0.1/ci"), connections.getClientInitUrl(0));
        assertEquals(new URL("http://localhost/timed"), connections.getTimedUrl(0));
        assertEquals(Connections.TIMED_OFFSET_PERIOD, connections.getTimedOffset());
        assertEquals(Connections.WAIT_FOREVER_TIMEOUT, connections.getClientInitTimeout());
        assertEquals(60, connections.getClientInitReconnectTimeout());
        assertEquals(19200, connections.getDctipSerialBaud());

        AccessControlList acl = read.getACL();
        assertEquals(new IPAddress("192.0.2.11"), acl.getAddrAt(1));
        assertEquals(new IPAddress("255.255.255.0"), acl.getMaskAt(0));

        assertArrayEquals("hello".getBytes(), read.getApplication().getParam("greeting"));
    }

    @Test
    public void olderVersionsKeepOnlyWhatTheirFormatHolds() throws Exception {
        // Both older images come from the same fullConfig settings, so a difference from the set
        // values is what that format drops.
        Config read3 = readBack(fullConfig(3));
        Config read2 = readBack(fullConfig(2));

        // The reconnect timeout is held from version 2 on; version 1 loses it.
        assertEquals(60, read3.getConnections().getClientInitReconnectTimeout());
        assertEquals(60, read2.getConnections().getClientInitReconnectTimeout());

        // DCT over serial is version 3 on
        assertEquals(19200, read3.getConnections().getDctipSerialBaud());
        assertEquals(5, read3.getConnections().getDctipSerialStartOnBootTimeout());
        assertEquals(Connections.DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED,
                     read2.getConnections().getDctipSerialStartOnBootTimeout());

        // The firewall and the third WEP key are held at version 2, but the ad hoc mode only from
        // version 3; version 2 reads infrastructure.
        assertEquals(3, ((EthernetProfile) profile(read2, 1)).getFirewall());
        W802Dot11BProfile wireless3 = (W802Dot11BProfile) profile(read3, 2);
        W802Dot11BProfile wireless2 = (W802Dot11BProfile) profile(read2, 2);
        assertArrayEquals(WEP_64, wireless2.getWepKey(2));
        assertEquals(W802Dot11BProfile.PROTOCOL_MODE_AD_HOC, wireless3.getProtocolMode());
        assertEquals(W802Dot11BProfile.PROTOCOL_MODE_INFRASTRUCTURE, wireless2.getProtocolMode());

        // the keep-alive files, the modem init string and the ACL are version 4 on
        assertEquals(90, read3.getKeepAlive().getMDH_ka_tx()); // the default
        // From a version 3 image the modem init string reads back null and the access list empty.
        assertNull(((ModemPppProfile) profile(read3, 0)).getInitStr());
        assertEquals(0, read3.getACL().getAddrCount());
        // The send delay set as 500 reads back as 200 at version 3, while the port speed survives
        // even at version 2.
        assertEquals(200, read3.getTransparentSerial().getPort(1).getMaxSendDelay());
        assertEquals(57600, read2.getTransparentSerial().getPort(1).getSpeed());
    }

    @Test
    public void stringsAreWrittenWithTheirEncodedLength() throws Exception {
        // A short string survives Util.putString and Util.getString given the same length argument
        // on both sides.
        assertEquals("abc", Util.getString(Util.putString(4, "abc"), 4));

        Config config = minimalConfig();
        // The name holds a non-ASCII character, so its length in bytes can differ from its length
        // in characters; the list must still read back equal.
        EthernetProfile office = new EthernetProfile("B\u00fcro");
        office.setProxyHost(Host.create("proxy.localhost"));
        config.getNetworkProfiles().add(office);

        assertEquals(config.getNetworkProfiles(), readBack(config).getNetworkProfiles());
    }

    @Test
    public void aModemWithoutCountryCodeSurvivesTheImage() throws Exception {
        Config config = minimalConfig();
        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        // A null country code must survive building and reading as null.
        modem.setModemCountryCode(null);
        config.getNetworkProfiles().add(modem);

        assertNull(((ModemPppProfile) profile(readBack(config), 0)).getModemCountryCode());
    }

    @Test
    public void versionOneDropsReconnectTimeoutFirewallAndExtraWepKeys() throws Exception {
        // Version 1 keeps only WEP slot 0 and reads the default key as 0, the firewall as 0 and
        // the reconnect timeout as WAIT_FOREVER_TIMEOUT.
        Config read1 = readBack(fullConfig(1));

        assertEquals(Connections.WAIT_FOREVER_TIMEOUT, read1.getConnections().getClientInitReconnectTimeout());
        assertEquals(0, ((EthernetProfile) profile(read1, 1)).getFirewall());
        W802Dot11BProfile wireless = (W802Dot11BProfile) profile(read1, 2);
        assertArrayEquals(WEP_128, wireless.getWepKey(0));
        assertNull(wireless.getWepKey(2));
        assertEquals(0, wireless.getDefaultWepKeyId());
    }

    @Test
    public void versionZeroImageUsesTheLegacyFiles() throws Exception {
        Config config = minimalConfig();
        config.getVersion().set(0);

        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        // ID 7, packet size 1500 and a static address are set so the test shows the legacy format
        // drops the ID, size and address mode while keeping the address and DNS.
        modem.setId(7);
        modem.setMps(1500);
        modem.setDynamicInfo(false);
        modem.setAddress(new IPAddress("10.0.0.2"));
        modem.setPrimaryDns(new IPAddress("10.0.0.53"));
        modem.setCallWaitingPrefix("*70");
        modem.addToPbxPrefixSequence("9");
        modem.addToPbxPrefixSequence("8");
        modem.setPrimaryNumber("5551234");
        modem.setLoginName("user");
        config.getNetworkProfiles().add(modem);

        PioObj pio = new PioObj();
        pio.setNameString("door");
        // A pin pattern of a range and a single pin; the event string 1 reads back as the email
        // index array {1}.
        pio.setPinPatternString("0-3,5");
        pio.setEventString("1");
        ApplianceInterface appliance = config.getApplianceInterface();
        appliance.setPIOEnabled(true);
        appliance.setPIOAssigns(new PioObj[] {pio});
        appliance.setParallelEnabled(true);
        // Two device bits and one host bit are set; the device bits read back as the byte 0x81 and
        // the host byte as the MAIL constant alone, so the two sets stay apart.
        appliance.setDeviceParallelBit(ApplianceInterface.PARA_BIT_ATTN, true);
        appliance.setDeviceParallelBit(ApplianceInterface.PARA_BIT_ROVR, true);
        appliance.setHostParallelBit(ApplianceInterface.PARA_BIT_MAIL, true);

        Config read = readBack(config);

        assertEquals(0, read.getVersion().get());
        assertEquals(new URL("http://127.0.0.1/ci"), read.getConnections().getClientInitUrl(0));

        // The modem is the only profile, so it is also the default.
        ModemPppProfile readModem = (ModemPppProfile) read.getNetworkProfiles().getDefault();
        assertEquals("Dial-up", readModem.getName());
        assertEquals("*70", readModem.getCallWaitingPrefix());
        assertEquals(new IPAddress("10.0.0.2"), readModem.getAddress());
        assertEquals(new IPAddress("10.0.0.53"), readModem.getPrimaryDns());
        assertEquals("5551234", readModem.getPrimaryNumber());
        assertEquals("user", readModem.getLoginName());
        Iterator prefixes = readModem.pbxPrefixSequenceIterator();
        assertEquals("9", prefixes.next());
        assertEquals("8", prefixes.next());
        // After the two prefixes set, the read list holds a third, empty entry, so a check
        // stopping at two would miss it.
        assertEquals("", prefixes.next());
        // the dialing-choice format has no ID, packet size or address mode
        assertEquals(NetworkProfile.DEFAULT_ID, readModem.getId());
        assertEquals(0, readModem.getMps());
        // isDynamicInfo reads true even though the static address and DNS came back.
        assertTrue(readModem.isDynamicInfo());

        ApplianceInterface readAppliance = read.getApplianceInterface();
        assertTrue(readAppliance.isPIOEnabled());
        PioObj readPio = readAppliance.getPIOAssigns()[0];
        assertEquals("door", readPio.getNameString());
        assertEquals("0-3,5", readPio.getPinPatternString());
        assertTrue(Arrays.equals(new int[] {1}, readPio.getEmailIndex()));
        assertTrue(readAppliance.isParallelEnabled());
        assertTrue(readAppliance.isDeviceParallelBitSet(ApplianceInterface.PARA_BIT_ATTN));
        assertTrue(readAppliance.isDeviceParallelBitSet(ApplianceInterface.PARA_BIT_ROVR));
        assertFalse(readAppliance.isDeviceParallelBitSet(ApplianceInterface.PARA_BIT_MAIL));
        assertEquals((byte) 0x81, readAppliance.getDeviceParallelIRQBits());
        assertEquals(ApplianceInterface.PARA_BIT_MAIL, readAppliance.getHostParallelIRQBits());
    }
}
