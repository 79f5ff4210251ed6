package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Send SMS (1164): the invitation goes to the typed number; without a number there is a warning. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendSmsTest {

	/** What the MIDlet writes to the log, where the phone's SMS stand-in writes what it sends. */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true));
		UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.choose(64); // Send SMS
		UnnamedPhone.waitAt(1164, 5000);
	}

	@Test
	public void a_withoutANumberNothingIsSent() throws Exception {
		UnnamedPhone.choose(6); // Send
		assertEquals("Please enter a valid phone number", UnnamedPhone.text(2000));
		assertTrue(log.toString(), log.toString().indexOf("SMS to") < 0);
	}

	@Test
	public void b_theInvitationIsSentToTheNumber() throws Exception {
		assertEquals("Hi, try this map and navigation application", UnnamedPhone.text(0));
		UnnamedPhone.choose(5); // the phone number's box
		UnnamedPhone.answerTextBox("0541234567");
		assertEquals("0541234567", UnnamedPhone.text(5));
		UnnamedPhone.choose(6); // Send
		assertTrue(log.toString(), log.toString().contains("SMS to sms://0541234567: Try this map and navigation application\n"));
	}
}
