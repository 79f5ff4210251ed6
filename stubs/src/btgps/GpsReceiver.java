/*
 * Stand-in for a Bluetooth GPS receiver, which both MIDlets read their position from: an emulated
 * Bluetooth device named "Stand-in GPS" on bluecove's emulated stack, in this JVM. It serves
 * RFCOMM channel 1 (btspp://0B1000000063:1) and sends NMEA 0183 text once a second: GGA, RMC, GSA
 * and GSV sentences. The position they carry moves round the route in
 * stubs/data/gps-receiver.properties at the speed given there, from the first point on, starting
 * when the first client connects.
 *
 *   java ... btgps.GpsReceiver [MicroEmulator arguments]   the receiver, then MicroEmulator
 *   GpsReceiver.start(kmh) in a test                        the receiver alone (kmh <= 0: the file's)
 *
 * Start it before anything else in the JVM uses Bluetooth. It switches the JVM to the emulated stack
 * and reads the stack's settings, and it gives the receiver a stack of its own. Every other thread
 * shares one stack: the phone's.
 */
package btgps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public final class GpsReceiver implements Runnable {

	/** Where the build puts stubs/data on the classpath. */
	private static final String SETTINGS = "/mapserver/gps-receiver.properties";

	/** The address of emulated device 99, which the settings name. */
	public static final String URL = "btspp://0B1000000063:1";

	private final double[][] points;
	private final double[] legs;
	private double loop;
	private final double speed;
	/** When the first client connected: the position sets off from the route's first point then. */
	private volatile long startTime;
	private StreamConnectionNotifier server;
	private volatile OutputStream client;
	private final StringBuffer extra = new StringBuffer();

	private GpsReceiver(double[][] points, double speed) {
		this.points = points;
		this.speed = speed;
		legs = new double[points.length];
		for (int i = 0; i < points.length; i++) {
			legs[i] = metres(points[i], points[(i + 1) % points.length]);
			loop += legs[i];
		}
	}

	/** The receiver, then MicroEmulator with args (by default the large phone and locatioNet's JAD). */
	public static void main(String[] args) throws Exception {
		start(0);
		org.microemu.app.Main.main(args.length > 0 ? args
				: new String[] { "--device", "org/microemu/device/large/device.xml", "target/locatioNet.jad" });
	}

	/** Starts the receiver at kmh (the file's speed when kmh <= 0), ready to be found and connected to. */
	public static synchronized GpsReceiver start(double kmh) throws Exception {
		Properties settings = new Properties();
		InputStream in = GpsReceiver.class.getResourceAsStream(SETTINGS);
		settings.load(in);
		in.close();
		String[] route = settings.getProperty("route").split(";");
		double[][] points = new double[route.length][];
		for (int i = 0; i < route.length; i++) {
			String[] p = route[i].trim().split("\\s+");
			points[i] = new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
		}
		GpsReceiver receiver = new GpsReceiver(points,
				(kmh > 0 ? kmh : Double.parseDouble(settings.getProperty("speed"))) / 3.6);

		System.setProperty("bluecove.stack", "emulator");
		// port 0: the emulator's device manager runs in this JVM, no RMI server
		System.setProperty("bluecove.emu.rmiRegistryPort", "0");
		System.setProperty("bluecove.emulator.properties", SETTINGS);
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());

		Thread t = new Thread(receiver, "GPS receiver stand-in");
		t.setDaemon(true);
		synchronized (receiver) {
			t.start();
			receiver.wait(10000);
		}
		if (receiver.server == null) {
			throw new IOException("the GPS receiver stand-in did not start");
		}
		return receiver;
	}

	/** Serves one client at a time: accepts it, then talks to it until it goes away. */
	public void run() {
		try {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			BlueCoveImpl.setConfigProperty("bluecove.deviceID", "99");
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + new UUID(0x1101) + ";name=NMEA");
			synchronized (this) {
				server = notifier;
				notifyAll();
			}
			while (true) {
				StreamConnection c = server.acceptAndOpen();
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				}
				client = c.openOutputStream();
				try {
					while (true) {
						String text;
						synchronized (extra) {
							text = extra + sentences(System.currentTimeMillis());
							extra.setLength(0);
						}
						client.write(text.getBytes("US-ASCII"));
						client.flush();
						Thread.sleep(1000);
					}
				} catch (IOException gone) {
					client = null;
					c.close();
				}
			}
		} catch (Exception e) {
			System.out.println("GPS receiver stand-in: " + e);
		}
	}

	/** Sends line (and CR LF) as it is, ahead of the next second's sentences. */
	public void send(String line) {
		synchronized (extra) {
			extra.append(line).append("\r\n");
		}
	}

	/** Latitude, longitude (WGS84 degrees) and course (degrees from north) at this time. */
	public double[] position(long time) {
		double along = startTime == 0 ? 0 : speed * (time - startTime) / 1000.0 % loop;
		int i = 0;
		while (along > legs[i]) {
			along -= legs[i++];
		}
		double[] a = points[i], b = points[(i + 1) % points.length];
		double share = legs[i] > 0 ? along / legs[i] : 0;
		double dy = b[0] - a[0], dx = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
		double course = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
		return new double[] { a[0] + (b[0] - a[0]) * share, a[1] + (b[1] - a[1]) * share, course };
	}

	/** One second's sentences. */
	String sentences(long time) {
		double[] p = position(time);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(time);
		String clock = String.format("%02d%02d%02d.00", utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE),
				utc.get(Calendar.SECOND));
		String date = String.format("%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.MONTH) + 1,
				utc.get(Calendar.YEAR) % 100);
		String lat = angle(p[0], 2) + (p[0] < 0 ? ",S" : ",N");
		String lon = angle(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
		String knots = String.format(Locale.US, "%.1f", speed * 3.6 / 1.852);
		String course = String.format(Locale.US, "%.1f", p[2]);
		return nmea("GPGGA," + clock + "," + lat + "," + lon + ",1,08,0.9,20.0,M,18.0,M,,")
				+ nmea("GPRMC," + clock + ",A," + lat + "," + lon + "," + knots + "," + course + "," + date + ",,,A")
				+ nmea("GPGSA,A,3,04,05,09,12,17,24,25,29,,,,,1.6,0.9,1.3")
				+ nmea("GPGSV,2,1,08,04,63,045,44,05,41,110,42,09,27,300,40,12,15,200,37")
				+ nmea("GPGSV,2,2,08,17,70,160,45,24,33,250,41,25,12,080,36,29,48,340,43");
	}

	/** "$body*hh" and CR LF; hh is the XOR of the body's characters. */
	static String nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return String.format("$%s*%02X\r\n", body, sum);
	}

	/** Degrees as NMEA's d..dmm.mmmm, with the degrees in width digits. */
	private static String angle(double degrees, int width) {
		long tenThousandths = Math.round(Math.abs(degrees) * 600000);
		long minutes = tenThousandths % 600000;
		return String.format("%0" + width + "d%02d.%04d", tenThousandths / 600000, minutes / 10000, minutes % 10000);
	}

	/** Metres between two points, flat-earth over the short legs of a route. */
	private static double metres(double[] a, double[] b) {
		double dy = (b[0] - a[0]) * 111320.0;
		double dx = (b[1] - a[1]) * 111320.0 * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}
}
