package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Route settings (1122): the shortest route, shown before each route (1124), saved and sent with the route request. */
public class RouteSettingsTest {

	@Test
	public void shortestRoutesAreSavedAndAskedFor() throws Exception {
		mapserver.MapServer server = UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(33); // Route settings
		UnnamedPhone.waitAt(1122, 5000);
		assertEquals("Fastest with traffic", UnnamedPhone.text(55));
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(58).disabled);
		UnnamedPhone.pick(55, -2); // Shortest
		UnnamedPhone.pick(62, 1); // Show route settings
		assertEquals("Off", UnnamedPhone.text(61));
		UnnamedPhone.choose(58); // Apply
		assertEquals("The settings were saved", UnnamedPhone.text(2000));
		assertEquals(0, DataStore.getInstance().loadPreferences().flags);

		UnnamedPhone.home();
		UnnamedPhone.choose(34); // Route
		UnnamedPhone.choose(33); // Route settings
		UnnamedPhone.waitAt(1122, 5000);
		assertEquals("Shortest", UnnamedPhone.text(55));
		assertEquals("Show route settings", UnnamedPhone.text(62));

		// A route from the map: with the settings shown first (1124), Continue asks for it.
		UnnamedPhone.home();
		UnnamedPhone.choose(35);
		UnnamedPhone.choose(5041);
		UnnamedPhone.waitAt(1100, 5000);
		UnnamedPhone.menu(5000);
		UnnamedPhone.pressRepeated(UnnamedPhone.UP, 3);
		UnnamedPhone.menu(5001);
		UnnamedPhone.waitAt(1121, 5000);
		UnnamedPhone.choose(108); // Calculate route
		UnnamedPhone.waitAt(1124, 5000);
		assertEquals("Shortest", UnnamedPhone.text(55));
		UnnamedPhone.choose(60); // Continue
		UnnamedPhone.waitAt(113, 5000);
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.text(500) != null, 10000));
		// The route type (0, shortest) follows the request's speed field and comes before the list flag (3).
		String request = server.lastRequest("RQRO");
		assertTrue(request, request.substring(request.indexOf("RQRO#")).matches("RQRO#1#\\d+###2#0#0#0##0#3#.*"));
	}
}
