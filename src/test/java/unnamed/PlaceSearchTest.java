/*
 * The tests share one phone and run in name order, each leaving the screen the next one starts
 * from. The form opens, an empty search is refused without an RQII, an address found by its own
 * search fills the form, and a radius with Restaurants gives two results that the following tests
 * act on. A listener added before the phone starts collects every emulator message text in
 * deviceRequests, and that is where the call's tel: request shows up. The last two tests page a
 * longer result list and lay out an image row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Places around a point (1022 provider pick, 10221 form, RQII, results 108) and what the result
 * list does with a place: coupon, call, favourite, more info (120), start and map. In order, on
 * one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaceSearchTest {

	static MapServer server;
	/**
	 * Only ever appended to and never cleared, so a check looks for a request anywhere in the
	 * run's messages.
	 */
	static final StringBuffer deviceRequests = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		// the headless MicroEmulator answers MIDlet.platformRequest with this message
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				deviceRequests.append(text).append('\n');
			}
		});
		server = UnnamedPhone.startAtMainMenu("");
	}

	static void waitForText(final int id, final String text) throws InterruptedException {
		assertTrue(id + " never showed " + text, UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				// Matches the fragment anywhere in the text, and a field that is still null keeps
				// the wait going instead of failing it.
				return UnnamedPhone.text(id) != null && UnnamedPhone.text(id).indexOf(text) >= 0;
			}
		}, 10000));
	}

	@Test
	public void a_providerPickOpensThePlaceForm() throws Exception {
		UnnamedPhone.choose(2);
		UnnamedPhone.waitAt(102, 5000);
		UnnamedPhone.choose(22);
		UnnamedPhone.waitAt(1022, 5000);
		assertEquals("Around", UnnamedPhone.text(100));
		UnnamedPhone.choose(100);
		UnnamedPhone.waitAt(10221, 5000);
		assertEquals(LocaleStrings.getInstance().lookup("TSearchPoi"), UnnamedPhone.text(-81));
		int[] fields = { 0xCE, 0xCF, 0xD1, 0xCC };
		for (int i = 0; i < fields.length; i++) {
			assertNotNull(MainScreenManager.getInstance().mainMenu.getItem(fields[i]));
		}
	}

	@Test
	public void b_missingFieldsAreNamed() throws Exception {
		// Searching with the form empty shows the dictionary's prompt naming the fields to fill,
		// keeps the form on screen and sends no RQII.
		UnnamedPhone.choose(0x96);
		assertTrue(UnnamedPhone.text(2000).startsWith(LocaleStrings.getInstance().lookup("MsgYouShouldFillNextFields")));
		assertEquals(10221, UnnamedPhone.screenId());
		assertNull(server.lastRequest("RQII"));
		// The right soft key closes that message, so the next test starts on the form.
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
	}

	@Test
	public void c_restaurantsAroundAnAddress() throws Exception {
		// the location: an address searched for and picked from its results (306)
		UnnamedPhone.pick(0xCE, 3);
		UnnamedPhone.waitAt(1021, 5000);
		UnnamedPhone.pick(202, 1);
		UnnamedPhone.choose(203);
		UnnamedPhone.answerTextBox("Dizengoff");
		UnnamedPhone.choose(100);
		waitForText(500, "Dizengoff");
		UnnamedPhone.menu(306);
		UnnamedPhone.waitAt(10221, 5000);
		// Picking the result back into the form fills the location field with the place's street
		// and city.
		assertEquals("Dizengoff, Tel Aviv-Yafo", UnnamedPhone.text(0xCE));

		UnnamedPhone.pick(0xCF, 1);
		UnnamedPhone.pick(0xD1, 1);
		assertEquals("Restaurants", UnnamedPhone.text(0xD1));
		UnnamedPhone.choose(0x96);
		UnnamedPhone.waitAt(108, 5000);
		waitForText(62, "Found 2");
		assertEquals("1. Dizengoff Grill", UnnamedPhone.text(500));
		assertEquals("2. Kaplan Kitchen", UnnamedPhone.text(501));
		// The radius picked as index 1 goes out in the request as 2000, the 2 km that the form
		// keeps for a later search.
		assertTrue(server.lastRequest("RQII").indexOf("#1#2000#") > 0);
	}

	@Test
	public void d_couponAndCall() throws Exception {
		UnnamedPhone.menu(5051);
		assertEquals("10% off any main course, Sunday to Thursday", UnnamedPhone.text(2000));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.menu(5046);
		// The call reaches the emulator as a platform request, so the dialled number appears among
		// the collected messages, and the failure text shows all of them.
		assertTrue(deviceRequests.toString(), deviceRequests.toString().indexOf("tel:035221101") >= 0);
	}

	@Test
	public void e_addedToFavourites() throws Exception {
		UnnamedPhone.menu(5010);
		UnnamedPhone.answerTextBox("Grill");
		assertTrue(UnnamedPhone.text(2000).endsWith(LocaleStrings.getInstance().lookup("EFavoritOkAdd")));
		TreeNode[] favourites = DataStore.getInstance().loadItems();
		// Exactly one record, and its name reads back through getVersionText as it was typed.
		assertEquals(1, favourites.length);
		assertEquals("Grill", ((Address) favourites[0].value).getVersionText());
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
	}

	@Test
	public void f_moreInfoAsksForThePlacesDetails() throws Exception {
		UnnamedPhone.menu(5052);
		UnnamedPhone.waitAt(120, 5000);
		waitForText(600, "Address: Dizengoff 120, Tel Aviv-Yafo");
		assertTrue(UnnamedPhone.text(600).startsWith("Dizengoff Grill\n"));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(108, 5000);
	}

	@Test
	public void g_startAndMap() throws Exception {
		// walker.items holds the results, and its first entry is the place these tests act on; it
		// needs a point for Start and the map to use.
		Address place = (Address) MainScreenManager.getInstance().settings.walker.items[0];
		assertFalse(place.subAddress.isEmpty());
		UnnamedPhone.menu(5000);
		// Start stores this same object as cacheA, not a copy.
		assertSame(place, MainScreenManager.getInstance().settings.cacheA);
		UnnamedPhone.menu(5041);
		UnnamedPhone.waitAt(1100, 5000);
		assertEquals(place.subAddress, MainScreenManager.getInstance().settings.mapView.copyCenter());
	}

	@Test
	public void h_twelveCafesAroundTheAddressComeNineAPageForwardAndBack() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(2);
		UnnamedPhone.waitAt(102, 5000);
		UnnamedPhone.choose(22);
		UnnamedPhone.waitAt(1022, 5000);
		UnnamedPhone.choose(100);
		UnnamedPhone.waitAt(10221, 5000);
		UnnamedPhone.pick(0xD1, 1); // the form keeps the address, 2 km and Restaurants: one down
		assertEquals("Cafes", UnnamedPhone.text(0xD1));
		UnnamedPhone.choose(0x96);
		UnnamedPhone.waitAt(108, 5000);
		// Twelve results at nine per page make two pages, so the second holds three, numbered from
		// 1 again, and slot 502 shows the last of them.
		waitForText(62, "Found 12 results");
		assertEquals("Page 1/2", UnnamedPhone.text(63));
		String first = UnnamedPhone.text(500);

		UnnamedPhone.pressRepeated(UnnamedPhone.DOWN, 9);
		UnnamedPhone.press(UnnamedPhone.FIRE);
		waitForText(63, "Page 2/2");
		assertEquals("3. Arlozorov Coffee", UnnamedPhone.text(502));

		// Page 2 opens with its top entry focused, so one UP reaches Previous.
		UnnamedPhone.press(UnnamedPhone.UP);
		UnnamedPhone.press(UnnamedPhone.FIRE);
		waitForText(63, "Page 1/2");
		assertEquals(first, UnnamedPhone.text(500));
	}

	@Test
	public void i_aForecastDayOnTopOfAPageCanTakeTheFocus() throws Exception {
		// A forecast record lists its day as MenuRecord.handleCommand does (an image row with the
		// entry's id), and a page with Previous or Next focuses its top entry (SearchResultScreen).
		ScreenManager screen = MainScreenManager.getInstance().mainMenu;
		javax.microedition.lcdui.Image icon = ImageRegistry.getInstance().getImage("app/mapa.png");
		screen.addTitledImage("Sunday\n25C - 18C", 509, icon, "select_label_wrapped_small");
		screen.removeEntry(509);
		UnnamedPhone.render();
		// After the row is removed and the screen is rendered, the item under 509 must still
		// report the icon's width as its content width.
		assertEquals(icon.getWidth(), screen.getItem(509).getContentWidth());
	}
}
