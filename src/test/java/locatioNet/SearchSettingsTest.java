package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import mapserver.MapServer;

import org.junit.Test;

/**
 * Search settings (RouteScreen 4): the choices are kept as 5 one-byte records in RMS
 * search_settings_rms, shown again from there, and sent in the route requests.
 */
public class SearchSettingsTest {

	static final int FIRE = -5, DOWN = -2;

	@Test
	public void choicesAreStoredShownAgainAndSentWithRoutes() throws Exception {
		final MapServer server = Phone.startPaid();
		MapMIDlet app = MapMIDlet.instance;
		app.switchScreen(0x03000004, 0); // Tools > Route settings
		Phone.choose(1); // route type: the second
		String routeType = app.mapView.cellValues[4].fields[0];
		Phone.press(DOWN);
		Phone.choose(2); // vehicle: Van
		Phone.press(DOWN);
		Phone.choose(1); // toll roads: Avoid

		RecordStore store = RecordStore.openRecordStore("search_settings_rms", false);
		byte[] stored = new byte[5];
		for (int i = 0; i < 5; i++) {
			stored[i] = store.getRecord(i + 1)[0];
		}
		assertEquals("[0, 0, 1, 2, 1]", java.util.Arrays.toString(stored));

		// a fresh form (as after a restart) shows what was stored
		app.mapView.cellValues[4] = null;
		app.switchScreen(0x03000004, 0);
		assertEquals(routeType, app.mapView.cellValues[4].fields[0]);
		assertEquals(Strings.text[168], app.mapView.cellValues[4].fields[1]);
		assertEquals(Strings.text[175], app.mapView.cellValues[4].fields[2]);

		// a route: vehicle and toll go in as "<vehicle code>#<toll>#" (Van is code 5)
		// origin and destination as "set as origin/destination" on a result leaves them
		app.mapView.cellValues[5] = new ItemRecord(0);
		app.mapView.cellValues[5].subItem = app.mapView.startPoint = new MapPoint("E667479, N3550615, Z-92");
		app.mapView.cellValues[6] = new ItemRecord(0);
		app.mapView.cellValues[6].subItem = app.mapView.endPoint = new MapPoint("E668300, N3550600, Z-92");
		app.switchScreen(0x03000005, 0); // Route planner
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE); // Search
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return server.lastRequest("RQRO") != null;
			}
		}, 5000));
		assertTrue(server.lastRequest("RQRO"), server.lastRequest("RQRO").indexOf("#1#2#5#1#") > 0);
	}
}
