/*
 * Checks latLonToUtm, which takes longitude before latitude, against reference coordinates to
 * within one metre. It returns 0 and fills easting, northing, zone and a hemisphere flag that is 1
 * for north and 0 for south. The round trip stores degrees times a million in a GeoPoint, projects
 * it in place and converts it back to within 10 of where it started.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Reference values: WGS84 UTM from the Krueger series (independent of the code's series). */
public class GeoMathTest {

	@Test
	public void projectsKnownPointsWithZoneAndHemisphere() {
		long[] madrid = new long[4];
		assertEquals(0, GeoMath.latLonToUtm(-3.7038, 40.4168, madrid, 0));
		assertEquals(440290.5, madrid[0], 1.0);
		assertEquals(4474257.4, madrid[1], 1.0);
		assertEquals(30, madrid[2]);
		assertEquals(1, madrid[3]);

		long[] sydney = new long[4];
		assertEquals(0, GeoMath.latLonToUtm(151.2153, -33.8568, sydney, 0));
		assertEquals(334900.6, sydney[0], 1.0);
		assertEquals(6252288.8, sydney[1], 1.0);
		assertEquals(56, sydney[2]);
		assertEquals(0, sydney[3]);
	}

	@Test
	public void southernPointRoundTripsBetweenDegreesAndUtm() {
		GeoPoint p = new GeoPoint(151215300, -33856800, (byte) 1, true);
		GeoMath.toProjected(p);
		assertEquals(334900.6, p.lon, 1.0);
		assertEquals(6252288.8, p.lat, 1.0);
		assertEquals(56, p.getZone());
		assertFalse(p.isNorth());

		GeoMath.toGeographic(p);
		assertEquals(151215300, p.lon, 10);
		assertEquals(-33856800, p.lat, 10);
	}
}
