package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The business directory (10222 provider pick, 10223 form, RQII): results paged 9 at a time (106),
 * the last results again from the search menu (107) and navigation to one of them, and a search
 * that finds nothing. In order, on one phone whose account holds turn-by-turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectorySearchTest {

	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.start("user-name: demo\npassword: demo\n", new PaidBilling());
		UnnamedPhone.waitAt(11611, 30000);
		UnnamedPhone.chooseFirstLanguageAndVoice();
		UnnamedPhone.waitAt(101, 30000);
	}

	static void waitForText(final int id, final String text) throws InterruptedException {
		assertTrue(id + " never showed " + text, UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return text.equals(UnnamedPhone.text(id));
			}
		}, 10000));
	}

	/** Fills the city (its list's "Other" entry) and the name with text, and searches. */
	static void search(String city, String name) throws Exception {
		UnnamedPhone.pick(0xCB, 0);
		UnnamedPhone.answerTextBox(city);
		UnnamedPhone.choose(0xCC);
		UnnamedPhone.answerTextBox(name);
		UnnamedPhone.choose(0x96);
		UnnamedPhone.waitAt(106, 5000);
	}

	@Test
	public void a_nothingFound() throws Exception {
		UnnamedPhone.choose(2);
		UnnamedPhone.waitAt(102, 5000);
		UnnamedPhone.choose(23);
		UnnamedPhone.waitAt(10222, 5000);
		UnnamedPhone.choose(100);
		UnnamedPhone.waitAt(10223, 5000);
		search("Haifa", "zzz");
		waitForText(62, "No matching places");
		assertNull(UnnamedPhone.text(500));
	}

	@Test
	public void b_resultsComeNineAPage() throws Exception {
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(10223, 5000);
		UnnamedPhone.menu(0x97);
		search("a", "a");
		waitForText(62, "Found 19 results");
		assertEquals("Page 1/3", UnnamedPhone.text(63));
		assertEquals("9. Central Pharmacy", UnnamedPhone.text(508));
		assertNull(UnnamedPhone.text(60));

		// down through the nine places to Next: moving the focus is what frees FIRE for it
		UnnamedPhone.pressRepeated(UnnamedPhone.DOWN, 9);
		UnnamedPhone.press(UnnamedPhone.FIRE);
		waitForText(63, "Page 2/3");
		assertEquals("1. City Bank Kaplan", UnnamedPhone.text(500));
		assertNotNull(UnnamedPhone.text(60));

		UnnamedPhone.press(UnnamedPhone.UP);
		UnnamedPhone.press(UnnamedPhone.FIRE);
		waitForText(63, "Page 1/3");
		assertEquals("1. Agron Pharmacy", UnnamedPhone.text(500));
	}

	@Test
	public void c_lastResultsAndNavigation() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(2);
		UnnamedPhone.waitAt(102, 5000);
		UnnamedPhone.choose(25);
		UnnamedPhone.waitAt(107, 5000);
		assertEquals("1. Agron Pharmacy", UnnamedPhone.text(500));

		UnnamedPhone.menu(5044);
		UnnamedPhone.waitAt(118, 10000);
		assertTrue(server.lastRequest("RQRO") != null);
		assertEquals("Agron Pharmacy", MainScreenManager.getInstance().settings.cacheB.getField(12));
	}

}
