/*
 * Tracks a driver's progress along a route on a background thread and drives spoken guidance. run
 * polls the navigator's position at the location-manager interval and applies any one-shot
 * offsets. It then calls onLocation, which snaps the fix onto the route's node polyline with
 * estimateTime. A fix too far from the route triggers an off-route event after a watchdog period.
 * Otherwise onLocation computes the remaining distance to the next maneuver segment and the
 * remaining route totals, and notifies EventSink listeners. Through pickSpeed and segmentData it
 * also queues sound ids at fixed distances before each maneuver. Segment state is rebuilt by
 * selectSegment whenever the driver enters a new segment.
 */
package unnamed;

import java.util.Vector;

public final class RouteTracker implements Runnable {

	/**
	 * Despite the name, estimateTime uses this as a search horizon in meters when no fix has been
	 * accepted yet (lastFixTime is -1).
	 */
	private static final int MAX_COAST_MS = 1200;

	/**
	 * Before the first on-route fix, a route distance between offRouteLimit and this value is
	 * reported as normal progress rather than off-route.
	 */
	private static final int SEARCH_LIMIT_METERS = 300;

	/**
	 * Off-route events are suppressed for this many milliseconds after restart sets startTime;
	 * reset sets startTime to -1, which leaves no suppression window.
	 */
	private static final int WATCHDOG_MS = 30000;

	/**
	 * Holds announcement distances: entries 0 to 2 come from setSpeedLimits (limitC, limitD,
	 * limitE), and entry 3 is set per segment by selectSegment and zeroed by clearFlags.
	 */
	private static final int[] SPEED_LIMIT_TABLE = new int[ 4 ];

	/**
	 * One flag per table entry, so each distance is announced at most once per segment; clearFlags
	 * clears them.
	 */
	private final boolean[] limitUsed = { false, false, false, false };

	private final MapController navigator;

	private int offRouteLimit;

	private Thread worker;

	private boolean running = false;

	public boolean paused;

	private CandidateRouteList estimator;

	/**
	 * Holds the shifted position when offsets were applied in the last poll, otherwise null.
	 */
	public GeoPoint lastResult;

	/**
	 * One-shot offsets written by setOffsets and consumed and zeroed by run under the object lock.
	 */
	private int pendingLat = 0;

	private int pendingLon = 0;

	private Vector listeners;

	/**
	 * Meters left to the next announced maneuver, including distanceOffset; -1 means unknown.
	 */
	private int distanceDone;

	private int distanceTotalDone;

	private int durationDone;

	private int durationTotalDone;

	private long startTime;

	/**
	 * Longitude and latitude of the last accepted fix; fixes within 5 units on both axes are
	 * ignored.
	 */
	private int lastX;

	private int lastY;

	private long lastFixTime;

	/**
	 * The fix projected onto the route by estimateTime.
	 */
	public GeoPoint snapped;

	/**
	 * Index into the maneuver segments (options); segmentIdx is instead the index of the route
	 * node leg the driver is on.
	 */
	private int currentSegment;

	public int segmentIdx;

	/**
	 * The segment being driven and the three following it, with segmentLoaded being the one
	 * actually announced after short special maneuvers are skipped.
	 */
	private RouteSegment segmentPrev;

	private RouteSegment segmentCurrent;

	private RouteSegment segmentNext;

	private RouteSegment segmentAfter;

	private RouteSegment segmentLoaded;

	/**
	 * Despite the name, holds the rounded distance from the fix to its snapped route point.
	 */
	private int remainingSeconds;

	private boolean onRoute;

	private int segmentIndex;

	/**
	 * Length of segmentCurrent when a further segment exists, otherwise 185 from clearFlags;
	 * segmentData compares it with 175.
	 */
	private int nextLimit;

	/**
	 * Total length of short special segments skipped by loadNextSegments, added to distanceDone.
	 */
	private int distanceOffset;

	private boolean lastSegment;

	public static int limitA, limitB, limitC, limitD, limitE;
	public static int limitF, limitG, limitH, limitI;
	public RouteTracker(MapController navigator, EventSink listener) {
		this.navigator = navigator;
		listeners = new Vector();
		listeners.removeAllElements();
		listeners.addElement(listener);
		lastResult = null;
		estimator = new CandidateRouteList();
	}

