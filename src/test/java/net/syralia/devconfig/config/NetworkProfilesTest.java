/*
 * Exercises the rules of NetworkProfiles and SequenceProfile: names unique across profile types,
 * sequences limited to profiles of their list, reordering only as a permutation, removal that also
 * takes a profile out of sequences and moves the default, and equals that covers single settings.
 * The image tests build through ConfigRoundTripTest and check that order, default and membership
 * come back from a read.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.syralia.util.lang.exception.DuplicateException;
import net.syralia.util.net.Host;

import org.junit.Test;

/** The rules of the list of network profiles. */
public class NetworkProfilesTest {

    /**
     * Drains an iterator into an array so that orders can be compared as lists.
     */
    private static Object[] toArray(Iterator it) {
        List list = new ArrayList();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list.toArray();
    }

    @Test
    public void aDuplicateNameIsRefused() {
        NetworkProfiles profiles = new NetworkProfiles();
        profiles.add(new EthernetProfile("Office"));
        try {
            // The name clashes even though this one is a modem profile, and the refused add leaves
            // the list at one profile.
            profiles.add(new ModemPppProfile("Office"));
            fail("a second profile named Office was taken");
        } catch (DuplicateException e) {
            assertEquals("There is already a network profile with \"Office\" as its name.", e.getMessage());
        }
        assertEquals(1, profiles.size());
    }

    @Test
    public void aSequenceHoldsOnlyProfilesOfItsPool() {
        NetworkProfiles profiles = new NetworkProfiles();
        SequenceProfile sequence = new SequenceProfile("Sequence", null);
        profiles.add(sequence);
        try {
            // Once the sequence is in a list, it takes only profiles of that list.
            sequence.add(new EthernetProfile("Elsewhere"));
            fail("a profile outside the list was added to the sequence");
        } catch (NoSuchElementException e) {
            assertEquals("The network profile is not available to be added to this sequence.", e.getMessage());
        }

        SequenceProfile loose = new SequenceProfile("Loose", null);
        // A sequence in no list accepts any profile; the check comes when that sequence is added
        // to a list.
        loose.add(new EthernetProfile("Elsewhere"));
        try {
            new NetworkProfiles().add(loose);
            fail("a sequence of profiles outside the list was added");
        } catch (NoSuchElementException e) {
            assertEquals("This sequence profile contains a profile not in the profile pool.", e.getMessage());
        }
    }

    @Test
    public void orderAndDefaultSurviveTheImage() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        NetworkProfiles profiles = config.getNetworkProfiles();
        EthernetProfile a = new EthernetProfile("A");
        EthernetProfile b = new EthernetProfile("B");
        ModemPppProfile c = new ModemPppProfile("C");
        profiles.add(a);
        profiles.add(b);
        profiles.add(c);
        // With no default set, the first profile added is the default.
        assertSame(a, profiles.getDefault());
        try {
            // A new order must hold the same profiles as the old one; putting an outside profile
            // in place of b is refused.
            profiles.reorder(Arrays.asList(new Object[] {c, a, new EthernetProfile("D")}));
            fail("an order with another profile was taken");
        } catch (IllegalArgumentException e) {
            assertEquals("New order contains different network profiles than the old order.", e.getMessage());
        }
        profiles.reorder(Arrays.asList(new Object[] {c, a, b}));
        profiles.setDefault(b);

        NetworkProfiles read = ConfigRoundTripTest.readBack(config).getNetworkProfiles();

        assertEquals(profiles, read);
        Object[] order = toArray(read.iterator());
        // The read profiles equal the originals in the order c, a, b, and the default is the read
        // list's own third object.
        assertEquals(Arrays.asList(new Object[] {c, a, b}), Arrays.asList(order));
        assertSame(order[2], read.getDefault());
    }

    @Test
    public void aRemovedProfileLeavesTheSequences() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        NetworkProfiles profiles = config.getNetworkProfiles();
        EthernetProfile a = new EthernetProfile("A");
        EthernetProfile b = new EthernetProfile("B");
        SequenceProfile sequence = new SequenceProfile("A then B", null);
        profiles.add(a);
        profiles.add(b);
        profiles.add(sequence);
        sequence.add(a);
        sequence.add(b);

        // Removing b also takes it out of the sequence, leaving only a.
        profiles.remove(b);

        assertEquals(Arrays.asList(new Object[] {a}), Arrays.asList(toArray(sequence.iterator())));
        NetworkProfiles read = ConfigRoundTripTest.readBack(config).getNetworkProfiles();
        assertEquals(profiles, read);
        // getNetworkProfileNames gives false for B after reading, so the removed profile did not
        // come back through the image.
        assertFalse(read.getNetworkProfileNames("B"));
    }

    @Test
    public void removingTheDefaultMakesTheFirstLeftTheDefault() throws Exception {
        Config config = ConfigRoundTripTest.minimalConfig();
        NetworkProfiles profiles = config.getNetworkProfiles();
        EthernetProfile a = new EthernetProfile("A");
        EthernetProfile b = new EthernetProfile("B");
        profiles.add(a);
        profiles.add(b);

        // Removing the default a makes b, now first, the default, and the image keeps that.
        profiles.remove(a);

        assertSame(b, profiles.getDefault());
        assertEquals(profiles, ConfigRoundTripTest.readBack(config).getNetworkProfiles());
    }

    @Test
    public void profilesDifferingInOneSettingAreNotEqual() {
        EthernetProfile proxied = new EthernetProfile("E");
        proxied.setProxyHost(Host.create("proxy.localhost"));
        // equals covers the proxy host, the default WEP key ID and the type of each WEP key slot.
        assertFalse(new EthernetProfile("E").equals(proxied));

        W802Dot11BProfile otherDefaultKey = new W802Dot11BProfile("W");
        otherDefaultKey.setDefaultWepKeyId(2);
        W802Dot11BProfile otherKeyType = new W802Dot11BProfile("W");
        otherKeyType.setWepType(1, W802Dot11BProfile.WEP_64_BIT);
        assertFalse(new W802Dot11BProfile("W").equals(otherDefaultKey));
        assertFalse(new W802Dot11BProfile("W").equals(otherKeyType));
    }
}
