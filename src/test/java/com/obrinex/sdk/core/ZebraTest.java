/*
 * Checks that toXML and ParseZEBRAMessage read each other's output back, that getError reads the
 * error code from the root element, and that a message carrying a DOCTYPE is refused.
 */
package com.obrinex.sdk.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Zebra messages. */
@RunWith(RobolectricTestRunner.class)
public class ZebraTest {

	@Test
	public void parseReadsBackWhatToXMLWrites() {
		// The three constructor arguments come back as the root's username and service attributes
		// and as the event type, as the last assertion of this test checks.
		Zebra z = new Zebra("alice", "ralsanex", "com.requestec.smg.zebra.Gateway#login");
		z.setZEventKeyValue("login_id", "alice@example.com");
		// These characters are reserved in XML, so toXML has to escape them and the parser has to
		// unescape them for the value to come back unchanged.
		z.setZEventKeyValue("text", "a<b & \"c\" 'd'");
		// markup in an attribute is encoded; only a whole CDATA section goes as it is
		z.setPartner("p&\"q\"");
		z.setZEventKeyValue("note", "CDATA <b>x</b>");
		// A value that is already one whole CDATA section is read back as its content, abc,
		// without the CDATA markers.
		z.setZEventKeyValue("data", "<![CDATA[abc]]>");
		Zebra back = Zebra.ParseZEBRAMessage(z.toXML());
		assertEquals("com.requestec.smg.zebra.Gateway#login", back.getEventType());
		assertEquals("alice@example.com", back.getZEventKeyValue("login_id"));
		assertEquals("a<b & \"c\" 'd'", back.getZEventKeyValue("text"));
		assertEquals("CDATA <b>x</b>", back.getZEventKeyValue("note"));
		assertEquals("abc", back.getZEventKeyValue("data"));
		assertTrue(back.toXML().contains("username=\"alice\" service=\"ralsanex\" "));
	}

	@Test
	public void aZebraMadeEmptyTakesValues() {
		// An empty Zebra needs only an event type and one key before toXML gives a message that
		// the parser reads back.
		Zebra z = new Zebra();
		z.setEventType("NOOP");
		z.setZEventKeyValue("a", "b");
		assertEquals("b", Zebra.ParseZEBRAMessage(z.toXML()).getZEventKeyValue("a"));
	}

	@Test
	public void getErrorReadsTheRootsCode() {
		assertEquals(-618, Zebra.getError("<zebra fmt=\"2.0\" username=\"\" service=\"ralsanex\" event=\"x#checkRoom\" error_code=\"-618\"><zconfig></zconfig><zevent></zevent></zebra>"));
		assertEquals(0, Zebra.getError("<zebra event=\"NOOP\" error_code=\"0\"><zevent><a>b</a></zevent></zebra>"));
		// When the root has no error_code attribute, getError gives -31, not 0.
		assertEquals(-31, Zebra.getError("<zebra event=\"NOOP\"></zebra>"));
	}

	@Test
	public void aMessageWithADoctypeIsRefused() {
		// Parsing gives null instead of expanding the internal entity x, so a DOCTYPE refuses the
		// whole message.
		assertNull(Zebra.ParseZEBRAMessage("<?xml version=\"1.0\"?><!DOCTYPE zebra [<!ENTITY x \"boom\">]>"
				+ "<zebra username=\"u\" service=\"s\" event=\"E\"><zevent><a>&x;</a></zevent></zebra>"));
	}
}
