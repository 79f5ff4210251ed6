package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.Test;

/** The start's version check (state 179) when the server no longer accepts this client's version "30". */
public class VersionCheckTest {

	@Test
	public void anUnsupportedVersionAsksForTheUpdateAtTheServersAddress() throws Exception {
		MapServer server = Phone.startPaid();
		RequestBuffer resources = new RequestBuffer();
		resources.tag = 9;
		byte[] reply = "$$RSMR#1#5000#0#0#$$RSRS#1#11#1#31\n31^32#".getBytes("UTF-8");
		MapMIDlet.instance.mapView.handleCommOK(resources, reply.length, reply);
		MapMIDlet.instance.switchScreen(0x020000B3, 0);

		assertEquals("This version is no longer supported. Please install the new one.", Phone.popup());
		assertEquals(Strings.text[183], Phone.screen().leftLabel);
		assertEquals("http://localhost:" + server.port() + "/download/client.jad", MapMIDlet.instance.mapView.headerFields[1]);
		Phone.press(BaseScreen.softLeftKey); // Update: the browser gets the address and the client ends
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.ended();
			}
		}, 5000));
	}
}
