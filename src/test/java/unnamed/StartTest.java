package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First start against the stand-in: version check, language and voice, sign-in, main menu, exit; then a second start. */
public class StartTest {

	@Test
	public void firstStartReachesMainMenuInTheDictionarysWordsAndExitsAndTheSecondKeepsThePlan() throws Exception {
		UnnamedPhone.start("user-name: demo\npassword: demo\n");
		UnnamedPhone.waitAt(11611, 30000);
		UnnamedPhone.chooseFirstLanguageAndVoice();
		UnnamedPhone.waitAt(101, 30000);
		// The texts come from the server's dictionary, not from the built-in fallbacks or keys.
		assertEquals("Search", UnnamedPhone.text(2));
		assertEquals("Tools", UnnamedPhone.text(6));
		assertEquals("Exit", UnnamedPhone.text(304));
		assertEquals("english", MainScreenManager.getInstance().settings.gameSettings.charset);

		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT);
		assertEquals("Exit the application?", UnnamedPhone.text(2000));
		assertEquals("Yes", UnnamedPhone.text(-71));
		UnnamedPhone.press(UnnamedPhone.LEFT_SOFT);
		assertTrue(UnnamedPhone.waitFor(new UnnamedPhone.Condition() {
			public boolean holds() {
				return UnnamedPhone.ended();
			}
		}, 5000));

		// A second start on the same record stores: signed in already, no sign-in is sent, and
		// Tools still offers what the account's plan allows.
		// (On a phone the second start is a new process: the opening screen's once-only flag starts clear.)
		java.lang.reflect.Field once = OpeningSequenceScreen.class.getDeclaredField("exitStarted");
		once.setAccessible(true);
		once.setBoolean(null, false);
		java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((org.microemu.app.Common) common.get(null)).initMIDlet(true);
		UnnamedPhone.waitAt(101, 30000);
		UnnamedPhone.choose(6);
		UnnamedPhone.waitAt(116, 5000);
		assertEquals("Register for voice navigation", UnnamedPhone.text(505));
	}
}
