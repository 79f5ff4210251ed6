/*
 * Runs the phone client, configured with gps-type 1, against a GPS receiver on the emulated
 * Bluetooth stack and a map server. The tests run in name order, so each starts from the screen
 * the previous one left. start() brings up the receiver before the client and keeps the client's
 * MapController for direct checks. The tests go from the device search, through the fix built from
 * the receiver's sentences, to the status, satellite and signal screens, read back as text and as
 * rendered pixels. They end on the route screen, where navigation is refused and no route request
 * reaches the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import btgps.GpsReceiver;

import com.welvemex.infra.location.api.LnBluetoothLocationProvider;

/**
 * The Bluetooth GPS (gps-type 1) with the receiver stand-in on the emulated stack, which drives
 * north on Dizengoff from Kaplan at 50 km/h. In order: the device search, the fix from its NMEA,
 * the GPS status, satellites and signals screens, and guidance refused without the subscription.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGpsTest {

	static GpsReceiver receiver;
	static mapserver.MapServer server;
	static MapController app;

	@BeforeClass
	public static void start() throws Exception {
		receiver = GpsReceiver.start(0);
		server = UnnamedPhone.startAtMainMenu("gps-type: 1\n");
		app = MainScreenManager.getInstance().settings;
	}

	@Test
	public void a_scanListsTheReceiverAndStoresItsUrl() throws Exception {
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(63); // Bluetooth GPS search
		UnnamedPhone.waitAt(1163, 5000);
		assertTrue("listed", UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return "Stand-in GPS".equals(UnnamedPhone.text(500));
			}
		}, 15000));
		UnnamedPhone.choose(500);
		UnnamedPhone.waitAt(116, 5000);
		assertEquals(GpsReceiver.URL, app.gameSettings.gpsUrl);
		// The saved preferences are checked as well as the live settings, so a URL kept only in
		// memory fails here.
		assertEquals(GpsReceiver.URL, DataStore.getInstance().loadPreferences().gpsUrl);
	}

	@Test
	public void b_theReceiversSentencesBecomeTheFix() throws Exception {
		assertTrue("a fix", UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return app.getStatusCode() == 2;
			}
		}, 10000));
		GpsFix fix = app.getCurrentData();
		// The expected position is computed from the receiver at the current time because it keeps
		// moving, and the 0.0005 tolerance absorbs the drive between the fix and this call.
		double[] sent = receiver.position(System.currentTimeMillis());
		assertEquals(sent[0], LnBluetoothLocationProvider.parseLatitude(fix.latitude), 0.0005);
		assertEquals(sent[1], LnBluetoothLocationProvider.parseLongitude(fix.longitude), 0.0005);
		assertEquals(14, fix.speed); // 27 knots
		// In the map's grid (zone 1), going north
		assertEquals(1, fix.coord.getZone());
		final int northing = fix.coord.lat;
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				// Heading north, the grid northing must grow by more than 20 within five seconds,
				// which shows the fix keeps updating rather than being read once.
				return app.getCurrentData().coord.lat > northing + 20;
			}
		}, 5000));
	}

	@Test
	public void c_gpsStatusShowsTheFix() throws Exception {
		UnnamedPhone.choose(68); // GPS status
		UnnamedPhone.waitAt(1166, 5000);
		// The pause lets the screen show a fix taken after it opened, and the looser 0.001
		// tolerance below covers the driving between that fix and the position computed next.
		Thread.sleep(1200);
		double[] sent = receiver.position(System.currentTimeMillis());
		assertEquals("OK", UnnamedPhone.text(200));
		// Field 201 is compared with the longitude and field 202 with the latitude, the reverse of
		// the order in which position() returns them.
		assertEquals(sent[1], Double.parseDouble(UnnamedPhone.text(201)), 0.001);
		assertEquals(sent[0], Double.parseDouble(UnnamedPhone.text(202)), 0.001);
		assertEquals("20.0", UnnamedPhone.text(203));
		assertEquals("50", UnnamedPhone.text(204));
		assertTrue(UnnamedPhone.text(205).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void d_satellitesAreDrawnOnTheRadar() throws Exception {
		UnnamedPhone.choose(207); // Satellites
		UnnamedPhone.waitAt(1167, 5000);
		SatelliteSet sats = app.getSatellites();
		assertEquals(8, sats.getSatelliteCount());
		assertEquals("17", sats.getSatellite(4).randomCode);
		assertEquals(70, sats.getSatellite(4).elevation);
		assertTrue(sats.getSatellite(4).valid); // in the GSA list
		// a circle in the colour of a satellite in use
		assertTrue(UnnamedPhone.pixels(MainScreenManager.getInstance().mainMenu.getItem(200), UnnamedPhone.render(), 0x0FF00F) > 50);
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(1166, 5000);
	}

	@Test
	public void e_signalsDrawABarPerSatellite() throws Exception {
		UnnamedPhone.choose(208); // Signals
		UnnamedPhone.waitAt(1168, 5000);
		UIComponent chart = MainScreenManager.getInstance().mainMenu.getItem(200);
		int[] px = UnnamedPhone.render();
		int w = MainScreenManager.getCanvas().getWidth(), bars = 0;
		boolean in = false;
		// Scans one pixel column, 40 px right of the chart's left edge, from top to bottom. A run
		// of the bar colour is counted only where it starts, after a pixel that did not match, so
		// 8 separate runs mean 8 bars.
		for (int y = chart.posY; y < chart.posY + chart.height; y++) {
			// The mask drops the alpha byte of each ARGB pixel before the colour is compared.
			boolean bar = (px[y * w + chart.posX + 40] & 0xFFFFFF) == 0xE0E795;
			bars += bar && !in ? 1 : 0;
			in = bar;
		}
		assertEquals(8, bars);
		UnnamedPhone.home();
	}

	@Test
	public void f_guidanceWithoutTheSubscriptionOffersIt() throws Exception {
		UnnamedPhone.choose(34); // Route
		UnnamedPhone.choose(3); // New route
		UnnamedPhone.waitAt(1121, 5000);
		app.cacheB = GuidanceTest.place(667600, 3551300, "Frishman");
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // back, and in again to show it
		UnnamedPhone.choose(3);
		UnnamedPhone.waitAt(1121, 5000);
		UnnamedPhone.choose(107); // Navigate
		assertEquals(LocaleStrings.getInstance().lookup("MTBTRegShort"), UnnamedPhone.text(2000));
		assertEquals(1121, UnnamedPhone.screenId());
		// No RQRO reached the server, so the refusal is made on the client before any route is
		// requested.
		assertNull(server.lastRequest("RQRO"));
	}
}
