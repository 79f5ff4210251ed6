package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Regional settings (1161): voice prompts off and on again (the server's sound archive), then Hebrew. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegionalSettingsTest {

	static mapserver.MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = UnnamedPhone.startAtMainMenu("");
	}

	/**
	 * Each test starts again from the main menu, so it does not depend on the screen the previous
	 * test ended on.
	 */
	static void open() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(61); // Regional settings
		UnnamedPhone.waitAt(1161, 5000);
	}

	@Test
	public void a_theVoiceIsDroppedAndDownloadedAgain() throws Exception {
		open();
		final MapController c = MainScreenManager.getInstance().settings;
		assertNotNull(DataStore.getInstance().getSound("001.mp3"));
		UnnamedPhone.pick(103, 1); // No voice prompts
		UnnamedPhone.choose(106); // Apply
		// These are checked without waiting: the empty charset and the dropped clip are both in
		// place once Apply returns.
		assertEquals("", c.gameSettings.charset);
		assertNull(DataStore.getInstance().getSound("001.mp3"));

		UnnamedPhone.pick(103, -1); // English voice
		UnnamedPhone.choose(106);
		// The voice comes back from the server asynchronously, so this waits up to 15 s for the
		// charset and for the controller's waiting flag to clear.
		assertTrue(UnnamedPhone.waitFor(() -> "english".equals(c.gameSettings.charset) && !c.waiting, 15000));
		assertNotNull(DataStore.getInstance().getSound("001.mp3"));
		assertNotNull(DataStore.getInstance().getSound("150.mp3"));
		assertEquals(1161, UnnamedPhone.screenId());
	}

	@Test
	public void b_hebrewComesWithItsTextsRightToLeft() throws Exception {
		open();
		// Before Hebrew is applied the layout is still left to right.
		assertTrue(ThemeManager.isLeftToRight());
		UnnamedPhone.pick(102, 1); // עברית
		UnnamedPhone.choose(106);
		final MapController c = MainScreenManager.getInstance().settings;
		assertTrue(UnnamedPhone.waitFor(() -> "hebrew".equals(c.gameSettings.getLanguage()) && !c.regionChanged, 15000));
		// The dictionary request (RQRS) follows an RQMR header whose fields after the two version
		// numbers carry the new language. It also names hebrew_DICTIONARY_VERSION.
		assertTrue(server.lastRequest("RQRS").matches("\\$\\$RQMR#3\\.32#3\\.4#hebrew#.*RQRS#4#11#DICTIONARY#33#hebrew_DICTIONARY_VERSION#.*"));
		assertFalse(ThemeManager.isLeftToRight());
		assertEquals("עברית", UnnamedPhone.text(102));

		UnnamedPhone.home();
		UnnamedPhone.choose(7); // Help
		UnnamedPhone.choose(72); // About
		UnnamedPhone.waitAt(117, 5000);
		// The About text is filled in after the screen shows, hence the wait for its Hebrew
		// opening words.
		assertTrue(UnnamedPhone.waitFor(() -> UnnamedPhone.text(600).startsWith("מפות וניווט."), 5000));
	}

	@Test
	public void c_aDictionaryLineWithoutAnEqualsSignIsSkipped() throws Exception {
		String text = DataStore.getInstance().loadProfileName();
		String ok = LocaleStrings.getInstance().lookup("BOk");
		// lookup returns the key itself when there is no entry, so this shows BOk was translated
		// beforehand.
		assertFalse("BOk".equals(ok));
		LocaleStrings.getInstance().loadFromText("Dictionary\n" + text);
		// After the reload BOk must still map to the same text, not fall back to its key.
		assertEquals(ok, LocaleStrings.getInstance().lookup("BOk"));
	}
}
