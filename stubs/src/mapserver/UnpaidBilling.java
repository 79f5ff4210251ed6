/*
 * Stand-in for the map server that the client talks to; this file is its billing, which bills
 * nobody: every account is unpaid and every subscription order is refused.
 */
package mapserver;

/** The server's default {@link Billing}: auth level 0 for everyone, and no order goes through. */
public final class UnpaidBilling implements Billing {

	public int authLevel(String account) {
		return 0;
	}

	public boolean order(String account, int action, String plan) {
		return false;
	}
}
