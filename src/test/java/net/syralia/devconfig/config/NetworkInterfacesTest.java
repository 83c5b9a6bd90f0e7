/*
 * Configures the Ethernet, PPP and wireless interfaces of a version 0 NetworkInterfaces, writes
 * them into a KFileSystem, and checks the netdata elements and the per-setting files that result.
 * The netdata and netdatadata files are parsed back through NetData into a map keyed by element
 * pname, and a second NetworkInterfaces then reads the same file system to show the settings
 * return.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

import org.junit.Test;

/** The version 0 network interfaces and their netdata files. */
public class NetworkInterfacesTest {

    private static final byte[] MAC = {0, 0x20, 0x4a, 0x0a, 0x0b, 0x0c};

    @Test
    public void enabledInterfacesWriteNetdataAndTheirFiles() throws Exception {
        NetworkInterfaces interfaces = new NetworkInterfaces();
        interfaces.setVersion(new Version(0));

        // getNetworkInterface hands out the object the collection holds, so setting it changes
        // what gets written.
        EthernetInterface ethernet =
            (EthernetInterface) interfaces.getNetworkInterface(EthernetInterface.LABEL);
        ethernet.setUseDHCP(false);
        ethernet.setIPAddress(new IPAddress("10.1.2.3"));
        ethernet.setNetMask(new IPAddress("255.255.255.0"));
        ethernet.setDefaultRouter(new IPAddress("10.1.2.1"));
        ethernet.addDNSServer(new IPAddress("10.1.2.53"));
        ethernet.addDNSServer(new IPAddress("10.1.2.54"));
        ethernet.setDriverType(EthernetInterface.DRIVER_PICO);
        ethernet.setMacAddr(new EtherAddress(MAC));

        PPPInterface ppp = (PPPInterface) interfaces.getNetworkInterface(PPPInterface.LABEL);
        ppp.setBitRate(57600);
        ppp.setModemPhoneNum(5551234L);
        ppp.setModemPhonePfx("9");
        ppp.setAuthType(PPPInterface.AUTH_PAP);
        ppp.setAuthName("user");
        ppp.setAuthPass("secret");
        // PPP and wireless are enabled here; Ethernet writes its elements without such a call.
        interfaces.setEnabled(PPPInterface.LABEL, true);

        WirelessInterface wireless =
            (WirelessInterface) interfaces.getNetworkInterface(WirelessInterface.LABEL);
        wireless.setChannel(11);
        wireless.setSSID("plant-floor");
        interfaces.setEnabled(WirelessInterface.LABEL, true);

        KFileSystem fs = new KFileSystem();
        interfaces.addItemsToFileSys(fs);

        // NetData parses the pair of files that addItemsToFileSys wrote.
        NetData netData = new NetData(fs.getFile("netdata"), fs.getFile("netdatadata"));
        // Keyed by pname, so a repeated pname would hide an element; the key-set check below names
        // each expected one.
        Map elements = new HashMap();
        for (Iterator it = netData.iterator(); it.hasNext();) {
            NetDataElement element = (NetDataElement) it.next();
            elements.put(element.getPname(), element);
        }
        // One element per enabled interface, plus Ethernet's router in ethg and its DNS servers in
        // further eth elements, eth2 holding the second server.
        assertEquals(Set.of("eth", "ethg", "eth1", "eth2", "ppp", "wl1"), elements.keySet());

        NetDataElement eth = (NetDataElement) elements.get("eth");
        assertEquals("loc", eth.getName());
        assertEquals(NetDataElement.LPROTOC_ETHERNET, eth.getLprotoc());
        assertEquals(NetDataElement.DPROTOC_PICOMAC, eth.getDprotoc());
        assertArrayEquals(MAC, eth.getEaddr());
        assertArrayEquals(new IPAddress("10.1.2.3").getBytes(), eth.getIaddr());
        assertArrayEquals(new IPAddress("255.255.255.0").getBytes(), eth.getImask());
        assertEquals("12", eth.getParam("IRNO"));
        NetDataElement router = (NetDataElement) elements.get("ethg");
        assertTrue(router.getRouter());
        assertArrayEquals(new IPAddress("10.1.2.1").getBytes(), router.getIaddr());
        NetDataElement dns = (NetDataElement) elements.get("eth2");
        assertTrue(dns.getDnsVer());
        assertFalse(dns.getRouter());
        assertArrayEquals(new IPAddress("10.1.2.54").getBytes(), dns.getIaddr());

        NetDataElement pppElement = (NetDataElement) elements.get("ppp");
        assertEquals(NetDataElement.LPROTOC_PPP, pppElement.getLprotoc());
        // PPP settings travel as string parameters, with the bit rate and phone number written in
        // decimal.
        assertEquals("57600", pppElement.getParam("BAUD"));
        assertEquals("5551234", pppElement.getParam("PHONENUM"));
        assertEquals("9", pppElement.getParam("PHONEPFX"));

        NetDataElement wl = (NetDataElement) elements.get("wl1");
        assertEquals(NetDataElement.LPROTOC_WIRELESS, wl.getLprotoc());
        // The wireless interface has no address set, so its element carries EMPTY_IADDR.
        assertArrayEquals(NetDataElement.EMPTY_IADDR, wl.getIaddr());

        // Besides netdata, single settings get files of their own: the MAC as raw bytes, the PPP
        // bit rate as a four-byte integer, strings as their bytes; useDHCP is written even with
        // DHCP off.
        assertArrayEquals(MAC, fs.getFile("mac"));
        assertEquals(57600, ByteUtil.getMultiByteL(fs.getFile("pppbitrate"), 0, 4));
        assertArrayEquals("secret".getBytes(), fs.getFile("pppauthpass"));
        assertArrayEquals("plant-floor".getBytes(), fs.getFile("wlssid"));
        assertNotNull(fs.getFile("useDHCP"));

        // and the interfaces read back from those files
        NetworkInterfaces read = new NetworkInterfaces();
        // The reading side is set to version 0 as well, matching the version that wrote the files.
        read.setVersion(new Version(0));
        read.readItemsFromFileSys(fs);
        EthernetInterface readEthernet =
            (EthernetInterface) read.getNetworkInterface(EthernetInterface.LABEL);
        assertEquals(new EtherAddress(MAC), readEthernet.getMacAddr());
        assertEquals(new IPAddress("10.1.2.1"), readEthernet.getDefaultRouter());
        PPPInterface readPpp = (PPPInterface) read.getNetworkInterface(PPPInterface.LABEL);
        assertEquals(5551234L, readPpp.getModemPhoneNum());
        assertEquals("user", readPpp.getAuthName());
        WirelessInterface readWireless =
            (WirelessInterface) read.getNetworkInterface(WirelessInterface.LABEL);
        assertEquals(11, readWireless.getChannel());
        assertEquals("plant-floor", readWireless.getSSID());
    }
}