	/**
	 * Requires navigator.screenData, because selectSegment(0) reads its segments; limits are
	 * rebuilt for the current speedIndex.
	 */
	private void reset() {
		setModeConstants(navigator.gameSettings.speedIndex);
		setSpeedLimits(navigator.gameSettings.speedIndex);
		lastY = -1;
		lastX = -1;
		lastFixTime = -1;
		onRoute = false;
		offRouteLimit = 75;
		startTime = -1;
		segmentIdx = -1;
		currentSegment = 0;
		remainingSeconds = -1;
		distanceTotalDone = -1;
		durationTotalDone = -1;
		snapped = new GeoPoint();
		segmentIndex = -1;
		distanceDone = -1;
		durationDone = -1;
		selectSegment(0);
	}

	/**
	 * Opens the watchdog window from now and drops segment state, but keeps the limits set by
	 * reset.
	 */
	public final synchronized void restart() {
		startTime = System.currentTimeMillis();
		segmentIdx = -1;
		currentSegment = 0;
		remainingSeconds = -1;
		distanceTotalDone = -1;
		durationTotalDone = -1;
		snapped = new GeoPoint();
		segmentLoaded = null;
		segmentCurrent = null;
		segmentNext = null;
		segmentAfter = null;
		clearFlags();
	}

	/**
	 * Resets per-segment announcement state; lastSegment stays true and nextLimit stays 185 until
	 * selectSegment decides otherwise.
	 */
	private final void clearFlags() {
		segmentIndex = -1;
		distanceDone = -1;
		durationDone = -1;
		limitUsed[ 0 ] = false;
		limitUsed[ 1 ] = false;
		limitUsed[ 2 ] = false;
		limitUsed[ 3 ] = false;
		SPEED_LIMIT_TABLE[ 3 ] = 0;
		lastSegment = true;
		nextLimit = 185;
		distanceOffset = 0;
	}

	/**
	 * With units 0 the distances are 3200, 2200, 570, 250 and 50; otherwise they are 3400, 1800,
	 * 470, 200 and 50.
	 */
	private static void setSpeedLimits(int units) {
		limitA = units == 0 ? 3200 : 3400;
		limitB = units == 0 ? 2200 : 1800;
		limitC = units == 0 ? 570 : 470;
		limitD = units == 0 ? 250 : 200;
		limitE = 50;
		SPEED_LIMIT_TABLE[ 3 ] = 0;
		SPEED_LIMIT_TABLE[ 2 ] = limitE;
		SPEED_LIMIT_TABLE[ 1 ] = limitD;
		SPEED_LIMIT_TABLE[ 0 ] = limitC;
	}

