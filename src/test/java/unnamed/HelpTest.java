/*
 * Starts one phone at the main menu and keeps its server so the last RQRS sent can be read. The
 * first test opens two Help topics and waits for each page's opening text. The second goes home,
 * opens Regional settings and asks for its Help, and the page it gets reads No resource.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help (119, 117): the topics' pages come from the server (RQRS); a page it doesn't have says so. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {

	static mapserver.MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.startAtMainMenu("");
	}

	@Test
	public void a_theTopicsShowTheServersPages() throws Exception {
		UnnamedPhone.choose(7); // Help
		UnnamedPhone.waitAt(119, 5000);
		UnnamedPhone.choose(72); // About
		UnnamedPhone.waitAt(117, 5000);
		assertEquals("About-Help", UnnamedPhone.text(-81));
		// The page arrives after the screen does, so the test polls for it instead of reading it
		// once.
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.text(600).startsWith("Maps and navigation."), 5000));

		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // Back
		UnnamedPhone.waitAt(119, 5000);
		UnnamedPhone.choose(75); // Route
		UnnamedPhone.waitAt(117, 5000);
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.text(600).startsWith("Choose a start and a destination"), 5000));
		// The tail of the request names the topic key the page was fetched by.
		assertTrue(server.lastRequest("RQRS").endsWith("RQRS#1#13#ROUTE_ALL_HELP#"));
	}

	@Test
	public void b_aPageTheServerLacksSaysSo() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(61); // Regional settings
		UnnamedPhone.waitAt(1161, 5000);
		UnnamedPhone.menu(302); // Options: Help
		UnnamedPhone.waitAt(117, 5000);
		assertEquals("Regional settings-Help", UnnamedPhone.text(-81));
		assertTrue(UnnamedPhone.waitFor(() -> "No resource".equals(UnnamedPhone.text(600)), 5000));
		assertTrue(server.lastRequest("RQRS").endsWith("RQRS#1#48#REGIONAL_SETTINGS_HELP#"));
	}
}
