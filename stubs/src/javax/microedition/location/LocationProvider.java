/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), a phone's own GPS, which
 * no registry serves: only the members the project calls. Its one provider drives the route in
 * stubs/data/location-route.txt and reports a position once a second (RouteLocationProvider).
 */
package javax.microedition.location;

public abstract class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	protected LocationProvider() {
	}

	/** The route provider, or null when its route file is missing (no provider). */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return RouteLocationProvider.getInstance();
	}

	public abstract int getState();

	/**
	 * Reports to listener every interval seconds (-1: the provider's default, 1 s; 0: states
	 * only). A null listener stops the reports. timeout and maxAge are not used.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);
}
