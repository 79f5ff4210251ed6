/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), a phone's own GPS, which
 * no registry serves: only the members the project calls. Its one provider drives the route in
 * stubs/data/location-route.txt and reports a position once a second (RouteLocationProvider).
 */
package javax.microedition.location;

/** A point in WGS84 degrees, altitude in metres (NaN when unknown). */
public class Coordinates {

	private final double latitude;
	private final double longitude;
	private final float altitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
