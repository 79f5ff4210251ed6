package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tools (116): the voice navigation subscription is ordered (RQPV) and the server's refusal is shown. */
public class ToolsTest {

	@Test
	public void theSubscriptionOrderIsRefusedByTheServer() throws Exception {
		mapserver.MapServer server = UnnamedPhone.startAtMainMenu("");
		UnnamedPhone.choose(6); // Tools
		UnnamedPhone.waitAt(116, 5000);
		assertEquals("Tools", UnnamedPhone.text(-81));
		assertEquals("Register for voice navigation", UnnamedPhone.text(505));
		UnnamedPhone.choose(505);
		// The refusal arrives asynchronously as the message item 2000, so this waits up to 10 s.
		assertTrue(UnnamedPhone.waitFor(() -> "Subscriptions can't be bought on this server".equals(UnnamedPhone.text(2000)), 10000));
		String request = server.lastRequest("RQPV");
		// The plan's name is the last field of the order request.
		assertTrue(request, request.endsWith("#Monthly TBT#"));
		assertEquals(1, MainScreenManager.getInstance().settings.connMode);
		UnnamedPhone.press(UnnamedPhone.RIGHT_SOFT); // OK
		// OK dismisses the message and keeps the Tools screen.
		assertEquals(null, UnnamedPhone.text(2000));
		assertEquals(116, UnnamedPhone.screenId());
	}
}
