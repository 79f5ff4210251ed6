package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import btgps.GpsReceiver;

/**
 * The Bluetooth GPS, with the receiver stand-in on the emulated stack. Once connected, the receiver
 * drives north on Dizengoff from Kaplan at 50 km/h. In order: search, fix, a refused sentence,
 * tracking, navigation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGpsTest {

	static GpsReceiver receiver;
	static MapServer server;
	static MapMIDlet app;

	@BeforeClass
	public static void start() throws Exception {
		receiver = GpsReceiver.start(0);
		server = Phone.startPaid();
		app = MapMIDlet.instance;
	}

	@Test
	public void a_deviceSearchListsTheReceiverAndStoresItsUrl() throws Exception {
		assertEquals(null, MapMIDlet.readRecord("BlueTooth", 1));
		Phone.press(-3);
		Phone.press(-3); // Tools
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5); // GPS Bluetooth
		Phone.waitAt(0x07000000, 302, 5000);
		final ListMenu list = (ListMenu) field(Phone.screen(), "menu");
		assertTrue("inquiry done", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !DeviceSearchScreen.inquiring && list.size() == 1
						&& "Stand-in GPS".equals(list.getItemTitle(0));
			}
		}, 15000));
		Phone.press(-5); // Select
		Phone.waitAt(0x02000000, 113, 5000);
		assertEquals("btspp://0B1000000063:1", MapMIDlet.readRecord("BlueTooth", 1));
		assertEquals(GpsReceiver.URL, app.bluetooth.connectionUrl);
	}

	@Test
	public void b_theReceiversSentencesBecomeTheFix() throws Exception {
		assertTrue("connected with a fix", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.bluetooth.state == 2;
			}
		}, 10000));
		assertFalse(app.bluetooth.fix.valid); // the flag of no fix
		double[] sent = receiver.position(System.currentTimeMillis());
		assertEquals(sent[0], GpsTracker.parseLatitude(app.bluetooth.fix.latText), 0.0005);
		assertEquals(sent[1], GpsTracker.parseLongitude(app.bluetooth.fix.lonText), 0.0005);
		// in the GPS grid; going north at 50 km/h
		assertEquals(1, app.bluetooth.position.getFlags());
		final int northing = app.bluetooth.position.northing;
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.bluetooth.position.northing > northing + 20;
			}
		}, 5000));
	}

	@Test
	public void c_aSentenceWithABadChecksumIsRefused() throws Exception {
		final int refused = GpsTracker.stateCounts[1];
		for (int i = 0; i < 10 && GpsTracker.stateCounts[1] == refused; i++) {
			// a position in the sea off the coast, with a checksum that doesn't match
			receiver.send("$GPRMC,120000.00,A,3204.0000,N,03440.0000,E,27.0,10.0,171226,,,A*00");
			Thread.sleep(1500);
		}
		assertTrue("refused", GpsTracker.stateCounts[1] > refused);
		assertEquals(2, app.bluetooth.state);
		assertFalse(app.bluetooth.fix.lonText.startsWith("03440"));
	}

	@Test
	public void d_trackingKeepsTheMapOnTheFix() throws Exception {
		app.switchScreen(0x04000076, 0);
		Phone.waitAt(0x04000000, 118, 5000);
		final MapScaleScreen map = (MapScaleScreen) Phone.screen();
		map.runCommand(12); // start tracking
		assertEquals(1, app.bluetooth.mode);
		final MapPoint first = new MapPoint(app.bluetooth.position);
		assertTrue("the map follows the fix", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !app.bluetooth.position.isSamePoint(first)
						&& app.navigationManager.center.isSamePoint(app.bluetooth.position);
			}
		}, 5000));
		// the arrow at the fix takes the receiver's course, which it sends with decimals (about 11 degrees here)
		map.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		assertTrue(app.bluetooth.fix.headingText, app.bluetooth.fix.headingText.indexOf('.') > 0);
		assertEquals(Double.parseDouble(app.bluetooth.fix.headingText), ((Float) field(map, "heading")).doubleValue(), 1.5);
		map.runCommand(12); // stop tracking
		assertEquals(0, app.bluetooth.mode);
	}

	@Test
	public void e_navigationGuidesFromTheFixAndReroutesWhenItLeavesTheRoute() throws Exception {
		// west of the fix, then "navigate here" from the map's menu
		Phone.press(-3);
		Phone.press(-3);
		Phone.press(-3);
		((MapScaleScreen) Phone.screen()).runCommand(18);
		Phone.waitAt(0x06000000, 300, 10000); // the notice before the trip
		Phone.press(BaseScreen.softLeftKey);
		Phone.waitAt(0x07000000, 300, 5000);
		assertTrue("guidance", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.tracker.distance > 0 && app.tracker.roadName.length() > 0;
			}
		}, 5000));
		assertEquals("\u05d3\u05d9\u05d6\u05e0\u05d2\u05d5\u05e3", app.tracker.roadName); // Dizengoff
		Phone.screen().paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		assertNotNull("the turn arrow", app.pendingImage);
		// the receiver goes on north, off the route: a new route from where it is now
		final MapPoint start = new MapPoint(app.mapView.points[0]);
		assertTrue("rerouted", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.bluetooth.mode == 4 && !app.mapView.points[0].isSamePoint(start);
			}
		}, 90000));
		assertTrue(app.mapView.points[0].northing > start.northing);
		assertTrue(Phone.at(0x07000000, 300));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