	// position Pulse
	private final void onLocation(GeoPoint pos, double azimuth, int speed) {
		// Without route data there is nothing to track against.
		if (navigator.screenData == null)
			return;

		// filter
		if (Math.abs(pos.lon - lastX) > 5 || Math.abs(pos.lat - lastY) > 5) {
			lastX = pos.lon;
			lastY = pos.lat;
			if (estimateTime(pos, (int) azimuth)) {
				lastFixTime = System.currentTimeMillis();
				// offRouteLimit is 75 after reset, so a fix more than 75 from its snapped route
				// point counts as away from the route.
				if (remainingSeconds > offRouteLimit) {
					// Never yet on route but within 300: reports the whole route, with
					// distanceDone as the first segment's length and totals summed from segment 0.
					if (!onRoute && remainingSeconds <= SEARCH_LIMIT_METERS) {
						RouteSegment[] segments = navigator.screenData.options;
						if (segments != null) {
							distanceDone = segments[ 0 ].length;
							updateTotals(segments, 0);
						}
						notifyPosition();

					} else {
						if ((System.currentTimeMillis() - startTime) < WATCHDOG_MS) {
							return;// watchdog

						}
						notifyOffRoute();
					}
				} else {
					onRoute = true;
					int index;
					// Next segment
					if ((index = findSegment(segmentIdx)) != currentSegment) {
						currentSegment = index;
						// selectSegment returns false for index -1, which leaves this fix
						// unprocessed.
						if (!selectSegment(index))
							return;
					}
					// computeRemaining measures from the snapped point to the node where the next
					// segment begins.
					segmentIndex = computeRemaining();
					distanceDone = segmentIndex + distanceOffset;
					RouteSegment[] segments = navigator.screenData.options;
					if (index < 0 || index > segments.length - 1) {
						durationDone = 0;
					} else {
						RouteSegment s = segments[ index ];
						// Scales the segment's estimated seconds by the fraction left: 500 of 1000
						// m with 60 s gives 30 s.
						durationDone = (int) (.5 + (double) distanceDone / s.length * s.estimatedSeconds);
					}
					// Totals cover the segments after this one, and the current remainder is added
					// on top.
					updateTotals(segments, index + 1);
					distanceTotalDone += distanceDone;
					durationTotalDone += durationDone;
					notifyPosition();

					int limit = pickSpeed(segmentIndex, speed);
					int[] num = null;
					if (limit != -1) {
						num = segmentData(limit);
					}
					if (num != null && num.length > 0) {

						SoundPlayer.getInstance().enqueueNumbers(num);
					}
					// On the last segment within 15 of its end, a code-100 segment is announced at
					// limitE, listeners get onDone, and every counter returns to -1.
					if (lastSegment && segmentIndex <= 15) {

						RouteSegment arrival = new RouteSegment();
						arrival.setCode(100);
						int[] arrRole = arrival.buildCommandIds(
								RouteTracker.limitE, false);
						if (arrRole != null && arrRole.length > 0) {

							SoundPlayer.getInstance()
									.enqueueNumbers(arrRole);
						}
						notifyArrival();
						segmentIndex = -1;
						distanceDone = -1;
						distanceTotalDone = -1;
						durationDone = -1;
						durationTotalDone = -1;
						return;
					}
				}
			}

		}

	}

	// Listener
	public final synchronized void addListener(EventSink listener) {
		listeners.addElement(listener);
	}

	public final synchronized void removeListener(EventSink listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Sends distanceDone, durationTotalDone and distanceTotalDone to onKey, skipping null entries.
	 */
	private final synchronized void notifyPosition() {
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			EventSink t;
			if ((t = ((EventSink) listeners.elementAt(i))) != null) {
				t.onKey(distanceDone, durationTotalDone, distanceTotalDone);
			}
		}
	}

