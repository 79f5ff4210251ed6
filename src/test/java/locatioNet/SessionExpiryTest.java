package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mapserver.Billing;
import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server forgets the client's session (it restarts on the same port) and answers the next
 * request with 116/2: the client opens a new session and acts on what that session reports.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionExpiryTest {

	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	static void restartServer(Billing billing) throws Exception {
		int port = server.port();
		server.stop();
		server = MapServer.start(port);
		server.setBilling(billing);
	}

	@Test
	public void a_anExpiredSessionIsOpenedAgainAndTheRequestSent() throws Exception {
		restartServer(new PaidBilling());
		Phone.press(-3); // Help
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5); // About
		Phone.waitAt(0x06000000, 115, 15000);
		assertTrue(server.sessionOpen(MapMIDlet.instance.maxValue));
		assertEquals(Strings.text[46], Phone.title());
		assertTrue(MapMIDlet.instance.mapView.lines.length > 0);
	}

	@Test
	public void b_aSubscriptionNoLongerValidAtTheNewSessionIsReported() throws Exception {
		restartServer(new Billing() {
			public int authLevel(String account) {
				return 18; // level 0, not valid
			}

			public boolean order(String account, int action, String plan) {
				return false;
			}
		});
		Phone.press(BaseScreen.softRightKey); // Back
		Phone.waitAt(0x02000000, 113, 5000);
		Phone.press(-5); // About again
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Strings.text[195].equals(Phone.popup());
			}
		}, 15000));
		assertEquals(0, NavProtocol.authLevel);
		assertEquals(0x06000000, Phone.screen().focusFlags);
		// its key exits
		assertEquals(12, Phone.screen().leftCode);
	}
}
