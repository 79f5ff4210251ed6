/*
 * Stand-in for the map server that the client talks to; this file is the one place that decides
 * whether an account has paid: the auth level a session reports, and the answer to a subscription.
 */
package mapserver;

/**
 * The account's subscription as the server sees it. The server's default is {@link UnpaidBilling};
 * {@link MapServer#setBilling} swaps in another one.
 */
public interface Billing {

	/**
	 * The auth level that an opened session reports for this account (third field of RSSE):
	 * 0 not subscribed, 1 "Monthly", 2 "Monthly TBT"; 3 and 4 are levels 1 and 2 that are no
	 * longer valid, 18 is level 0 not valid.
	 */
	int authLevel(String account);

	/**
	 * An RQPV order for this account: action 1 subscribe, 2 change a valid subscription, 3 renew
	 * one that is no longer valid; plan "Monthly" or "Monthly TBT". True when it is accepted.
	 */
	boolean order(String account, int action, String plan);
}
