package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mapserver.MapServer;

import org.junit.Test;

/** Tools, Change language after a Help page: the server's languages, then English, saved, and a left-to-right restart. */
public class LanguageChangeTest {

	@Test
	public void englishIsSavedAndTheApplicationRestartsLeftToRight() throws Exception {
		MapServer server = Phone.startPaid();
		assertTrue(BaseScreen.rightToLeft);
		assertEquals(-6, BaseScreen.softLeftKey);
		int oldSession = MapMIDlet.instance.maxValue;

		// a Help page first: its resource request drops the languages that the start fetched
		((MainScreen2) Phone.screen()).runCommand(321); // Help, its first page
		Phone.waitAt(0x06000000, 240, 5000);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MapMIDlet.instance.mapView.lines != null;
			}
		}, 5000));
		Phone.press(BaseScreen.softRightKey);
		Phone.waitAt(0x02000000, 113, 5000);

		Phone.press(-3);
		Phone.press(-3); // Tools
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2); // Change language
		Phone.press(-5);
		Phone.waitAt(0x05000000, 176, 5000);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.list().size() == 2;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000));
		assertEquals(Arrays.asList("\u05e2\u05d1\u05e8\u05d9\u05ea (" + Strings.text[225] + ")", "English"), Phone.list());

		Phone.press(-2);
		Phone.press(-5);
		assertEquals(Strings.text[221], Phone.popup());
		Phone.press(BaseScreen.softRightKey); // Yes
		Phone.waitAt(0x02000000, 113, 30000);

		assertEquals("english", MapMIDlet.instance.language);
		assertEquals("LTR", MapMIDlet.readRecordText("llp_settings_rms", 4));
		assertEquals("Israel", MapMIDlet.readRecordText("llp_settings_rms", 2));
		// left to right: the soft keys change sides
		assertFalse(BaseScreen.rightToLeft);
		assertEquals(-7, BaseScreen.softLeftKey);
		assertTrue(server.sessionOpen(MapMIDlet.instance.maxValue));
		assertTrue(MapMIDlet.instance.maxValue != oldSession);
	}
}
