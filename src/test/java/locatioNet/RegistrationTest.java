/*
 * Drives one phone client against a map server whose billing grants no subscription, with the
 * tests run in name order because each continues from the screen the previous one left. start()
 * launches the server and installs a billing object that reports level 0 and refuses every order
 * while recording the plan named. It then points the phone at the server's port. The tests check
 * the registration screen, the refusal popup with the recorded plan, a reply holding only the
 * error record fed straight to the map view, and an exit that leaves the server session open.
 */
package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mapserver.Billing;
import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start with no subscription: the registration offer, an order the server refuses, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {

	/** The stand-in's unpaid answers, keeping the plans it was asked for. */
	static final List<String> orders = new ArrayList<String>();

	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = MapServer.start(0);
		server.setBilling(new Billing() {
			public int authLevel(String account) {
				return 0;
			}

			// The method is synchronized because it writes the static list that test b later
			// reads, and returning false is what test b expects to see as the refusal popup.
			public synchronized boolean order(String account, int action, String plan) {
				orders.add(plan);
				return false;
			}
		});
		Phone.start(server.port());
	}

	@Test
	public void a_unpaidStartOpensTheRegistrationScreen() throws Exception {
		Phone.waitAt(0x06000000, 310, 30000);
		assertEquals(0, NavProtocol.authLevel);
		assertEquals(Strings.text[206], Phone.title());
		assertEquals(Strings.text[97], Phone.screen().rightLabel);
	}

	@Test
	public void b_theSecondPlanIsOrderedAndTheServersRefusalShown() throws Exception {
		Phone.press(-2);
		Phone.press(-5);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (Strings.text[227] + " " + Strings.text[229]).equals(Phone.popup());
			}
		}, 10000));
		// Exactly one order must have reached billing, so the same plan sent twice would fail here
		// as "[Monthly TBT, Monthly TBT]".
		assertEquals("[Monthly TBT]", orders.toString());
		// the popup's right soft key exits
		assertEquals(30, Phone.screen().rightCode);
	}

	@Test
	public void c_anOrderAnsweredWithOnlyTheErrorRecordShowsTheRequestFailed() throws Exception {
		RequestBuffer order = new RequestBuffer();
		order.tag = 14;
		byte[] reply = "$$RSMR#0#busy#112#5#".getBytes("UTF-8");
		MapMIDlet.instance.mapView.handleCommOK(order, reply.length, reply);
		assertEquals(Strings.text[227], Phone.popup());
		// its key goes back
		assertEquals(38, Phone.screen().leftCode);
	}

	@Test
	public void d_exitWithoutSubscriptionEndsAtOnceAndLeavesTheSessionOpen() throws Exception {
		// The session number is read from maxValue before the exit, because the server is asked
		// about it only after the client has ended.
		int session = MapMIDlet.instance.maxValue;
		assertFalse(Phone.ended());
		Phone.press(-11);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.ended();
			}
		}, 5000));
		assertTrue(server.sessionOpen(session));
	}
}
