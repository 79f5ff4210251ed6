package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A device whose version the server has retired: the splash asks to download or exit, and goes no further. */
public class MandatoryUpdateTest {

	@Test
	public void retiredVersionMustUpdateOrExit() throws Exception {
		UnnamedPhone.start("user-name: demo\npassword: demo\ndevice-id: RetiredPhone128x160\n");
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.text(2000) != null;
			}
		}, 30000));
		assertEquals(LocaleStrings.getInstance().lookup("message_must"), UnnamedPhone.text(2000));
		Thread.sleep(2000);
		assertEquals(100, UnnamedPhone.screenId());

		assertEquals(LocaleStrings.exit, UnnamedPhone.text(-71));
		UnnamedPhone.press(UnnamedPhone.LEFT_SOFT);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.ended();
			}
		}, 5000));
	}
}
