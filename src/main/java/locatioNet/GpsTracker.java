/*
 * Tracks a position on a worker thread, either from $GPRMC sentences read over a stream connection
 * (or a bundled resource when simulating) or, when active in mode 4, by stepping along the map
 * view's points. On the read path, readFix opens the link through connect and openStream, and
 * readSentence assembles one sentence in charBuffer with parseSentence, findPrefix and
 * findLineEnd. parseFix hands it to NmeaParser and setState reports the state to the screen, and
 * computeFix turns the text into a grid point through shiftDatum and latLonToGrid. run then sends
 * recentring requests to the navigation manager through sendHeadingCorrection or sendNextTarget.
 * start must run before anything is read, stop ends the loop, and close releases the stream so the
 * next pass reconnects.
 */
package locatioNet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;

// GPS tracking: reads $GPRMC fixes from a stream or simulates movement along a route
public final class GpsTracker implements Runnable {
	/**
	 * Passed to Connector.open in read mode; when null, openStream never succeeds.
	 */
	public String connectionUrl;
	StreamConnection connection;
	private InputStream input;
	private InputStreamReader reader;
	private Thread workerThread;
	/**
	 * Written by stop from another thread and checked once per pass of run.
	 */
	private volatile boolean stopRequested;
	private boolean simulate;
	/**
	 * Holds one $GPRMC line without its carriage return; readSentence empties it before each read.
	 */
	private String sentence = new String();
	public GpsFix fix;
	/**
	 * Current grid point, written by computeFix when reading and by advanceAlongRoute when
	 * simulating.
	 */
	public MapPoint position;
	/**
	 * Point at the last request; sendHeadingCorrection measures movement against it.
	 */
	private MapPoint lastSentPosition;
	private double speedMps;
	private double headingRad;
	private double latitude;
	private double longitude;
	/**
	 * Receives easting, northing, scale and hemisphere flag from latLonToGrid.
	 */
	private long[] gridBuffer;
	/**
	 * Offset in charBuffer where the found $GPRMC begins; it carries over partial reads, so the
	 * search resumes there.
	 */
	private int lineStart;
	private int lineLength;
	private boolean sentenceDone = false;
	/**
	 * Partial sentences accumulate here across reads until a carriage return arrives.
	 */
	private char[] charBuffer = new char[2000];
	private int bufferOffset = 0;
	private int bytesAvailable;
	private int bytesRead;
	private int parseResult;
	/**
	 * Value of fix.valid before the last parse, so setState can report a change in validity even
	 * when the state number is unchanged.
	 */
	private boolean wasValid = false;
	/**
	 * Starts true so that the first setState call notifies the screen.
	 */
	private boolean stateChanged = true;
	/**
	 * Grid units of movement needed before a new centre is requested; refreshed from the first
	 * square's metersPerPixel.
	 */
	public float threshold;
	/**
	 * 0 when no sentence arrived or the link closed, 1 when fix.valid is set, 2 otherwise.
	 */
	public int state;
	// Set by the screens' threads and polled by run(), which in mode 3 loops without a pause.
	public volatile int mode;
	public int previousMode;
	/**
	 * Result of NmeaParser.parse, or -1 on parse errors and read failures; only 0 counts as a
	 * usable sentence in readFix.
	 */
	private int quality;
	public boolean active;
	public MapPoint[] route;
	/**
	 * Index into the map view's points of the point being approached.
	 */
	public int routeIndex = 0;
	public boolean readDone = false;
	/**
	 * Static, kept in 0..45 by changeSimulatedSpeed; with a one second delay it equals the step in
	 * grid units per pass.
	 */
	private static int speedLevel;
	/**
	 * Counters reset by start: [0] usable sentences, [1] unusable sentences, [2] failed reads, [3]
	 * calls to close.
	 */
	public static int[] stateCounts = { 0, 0, 0, 0 };
	/**
	 * Distance walked toward the current step; it survives between calls when a step ends on a
	 * route point.
	 */
	int progress = 0;
	protected int startCount = 0;
	private static double earthRadius = 6378137.000000;
	/**
	 * Equals π/648000, the radians in one arc second; shiftDatum divides by it to get its shifts
	 * in arc seconds.
	 */
	private static double degToRad = 4.848136737083498e-06;
	private static double flattening = 0.003352810664747;
	/**
	 * Scratch values for bearingBetween, shared by every caller because they are static.
	 */
	static double bearing;
	static double sinBearing;
	static double sinBearingSq;
	static int deltaX;
	static int deltaY;

