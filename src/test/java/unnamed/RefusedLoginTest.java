package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A JAD without user name and password: the stand-in refuses the sign-in and the login screen shows. */
public class RefusedLoginTest {

	@Test
	public void emptyCredentialsAreRefusedAndTheLoginScreenShows() throws Exception {
		UnnamedPhone.start("");
		UnnamedPhone.waitAt(11611, 30000);
		UnnamedPhone.chooseFirstLanguageAndVoice();
		UnnamedPhone.waitAt(115, 30000);
		assertEquals(0, MainScreenManager.getInstance().settings.loginState);
		assertEquals("Apply", UnnamedPhone.text(101));
	}
}
