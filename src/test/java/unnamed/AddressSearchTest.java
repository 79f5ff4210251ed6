package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The search menu (102) and the address search (1021, RQGO) with its results (104): an empty form,
 * an address found and taken as the route's destination, the server's error record, a street
 * in several cities, and the form's cities after acting on results. In order, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressSearchTest {

	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.startAtMainMenu("");
	}

	/** Types into an empty field of the form: opens it (a list on its "Other" entry, which opens the text box) and answers the box. */
	static void type(int id, String text) throws Exception {
		UnnamedPhone.choose(id);
		if (MainScreenManager.getCanvas().isShown()) {
			UnnamedPhone.press(UnnamedPhone.FIRE);
		}
		UnnamedPhone.answerTextBox(text);
	}

	/** Searches and waits for the results screen to show the answer. */
	static void search() throws Exception {
		UnnamedPhone.choose(100);
		UnnamedPhone.waitAt(104, 10000);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.text(62) != null;
			}
		}, 10000));
	}

	@Test
	public void a_searchMenuOffersTheSearches() throws Exception {
		UnnamedPhone.choose(2);
		UnnamedPhone.waitAt(102, 5000);
		assertEquals("Search address", UnnamedPhone.text(21));
		assertEquals("Search places", UnnamedPhone.text(22));
		assertEquals("Business directory", UnnamedPhone.text(23));
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(25).disabled);
		UnnamedPhone.choose(21);
		UnnamedPhone.waitAt(1021, 5000);
	}

	@Test
	public void b_formWithoutCityOrZipIsRefused() throws Exception {
		UnnamedPhone.choose(100);
		assertEquals(LocaleStrings.getInstance().lookup("WCityZip"), UnnamedPhone.text(2000));
		assertEquals(1021, UnnamedPhone.screenId());
		assertNull(server.lastRequest("RQGO"));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
	}

	@Test
	public void c_addressIsFoundAndTakenAsDestination() throws Exception {
		UnnamedPhone.pick(202, 1);
		assertEquals("Tel Aviv-Yafo", UnnamedPhone.text(202));
		type(203, "Dizengoff");
		type(301, "100");
		search();
		assertEquals("1. Dizengoff 100, Tel Aviv-Yafo", UnnamedPhone.text(500));
		Address found = (Address) MainScreenManager.getInstance().settings.walker.items[0];
		assertNotNull(found.subAddress);

		UnnamedPhone.menu(5001);
		UnnamedPhone.waitAt(1121, 5000);
		assertSame(found, MainScreenManager.getInstance().settings.cacheB);
		assertEquals("Dizengoff 100, Tel Aviv-Yafo", UnnamedPhone.text(106));
	}

	@Test
	public void d_unknownStreetShowsTheServersMessage() throws Exception {
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(104, 5000);
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(1021, 5000);
		UnnamedPhone.menu(101);
		UnnamedPhone.pick(202, 1);
		type(203, "Nowhere");
		search();
		assertEquals("No matching address", UnnamedPhone.text(62));
		assertNull(UnnamedPhone.text(500));
	}

	@Test
	public void e_streetInSeveralCitiesAsksForTheCity() throws Exception {
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(1021, 5000);
		UnnamedPhone.menu(101);
		type(202, "a");
		type(203, "Herzl");
		search();
		assertEquals(LocaleStrings.getInstance().lookup("BSelectCity"), UnnamedPhone.text(-81));
		assertEquals("1. Herzl Boulevard, Jerusalem", UnnamedPhone.text(500));
		assertEquals("2. Herzl, Haifa", UnnamedPhone.text(501));

		UnnamedPhone.menu(64);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return "Found 1 result".equals(UnnamedPhone.text(62));
			}
		}, 10000));
		assertEquals("1. Herzl Boulevard, Jerusalem", UnnamedPhone.text(500));
		assertNotNull(((Address) MainScreenManager.getInstance().settings.walker.items[0]).subAddress);
	}

	/** A second result acted on (Route > Select as Start, after c's destination): the cleared form still offers every city. */
	@Test
	public void f_actingOnResultsKeepsTheCities() throws Exception {
		UnnamedPhone.menu(5000);
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(1021, 5000);
		UnnamedPhone.menu(101);
		ComboBox cities = (ComboBox) MainScreenManager.getInstance().mainMenu.getItem(202);
		String offered = "";
		for (int i = 1; cities.getItemValue(i) != null; i++) {
			offered += ((Address) cities.getItemValue(i)).getField(3) + ";";
		}
		assertEquals("Jerusalem;Tel Aviv-Yafo;Haifa;", offered);
	}
}