	/**
	 * Needs MapMIDlet.instance with its navigationManager and firstSquare already set; also resets
	 * the shared speedLevel to 25.
	 */
	public GpsTracker(String url) {
		this.connectionUrl = url;
		stopRequested = false;
		position = new MapPoint();
		if (MapMIDlet.instance.navigationManager.center != null) {
			position.copyFrom(MapMIDlet.instance.navigationManager.center);
		}
		lastSentPosition = new MapPoint();
		threshold = MapMIDlet.instance.navigationManager.firstSquare.metersPerPixel;
		fix = new GpsFix();
		gridBuffer = new long[4];
		state = 0;
		mode = 0;
		quality = -1;
		simulate = false;
		speedLevel = 25;
	}

	/**
	 * Mode 0 also clears active, so run switches back from simulation to reading.
	 */
	final void setMode(int mode) {
		previousMode = this.mode;
		this.mode = mode;
		if (this.mode == 0 && active) {
			active = false;
		}
	}

	/**
	 * Each pass either waits, advances the simulation or reads one sentence, then decides from
	 * mode and screen focus which request to send.
	 */
	public final void run() {
		int tick = 0;
		boolean hasFix = false;
		while (!stopRequested) {
			tick = (int) System.currentTimeMillis();
			try {
				// While paused or while the screen has focus 3 << 25, the loop only sleeps 500 ms
				// per pass.
				if (MapMIDlet.instance.paused) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					continue;
				}
				if (MapMIDlet.instance.currentScreen.focusFlags == 3 << 25) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					continue;
				}
				// When active but not in mode 4, hasFix keeps its value from the previous pass.
				if (active) {
					if (mode == 4) {
						hasFix = advanceAlongRoute(speedLevel, 1000);
					}
					if (readDone) {
						readDone = false;
					}
				} else {
					hasFix = readFix();
					if (readDone == false) {
						readDone = true;
					}
				}
				BaseScreen.debugFlag = true;
				// Modes 1 and 3 recentre only while the screen has focus 1 << 26.
				if ((mode == 3 || mode == 1)
						&& MapMIDlet.instance.currentScreen.focusFlags == 1 << 26) {
					sendHeadingCorrection();
				} else if (mode == 4 && hasFix) {
					// When the tracker rejects the fix, reset sets mode 0 and clears the
					// navigation.
					if (acceptFix()) {
						if (MapMIDlet.instance.currentScreen.focusFlags == 1 << 26) {
							// A pendingCount of 0 recentres on the heading, 1 moves to the
							// tracker's current point, and any other count sends nothing.
							switch (MapScaleScreen.pendingCount) {
							case 0:
								sendHeadingCorrection();
								break;
							case 1:
								sendNextTarget();
								break;
							default:
								break;
							}
						}
						if (MapMIDlet.instance.currentScreen.focusFlags == 7 << 24
								&& MapMIDlet.instance.currentScreen.screenState == 300) {
							requestRedraw();
						}
					} else {
						reset();
					}
				}
			} catch (Exception e) {
				close("Exception on run");
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
			}
		}
		// Runs once stop is seen, so the connection is released when the thread ends.
		close("End of Thread");
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens only when isOpen is false; a failed open waits 500 ms and closes to drop half-opened
	 * handles.
	 */
	private boolean connect() {
		if (!isOpen()) {
			if (!openStream()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				close("Fail to Connect");
				return false;
			}
		}
		return true;
	}

	// simulation: moves the position along the route by speed * delay / 1000 per call
	private boolean advanceAlongRoute(int speed, int delay) {
		if (speed == 0) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			return true;
		}
		int step = delay * speed / 1000;
		int deltaX = 0;
		int deltaY = 0;
		double dist = 0;
		boolean nextPoint = false;
		MapPoint[] points = MapMIDlet.instance.mapView.points;
		// The first call jumps straight to the first route point.
		if (routeIndex == 0) {
			position.copyFrom(points[routeIndex]);
			routeIndex++;
		} else {
			// At or past the second-to-last point, the position is pinned to the last point and
			// routeIndex set past it.
			if (routeIndex >= points.length - 1) {
				routeIndex = points.length;
				position.copyFrom(points[points.length - 1]);
				return true;
			}
			// A change of flags between points is not interpolated: the position jumps to the next
			// point.
			if (points[routeIndex + 1].getFlags() != position.getFlags()) {
				routeIndex++;
				position.copyFrom(points[routeIndex]);
			} else if (routeIndex <= points.length) {
				if (BaseScreen.busy) {
					position.northing += 150;
					position.easting += 150;
					BaseScreen.busy = false;
				} else {
					// Example: from (0,0) toward (30,40) the distance is 50, so with step 25 the
					// move is scaled to (15,20) and progress resets; a shorter leg moves onto that
					// point, advances routeIndex and keeps walking.
					while (progress < step && routeIndex < points.length) {
						deltaX = points[routeIndex].easting - position.easting;
						deltaY = points[routeIndex].northing - position.northing;
						progress += Math.sqrt((double) deltaX * deltaX + (double) deltaY * deltaY);
						if (progress >= step) {
							deltaX = deltaX * step / progress;
							deltaY = deltaY * step / progress;
							nextPoint = true;
						} else {
							nextPoint = false;
							routeIndex++;
						}
						position.easting += deltaX;
						position.northing += deltaY;
					}
					if (nextPoint)
						progress = 0;
				}
			}
		}
		try {
			double bearing;
			// Within one step of the current point, the heading aims at the following point
			// instead.
			if (
					position.distanceTo(points[routeIndex])
							< step) {
				bearing = bearingBetween(position, points[routeIndex + 1]);

			} else {
				bearing = bearingBetween(position, points[routeIndex]);
			}
			fix.headingText = fix.rawValue = Double.toString(bearing);
		} catch (Exception e) {
			// Any exception here, for example an index past the last point, leaves the heading at
			// 0.0.
			fix.headingText = fix.rawValue = "0.0";
		}
		try {
			int p;
			// Keeps the text before the dot, so 123.75 gives 123; without a dot the whole text is
			// kept.
			if ((p = fix.headingText.indexOf(".")) == -1) {
				p = fix.headingText.length();
			}
			fix.headingInt = fix.headingText.substring(0, p);
		}
		catch (Exception e) {
		}
		;
		try {
			Thread.sleep(delay);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returns true only when the link is open, a sentence was read, its quality is 0 and fix.valid
	 * is false; that is the branch that ran computeFix.
	 */
	private boolean readFix() {
		int tick = 0;
		boolean hasFix = false;
		boolean hasSentence = false;
		boolean isOpen;
		// The assignment records whether the link was opened, which the final check reuses.
		if (isOpen = connect()) {
			hasFix = readSentence();
		}
		if (hasFix) {
			parseFix();
			if (quality == 0) {
				hasSentence = true;
				stateCounts[0]++;
				if (fix.valid) {
					setState(1);
				} else {
					setState(2);
					computeFix();
				}
				markFixTime();
			} else {
				stateCounts[1]++;
			}
		} else {
			stateCounts[2]++;
			setState(0);
		}
		if (isOpen && hasFix && hasSentence) {
			if (!fix.valid) {
				return true;
			}
		}
		return false;
	}

	private void parseFix() {
		// Saved before parsing so setState can compare old and new validity.
		wasValid = fix.valid;
		try {
			quality = NmeaParser.parse(sentence, this.fix);
		} catch (MessageException e) {
			quality = -1;
		} catch (DataException e) {
			quality = -1;
		}
		try {
			double speedKts = Double.parseDouble(fix.speedText);
			// Above 3 knots the heading takes rawValue; at or below, headingText keeps whatever it
			// already held.
			if (speedKts > 3.0) {
				fix.headingText = fix.rawValue;
			}
		} catch (NumberFormatException e) {
		}
		;
		try {
			int p;
			if ((p = fix.headingText.indexOf(".")) == -1) {
				p = fix.headingText.length();
			}
			fix.headingInt = fix.headingText.substring(0, p);
		} catch (Exception e) {
		}
		;
	}

	/**
	 * Calls onMenuSelect only on a change; with no screen, stateChanged stays true and the notice
	 * is sent once a screen exists.
	 */
	private void setState(int newState) {
		if (newState != state || wasValid != fix.valid) {
			stateChanged = true;
		}
		state = newState;
		if (stateChanged && MapMIDlet.instance.currentScreen != null) {
			MapMIDlet.instance.currentScreen.onMenuSelect(state);
			stateChanged = false;
		}
	}

	private void markFixTime() {
		// lastDataTime is stamped for every usable sentence, lastFixTime only when fix.valid is
		// false.
		GpsFix.lastDataTime = System.currentTimeMillis();
		if (!fix.valid) {
			GpsFix.lastFixTime = System.currentTimeMillis();
		}
	}

	private boolean acceptFix() {
		return MapMIDlet.instance.tracker.update(fix);
	}

	private void sendNextTarget() {
		// No request is sent when the target already equals the navigation centre.
		MapPoint target = MapMIDlet.instance.tracker.getCurrentPoint();
		if (!MapMIDlet.instance.navigationManager.center.isSamePoint(target)) {
			lastSentPosition.copyFrom(target);
			MapMIDlet.instance.navigationManager.insertRequest((byte) 4, (short) 0, 0, lastSentPosition, false);
		}
	}

	/**
	 * Unparsable heading text counts as heading 0.
	 */
	private void sendHeadingCorrection() {
		int heading;
		try {
			heading = Integer.parseInt(fix.headingInt);
		} catch (NumberFormatException e) {
			heading = 0;
		}
		;
		if (threshold != MapMIDlet.instance.navigationManager.firstSquare.metersPerPixel) {
			threshold = MapMIDlet.instance.navigationManager.firstSquare.metersPerPixel;
		}
		// By operator precedence, mode 1 always sends; otherwise the position must have moved more
		// than threshold on either axis while active or in state 2.
		if ((Math.abs(position.northing - lastSentPosition.northing) > threshold ||
				Math.abs(position.easting - lastSentPosition.easting) > threshold) &&
				(active || state == 2) || mode == 1) {
			MapPoint target;
			int n = 0;
			int a = (int) (BaseScreen.screenHeight / 10);
			int p = 0;
			int q = 0;
			// shift the requested center ahead in the direction of travel
			if ((heading < 45 && heading >= 0) || (heading <= 360 && heading >= 315))
				p = (int) ((BaseScreen.screenHeight - a) / 6 * threshold);
			if (heading < 135 && heading >= 45)
				q = (int) (BaseScreen.screenWidth / 6 * threshold);
			if (heading < 225 && heading >= 135)
				p = -(int) ((BaseScreen.screenHeight - a) / 6 * threshold);
			if (heading < 315 && heading >= 225)
				q = -(int) (BaseScreen.screenWidth / 6 * threshold);
			// Mode 1 sends the current position without the look-ahead offset.
			target = new MapPoint(position);
			if (mode != 1) {
				target.easting += q;
				target.northing += p;
			}
			// The unshifted position is stored, so the next movement test measures real travel.
			lastSentPosition.copyFrom(position);
			MapMIDlet.instance.navigationManager.insertRequest((byte) 4, (short) 0, 0,
					target, false);
		}
	}

	private void requestRedraw() {
		if (MapMIDlet.instance.currentScreen != null) {
			BaseScreen.debugFlag = true;
		}
	}

	/**
	 * Puts tracking back to its idle state: mode 0, tracker last coordinates at -1, screen stack
	 * cleared and navigation reset.
	 */
	public final void reset() {
		setMode(0);
		if (MapMIDlet.instance.currentScreen.focusFlags == 1 << 26) {
			MapMIDlet.instance.currentScreen.initMenu();
			MapMIDlet.instance.currentScreen.refreshState();
			((Canvas) MapMIDlet.instance.currentScreen).repaint();
		}
		MapMIDlet.instance.tracker.lastX = -1;
		MapMIDlet.instance.tracker.lastY = -1;
		MapMIDlet.instance.clearStack();
		MapMIDlet.instance.mapView.resetNavigation();
	}

	/**
	 * Returns false when the link was closed after idle polls or a failed read, true once a full
	 * sentence is in sentence.
	 */
	private boolean readSentence() {
		int available = 0;
		int idleCount = 0;
		sentence = "";
		bytesAvailable = 50;
		sentenceDone = false;
		bytesRead = 0;
		bufferOffset = 0;
		while (!sentenceDone) {
			try {
				// poll once a second; restart after three idle polls
				do {
					try {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						// Any data resets the idle count; only consecutive empty polls count
						// toward a restart.
						if ((available = input.available()) > 0) {
							bytesAvailable = available;
							idleCount = 0;
						} else if (++idleCount > 2) {
							close("Restart");
							try {
								Thread.sleep(5000);
							} catch (Exception e) {
							}
							return false;
						}
					} catch (IOException e) {
						throw e;
					}
				} while (available == 0);
				// Reads no more than the data available and the free space left in charBuffer.
				bytesRead = reader.read(charBuffer, bufferOffset,
						Math.min(bytesAvailable, charBuffer.length - bufferOffset));
			} catch (IOException e) {
				bytesRead = -1;
			}
			if (bytesRead == -1) {
				close("Read -1");
				quality = -1;
				break;
			}
			// Passes the total length held, earlier partial data included, so a sentence split
			// over reads is found whole.
			parseResult = parseSentence(charBuffer, bufferOffset + bytesRead);
			switch (parseResult) {
			case 0:
				// No $GPRMC in the data, so it is discarded and the search starts over.
				bufferOffset = 0;
				lineStart = 0;
				break;

			case 1:
				bufferOffset += bytesRead;
				// A partial line that fills the buffer is dropped, so the next read has room.
				if (bufferOffset == charBuffer.length) {
					bufferOffset = 0;
					lineStart = 0;
				}
				break;

			case 2:
				bufferOffset = 0;
				lineStart = 0;
				sentenceDone = true;
				break;
			}

		}
		// The simulated stream adds a 500 ms pause per sentence.
		if (simulate) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		return bytesRead != -1;
	}

	/**
	 * Reopening stamps both fix times with the current time.
	 */
	private boolean openStream() {
		if (connectionUrl != null) {
			try {
				if (!simulate) {
					connection = (StreamConnection) Connector.open(connectionUrl, 1);
					if (connection == null) {
						return false;
					}
					input = ((InputConnection) connection).openInputStream();
					if (input == null) {
						return false;
					}
				} else {
					// Simulation reads a bundled resource instead of opening a connection.
					input = getClass().getResourceAsStream("/res/2.txt");
				}
				GpsFix.lastDataTime = System.currentTimeMillis();
				GpsFix.lastFixTime = System.currentTimeMillis();
				reader = new InputStreamReader(input);
				if (reader != null) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reports state 0 to the screen if the state was above 0 or a change was pending, then drains
	 * and closes every handle.
	 */
	public final void close(String reason) {
		if (state > 0) {
			stateChanged = true;
		}
		state = 0;
		if (MapMIDlet.instance.currentScreen != null && stateChanged) {
			MapMIDlet.instance.currentScreen.onMenuSelect(state);
		}
		if (reader != null && input != null) {
			try {
				// Skips buffered input before closing the stream.
				reader.skip(input.available());
			} catch (IOException e) {
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		// Nulling the handles makes isOpen false, so connect reopens on the next read.
		input = null;
		reader = null;
		connection = null;
		stateCounts[3]++;
		System.gc();
	}

	/**
	 * In simulation no connection exists, so only the reader is checked.
	 */
	public final boolean isOpen() {
		if (!simulate) {
			if (connection != null && reader != null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (reader != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Zeroes the counters and starts a minimum-priority worker on run.
	 */
	public final void start() {
		startCount++;
		for (int i = 0; i < stateCounts.length; i++) {
			stateCounts[i] = 0;
		}
		stopRequested = false;
		workerThread = new Thread(this);
		workerThread.setPriority(Thread.MIN_PRIORITY);
		workerThread.start();
	}

	/**
	 * The loop sees the flag only between passes, after any sleep or read in progress, so the
	 * thread may still be running on return.
	 */
	public final void stop() {
		stopRequested = true;
	}

	/**
	 * Parse errors in the coordinate text propagate to run, whose handler closes the link.
	 */
	public final void computeFix() {
		this.speedMps = 0;
		this.headingRad = 0;
		this.latitude = parseLatitude(this.fix.latText);
		this.longitude = parseLongitude(this.fix.lonText);
		String txt = "Lat " + this.latitude + " Lon " + this.longitude;
		if (this.fix.latHemisphere.equals("S")) {
			this.latitude *= -1;
		}
		if (this.fix.lonHemisphere.equals("W")) {
			this.longitude *= -1;
		}
		// Order matters: shiftDatum overwrites the latitude and longitude fields, and the next
		// call reads those fields again, so it projects the shifted coordinates.
		shiftDatum(this.longitude, this.latitude);
		latLonToGrid(this.longitude, this.latitude, gridBuffer, 1);

		this.position.easting = (int) gridBuffer[0];
		this.position.northing = (int) gridBuffer[1];
		this.position.setFlags((byte) gridBuffer[2]);
		this.position.setFlagBit(gridBuffer[3] == 1 ? true : false);

		try {
			// Example: 10 knots at heading 90 gives speedMps of about 5.148, sin 1 and cos near 0,
			// so the easting grows by 5 and the northing by 0.
			this.speedMps = Double.parseDouble(this.fix.speedText) * 0.5147916;
			this.headingRad = Double.parseDouble(this.fix.headingText) * Math.PI / 180.0;
		} catch (NumberFormatException e) {
			// Unparsable speed or heading leaves the projected point without the one-second
			// advance.
			return;
		}
		this.position.easting += (int) (1.0 * this.speedMps
				* Math.sin(this.headingRad));
		this.position.northing += (int) (1.0 * this.speedMps
				* Math.cos(this.headingRad));
	}

	// Molodensky datum shift; the result is stored in latitude and longitude
	final int shiftDatum(double lonDegrees, double latDegrees) {
		// The latitude in radians gives n, the prime vertical radius, and m, the meridian radius,
		// which scale the shifts in arc seconds.
		double phi = latDegrees / 180.0 * Math.PI;
		double lambda = lonDegrees / 180.0 * Math.PI;
		double h = 100.0;
		double da = -163.789;
		double df = -5.4739085e-05;
		double dx = -235.0;
		double dy = -85.0;
		double dz = 264.0;
		double sinphi = Math.sin(phi);
		double cosphi = Math.cos(phi);
		double sinlambda = Math.sin(lambda);
		double coslambda = Math.cos(lambda);
		double esq = 2 * flattening - flattening * flattening;
		final double a = earthRadius;
		final double f = flattening;
		double n = a / Math.sqrt(1.0 - esq * sinphi * sinphi);
		double m = a * (1.0 - esq) / Math.sqrt((1.0 - esq * sinphi * sinphi)
				* (1.0 - esq * sinphi * sinphi) * (1.0 - esq * sinphi * sinphi));
		double b = a * (1.0 - f);
		double dphi = (-dx * sinphi * coslambda - dy * sinphi * sinlambda
				+ dz * cosphi + da * (n * esq * sinphi * cosphi) / a + df
				* (m * a / b + n * b / a) * sinphi * cosphi)
				/ ((m + h) * degToRad);
		double dlambda = (-dx * sinlambda + dy * coslambda)
				/ ((n + h) * cosphi * degToRad);
		// Dividing by 648000 and multiplying by π turns the arc-second shifts back into radians.
		dphi = Math.PI * (dphi / 648000.0);
		dlambda = Math.PI * (dlambda / 648000.0);
		phi = phi - dphi;
		lambda = lambda - dlambda;
		double k = 0.0;
		latitude = (phi / Math.PI * 180.0);
		longitude = (lambda / Math.PI * 180.0);
		return 1;
	}

	// Transverse Mercator projection; gridRef receives easting, northing, sc and
	// a northern-hemisphere flag. Returns 0 if the result is not positive.
	final int latLonToGrid(double lonDegrees, double latDegrees, long[] gridRef,
			int sc) {
		// The ellipsoid is adjusted by da and df; A is the meridian arc series in phi, and l is
		// the longitude difference from lambda0 scaled by cos phi.
		double k = 0.0;
		double phi = latDegrees / 180.0 * Math.PI;
		double lambda = lonDegrees / 180.0 * Math.PI;
		double sinphi = Math.sin(phi);
		double cosphi = Math.cos(phi);
		double da = -163.789;
		double df = -5.4739085e-05;
		double lambda0 = 0.6145667422494886;
		double false0 = 0.0;
		double f = flattening - df;
		double a = (earthRadius - da) * 1.0;
		double esq = 2.0 * f - f * f;
		double N = (a / Math.sqrt(1.0 - esq * sinphi * sinphi));
		double A = a
				* (1.0 - esq)
				* ((1.0 + esq * (3.0 / 4.0 + esq
						* (45.0 / 64.0 + esq * (175.0 / 256.0))))
						* phi
						- esq * (3.0 / 4.0 + esq * (15.0 / 16.0 + esq
								* (525.0 / 512.0))) / 2.0 * Math.sin(2 * phi)
						+ esq
						* esq
						* (15.0 / 64.0 + esq * (105.0 / 256.0))
						/ 4.0
						* Math.sin(4.0 * phi) - esq * esq * esq * 35.0
						/ 3072.0 * Math.sin(6.0 * phi));
		double l = cosphi * (lambda - lambda0);
		double l2 = l * l;
		double l4 = l2 * l2;
		double t = sinphi / cosphi;
		double t2 = t * t;
		double c = esq * cosphi * cosphi / (1.0 - esq);
		double n4 = l2 * (5.0 - t2 + 9.0 * c + 4.0 * c * c) / 12.0;
		double n6 = l4 * (61.0 - 58.0 * t2 + 270.0 * c + t2 * t2 - 330.0 * t2
				* c) / 360.0;
		// East and north use series terms up to l to the fifth and sixth power, then constant grid
		// offsets are added.
		double east = N
				* l
				* (1.0 + l2 * (1.0 - t2 + c) / 6.0 + l4
						* (5.0 - 18.0 * t2 + 14.0 * c + t2 * t2 - 58.0 * t2
								* c) / 120.0) + 170251.5555;
		double north = A + l2 * t * N * (1.0 + n4 + n6) / 2.0;
		// A negative northing is moved up by 10,000,000 before the final offsets.
		if (north < 0.0) {
			north = 10000000 + north;
		}
		double fn = 1126867.909;
		double offnorth = 3512128.0;
		north = north - offnorth + fn;
		// When either value is negative gridRef is left untouched and 0 is returned; computeFix
		// ignores the result, so gridBuffer keeps its earlier values.
		if (east >= 0.0 && north >= 0.0) {
			// Adding 0.5 rounds to the nearest whole unit. gridRef[3] follows the sign of
			// latDegrees.
			gridRef[0] = (long) (east + 0.5);
			gridRef[1] = (long) (north + 0.5);
			gridRef[2] = sc;
			if (latDegrees < 0.0) {
				gridRef[3] = 0;
			} else {
				gridRef[3] = 1;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Parses an NMEA latitude of the form ddmm.mmmm into degrees.
	 */
	public static final float parseLatitude(String txt) {
		// Example: 4807.0380 gives 48 + 7/60 + 380/600000, about 48.1173; shorter text throws, and
		// digits past the fourth decimal are ignored.
		return Integer.parseInt(txt.substring(0, 2))
				+ Integer.parseInt(txt.substring(2, 4)) / 60f
				+ Integer.parseInt(txt.substring(5, 9)) / (100f * 60f * 100f);
	}

	/**
	 * Parses an NMEA longitude of the form dddmm.mmmm into degrees.
	 */
	public static final float parseLongitude(String txt) {
		// Example: 01131.0000 gives 11 + 31/60, about 11.5167.
		return Integer.parseInt(txt.substring(0, 3))
				+ Integer.parseInt(txt.substring(3, 5)) / 60f
				+ Integer.parseInt(txt.substring(6, 10)) / (100f * 60f * 100f);
	}

	/**
	 * Returns the integer part of a decimal string, or 0 if it is not a number.
	 */
	public static final float parseNumber(String txt) {
		float result;
		try {
			int p;
			// Example: -3.9 gives -3, and text with no dot is parsed whole.
			if ((p = txt.indexOf(".")) == -1) {
				p = txt.length();
			}
			result = Integer.parseInt(txt.substring(0, p));
		} catch (NumberFormatException e) {
			result = 0.0f;
		} ;
		return result;
	};

	// 0: no $GPRMC found, 1: sentence incomplete, 2: sentence complete
	private int parseSentence(char[] chars, int len) {
		// Fewer than seven characters cannot hold the prefix and a line end, so more data is
		// awaited.
		if (len < 7)
			return 1;
		if (findPrefix(chars, len - lineStart)) {
			if (findLineEnd(chars, len - lineStart)) {
				// Copies the sentence up to, but not including, the carriage return.
				for (int i = lineStart; i < lineStart + lineLength; i++) {
					sentence += chars[i];
				}
				return 2;
			} else {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Finds the start of a $GPRMC sentence and stores it in lineStart.
	 *
	 * @param chars
	 *          characters to search
	 * @param len
	 *          number of characters to search
	 * @return true if found
	 */
	private boolean findPrefix(char[] chars, int len) {
		// On a match lineStart moves to the dollar sign; on no match it is unchanged.
		for (int i = lineStart; i < lineStart + len; i++) {
			if (chars[i] == '$' && chars[i + 1] == 'G' && chars[i + 2] == 'P'
					&& chars[i + 3] == 'R' && chars[i + 4] == 'M'
					&& chars[i + 5] == 'C') {
				lineStart = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the carriage return ending the sentence and stores its length in
	 * lineLength.
	 *
	 * @param chars
	 *          characters to search
	 * @param len
	 *          number of characters to search
	 * @return true if found
	 */
	private boolean findLineEnd(char[] chars, int len) {
		int pos = 0;
		for (int i = lineStart; i < lineStart + len; i++) {
			if (chars[i] == '\r') {
				// Example: lineStart 10 and a carriage return at 80 give lineLength 70.
				lineLength = i - lineStart;
				return true;
			}
		}
		return false;
	}

	/**
	 * compute the bearing in degrees between two points
	 *
	 * @param src
	 *          the source point
	 * @param dest
	 *          the target point
	 * @return bearing in degrees
	 */
	public static final double bearingBetween(MapPoint src, MapPoint dest) {
		// Points with different flags get 10,000,000 added to the flagged point's own easting, so
		// the argument object itself is changed.
		if (src.isFlagged() != dest.isFlagged()) {
			if (src.isFlagged()) {
				src.easting += 10000000;
			} else {
				dest.easting += 10000000;
			}
		}
		deltaX = dest.easting - src.easting;
		deltaY = dest.northing - src.northing;
		// Straight north or south, east or west are set directly; equal points give 180.
		if (deltaX == 0) {
			if (deltaY > 0) {
				bearing = 0;
			} else {
				bearing = 180;
			}
		} else if (deltaY == 0) {
			if (deltaX > 0) {
				bearing = 90;
			} else {
				bearing = 270;
			}
		} else {
			// Example: deltaX 30, deltaY 40 gives sine 0.6 and about 0.6418 rad, 36.77 degrees;
			// with deltaX -30 the result is -36.77 and becomes 323.23.
			sinBearing = deltaX / Math.sqrt((double) deltaX * deltaX + (double) deltaY * deltaY);
			sinBearingSq = sinBearing * sinBearing;
			// series approximation of asin
			bearing = sinBearing
					* (1 + sinBearingSq * (1.0 / 6.0 + 3.0 * sinBearingSq / 40.0));
			// A southward delta takes the angle from π, covering the lower half circle.
			if (deltaY < 0) {
				bearing = Math.PI - bearing;
			}
			bearing = bearing * 180 / Math.PI;
			if (bearing < 0)
				bearing += 360;
		}
		return bearing;
	};

	/**
	 * Switches mode 4 to 2; every other mode goes to 4.
	 */
	protected final void toggleMode() {
		if (mode == 4)

			setMode(2);
		else
			setMode(4);
	}

	/**
	 * Mode 0 also clears active, ending simulation.
	 */
	protected final void idle() {
		setMode(0);
	}

	// change the simulated speed, kept within 0..45
	public final void changeSimulatedSpeed(int delta) {
		System.out.println("accelerate by: " + delta);
		speedLevel += delta;
		if (speedLevel > 45) {
			speedLevel = 45;
		} else if (speedLevel < 0) {
			speedLevel = 0;
		}
	}

	public final int getSimulatedSpeed() {
		return speedLevel;
	}
}
