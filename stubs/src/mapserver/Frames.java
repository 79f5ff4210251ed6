/*
 * Stand-in for the map server that the client talks to; this file converts points between the
 * server's frame (UTM zone 36 north, WGS84) and the grid in which the client's GPS code writes its
 * positions (zone flag 1: a transverse Mercator on the Clarke 1880 ellipsoid after a Molodensky
 * datum shift, false easting 170251.5555, as GpsTracker computes it).
 */
package mapserver;

final class Frames {

	/** The zone flag the client's GPS code gives its own grid. */
	static final int CLIENT_GRID = 1;

	private static final double WGS_A = 6378137.0, WGS_F = 1 / 298.257223563;

	/** A point of the zone into the server's frame; points of zones it doesn't know stay as they are. */
	static int[] toServer(int e, int n, int zone) {
		if (zone != CLIENT_GRID) {
			return new int[] { e, n };
		}
		double[] ll = invert(CLIENT_GRID, e, n);
		double[] u = forward(MapData.ZONE, ll[0], ll[1]);
		return new int[] { (int) Math.round(u[0]), (int) Math.round(u[1]) };
	}

	/** A point of the server's frame into the zone. */
	static int[] fromServer(int e, int n, int zone) {
		if (zone != CLIENT_GRID) {
			return new int[] { e, n };
		}
		double[] ll = invert(MapData.ZONE, e, n);
		double[] g = forward(CLIENT_GRID, ll[0], ll[1]);
		return new int[] { (int) Math.round(g[0]), (int) Math.round(g[1]) };
	}

	/** WGS84 latitude/longitude (degrees) to easting/northing of the zone. */
	static double[] forward(int zone, double lat, double lon) {
		return zone == CLIENT_GRID ? clientGrid(lat, lon) : utm(lat, lon, zone);
	}

	/** Easting/northing back to latitude/longitude, by Newton's method on forward(). */
	private static double[] invert(int zone, double e, double n) {
		double lat = 31.8, lon = 35.0;
		for (int i = 0; i < 20; i++) {
			double[] p = forward(zone, lat, lon), pl = forward(zone, lat + 1e-5, lon), po = forward(zone, lat, lon + 1e-5);
			double a = (pl[0] - p[0]) / 1e-5, b = (po[0] - p[0]) / 1e-5, c = (pl[1] - p[1]) / 1e-5, d = (po[1] - p[1]) / 1e-5;
			double de = e - p[0], dn = n - p[1], det = a * d - b * c;
			lat += (d * de - b * dn) / det;
			lon += (a * dn - c * de) / det;
			if (Math.abs(de) + Math.abs(dn) < 0.01) {
				break;
			}
		}
		return new double[] { lat, lon };
	}

	private static double[] utm(double latDeg, double lonDeg, int zone) {
		double k0 = 0.9996, e2 = WGS_F * (2 - WGS_F), ep2 = e2 / (1 - e2);
		double lat = Math.toRadians(latDeg), lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		double nu = WGS_A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
		double t = Math.tan(lat) * Math.tan(lat), c = ep2 * Math.cos(lat) * Math.cos(lat);
		double a = Math.cos(lat) * (Math.toRadians(lonDeg) - lon0);
		double m = WGS_A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * lat
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * lat)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * lat) - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * lat));
		double east = k0 * nu * (a + (1 - t + c) * a * a * a / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
		double north = k0 * (m + nu * Math.tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
		return new double[] { east, north };
	}

	/** The client's GPS grid: the same datum shift and projection as its GPS code. */
	private static double[] clientGrid(double latDeg, double lonDeg) {
		double da = -163.789, df = -5.4739085e-05, dx = -235.0, dy = -85.0, dz = 264.0, h = 100.0;
		double arcsec = 4.848136737083498e-06;
		double phi = Math.toRadians(latDeg), lambda = Math.toRadians(lonDeg);
		double sin = Math.sin(phi), cos = Math.cos(phi), esq = 2 * WGS_F - WGS_F * WGS_F;
		double nn = WGS_A / Math.sqrt(1 - esq * sin * sin);
		double mm = WGS_A * (1 - esq) / Math.pow(1 - esq * sin * sin, 1.5);
		double b = WGS_A * (1 - WGS_F);
		double dphi = (-dx * sin * Math.cos(lambda) - dy * sin * Math.sin(lambda) + dz * cos + da * (nn * esq * sin * cos) / WGS_A
				+ df * (mm * WGS_A / b + nn * b / WGS_A) * sin * cos) / ((mm + h) * arcsec);
		double dlambda = (-dx * Math.sin(lambda) + dy * Math.cos(lambda)) / ((nn + h) * cos * arcsec);
		phi -= Math.PI * dphi / 648000.0;
		lambda -= Math.PI * dlambda / 648000.0;
		// Transverse Mercator on the shifted ellipsoid, scale 1, origin 35.2120 E.
		double f = WGS_F - df, a = WGS_A - da, e2 = 2 * f - f * f;
		sin = Math.sin(phi);
		cos = Math.cos(phi);
		double nu = a / Math.sqrt(1 - e2 * sin * sin);
		double m = a * (1 - e2) * ((1 + e2 * (3.0 / 4 + e2 * (45.0 / 64 + e2 * 175.0 / 256))) * phi
				- e2 * (3.0 / 4 + e2 * (15.0 / 16 + e2 * 525.0 / 512)) / 2 * Math.sin(2 * phi)
				+ e2 * e2 * (15.0 / 64 + e2 * 105.0 / 256) / 4 * Math.sin(4 * phi) - e2 * e2 * e2 * 35.0 / 3072 * Math.sin(6 * phi));
		double l = cos * (lambda - 0.6145667422494886), l2 = l * l, t2 = (sin / cos) * (sin / cos);
		double c = e2 * cos * cos / (1 - e2);
		double east = nu * l * (1 + l2 * (1 - t2 + c) / 6 + l2 * l2 * (5 - 18 * t2 + 14 * c + t2 * t2 - 58 * t2 * c) / 120) + 170251.5555;
		double north = m + l2 * (sin / cos) * nu * (1 + l2 * (5 - t2 + 9 * c + 4 * c * c) / 12
				+ l2 * l2 * (61 - 58 * t2 + 270 * c + t2 * t2 - 330 * t2 * c) / 360) / 2;
		return new double[] { east, north - 3512128.0 + 1126867.909 };
	}
}
