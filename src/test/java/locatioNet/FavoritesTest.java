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
 * Favourites (ItemMenuScreen 10, RMS favorite_1 with 10 fixed records): added from an address
 * result under a name typed in the text box, shown on the map, taken as a route's destination,
 * removed, cleared. In order, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavoritesTest {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6;
	static final String HOME = "Home - \u05d0\u05d1\u05df \u05d2\u05d1\u05d9\u05e8\u05d5\u05dc 50, \u05ea\u05dc \u05d0\u05d1\u05d9\u05d1-\u05d9\u05e4\u05d5";
	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	/** From the main menu's Search entry: an address in Tel Aviv searched, and its result's "add to favourites" under the name. */
	static void addAddress(String street, String number, String name) throws Exception {
		Phone.press(FIRE); // Search
		Phone.press(FIRE); // Address search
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
		Phone.press(FIRE);
		Phone.waitAt(0x05000000, 0, 5000);
		waitForRows(1);
		Phone.press(FIRE); // the result's commands
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE); // Add to favorites: the name's text box
		Phone.type(name);
	}

	static void waitForRows(final int rows) throws Exception {
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.list().size() == rows;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000));
	}

	static String record(int id) {
		return MapMIDlet.readRecordText("favorite_1", id);
	}

	@Test
	public void a_anAddressResultIsAddedUnderTheNameTyped() throws Exception {
		addAddress("Ibn Gabirol", "50", "Home");
		assertEquals("Favorite Home was added.", Phone.popup());
		assertTrue(record(1).indexOf("^50^^Home^E668274, N3550391, ") > 0);
		assertTrue(record(2).length() <= 1); // an empty slot
	}

	@Test
	public void b_theSameAddressIsNotAddedTwice() throws Exception {
		Phone.press(LEFT_SOFT); // OK
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type("Again");
		assertTrue(Phone.popup().endsWith(Strings.text[150])); // ... already exists.
		assertEquals(1, MapMIDlet.instance.countFavorites());
		assertTrue(record(2).length() <= 1);
	}

	@Test
	public void c_aFavoriteIsShownOnTheMap() throws Exception {
		Phone.press(LEFT_SOFT); // OK
		Phone.press(LEFT_SOFT); // Back to the form
		Phone.press(LEFT_SOFT); // the main menu's Search entries
		Phone.press(LEFT_SOFT); // its first level
		Phone.press(DOWN);
		Phone.press(RIGHT);
		Phone.press(FIRE); // Favorites
		Phone.waitAt(0x05000000, 10, 3000);
		waitForRows(1);
		assertEquals(Arrays.asList(HOME), Phone.list());
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(FIRE); // Show on the map
		Phone.waitAt(0x04000000, 118, 3000);
		assertEquals(668274, MapMIDlet.instance.navigationManager.center.easting);
		assertEquals(3550391, MapMIDlet.instance.navigationManager.center.northing);
	}

	@Test
	public void d_aFavoriteIsARoutesDestination() throws Exception {
		Phone.press(LEFT_SOFT); // Back to the favourites
		Phone.press(LEFT_SOFT); // the main menu
		Phone.press(UP);
		Phone.press(FIRE); // Navigation
		Phone.press(FIRE); // Plan a route
		assertTrue(Phone.screen() instanceof RouteScreen);
		Phone.press(DOWN);
		Phone.press(FIRE); // the destination
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE); // Favorites
		Phone.waitAt(0x05000000, 10, 3000);
		waitForRows(1);
		Phone.press(FIRE);
		Phone.press(FIRE); // Set as the destination
		assertTrue(Phone.screen() instanceof RouteScreen);
		assertEquals("Home", MapMIDlet.instance.mapView.cellValues[6].fields[10]);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE); // Route, from the current position
		Phone.waitAt(0x05000000, 5, 3000);
		waitForRows(3); // start, turn, arrive
		assertTrue(server.lastRequest("RQRO").indexOf("#1#-1#1#100#3###668274#3550391#36#0#") > 0);
	}

	@Test
	public void e_oneIsRemovedThenAllAreCleared() throws Exception {
		Phone.press(LEFT_SOFT); // Back to the form
		Phone.press(LEFT_SOFT); // the main menu's Navigation entries
		Phone.press(LEFT_SOFT); // its first level
		Phone.press(LEFT); // Search
		addAddress("Frishman", "30", "Work");
		assertEquals("Favorite Work was added.", Phone.popup());
		Phone.press(LEFT_SOFT); // OK
		Phone.press(LEFT_SOFT);
		Phone.press(LEFT_SOFT);
		Phone.press(LEFT_SOFT);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		Phone.press(FIRE); // Favorites
		Phone.waitAt(0x05000000, 10, 3000);
		waitForRows(2);
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE); // Remove (134) the first
		assertEquals(1, Phone.list().size());
		assertTrue(Phone.list().get(0).startsWith("Work - "));
		assertTrue(record(1).indexOf("^Work^") > 0); // the rest move up
		assertEquals("0", record(2));
		Phone.press(FIRE);
		for (int i = 0; i < 4; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE); // Clear (135)
		assertEquals(Strings.text[144], Phone.popup()); // You have no favorites yet.
		assertEquals(0, Phone.list().size());
		assertEquals("0", record(1));
	}
}
