package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/**
 * A paid start to the main menu, then from there: help texts, ads, the sound and backlight
 * toggles, and exit. In order; the main menu's root items are Search, Navigation, Map, Favorites,
 * Tools, Help, and it keeps its cursor between visits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	@Test
	public void a_paidStartReachesTheMainMenuWithTheServersDictionary() throws Exception {
		assertEquals(2, NavProtocol.authLevel);
		assertTrue(server.sessionOpen(MapMIDlet.instance.maxValue));
		assertEquals("Search", Phone.screen().menuItems[0]);
		assertEquals(Strings.text[97], Phone.screen().leftLabel);
		// the dictionary and its version are kept for the next start
		assertEquals(MapMIDlet.instance.mapView.dictionaryVersion, MapMIDlet.readRecordText("versions", 1));
		assertEquals("Search", MapMIDlet.loadDictionary()[0x33]);
	}

	@Test
	public void b_helpShowsTheTermsAndAboutTextsFromTheServer() throws Exception {
		Phone.press(-3); // Help
		Phone.press(-5);
		Phone.press(-5); // Terms of use
		Phone.waitAt(0x06000000, 115, 5000);
		assertEquals(Strings.text[47], Phone.title());
		assertTrue(MapMIDlet.instance.mapView.lines[0].startsWith("Use of the service"));
		Phone.press(BaseScreen.softRightKey); // Back
		Phone.waitAt(0x02000000, 113, 5000);
		Phone.press(-2);
		Phone.press(-5); // About
		Phone.waitAt(0x06000000, 115, 5000);
		assertEquals(Strings.text[46], Phone.title());
		// the client asks in its language, hebrew
		assertTrue(MapMIDlet.instance.mapView.lines[0].startsWith("\u05de\u05e4\u05d5\u05ea"));
		Phone.press(BaseScreen.softRightKey);
		Phone.waitAt(0x02000000, 113, 5000);
		Phone.press(BaseScreen.softLeftKey); // up to the root, on Help
	}

	@Test
	public void b_helpTextEndingWithACarriageReturnIsWrapped() throws Exception {
		// help texts from the server are wrapped as NavProtocol receives them
		String[] lines = BaseScreen.wrapText("Use of the service\r", BaseScreen.sideBarX, 0, Fonts.headerFont);
		assertEquals("Use of the service", lines[0]);
	}

	@Test
	public void c_theServersAdsAreFetchedAndShownWhenAResultListOpens() throws Exception {
		final NavProtocol protocol = MapMIDlet.instance.mapView;
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return protocol.requestQueue.size() == 4;
			}
		}, 10000));
		assertEquals("http://localhost:" + server.port() + "/ads/4.png", protocol.pendingLines.elementAt(3));
		Phone.press(-4); // Search
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2); // Last results
		// the key press on the phone's event thread, so that no paint comes between it and the look
		final Image[] shown = new Image[1];
		Display.getDisplay(MapMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				Phone.screen().keyPressed(-5);
				shown[0] = Phone.screen().splashImage;
			}
		});
		Phone.waitAt(0x05000000, 0, 5000);
		assertNotNull(shown[0]);
		assertEquals(128, shown[0].getWidth());
		assertEquals(1, protocol.lastSlot);
		// the empty list's notice then replaces the ad; its Back returns to the menu
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.popup() != null;
			}
		}, 5000);
		Phone.press(BaseScreen.softLeftKey);
		Phone.waitAt(0x02000000, 113, 5000);
	}

	@Test
	public void d_soundToggleAndBacklightWhileNavigationIsStopped() throws Exception {
		assertTrue(MapMIDlet.instance.soundPlayer.enabled);
		// navigation stopped: the turn-by-turn screen, GPS mode 4
		MapMIDlet.instance.stopTracking();
		Phone.waitAt(0x07000000, 300, 5000);
		Phone.press(BaseScreen.softRightKey); // Options
		Phone.press(-5); // the first item, Sound: on
		assertFalse(MapMIDlet.instance.soundPlayer.enabled);
		assertEquals(Strings.text[Strings.SENSOR_DISABLED_ITEM], Phone.screen().menuItems[1]);
		// the backlight is set every ~47 ticks of 333 ms while GPS mode is 1, 3 or 4
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return DeviceControl.getLights(0) == 100;
			}
		}, 20000));
	}

	@Test
	public void e_exitConfirmedSavesThePositionClosesTheSessionAndEnds() throws Exception {
		int session = MapMIDlet.instance.maxValue;
		Phone.press(-11);
		assertEquals(Strings.text[189], Phone.popup());
		assertFalse(Phone.ended());
		Phone.press(BaseScreen.softRightKey); // Yes
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.ended();
			}
		}, 10000));
		assertFalse(server.sessionOpen(session));
		assertEquals(MapMIDlet.instance.navigationManager.center.toString(),
				MapMIDlet.readRecordText("default_coordinate", 1));
	}
}
