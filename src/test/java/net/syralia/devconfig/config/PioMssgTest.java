/*
 * Checks that PioObj pin assignments and MssgObj e-mail messages come back unchanged after being
 * packed into data and read again. It also checks how each class parses its text forms. Pin
 * patterns and event lists are given as range strings such as "0-3,5". They are read back both as
 * a bit mask and as an index array. Messages are built either from their fields or from raw e-mail
 * text, where To, Subject and Cc header lines come before the body.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The PIO assignment and e-mail message records. */
public class PioMssgTest {

    @Test
    public void pioAssignmentsSurviveTheirData() {
        PioObj door = new PioObj();
        door.setNameString("door");
        // Pins 0, 1, 2, 3 and 5 set the bits worth 1+2+4+8+32, which is the 0x2f checked after the
        // round trip.
        door.setPinPatternString("0-3,5");
        door.setPinDirection(3);
        door.setEventString("0-2,4");
        PioObj lamp = new PioObj();
        lamp.setNameString("lamp");
        // A single pin 7 gives the mask 0x80.
        lamp.setPinPatternString("7");
        lamp.setPinDirection(2);

        // Both objects go through one data block, and the read array keeps their order.
        PioObj[] read = PioObj.getPioObjs(PioObj.buildPioData(new PioObj[] {door, lamp}));

        assertEquals(2, read.length);
        assertEquals("door", read[0].getNameString());
        assertEquals(0x2f, read[0].getPinPattern());
        assertEquals("0-3,5", read[0].getPinPatternString());
        assertEquals(3, read[0].getPinDirection());
        assertArrayEquals(new int[] {0, 1, 2, 4}, read[0].getEmailIndex());
        assertEquals("lamp", read[1].getNameString());
        assertEquals(0x80, read[1].getPinPattern());
        // Lamp was given no events, so its index reads as an empty array rather than null.
        assertArrayEquals(new int[0], read[1].getEmailIndex());
    }

    @Test
    public void eventsFollowARenumberingAndNoPinsReadAsEmpty() {
        PioObj door = new PioObj();
        door.setEventString("1,3");
        // message 2 is deleted, message 3 becomes 2
        door.adjustEmailIndex(new int[] {0, 1, -1, 2});
        // Each old index is looked up in the map: event 1 maps to 1 and event 3 maps to 2.
        assertArrayEquals(new int[] {1, 2}, door.getEmailIndex());

        // A PioObj with no pins set gives an empty pattern string.
        assertEquals("", new PioObj().getPinPatternString());
    }

    @Test
    public void messagesSurviveTheirData() {
        MssgObj[] read = MssgObj.getMssgObjs(MssgObj.buildMssgData(new MssgObj[] {
            new MssgObj("ops@localhost", "guard@localhost", "Door alarm", "The door is open."),
            new MssgObj("ops@localhost", "", "Status", "All well.")}));

        assertEquals(2, read.length);
        assertEquals("ops@localhost", read[0].getToString());
        assertEquals("guard@localhost", read[0].getCcString());
        assertEquals("Door alarm", read[0].getSubjString());
        assertEquals("The door is open.", read[0].getMssgString());
        // A Cc given as empty when the message is built reads back as an empty string.
        assertEquals("", read[1].getCcString());
        assertEquals("All well.", read[1].getMssgString());
    }

    @Test
    public void nonAsciiMessagesKeepAllTheirBytes() {
        // The ü must come back intact in both the subject and the body after packing and reading.
        MssgObj[] read = MssgObj.getMssgObjs(MssgObj.buildMssgData(new MssgObj[] {
            new MssgObj("ops@localhost", "", "T\u00fcr", "T\u00fcr offen")}));

        assertEquals("T\u00fcr", read[0].getSubjString());
        assertEquals("T\u00fcr offen", read[0].getMssgString());
    }

    @Test
    public void aMessageIsReadFromEmailText() {
        // Header lines end in CRLF, and the text after the Cc line is the body, which keeps its
        // own CRLF, as the expected body shows.
        MssgObj message = new MssgObj(
            "To:ops@localhost\r\nSubject:Door alarm\r\nCc:guard@localhost\r\nThe door is open.\r\nCheck it.".getBytes());

        assertEquals("ops@localhost", message.getToString());
        assertEquals("Door alarm", message.getSubjString());
        assertEquals("guard@localhost", message.getCcString());
        assertEquals("The door is open.\r\nCheck it.", message.getMssgString());

        String longBody = "x".repeat(1200);
        // A body of 1200 characters must come back with all 1200 of them.
        assertEquals(longBody, new MssgObj(("To:a\r\nSubject:b\r\nCc:c\r\n" + longBody).getBytes()).getMssgString());
    }
}