	/**
	 * Passes the segment just entered and the segment to be announced.
	 */
	private synchronized void notifySegments(RouteSegment s, RouteSegment s1) {
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			EventSink t;
			if ((t = ((EventSink) listeners.elementAt(i))) != null) {
				t.onChange(s, s1);
			}
		}
	}

	/**
	 * Clears queued sounds, queues id 49, then calls onStart on each listener.
	 */
	private final synchronized void notifyOffRoute() {
		int sizet = listeners.size();
		SoundPlayer.getInstance().clearQueue();
		SoundPlayer.getInstance().enqueueNumber(49);
		for (int i = 0; i < sizet; i++) {
			EventSink t;
			if ((t = ((EventSink) listeners.elementAt(i))) != null) {
				t.onStart();

			}
		}
	}

	private final synchronized void notifyArrival() {
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			EventSink t;
			if ((t = ((EventSink) listeners.elementAt(i))) != null) {
				t.onDone();
			}
		}
	}

	/**
	 * Example with 5 segments and index 2: prev is segment 2, current is 3, next is 4 and
	 * nextLimit is segment 3's length. Index 4 sets lastSegment. Entry 3 of the table becomes
	 * limitA when prev is longer than limitA, otherwise limitB.
	 */
	private boolean selectSegment(int index) {
		clearFlags();
		if (index == -1)
			return false;
		// next
		RouteSegment[] segments = navigator.screenData.options;
		segmentPrev = segments[ index ];
		if (index >= segments.length - 1) {
			lastSegment = true;
		} else {
			lastSegment = false;
			segmentCurrent = segments[ ++index ];
			if (index < segments.length - 1) {
				segmentNext = segments[ ++index ];
				nextLimit = segmentCurrent.length;
				if (index < segments.length - 1)
					segmentAfter = segments[ ++index ];
			}
		}
		if (segmentPrev.length > limitA) {
			SPEED_LIMIT_TABLE[ 3 ] = limitA;
		} else {
			SPEED_LIMIT_TABLE[ 3 ] = limitB;
		}
		loadNextSegments();
		notifySegments(segmentPrev, segmentLoaded);
		return true;
	}

	/**
	 * Skips up to two consecutive special maneuvers of 175 or less, adding their lengths to
	 * distanceOffset. A missing next or after segment ends the skipping through the caught
	 * NullPointerException.
	 */
	private final void loadNextSegments() {

		if (lastSegment) {
			segmentLoaded = new RouteSegment();
			segmentLoaded.setCode(100);
		} else {
			try {
				segmentLoaded = segmentCurrent;
				if (segmentLoaded.length <= 175) {
					if (segmentLoaded.isSpecialManeuver()) {
						distanceOffset = segmentLoaded.length;
						segmentLoaded = segmentNext;
					}
					if (segmentLoaded.length <= 175
							&& segmentLoaded.isSpecialManeuver()) {
						distanceOffset += segmentLoaded.length;
						segmentLoaded = segmentAfter;
					}

				}
			} catch (NullPointerException e) {
			}

		}

	}

	/**
	 * Example with segmentIdx 3 whose next segment starts at node 6: sums nodes 4 to 5 and 5 to 6,
	 * then adds snapped to node 4. Returns -1 when any lookup fails.
	 */
	private int computeRemaining() {
		GeoPoint driverPos = new GeoPoint();
		driverPos = null;
		int lastStop = lastStopIndex(segmentIdx);
		if (lastStop == -1)
			return -1;
		int meters = sumDistance(segmentIdx + 1, lastStop);
		if (meters == -1)
			return -1;
		GeoPoint stopNode;
		try {
			stopNode = navigator.screenData.menuItems[ segmentIdx + 1 ];
		} catch (Exception e) {
			return -1;
		}
		int offR = distanceBetween(snapped, stopNode);
		meters += offR;// remaining
		return meters;
	}

	private boolean estimateTime(GeoPoint position, int azimuth) {
		int horizon = 0;
		GeoPoint[] nodes = navigator.screenData.menuItems;
		GeoPoint from = new GeoPoint();
		GeoPoint to = new GeoPoint();
		int startIndex = segmentIdx - 1;
		if (startIndex < 0)
			startIndex = 0;
		int endIndex = nodes.length - 1;
		estimator.reset(azimuth, position);
		int estimatedMeters;
		if (lastFixTime != -1) {
			// The horizon assumes 40 m per second since the last fix, so 2.5 s gives 100 m.
			estimatedMeters = (int) (.5 + ((double) (System
					.currentTimeMillis() - lastFixTime) / 1000) * 40);
		} else {
			estimatedMeters = MAX_COAST_MS;
		}

		from.set(nodes[ startIndex ]);
		// Adds legs from one node before the current one; legs before segmentIdx+1 add no horizon,
		// and the loop stops once the distance ahead of snapped exceeds the horizon.
		for (int i = startIndex + 1; i <= endIndex; i++) {
			to.set(nodes[ i ]);
			estimator.addEntry(from, to, i - 1);
			if (i >= segmentIdx + 1) {
				if (i == segmentIdx + 1) {
					horizon = distanceBetween(snapped, to);
				} else if (i > 1) {
					double est = estimator.costForId(i - 1);
					horizon = horizon + (int) (.5 + est);
				}
			}
			if (horizon > estimatedMeters) {
				break;
			}
			from.set(to);
		}
		RouteLeg trackPoint = estimator.bestEntry();
		// The best candidate sets the node leg, the distance to the route and the snapped point.
		segmentIdx = trackPoint.index;
		remainingSeconds = (int) (estimatedMeters = (int) (.5 + trackPoint.distToDriver));
		snapped.set(trackPoint.driverPos);
		return true;
	}

	/**
	 * Chooses the table entry closest to remaining, comparing entries 3, 0, 1 and 2 in that order,
	 * and returns -1 when that entry was already used.
	 */
	private int pickSpeed(int remaining, int speedKmh) {
		int bestLimit = 0;
		int bestError;
		int idx = 0;
		int diff = Math.abs(remaining - SPEED_LIMIT_TABLE[ 3 ]);
		int d = Math.abs(remaining - limitC);
		if (diff < d) {
			bestError = diff;
			idx = 3;
			if (limitUsed[ idx ]) {
				return -1;
			}
		} else {
			diff = d;
			bestError = Math.abs(remaining - limitD);
			idx = 0;
			if (diff < bestError) {

				if (limitUsed[ idx ]) {
					return -1;
				}
			} else {
				diff = bestError;
				bestError = Math.abs(remaining - limitE);
				if (bestError < diff) {
					idx = 2;
					if (limitUsed[ idx ]) {
						return -1;
					}
				} else {
					idx = 1;
					if (limitUsed[ idx ]) {
						return -1;
					}
				}
			}
		}
		bestLimit = SPEED_LIMIT_TABLE[ idx ];
		bestError = remaining - bestLimit;
		// At or past the distance, it is announced unless already more than 200 beyond it; either
		// way it is marked used.
		if (bestError <= 0) {
			if ((-bestError) > 200) {
				limitUsed[ idx ] = true;
				return -1;
			}
			limitUsed[ idx ] = true;
			return bestLimit;
		}

		// Subtracts one second of travel at speedKmh. Metric example at 72 km/h: at 600 the result
		// 580 is still above 570, so -1. At 575 the result 555 is 15 below while remaining is only
		// 5 above, so 570 is announced.
		int stopMeters = remaining
				- (int) (.5 + (((double) speedKmh * 1000 / 3600) * 1));
		int overshoot = stopMeters - bestLimit;
		if (overshoot > 0)
			return -1;
		if (bestError > Math.abs(overshoot))
			return -1;
		limitUsed[ idx ] = true;
		return bestLimit;
	}

	/**
	 * Returns the sound ids for an announcement at limit, or null for none.
	 */
	private int[] segmentData(int limit) {

		boolean special = false;
		boolean specialNext = false;
		if (!lastSegment) {
			if (segmentCurrent != null)
				special = segmentCurrent.isSpecialManeuver();
			if (segmentNext != null)
				specialNext = segmentNext.isSpecialManeuver();

			if (limit != limitE) {

				// nextLimit stays 185 without a further segment, so this branch needs segmentNext.
				// With a short current segment and a next segment whose code is not 37, a special
				// current announces the next instead, and two specials announce nothing.
				if (nextLimit <= 175 && segmentNext.code != 37) {
					if (special && !specialNext) {
						return segmentNext.buildCommandIds(limit, false);
					} else if (special) {
						return null;
					} else {
						return segmentCurrent.buildCommandIds(limit, false);
					}
				} else {
					if (special)
						return null;
					return segmentCurrent.buildCommandIds(limit, false);
				}
			} else {
				// At limitE, a short current segment followed by a next segment whose code is not
				// 37 gets one merged announcement for both.
				if (nextLimit <= 175 && segmentNext.code != 37) {
					if (special) {
						if (specialNext)
							return null;
						return segmentNext.buildMergedCommands(null);
					} else {
						if (specialNext) {
							return segmentCurrent.buildCommandIds(limitE, false);
						}
						return segmentNext.buildMergedCommands(segmentCurrent);
					}
				}
				return segmentCurrent.buildCommandIds(limitE, false);

			}
		} else {
			// On the last segment, earlier distances announce a code-100 segment and limitE
			// announces nothing.
			if (limit != limitE) {
				RouteSegment s = new RouteSegment();
				s.setCode(100);
				return s.buildCommandIds(limit, false);
			} else {
				return null;
			}
		}

	}

	private int sumDistance(int startIdx, int endIdx) {
		GeoPoint a = new GeoPoint();
		a = null;
		GeoPoint b = new GeoPoint();
		b = null;
		int sum = 0;
		// Sums leg lengths between consecutive nodes and returns 0 when startIdx is not below
		// endIdx; any index outside menuItems gives -1.
		for (int i = startIdx; i < endIdx; i++) {
			try {
				a = navigator.screenData.menuItems[ i ];
			} catch (Exception e) {
				return -1;
			}
			try {
				b = navigator.screenData.menuItems[ i + 1 ];
			} catch (Exception e) {
				return -1;
			}
			sum += distanceBetween(a, b);
		}
		return sum;
	}

	private static int distanceBetween(GeoPoint a, GeoPoint b) {
		return (int) (a.distanceTo(b));
	}

	/**
	 * Returns the last segment whose coordIndex is at or below index, for example 1 for index 7
	 * with coordIndex 0, 5 and 9. Returns -1 when index is beyond the nodes or the first segment
	 * starts after it.
	 */
	private int findSegment(int index) {
		if (index >= navigator.screenData.menuItems.length)
			return -1;
		RouteSegment[] segments = navigator.screenData.options;
		RouteSegment s;
		for (int i = 0; i < segments.length; i++) {
			s = segments[ i ];
			if (s.coordIndex > index) {
				return i - 1;
			}
		}
		return segments.length - 1;
	}

	private int nextSegmentIndex(int index) {
		int s = findSegment(index);
		if (s == -1)
			return -1;
		// A return of 0 marks the current segment as the last one.
		if (s == navigator.screenData.options.length - 1)
			return 0;
		return s + 1;
	}

	private int lastStopIndex(int index) {
		AbstractRouteItem s = null;
		int rs = nextSegmentIndex(index);
		if (rs == -1)
			return -1;
		// On the last segment, the final route node is the stop.
		if (rs == 0)
			return navigator.screenData.menuItems.length - 1;
		synchronized (this) {
			s = navigator.screenData.options[ rs ];
		}
		return s.coordIndex;
	}

	/**
	 * Sums lengths and estimated seconds from segment i to the end; a null array leaves both
	 * totals at 0.
	 */
	private void updateTotals(RouteSegment[] segments, int i) {
		distanceTotalDone = 0;
		durationTotalDone = 0;
		if (segments == null)
			return;
		for (; i < segments.length; i++) {
			distanceTotalDone += segments[ i ].length;
			durationTotalDone += segments[ i ].estimatedSeconds;
		}
	}

	public final void run() {

		// The loop ends when stop clears running or when worker no longer refers to this thread.
		while (running && worker == Thread.currentThread()) {
			GeoPoint shifted;
			try {// sleep
				Thread.sleep(MainScreenManager.getInstance().settings.locationManager
						.getInterval());

				// Tracking happens only while the navigator reports not running and tracking is
				// not paused.
				if (!navigator.isRunning() && !paused && worker == Thread.currentThread()) {
					GeoPoint pos = navigator.getLastPosition();
					int dLat, dLon;
					synchronized (this) {
						dLat = this.pendingLat;
						dLon = this.pendingLon;
						this.pendingLat = 0;
						this.pendingLon = 0;
					}
					if (dLat != 0 || dLon != 0) {
						GeoPoint p = new GeoPoint(pos);
						p.shiftLon(dLon);
						p.shiftLat(dLat);
						shifted = p;
						lastResult = new GeoPoint(shifted);
					} else {
						shifted = pos;
						lastResult = null;
					}
					onLocation(shifted, navigator.getAzimuth(),
							navigator.getSpeed());
				}
			} catch (Exception e) {
			}
		}
	}

	private static void setModeConstants(int m) {

		limitF = m == 0 ? 80 : 88;
		limitG = m == 0 ? 79 : 87;
		limitH = m == 0 ? 77 : 85;
		limitI = m == 0 ? 74 : 83;
	}

	public final void start(boolean b) {
		// Only the first call creates the thread; later calls reuse it.
		if (worker == null) {
			running = true;
			paused = false;
			worker = new Thread(this);
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
		// A first start queues sound id 1 and fully resets; otherwise only the first segment is
		// reselected.
		if (b) {// First start
			SoundPlayer.getInstance().enqueueNumber(1);

			reset();
		} else {
			selectSegment(0);
		}
	}

	public final void stop() {
		paused = true;
		running = false;
		// Clearing worker makes run exit after its current sleep.
		worker = null;
	}

	public final void pause() {
		this.paused = true;
	}

	public final void resume() {
		this.paused = false;
	}

	/**
	 * set Offsets
	 */
	public final synchronized void setOffsets(int shiftLat, int shiftLon) {
		pendingLat = shiftLat;
		pendingLon = shiftLon;
	}

	public final void clearCache() {
		lastResult = null;
	}

}
