/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), a phone's own GPS, which
 * no registry serves: only the members the project calls. Its one provider drives the route in
 * stubs/data/location-route.txt and reports a position once a second (RouteLocationProvider).
 */
package javax.microedition.location;

/** One position report: coordinates, speed in m/s and course in degrees (NaN when unknown). */
public class Location {

	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	/** Milliseconds since 1970 (UTC) when the position was measured. */
	public long getTimestamp() {
		return timestamp;
	}
}
