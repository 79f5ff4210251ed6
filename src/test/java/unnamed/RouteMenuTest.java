package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The route menu (112) before any route: new route and route settings open, the rest waits for a route. */
public class RouteMenuTest {

	static boolean enabled(int id) {
		return !MainScreenManager.getInstance().mainMenu.getItem(id).disabled;
	}

	@Test
	public void withoutARouteItOpensNewRouteAndRouteSettings() throws Exception {
		UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(34); // Route
		UnnamedPhone.waitAt(112, 5000);
		assertEquals("Route", UnnamedPhone.text(-81));
		assertEquals("New route", UnnamedPhone.text(3));
		assertEquals("Route instructions", UnnamedPhone.text(31));
		assertTrue(enabled(3) && enabled(33));
		assertFalse(enabled(31) || enabled(32) || enabled(34));

		UnnamedPhone.choose(33); // Route settings
		UnnamedPhone.waitAt(1122, 5000);
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // Back
		UnnamedPhone.waitAt(112, 5000);
		UnnamedPhone.choose(3); // New route
		UnnamedPhone.waitAt(1121, 5000);
		assertEquals("Voice navigation", UnnamedPhone.text(-81));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.waitAt(112, 5000);
	}
}
