package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The phone's own GPS (gps-type 2, the JSR-179 stand-in driving north on Ibn Gabirol from Kaplan
 * at 12 m/s) and voice guidance with the turn-by-turn subscription (the stand-in's billing set
 * paid). In order: the fix, a destination without maps, guidance with a re-route, the demo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuidanceTest {

	static mapserver.MapServer server;
	static MapController app;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.start("user-name: demo\npassword: demo\n", new PaidBilling());
		UnnamedPhone.waitAt(11611, 30000);
		UnnamedPhone.chooseFirstLanguageAndVoice();
		UnnamedPhone.waitAt(101, 30000);
		app = MainScreenManager.getInstance().settings;
	}

	/** An address at a point of the gazetteer (UTM zone 36), in the map's grid. */
	static Address place(int easting, int northing, String name) {
		double[] ll = GeoMath.utmToLatLon(new GeoPoint(easting, northing, (byte) 36, true));
		long[] grid = new long[4];
		GeoMath.datumToUtm(ll[1], ll[0], grid);
		Address a = new Address();
		a.subAddress = new GeoPoint((int) grid[0], (int) grid[1], (byte) 1, true);
		a.note = name;
		return a;
	}

	@Test
	public void a_theInternalGpsGivesFixes() throws Exception {
		assertEquals(2, app.getStatusCode());
		GpsFix fix = app.getCurrentData();
		// on Ibn Gabirol between Kaplan and Arlozorov, in the map's grid
		assertEquals(34.784, Double.parseDouble(fix.longitude), 0.002);
		assertTrue(Double.parseDouble(fix.latitude) > 32.079 && Double.parseDouble(fix.latitude) < 32.0936);
		assertEquals(1, fix.coord.getZone());
		assertEquals(43, (int) (fix.speed * 3.6 + 0.5));
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(68); // GPS status
		UnnamedPhone.waitAt(1166, 5000);
		assertEquals("OK", UnnamedPhone.text(200));
		assertEquals(Double.parseDouble(app.getCurrentData().latitude), Double.parseDouble(UnnamedPhone.text(202)), 0.0002);
		assertEquals("20.0", UnnamedPhone.text(203));
		assertEquals(null, UnnamedPhone.text(207)); // no satellites from the Location API
		UnnamedPhone.home();
	}

	@Test
	public void b_aDestinationWithoutMapsHasNoRoute() throws Exception {
		UnnamedPhone.choose(34); // Route
		UnnamedPhone.choose(3); // New route
		app.cacheB = place(500000, 3300000, "Sinai");
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.choose(3);
		UnnamedPhone.waitAt(1121, 5000);
		UnnamedPhone.choose(107); // Navigate
		UnnamedPhone.waitAt(118, 5000);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return "No route".equals(UnnamedPhone.text(2000));
			}
		}, 10000));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // OK
		UnnamedPhone.waitAt(1121, 5000);
	}

	@Test
	public void c_guidanceLeadsAlongTheRouteAndReroutesOffIt() throws Exception {
		holdPrompts();
		app.cacheB = place(667600, 3551300, "Dizengoff"); // at Frishman
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.choose(3);
		UnnamedPhone.waitAt(1121, 5000);
		UnnamedPhone.choose(107); // Navigate
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.text(307) != null; // Continue
			}
		}, 10000));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(1112, 5000);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.text(1002).startsWith("To Frishman") && UnnamedPhone.text(1005).length() > 0; // and the distance left
			}
		}, 5000));
		assertTrue(UnnamedPhone.text(1001), UnnamedPhone.text(1001).startsWith("Ibn Gabirol"));
		// the left-turn arrow is drawn in black
		assertTrue("arrow", UnnamedPhone.pixels(MainScreenManager.getInstance().mainMenu.getItem(1000), UnnamedPhone.render(), 0) > 200);
		assertTrue("prompt 1", queued("001.mp3"));
		// The GPS goes on north past Frishman: off the route, a new route from where it is now
		final String first = server.lastRequest("RQRO");
		assertTrue("rerouted", UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return !first.equals(server.lastRequest("RQRO"));
			}
		}, 120000));
		assertTrue(northing(server.lastRequest("RQRO")) > northing(first) + 300);
		assertTrue(queued("049.mp3")); // "off the route"
		assertTrue(DataStore.getInstance().getSound("049.mp3") != null); // from sounds.tar
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return app.routeTracker.segmentIdx >= 0 && UnnamedPhone.text(1002).startsWith("To ");
			}
		}, 10000));
		assertEquals(1112, UnnamedPhone.screenId());
		UnnamedPhone.menu(16); // Pause
		assertTrue(app.isPaused());
		UnnamedPhone.menu(15); // Continue
		assertFalse(app.isPaused());
	}

	@Test
	public void d_theDemoReplaysTheRoute() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(34);
		UnnamedPhone.choose(3);
		UnnamedPhone.waitAt(1121, 5000);
		UnnamedPhone.choose(102); // Demo
		UnnamedPhone.waitAt(1112, 10000);
		assertTrue(app.isDemoRunning());
		assertEquals(3, app.getStatusCode());
		GeoPoint[] route = app.screenData.menuItems;
		GeoPoint start = app.getCurrentData().coord;
		assertEquals(0, start.distanceTo(route[0]), 30);
		Thread.sleep(3000);
		// 20 m/s along the route's line
		GeoPoint now = app.getCurrentData().coord;
		assertTrue(now.distanceTo(start) > 20);
		double off = Double.MAX_VALUE;
		for (int i = 1; i < route.length; i++) {
			off = route[i].distanceTo(route[i - 1]) == 0 ? off : Math.min(off, Math.abs((route[i].lon - route[i - 1].lon) * (double) (now.lat - route[i - 1].lat)
					- (route[i].lat - route[i - 1].lat) * (double) (now.lon - route[i - 1].lon)) / route[i].distanceTo(route[i - 1]));
		}
		assertEquals(0, off, 3);
		UnnamedPhone.menu(12); // Stop
		assertFalse(app.isDemoRunning());
	}

	/** The start's northing in an RQRO request: its point fields come before "1#-1#1#" and the end's. */
	private static int northing(String request) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("#(\\d+)#(\\d+)#\\d+#\\d#1#-1#1#").matcher(request);
		assertTrue(request, m.find());
		return Integer.parseInt(m.group(2));
	}

	/** Keeps the voice prompts queued: the player's thread ends, so tests can read what it was given. */
	private static void holdPrompts() throws Exception {
		Field stopped = SoundPlayer.class.getDeclaredField("stopped");
		stopped.setAccessible(true);
		stopped.setBoolean(SoundPlayer.getInstance(), true);
		Thread.sleep(1600);
	}

	private static boolean queued(String clip) throws Exception {
		Field f = SoundPlayer.class.getDeclaredField("playlist");
		f.setAccessible(true);
		Vector playlist = (Vector) f.get(SoundPlayer.getInstance());
		for (int i = 0; i < playlist.size(); i++) {
			String[] group = (String[]) playlist.elementAt(i);
			for (int k = 0; k < group.length; k++) {
				if (group[k].equals(clip)) {
					return true;
				}
			}
		}
		return false;
	}
}
