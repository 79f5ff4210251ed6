/*
 * Moves the vector map's centre away from the stored route point, then answers the exit prompt
 * twice. No must close the dialog, leave screen 101 showing and keep the application running; Yes
 * must end it with the moved centre stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit (304, 305): "No" keeps the application; "Yes" saves where the map was and ends it. */
public class ExitTest {

	@Test
	public void noStaysAndYesSavesTheMapsCentreAndEnds() throws Exception {
		UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(35);
		UnnamedPhone.choose(5041);
		UnnamedPhone.waitAt(1100, 5000);
		UnnamedPhone.pressRepeated(UnnamedPhone.RIGHT, 3);
		GeoPoint centre = MainScreenManager.getInstance().settings.mapView.copyCenter();
		// Makes the final equality show a save rather than a value that was already stored.
		assertFalse(centre.equals(DataStore.getInstance().loadRoute()));
		UnnamedPhone.home();

		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // Exit
		assertEquals("Exit the application?", UnnamedPhone.text(2000));
		assertEquals("No", UnnamedPhone.text(-73));
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // No
		assertEquals(null, UnnamedPhone.text(2000));
		assertEquals(101, UnnamedPhone.screenId());
		assertFalse(UnnamedPhone.ended());

		// The right soft key reopens the prompt, and on it the left soft key is Yes.
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		UnnamedPhone.press(UnnamedPhone.LEFT_SOFT); // Yes
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.ended(), 5000));
		assertEquals(centre, DataStore.getInstance().loadRoute());
	}
}
