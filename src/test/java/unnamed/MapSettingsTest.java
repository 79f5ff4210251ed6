/*
 * Opens Map, Map settings, where Apply stays disabled while nothing has changed. Picking Low and
 * applying shows the saved message, disables Apply again and stores 3 in the preferences' volume
 * field; leaving the screen and reopening it shows Low.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map settings (1162): the map rotation's quality is applied, saved and shown again. */
public class MapSettingsTest {

	@Test
	public void theRotationQualityIsSaved() throws Exception {
		UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(35); // Map
		UnnamedPhone.choose(5053); // Map settings
		UnnamedPhone.waitAt(1162, 5000);
		assertEquals("Map settings", UnnamedPhone.text(-81));
		assertEquals("High", UnnamedPhone.text(6));
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(7).disabled);
		// Index 2 of the quality list is Low.
		UnnamedPhone.pick(6, 2); // Low
		UnnamedPhone.choose(7); // Apply
		assertEquals("The settings were saved", UnnamedPhone.text(2000));
		assertTrue(MainScreenManager.getInstance().mainMenu.getItem(7).disabled);
		assertEquals(3, DataStore.getInstance().loadPreferences().volume);

		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // Back
		UnnamedPhone.waitAt(110, 5000);
		UnnamedPhone.choose(5053);
		UnnamedPhone.waitAt(1162, 5000);
		assertEquals("Low", UnnamedPhone.text(6));
	}
}
