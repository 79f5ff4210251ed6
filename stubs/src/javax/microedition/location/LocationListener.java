/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), a phone's own GPS, which
 * no registry serves: only the members the project calls. Its one provider drives the route in
 * stubs/data/location-route.txt and reports a position once a second (RouteLocationProvider).
 */
package javax.microedition.location;

public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
