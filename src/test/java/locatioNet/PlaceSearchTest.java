package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Place searches (RQII): business search (RouteScreen 3, ItemMenuScreen 3), a place's details and
 * calling it from the result's command menu, and the searches in a city, nearby and around a
 * favourite (RouteScreen 6/7/8, ItemMenuScreen 6/7/8). In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaceSearchTest {

	static final int FIRE = -5, DOWN = -2;
	static MapServer server;
	static final StringBuffer deviceRequests = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		// headless MicroEmulator answers MIDlet.platformRequest with this message
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				deviceRequests.append(text).append('\n');
			}
		});
		server = Phone.startPaid();
	}

	/** Opens the selected text field (through its list's Edit... entry when it has a list) and types. */
	static void edit(String text) throws Exception {
		Phone.press(FIRE);
		if (!(Display.getDisplay(MapMIDlet.instance).getCurrent() instanceof TextBox)) {
			Phone.press(FIRE);
		}
		Phone.type(text);
	}

	/** Picks an entry of the selected result's command menu (business results: 0 navigate, 1 map, 2 coupon, 3 details, 4 call). */
	static void command(int entry) throws Exception {
		Phone.press(FIRE);
		for (int i = 0; i < entry; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	@Test
	public void a_businessSearchByNameInACityListsItsPlaces() throws Exception {
		Phone.press(FIRE); // Search
		Phone.press(DOWN);
		Phone.press(FIRE); // Business search
		assertTrue(Phone.screen() instanceof RouteScreen);
		assertEquals(3, Phone.screen().screenState);
		Phone.press(DOWN);
		edit("Pharmacy");
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.choose(1); // the city list: Edit..., Tel Aviv, ...
		Phone.press(DOWN);
		Phone.press(FIRE); // Search

		assertEquals(Arrays.asList("1. בית מרקחת מרכזי, אבן גבירול 60, תל אביב-יפו, 03-5221105",
				"2. בית מרקחת לילה, דיזנגוף 250, תל אביב-יפו, 03-5221106"), Phone.results(3));
	}

	@Test
	public void b_detailsShowThePlaceAsText() throws Exception {
		command(3);
		Phone.waitAt(0x06000000, 273, 5000);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.field("lines") != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000));
		List<String> lines = Arrays.asList((String[]) Phone.field("lines"));
		assertEquals("שם : בית מרקחת מרכזי", lines.get(0));
		assertTrue(lines.contains("טלפון : 03-5221105"));
		Phone.press(BaseScreen.softRightKey); // Back
		Phone.waitAt(0x05000000, 3, 5000);
	}

	@Test
	public void c_callDialsThePlacesNumber() throws Exception {
		command(4);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return deviceRequests.length() > 0;
			}
		}, 5000));
		assertEquals("MIDlet requests that the device handle the following URL: tel:035221105\n", deviceRequests.toString());
	}

	@Test
	public void d_searchesInACityNearbyAndAroundAFavourite() throws Exception {
		MapMIDlet.instance.switchScreen(0x03000007, 0); // POI in a city
		edit("Cafe");
		Phone.press(DOWN);
		Phone.choose(3); // Edit..., All, Tel Aviv, Jerusalem, ...
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(Arrays.asList("1. קפה בן יהודה, ירושלים, בן יהודה 10, ירושלים, 02-6242203"), Phone.results(7));

		MapMIDlet.instance.switchScreen(0x03000006, 0); // Near me
		edit("Hotel");
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		List<String> hotels = Phone.results(6);
		assertEquals(3, hotels.size());
		assertTrue(hotels.get(0).startsWith("1. מלון נוף המפרץ, חיפה"));
		command(4); // Add to favorites (this list has no coupon entry), named in a text box
		Phone.type("Bay");

		MapMIDlet.instance.switchScreen(0x03000008, 0); // POI near favorite
		Phone.choose(0); // the favourite
		Phone.press(DOWN);
		edit("Pharmacy");
		Phone.press(DOWN); // the radius: 1 km
		Phone.press(DOWN);
		Phone.press(FIRE); // Search
		assertEquals(Arrays.asList("1. בית מרקחת כרמל, חיפה, שדרות הנשיא 90, חיפה, 04-8533303"), Phone.results(8));
		assertTrue(server.lastRequest("RQII").indexOf("#1#1000#") > 0);
	}

	@Test
	public void e_aBusinessTheServerCannotFindListsNothing() throws Exception {
		MapMIDlet.instance.switchScreen(0x03000003, 0);
		Phone.press(DOWN);
		edit("Nothing at all");
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);

		assertEquals(0, Phone.results(3).size());
		assertEquals(Strings.text[103], Phone.listHeader());
	}

	/** Waits until the result list shows n rows, the first starting with first, and returns them. */
	static List<String> rows(final int n, final String first) throws Exception {
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.list().size() == n && Phone.list().get(0).startsWith(first);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000));
		return new java.util.ArrayList<String>(Phone.list());
	}

	@Test
	public void f_twelveCafesComeTenAPageForwardAndBack() throws Exception {
		MapMIDlet.instance.switchScreen(0x03000003, 0);
		Phone.press(DOWN);
		edit("Cafe");
		Phone.press(DOWN);
		Phone.press(DOWN);
		edit("Tel Aviv-Yafo");
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.results(3);
		List<String> first = rows(11, "1. ");
		assertEquals("Found 12 results", Phone.listHeader());
		assertEquals(Strings.text[9], first.get(10)); // Next results

		for (int i = 0; i < 10; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
		assertTrue(rows(3, Strings.text[10]).get(1).startsWith("11. ")); // Previous results, 11., 12.

		Phone.press(FIRE);
		assertEquals(first, rows(11, "1. "));
	}
}
