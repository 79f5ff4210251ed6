package unnamed;

import mapserver.Billing;

/**
 * Test-only billing for the map-server stand-in: every account holds the turn-by-turn subscription
 * (auth level 2) and every order goes through. Tests set it to reach guidance behind the
 * registration check; nothing outside the tests can.
 */
final class PaidBilling implements Billing {

	public int authLevel(String account) {
		return 2;
	}

	public boolean order(String account, int action, String plan) {
		return true;
	}
}
