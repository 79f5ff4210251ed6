package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Route planning from the main menu (RouteScreen 5: origin and destination picked from address
 * searches, RQRO cmd 5, the instructions in ItemMenuScreen 5), the route on the map (RQRO cmd 13
 * per tile) and the demo drive (navigateSilently, RQRO cmd 17). In order, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoutePlanningTest {

	static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
		Phone.press(RIGHT); // Navigation
		Phone.press(FIRE);
		Phone.press(FIRE); // Plan a route
	}

	/** On the address form: the city, street and number typed, searched, and the result taken by the overlay's first command. */
	static void pickAddress(String street, String number) throws Exception {
		assertTrue(Phone.screen() instanceof RouteScreen);
		assertEquals(0, Phone.screen().screenState);
		Phone.press(FIRE);
		Phone.press(FIRE); // Edit...
		Phone.type("Tel Aviv-Yafo");
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type(street);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type(number);
		Phone.press(DOWN);
		Phone.press(FIRE); // Search
		Phone.waitAt(0x05000000, 0, 5000);
		waitForList();
		Phone.press(FIRE); // the result's commands
		Phone.press(FIRE); // take it as the origin / destination
	}

	static void waitForList() throws Exception {
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.list().size() > 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000));
	}

	static boolean atRouteForm() {
		return Phone.screen() instanceof RouteScreen && Phone.screen().screenState == 5;
	}

	@Test
	public void a_routeWithoutADestinationAsksForOne() throws Exception {
		assertTrue(atRouteForm());
		Phone.press(UP); // the Route button
		Phone.press(FIRE);
		assertEquals(Strings.text[128], Phone.popup());
		assertTrue(atRouteForm());
		Phone.press(RIGHT_SOFT); // OK; the destination row is the selected one
		assertEquals(null, Phone.popup());
	}

	@Test
	public void b_routeBetweenTwoAddressesListsItsInstructions() throws Exception {
		Phone.press(UP); // the origin
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(FIRE); // Address
		pickAddress("Dizengoff", "20");
		assertTrue(atRouteForm());
		Phone.press(DOWN); // the destination
		Phone.press(FIRE);
		Phone.press(FIRE); // Address
		pickAddress("Arlozorov", "100");
		assertTrue(atRouteForm());
		Phone.press(DOWN);
		Phone.press(DOWN); // the Route button
		Phone.press(FIRE);

		Phone.waitAt(0x05000000, 5, 5000);
		waitForList();
		assertEquals(Arrays.asList("\u05e6\u05d0 \u05dc\u05d3\u05e8\u05da \u05d1\u05d3\u05d9\u05d6\u05e0\u05d2\u05d5\u05e3",
				"\u05e4\u05e0\u05d4 \u05d9\u05de\u05d9\u05e0\u05d4 \u05dc\u05d0\u05e8\u05dc\u05d5\u05d6\u05d5\u05e8\u05d5\u05d1",
				"\u05d4\u05d2\u05e2\u05ea \u05dc\u05d9\u05e2\u05d3"), Phone.list());
		assertEquals("Distance: 3 km\nTime: 3 min", Phone.listHeader());
		// RQRO cmd 5 for the list (flag 1), from the origin's point to the destination's
		assertTrue(server.lastRequest("RQRO").indexOf("#1#hebrew#-1#1#0#1#100#3###667329#3549762#36#0#1#-1#1#100#3###668227#3552182#36#0#") > 0);
	}

	@Test
	public void c_anInstructionPickedShowsTheRouteOnTheMap() throws Exception {
		Phone.press(FIRE); // opens the first instruction's group: its distance line shows under it
		assertEquals("\u05e1\u05e2 2.4 \u05e7\"\u05de", Phone.list().get(1));
		Phone.press(FIRE);
		Phone.waitAt(0x04000000, 118, 5000);
		assertTrue(MapMIDlet.instance.navigationManager.routeEnabled);
		// each tile in view gets the part of the route inside it (RQRO cmd 13) besides its picture
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				for (Tile t = MapMIDlet.instance.navigationManager.firstSquare.firstTile; t != null; t = t.next) {
					if (t.symbols != null && t.usage >= 2 && (t.imageData != null || t.image != null)) {
						return true;
					}
				}
				return false;
			}
		}, 5000));
	}

	@Test
	public void d_demoDriveTakesTheRouteToTheMapAfterTheNotice() throws Exception {
		Phone.press(LEFT_SOFT); // Back to the instructions
		Phone.waitAt(0x05000000, 5, 3000);
		Phone.press(RIGHT_SOFT); // Options
		Phone.press(DOWN);
		Phone.press(FIRE); // Demo drive: navigateSilently from the origin to the destination
		Phone.waitAt(0x06000000, 300, 5000); // the notice before driving
		Phone.press(LEFT_SOFT);
		Phone.waitAt(0x07000000, 300, 3000); // turn by turn
		Phone.press(LEFT_SOFT); // Map
		Phone.waitAt(0x04000000, 118, 3000);
		MapPoint[] route = MapMIDlet.instance.mapView.points;
		// the navigation route (RQRO cmd 17): from Dizengoff 20 to Arlozorov 100, in two legs
		assertEquals(667329, route[0].easting);
		assertEquals(3552182, route[route.length - 1].northing);
		assertEquals(2, MapMIDlet.instance.mapView.segments.length);
	}

	@Test
	public void da_theFirstDistanceCueOnTheFirstOfTwoLegsKeepsTheGps() throws Exception {
		// the demo drive goes on along the first leg; its 2200 cue looks two legs ahead
		final int closes = GpsTracker.stateCounts[3];
		assertTrue("past the 2200 cue", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MapMIDlet.instance.tracker.distance > 0 && MapMIDlet.instance.tracker.distance < 2100;
			}
		}, 20000));
		assertEquals(closes, GpsTracker.stateCounts[3]);
	}

	@Test
	public void e_aRouteReplyWithTheErrorStatusLeavesNoInstructions() throws Exception {
		MapMIDlet.instance.switchScreen(0x05000005, 0);
		Phone.waitAt(0x05000000, 5, 3000);
		RequestBuffer request = new RequestBuffer();
		request.tag = 5;
		byte[] reply = "$$RSMR#1#5000#0#0#$$RSRO#1#7#0#0#No route#112#20#".getBytes("UTF-8");
		MapMIDlet.instance.mapView.handleCommOK(request, reply.length, reply);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Strings.text[0].equals(Phone.listHeader());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 3000));
		assertEquals(0, Phone.list().size());
		assertEquals(null, MapMIDlet.instance.mapView.pointGroup);
	}
}
