/*
 * Stand-in for the JSR-179 Location API (javax.microedition.location), a phone's own GPS, which
 * no registry serves: only the members the project calls. Its one provider drives the route in
 * stubs/data/location-route.txt and reports a position once a second (RouteLocationProvider).
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's provider: the position goes round the route file's loop at its speed, measured
 * from the moment the provider was made, and a listener gets it every interval seconds.
 */
final class RouteLocationProvider extends LocationProvider implements Runnable {

	/** Where the build puts stubs/data on the classpath. */
	private static final String ROUTE = "/mapserver/location-route.txt";

	private static RouteLocationProvider instance;

	private final double[][] points;
	private final double[] lengths;
	private final double loop;
	private final float speed;
	private final float altitude;
	private final long startTime = System.currentTimeMillis();

	private LocationListener listener;
	private int interval;
	private Thread worker;

	static synchronized RouteLocationProvider getInstance() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	private static RouteLocationProvider load() {
		InputStream in = RouteLocationProvider.class.getResourceAsStream(ROUTE);
		if (in == null) {
			return null;
		}
		List<double[]> points = new ArrayList<double[]>();
		float speed = 10;
		float altitude = Float.NaN;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				if (parts[0].equals("speed")) {
					speed = Float.parseFloat(parts[1]);
				} else if (parts[0].equals("altitude")) {
					altitude = Float.parseFloat(parts[1]);
				} else {
					points.add(new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) });
				}
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		if (points.isEmpty()) {
			return null;
		}
		return new RouteLocationProvider(points.toArray(new double[points.size()][]), speed, altitude);
	}

	private RouteLocationProvider(double[][] points, float speed, float altitude) {
		this.points = points;
		this.speed = speed;
		this.altitude = altitude;
		this.lengths = new double[points.length];
		double sum = 0;
		for (int i = 0; i < points.length; i++) {
			lengths[i] = metres(points[i], points[(i + 1) % points.length]);
			sum += lengths[i];
		}
		this.loop = sum;
	}

	public int getState() {
		return AVAILABLE;
	}

	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		this.interval = interval < 0 ? 1 : interval;
		if (listener != null && this.interval > 0 && worker == null) {
			worker = new Thread(this, "location stand-in");
			worker.setDaemon(true);
			worker.start();
		}
		notifyAll();
	}

	public void run() {
		while (true) {
			LocationListener target;
			synchronized (this) {
				if (listener == null || interval <= 0) {
					worker = null;
					return;
				}
				target = listener;
			}
			target.locationUpdated(this, current());
			synchronized (this) {
				try {
					wait(interval * 1000L);
				} catch (InterruptedException e) {
					worker = null;
					return;
				}
			}
		}
	}

	/** The position on the loop now, with the speed and the course of the leg it is on. */
	private Location current() {
		long now = System.currentTimeMillis();
		if (loop <= 0) {
			return new Location(new QualifiedCoordinates(points[0][0], points[0][1], altitude), 0f, Float.NaN, now);
		}
		double along = (speed * (now - startTime) / 1000.0) % loop;
		int i = 0;
		while (i < points.length - 1 && along > lengths[i]) {
			along -= lengths[i];
			i++;
		}
		double[] from = points[i];
		double[] to = points[(i + 1) % points.length];
		double share = lengths[i] > 0 ? along / lengths[i] : 0;
		double lat = from[0] + (to[0] - from[0]) * share;
		double lon = from[1] + (to[1] - from[1]) * share;
		return new Location(new QualifiedCoordinates(lat, lon, altitude), speed, course(from, to), now);
	}

	/** Metres between two points, flat-earth over the short legs of a route. */
	private static double metres(double[] a, double[] b) {
		double dy = (b[0] - a[0]) * 111320.0;
		double dx = (b[1] - a[1]) * 111320.0 * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Degrees clockwise from north. */
	private static float course(double[] a, double[] b) {
		double dy = b[0] - a[0];
		double dx = (b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		double deg = Math.toDegrees(Math.atan2(dx, dy));
		return (float) (deg < 0 ? deg + 360 : deg);
	}
}
