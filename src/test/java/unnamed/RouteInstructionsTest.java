package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Route instructions (113): a route from the map's centre to a point beside it, by RQRO; and one to where there are no maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteInstructionsTest {

	static mapserver.MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.startAtMainMenu("");
	}

	/** On the vector map: its centre as the start, the map moved by the key n times, its centre as the destination; calculate. */
	static void routeOnTheMap(int key, int n, boolean zoomOut) throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(35);
		UnnamedPhone.choose(5041);
		UnnamedPhone.waitAt(1100, 5000);
		UnnamedPhone.menu(5000); // Centre map: select as start
		if (zoomOut) {
			UnnamedPhone.menu(500); // Scale: two steps out, to 1:500000
			UnnamedPhone.pressRepeated(UnnamedPhone.LEFT, 2);
			UnnamedPhone.press(UnnamedPhone.LEFT_SOFT);
		}
		UnnamedPhone.pressRepeated(key, n);
		UnnamedPhone.menu(5001); // Centre map: select as destination
		UnnamedPhone.waitAt(1121, 5000);
		assertEquals("Start from map", UnnamedPhone.text(105));
		assertEquals("Destination from map", UnnamedPhone.text(106));
		UnnamedPhone.choose(108); // Calculate route
		UnnamedPhone.waitAt(113, 5000);
	}

	@Test
	public void a_routeIsListedStepByStepAndStaysInTheRouteMenuUntilCleared() throws Exception {
		routeOnTheMap(UnnamedPhone.RIGHT, 4, false);
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.text(500) != null, 10000));
		assertTrue(UnnamedPhone.text(62), UnnamedPhone.text(62).matches("Distance \\d+\\.\\d km\nTime \\d+ minutes?"));
		assertTrue(UnnamedPhone.text(500), UnnamedPhone.text(500).startsWith("+1. Start on "));
		String last = null;
		for (int i = 501; i < 509; i++) {
			last = UnnamedPhone.text(i) != null ? UnnamedPhone.text(i) : last;
		}
		assertTrue(last, last.endsWith(". Arrive at the destination"));
		String request = server.lastRequest("RQRO");

		UnnamedPhone.home();
		UnnamedPhone.choose(34);
		UnnamedPhone.waitAt(112, 5000);
		assertFalse(MainScreenManager.getInstance().mainMenu.getItem(31).disabled);
		UnnamedPhone.choose(31); // Route instructions: the list again, without asking the server
		UnnamedPhone.waitAt(113, 5000);
		assertTrue(UnnamedPhone.text(500).startsWith("+1. Start on "));
		assertTrue(request == server.lastRequest("RQRO"));

		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // Back
		UnnamedPhone.waitAt(112, 5000);
		UnnamedPhone.choose(34); // Clear route
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(31).disabled);
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(34).disabled);
	}

	@Test
	public void b_toWhereTheServerHasNoMapsThereIsNoRoute() throws Exception {
		routeOnTheMap(UnnamedPhone.LEFT, 33, true); // 66 km west of Tel Aviv, out at sea
		assertTrue(UnnamedPhone.waitFor(() -> "No route".equals(UnnamedPhone.text(63)), 10000));
		assertEquals(null, UnnamedPhone.text(500));
	}
}
