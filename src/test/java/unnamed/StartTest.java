package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First start against the stand-in: version check, language and voice, sign-in, main menu, exit. */
public class StartTest {

	@Test
	public void firstStartReachesMainMenuInTheDictionarysWordsAndExits() throws Exception {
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
	}
}
