package locatioNet;

import mapserver.Billing;

/**
 * Test-only billing for the map-server stand-in: every account holds the full subscription
 * (auth level 2) and every order goes through. Tests set it to reach the jobs behind the
 * subscription check; nothing outside the tests can.
 */
final class PaidBilling implements Billing {

	public int authLevel(String account) {
		return 2;
	}

	public boolean order(String account, int action, String plan) {
		return true;
	}
}
