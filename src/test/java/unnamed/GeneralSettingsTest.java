/*
 * Starts with light toggling enabled in the configuration and opens Tools, General settings, where
 * the account name is shown. Each choice of entry 65 switches the lights between 20 and 100, read
 * back through DeviceControl, and swaps the entry's label between Decrease and Increase.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** General settings (1165, with togg-light-supp 1): the account, and the lights dimmed and brightened. */
public class GeneralSettingsTest {

	@Test
	public void theLightsAreToggled() throws Exception {
		UnnamedPhone.startAtMainMenu("togg-light-supp: 1\n");
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(67); // General settings
		UnnamedPhone.waitAt(1165, 5000);
		assertEquals("User name : demo", UnnamedPhone.text(900));
		assertEquals("Decrease lights", UnnamedPhone.text(65));

		UnnamedPhone.choose(65);
		UnnamedPhone.waitAt(1165, 5000);
		assertEquals(20, DeviceControl.getLights(0));
		assertEquals("Increase lights", UnnamedPhone.text(65));

		UnnamedPhone.choose(65);
		assertEquals(100, DeviceControl.getLights(0));
		assertEquals("Decrease lights", UnnamedPhone.text(65));
	}
}
