/*
 * Converts between geographic degrees and a Transverse Mercator grid of easting, northing, zone
 * and hemisphere. latLonToUtm projects degrees on the base ellipsoid, and utmToLatLon runs the
 * inverse series around an iterated footprint latitude; toGeographic and toProjected wrap these to
 * rewrite a GeoPoint in place, which keeps its two coordinates as integers in lat and lon.
 * datumToUtm first moves a point with applyDatumShift, then projects it with toUtmZone on a second
 * ellipsoid with a fixed grid origin. All trigonometry works in radians, converted from and back
 * to degrees at each end.
 */
package unnamed;

public final class GeoMath {
    private static double EARTH_RADIUS = 6.378137E06;
    private static double ARC_SECOND = 4.848136737083498e-06;
    private static double FLATTENING = 0.003352810664747;

    /**
     * Fills coordinates with rounded easting, northing, zone and a hemisphere flag (1 for latitude
     * zero or above, 0 below) and returns 0; it returns -1 and leaves the array untouched when
     * easting or northing comes out negative. The array needs at least four slots.
     */
    public static int latLonToUtm(double longitude, double latitude, long[] coordinates, int zone) {
        double k0 = 0.9996;
        double latRad = latitude / 180.0 * Math.PI;
        double lonRad = longitude / 180.0 * Math.PI;
        double sinLatitude = Math.sin(latRad);
        double cosLatitude = Math.cos(latRad);
        double lonDegrees = lonRad / Math.PI * 180.0;
        int zoneNumber;
        // Zone 0 asks for the zone from longitude in 6-degree bands: longitude 9.0 gives (189 / 6)
        // + 1 = 32.5, cast to 32.
        if (zone == 0) {
            zoneNumber = (int) ((lonDegrees + 180.0) / 6.0 + 1.0);
        } else {
            zoneNumber = zone;
        }
        // The central meridian lies in the middle of the zone: zone 32 gives 3 + 31 * 6 - 180 = 9
        // degrees, then radians.
        double centralMeridian = (3.0 + (zoneNumber - 1.0) * 6.0 - 180.0) / 180.0 * Math.PI;
        double flattening = FLATTENING - 0.0;
        // The 0.9996 scale factor is folded into the radius, so n and m below are already scaled.
        double scaledRadius = (EARTH_RADIUS - 0.0) * k0;
        double eSquared = 2.0 * flattening - flattening * flattening;
        double n = scaledRadius / Math.sqrt(1.0 - eSquared * sinLatitude * sinLatitude);
        // m is the meridian arc length from the equator to latRad, a series in powers of eSquared.
        double m = scaledRadius * (1.0 - eSquared) * ((1.0 + eSquared * (0.75 + eSquared * (0.703125 + eSquared * 175.0 / 256.0))) * latRad - eSquared * (0.75 + eSquared * (0.9375 + eSquared * 525.0 / 512.0)) / 2.0 * Math.sin(2.0 * latRad) + eSquared * eSquared * (0.234375 + eSquared * 105.0 / 256.0) / 4.0 * Math.sin(4.0 * latRad) - eSquared * eSquared * eSquared * 35.0 / 3072.0 * Math.sin(6.0 * latRad));
        double a = cosLatitude * (lonRad - centralMeridian);
        double a2 = a * a;
        double a4 = a2 * a2;
        double tanLatitude = sinLatitude / cosLatitude;
        double t = tanLatitude * tanLatitude;
        double temp = eSquared * cosLatitude * cosLatitude / (1.0 - eSquared);
        double temp2 = a2 * (5.0 - t + 9.0 * temp + 4.0 * temp * temp) / 12.0;
        double temp3 = a4 * (61.0 - 58.0 * t + 270.0 * temp + t * t - 330.0 * t * temp) / 360.0;
        double easting = n * a * (1.0 + a2 * (1.0 - t + temp) / 6.0 + a4 * (5.0 - 18.0 * t + 14.0 * temp + t * t - 58.0 * t * temp) / 120.0) + 500000.0;
        double northing;
        // South of the equator m is negative; adding 10,000,000 m keeps the northing positive as a
        // false northing.
        if ((northing = m + a2 * tanLatitude * n * (1.0 + temp2 + temp3) / 2.0) < 0.0) {
            northing += 1.0E7;
        }
        if (easting >= 0.0 && northing >= 0.0) {
            // Adding 0.5 before the int cast rounds to the nearest metre, since both values are
            // non-negative here.
            coordinates[0] = (int) (easting + 0.5);
            coordinates[1] = (int) (northing + 0.5);
            coordinates[2] = zoneNumber;
            if (latitude < 0.0) {
                coordinates[3] = 0;
            } else {
                coordinates[3] = 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Reads lon as easting, lat as northing and the zone from point. Returns latitude then longitude
     * in degrees, the reverse of latLonToUtm's argument order.
     */
    public static double[] utmToLatLon(GeoPoint point) {
        double latitude = 0.0;

        byte zone = point.getZone();
        double k0 = 0.9996;

        double centralMeridian = (3.0 + (zone - 1.0) * 6.0 - 180.0) / 180.0 * Math.PI;

        double flattening = FLATTENING - 0.0;
        double scaledRadius = (EARTH_RADIUS - 0.0) * k0;
        double eSquared = 2.0 * flattening - flattening * flattening;

        double radiusFactor = scaledRadius * (1.0 - eSquared);
        double e1 = 1.0 + eSquared * (0.75 + eSquared * (0.703125 + eSquared * 175.0 / 256.0));
        double e2 = eSquared * (0.75 + eSquared * (0.9375 + eSquared * 525.0 / 512.0)) / 2.0;
        double e3 = eSquared * eSquared * (0.234375 + eSquared * 105.0 / 256.0) / 4.0;
        double e4 = eSquared * eSquared * eSquared * 35.0 / 3072.0;
        // latitude is still 0 here, so every term is zero and value is 0.
        double value = radiusFactor * (e1 * latitude - e2 * Math.sin(latitude) + e3 * Math.sin(latitude) - e4 * Math.sin(latitude));
        // For southern points the 10,000,000 false northing is removed; a negative result is then
        // made positive.
        double northing = point.lat - (point.isNorth() ? 0.0 : 1.0E7);
        if (northing < 0.0) {
            northing *= -1.0;
        }
        // mu is a first estimate of the footprint latitude in radians: the northing divided by the
        // leading coefficient of the arc-length series.
        double mu = (northing + value - 0.0) / (e1 * radiusFactor);
        double m = mu;
        // Iterative refinement of the footprint latitude.
        for (int iteration = 1; iteration <= 8; ++iteration) {
            // Eight fixed passes of m = mu + corrections(m) / e1, with no convergence test.
            m = mu + (e2 * Math.sin(2.0 * m) - e3 * Math.sin(4.0 * m) + e4 * Math.sin(6.0 * m)) / e1;
        }
        double cm = Math.cos(m);
        double sm = Math.sin(m);
        double ep2 = eSquared * cm * cm / (1.0 - eSquared);
        double tan = sm / cm;
        // x is the distance from the central meridian, with the 500,000 false easting removed,
        // divided by the prime-vertical radius at m.
        double x = (point.lon - 500000.0) / (scaledRadius / Math.sqrt(1.0 - eSquared * sm * sm));
        double tan2 = tan * tan;
        latitude = m - tan * (1.0 + ep2) * (x * x / 2.0 - x * x * x * x * (5.0 + 3.0 * tan2 + ep2 - 9.0 * ep2 * tan2) / 24.0);
        double longitude = (x - x * x * x * (1.0 + 2.0 * tan2 + ep2) / 6.0 + x * x * x * x * x * (5.0 + 28.0 * tan2 + 24.0 * tan2 * tan2) / 120.0) / cm + centralMeridian;
        // Latitude is computed as a positive distance from the equator, so the hemisphere flag
        // sets its sign.
        if (!point.isNorth()) {
            latitude *= -1.0;
        }
        double[] coordinates = new double[2];
        coordinates[0] = (latitude / Math.PI * 180.0);
        coordinates[1] = (longitude / Math.PI * 180.0);
        return coordinates;
    }

    /**
     * Overwrites point in place: lat becomes latitude and lon becomes longitude in millionths of a
     * degree, truncated toward zero, so 9.1234567 becomes 9123456. The zone is set to 1.
     */
    public static void toGeographic(GeoPoint point) {
        double[] coordinates = utmToLatLon(point);
        point.lat = (int) (coordinates[0] * 1000000.0);
        point.lon = (int) (coordinates[1] * 1000000.0);
        point.setZone((byte) 1);
    }

    /**
     * Reads lon as longitude and lat as latitude in millionths of a degree. If latLonToUtm returns
     * -1, the array keeps its zero defaults, so lon, lat and zone all become 0.
     */
    public static void toProjected(GeoPoint point) {
        long[] coordinates = new long[4];
        latLonToUtm(((double) point.lon) / 1000000.0, ((double) point.lat) / 1000000.0, coordinates, 0);
        point.lon = (int) coordinates[0];
        point.lat = (int) coordinates[1];
        point.setZone((byte) coordinates[2]);
        point.setNorth(coordinates[3] == 1);
    }

    /**
     * Returns 1 on success and 0 on failure, unlike latLonToUtm's 0 and -1; the zone written to
     * coordinates[2] is always 1.
     */
    public static int datumToUtm(double longitude, double latitude, long[] coordinates) {
        double[] shifted = applyDatumShift(longitude, latitude);
        return toUtmZone(shifted[0], shifted[1], coordinates, 1);
    }

    // Abridged Molodensky datum shift; returns longitude and latitude in degrees.
    private static double[] applyDatumShift(double longitude, double latitude) {
        double latRad = latitude / 180.0 * Math.PI;
        double lonRad = longitude / 180.0 * Math.PI;
        // The shift assumes a fixed height of 100 m and fixed differences in semi-major axis (da),
        // flattening (df) and origin (dx, dy, dz).
        double h = 100.0;
        double da = -163.789;
        double df = -5.4739085E-5;
        double dx = -235.0;
        double dy = -85.0;
        double dz = 264.0;

        double sinLatitude = Math.sin(latRad);
        double cosLatitude = Math.cos(latRad);
        double sinLongitude = Math.sin(lonRad);
        double cosLongitude = Math.cos(lonRad);
        double eSquared = 2.0 * FLATTENING - FLATTENING * FLATTENING;
        // N and M are the prime-vertical and meridian radii of curvature; a2 is the semi-minor
        // axis.
        double N = EARTH_RADIUS / Math.sqrt(1.0 - eSquared * sinLatitude * sinLatitude);
        double M = EARTH_RADIUS * (1.0 - eSquared) / Math.sqrt((1.0 - eSquared * sinLatitude * sinLatitude) * (1.0 - eSquared * sinLatitude * sinLatitude) * (1.0 - eSquared * sinLatitude * sinLatitude));
        double a2 = EARTH_RADIUS * (1.0 - FLATTENING);

        // Both changes come out in arc seconds, because the divisor includes ARC_SECOND, the size
        // of one arc second in radians.
        double latitudeChange = (-dx * sinLatitude * cosLongitude - dy * sinLatitude * sinLongitude + dz * cosLatitude + da * (N * eSquared * sinLatitude * cosLatitude) / EARTH_RADIUS + df * (M * EARTH_RADIUS / a2 + N * a2 / EARTH_RADIUS) * sinLatitude * cosLatitude) / ((M + h) * ARC_SECOND);
        double longitudeChange = (-dx * sinLongitude + dy * cosLongitude) / ((N + h) * cosLatitude * ARC_SECOND);
        // Arc seconds are turned back to radians with PI / 648000 (180 * 3600 seconds per PI) and
        // subtracted from the input before converting to degrees; the array holds longitude first,
        // then latitude.
        double[] shift = new double[]{(lonRad - Math.PI * (longitudeChange / 648000.0)) / Math.PI * 180.0, (latRad - Math.PI * (latitudeChange / 648000.0)) / Math.PI * 180.0};
        return shift;
    }

    // Transverse Mercator on the shifted ellipsoid with a fixed central meridian and false origin.
    private static int toUtmZone(double longitude, double latitude, long[] coordinates, int zone) {
        double latRad = latitude / 180.0 * Math.PI;
        double lonRad = longitude / 180.0 * Math.PI;
        double sinLatitude = Math.sin(latRad);
        double cosLatitude = Math.cos(latRad);
        double da = -163.789;
        double df = -5.4739085E-5;
        // The central meridian is fixed in radians, so the zone argument only labels the result
        // and does not move the grid.
        double centralMeridian = 0.6145667422494886;
        // The ellipsoid here is the base one with df and da subtracted, and its scale factor is
        // 1.0 instead of 0.9996.
        double flattening = FLATTENING - df;
        double radius = (EARTH_RADIUS - da) * 1.0;
        double eSquared = 2.0 * flattening - flattening * flattening;
        double n = radius / Math.sqrt(1.0 - eSquared * sinLatitude * sinLatitude);
        double m = radius * (1.0 - eSquared) * ((1.0 + eSquared * (0.75 + eSquared * (0.703125 + eSquared * 175.0 / 256.0))) * latRad - eSquared * (0.75 + eSquared * (0.9375 + eSquared * 525.0 / 512.0)) / 2.0 * Math.sin(2.0 * latRad) + eSquared * eSquared * (0.234375 + eSquared * 105.0 / 256.0) / 4.0 * Math.sin(4.0 * latRad) - eSquared * eSquared * eSquared * 35.0 / 3072.0 * Math.sin(6.0 * latRad));
        double a = cosLatitude * (lonRad - centralMeridian);
        double a2 = a * a;
        double a4 = a2 * a2;
        double tanLatitude = sinLatitude / cosLatitude;
        double t = tanLatitude * tanLatitude;
        double temp = eSquared * cosLatitude * cosLatitude / (1.0 - eSquared);
        double temp2 = a2 * (5.0 - t + 9.0 * temp + 4.0 * temp * temp) / 12.0;
        double temp3 = a4 * (61.0 - 58.0 * t + 270.0 * temp + t * t - 330.0 * t * temp) / 360.0;
        // A fixed false easting is used here instead of the 500,000 used by latLonToUtm.
        double easting = n * a * (1.0 + a2 * (1.0 - t + temp) / 6.0 + a4 * (5.0 - 18.0 * t + 14.0 * temp + t * t - 58.0 * t * temp) / 120.0) + 170251.5555;
        double northing;
        double value;
        if ((value = m + a2 * tanLatitude * n * (1.0 + temp2 + temp3) / 2.0) < 0.0) {
            value += 1.0E7;
        }
        // The northing is moved by two fixed offsets after the southern correction.
        northing = value - 3.512128E06 + 1.126867909E06;
        if (easting >= 0.0 && northing >= 0.0) {
            // Rounds to the nearest metre as in latLonToUtm, but stores long values without an int
            // cast.
            coordinates[0] = (long) (easting + 0.5);
            coordinates[1] = (long) (northing + 0.5);
            coordinates[2] = zone;
            if (latitude < 0.0) {
                coordinates[3] = 0;
            } else {
                coordinates[3] = 1;
            }
            return 1;
        }
        return 0;
    }
}
