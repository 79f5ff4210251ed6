package locatioNet;

/**
 * Tracks the current location along the route and prepares the
 * information about the next turn.
 */
public final class LocationTracker {
	/**
	 * Last position X.
	 */
	int						lastX;

	/**
	 * Last positionY.
	 */
	int						lastY;

	/**
	 * Last valid fix time.
	 */
	private long			lastFixTime;

	/**
	 * Match time.
	 */
	private long			matchTime;

	/**
	 * Route point index of the matched route section.
	 */
	private int				segmentIndex;

	/**
	 * Segment index of the last update.
	 */
	private int				previousSegmentIndex;

	/**
	 * Distance to the end of the current segment.
	 */
	private int				segmentDistance;

	/**
	 * Length of the next segment.
	 */
	private int				firstSpeedLimit;

	/**
	 * Length of the second next segment.
	 */
	private int				secondSpeedLimit;

	/**
	 * Distance offset.
	 */
	private int				distanceOffset;

	/**
	 * Offset of match.
	 */
	private int				matchOffset;

	/**
	 * Currentpoint.
	 */
	private MapPoint		currentPoint;

	/**
	 * Match position.
	 */
	private MapPoint		snappedPoint;

	/**
	 * No segment to process.
	 */
	private boolean			noSegment;

	/**
	 * Near turn.
	 */
	public int				nearTurn;

	/**
	 * Distance thresholds.
	 */
	private int				speedThresholds[]	= new int[] { 570, 250, 50, 0 };

	/**
	 * Thresholds already used.
	 */
	private boolean			thresholdUsed[]		= new boolean[] { false, false, false, false };

	/**
	 * Current segment.
	 */
	private PlaceRecord		currentRoad;

	/**
	 * Next segment.
	 */
	private PlaceRecord		nextRoad;

	/**
	 * Second next segment.
	 */
	private PlaceRecord		secondNextRoad;

	/**
	 * Third next segment.
	 */
	private PlaceRecord		thirdNextRoad;

	/**
	 * Fourth next segment.
	 */
	private PlaceRecord		fourthNextRoad;

	/**
	 * Distance to the next turn.
	 */
	public int				distance;

	/**
	 * Remaining distance.
	 */
	public int				remainingDistance;

	/**
	 * Start remaining distance.
	 */
	public int				startDistance;

	/**
	 * Current road name.
	 */
	public String			roadName;

	/**
	 * Next road name.
	 */
	public String			roadLabel;

	/**
	 * Reversed state of road to turn onto.
	 */
	public boolean			reversed;

	/**
	 * Route point index of the road to turn onto.
	 */
	public int				roadIndex;

	/**
	 * Turn type.
	 */
	public byte				turnType;

	/**
	 * Work buffer passed to the sensor manager.
	 */
	private int				distanceBuffer[];

	/**
	 * Constructor.
	 */
	public LocationTracker() {
		super();
		this.currentPoint = new MapPoint();
		this.snappedPoint = new MapPoint();
		this.distanceBuffer = new int[10];
		this.reset();
	}

	/**
	 * Reset.
	 */
	public final void reset() {
		this.lastX = -1;
		this.lastY = -1;
		this.lastFixTime = -1;
		this.matchTime = -1;
		this.segmentIndex = -1;
		this.previousSegmentIndex = 0;
		this.matchOffset = -1;
		this.segmentDistance = -1;
		this.distance = -1;
		this.startDistance = -1;
		this.remainingDistance = -1;
	}

	/**
	 * Update route tracking information from gpsData.
	 *
	 * @param gpsData
	 * @return false when the position could not be matched or the route has ended
	 */
	public final boolean update(final GpsFix gpsData) {
		if (MapMIDlet.instance.bluetooth.mode == 3)
			return true;
		this.currentPoint.copyFrom(MapMIDlet.instance.bluetooth.position);
		// Moves of at most 5 units on both axes are treated as standing still, and the last
		// position is not updated.
		if ((java.lang.Math.abs(this.currentPoint.northing - this.lastY) <= 5)
				&& (java.lang.Math
						.abs(this.currentPoint.easting - this.lastX) <= 5))
			// no movement detected
			return true;
		this.lastY = this.currentPoint.northing;
		this.lastX = this.currentPoint.easting;
		// match the position onto the route
		final double predictedMove = GpsTracker.parseNumber(gpsData.headingText);
		if (!this.matchPosition(this.currentPoint, (int) predictedMove,
				this.lastFixTime))
			return false;
		this.lastFixTime = System.currentTimeMillis();
		// Matches more than 75 units off the route are ignored. Tracking is dropped only once they
		// exceed 300 with no progress known, or persist for 30 s since matchTime. matchTime starts
		// at -1, so the first such fix is not held back.
		if (this.matchOffset > 75) {
			if ((this.segmentDistance == -1) && (this.matchOffset <= 300))
				return true;
			if ((System.currentTimeMillis() - this.matchTime) < 30000)
				return true;
			// too far from the route
			MapMIDlet.instance.soundPlayer.clearQueue();
			MapMIDlet.instance.soundPlayer.clearQueue();
			this.clearMatch();
			this.previousSegmentIndex = 0;
			// Mode 3 makes later calls return at once at the top of update() until the mode
			// changes.
			MapMIDlet.instance.bluetooth.setMode(3);
			// record the position in the fix history
			MapMIDlet.instance.mapView.startPoint.copyFrom(this.currentPoint);
			MapMIDlet.instance.mapView.sendCommand(83886085, 17,
					String.valueOf(1), "azimutFromGPS");
			this.nearTurn = 0;
			this.remainingDistance = -1;
			this.matchTime = System.currentTimeMillis();
			return true;
		}
		// Switching segment clears the thresholds and lookahead via selectSegment before progress
		// is recomputed.
		final int currentSegmentIndex = this.findSegmentIndex(this.segmentIndex);
		if (currentSegmentIndex != this.previousSegmentIndex) {
			// new segment
			this.previousSegmentIndex = currentSegmentIndex;
			this.startDistance = -1;
			if (!this.selectSegment(currentSegmentIndex))
				return false;
			this.nearTurn = 0;
		}
		// new current distance
		this.segmentDistance = this.computeProgress();
		this.distance = this.segmentDistance + this.distanceOffset;
		// Below 750 units the turn counts as near. nearTurn is only reset on a segment change or
		// when tracking is dropped.
		if (this.distance < 750)
			this.nearTurn = 1;
		if (this.startDistance == -1)
			this.startDistance = this.distance;
		// calculate remaining distance
		this.remainingDistance = this.distance;
		// The remaining distance adds the stored length of every later segment to the distance to
		// the next turn.
		for (int i = currentSegmentIndex + 1; i < MapMIDlet.instance.mapView.segments.length; ++i)
			// offset is the length of the segment
			this.remainingDistance += MapMIDlet.instance.mapView.segments[i].getOffset();
		int speedKph = 0;
		try {
			speedKph = (int) (Double.parseDouble(gpsData.speedText) * 1.852);
		} catch (final NumberFormatException e) {
			// unparsable value counts as 0
			speedKph = 0;
		}
		final int threshold = this.pickThreshold(this.segmentDistance,
				speedKph);
		int delayMs = 0;
		if (threshold != -1)
			delayMs = this.lookupDistance(threshold);
		if (delayMs > 0)
			MapMIDlet.instance.soundPlayer.enqueue(this.distanceBuffer, delayMs);
		// On the last segment within 15 units of its end a final cue is queued, and false signals
		// that the route has ended.
		if (this.noSegment && (this.segmentDistance <= 15)) {
			final int finalDelay = MapMIDlet.instance.soundPlayer.estimateDelay(
							50, this.distanceBuffer);
			if (finalDelay > 0)
				MapMIDlet.instance.soundPlayer.enqueue(
						this.distanceBuffer, finalDelay);
			return false;
		}
		return true;
	}

	/**
	 * ClearMatch.
	 */
	private void clearMatch() {
		this.segmentIndex = -1;
		this.matchOffset = -1;
		this.snappedPoint = new MapPoint();
		this.resetState();
	}

	/**
	 * Reset state.
	 */
	private void resetState() {
		this.thresholdUsed[0] = false;
		this.thresholdUsed[1] = false;
		this.thresholdUsed[2] = false;
		this.thresholdUsed[3] = false;
		this.speedThresholds[3] = 0;
		this.noSegment = true;
		this.nextRoad = null;
		this.secondNextRoad = null;
		this.thirdNextRoad = null;
		this.fourthNextRoad = null;
		// A 185 default keeps firstSpeedLimit and secondSpeedLimit above the 175 short-segment
		// limit when no lookahead exists.
		this.firstSpeedLimit = 185;
		this.secondSpeedLimit = 185;
		this.distanceOffset = 0;
		this.segmentDistance = -1;
		this.distance = -1;
		this.turnType = 0;
		this.roadName = "";
		this.roadLabel = "";
		this.reversed = false;
		this.roadIndex = -1;
	}

	/**
	 * Restart tracking.
	 * With restart set, the last 50 route points are moved into the
	 * bluetooth route.
	 *
	 * @param restart
	 */
	public final void restartTracking(final boolean restart) {
		this.reset();
		this.selectSegment(0);
		if (MapMIDlet.instance.bluetooth.active) {
			MapMIDlet.instance.bluetooth.routeIndex = 0;
			if (restart) {
				// Needs at least 50 route points, otherwise the array size is negative. The last
				// 50 points move to the bluetooth route and the rest stay in mapView.
				final MapPoint newPoints[] = new MapPoint[MapMIDlet.instance.mapView.points.length - 50];
				for (int index = 0; index < newPoints.length; ++index)
					newPoints[index] = MapMIDlet.instance.mapView.points[index];
				MapMIDlet.instance.bluetooth.route = new MapPoint[50];
				for (int index = 0; index < 50; ++index)
					MapMIDlet.instance.bluetooth.route[index] = MapMIDlet.instance.mapView.points[newPoints.length
							+ index];
				MapMIDlet.instance.mapView.points = newPoints;
			} else if (MapMIDlet.instance.bluetooth.route != null) {
				for (int index = 0; index < 50; ++index)
					MapMIDlet.instance.bluetooth.route[index] = null;
				MapMIDlet.instance.bluetooth.route = null;
			}
		}
		if (MapMIDlet.instance.busy) {
			MapMIDlet.instance.stopTracking();
			return;
		}
		MapMIDlet.instance.switchScreen(100663596, 0);
	}

	/**
	 * Select segment.
	 *
	 * 1 currentSegment
	 * 2 nextSegment
	 * 3 second nextSegment
	 * 4 third nextSegment
	 * 5 fourth nextSegment
	 */
	private boolean selectSegment(final int index) {
		// Lookahead and thresholds are cleared before the new segment is read, so a -1 index
		// leaves the tracker in the reset state.
		this.resetState();
		if (index == -1)
			return false;
		this.currentRoad = MapMIDlet.instance.mapView.segments[index];
		// noSegment stays true only on the last segment, and each further lookahead road needs one
		// more following segment.
		if (index < (MapMIDlet.instance.mapView.segments.length - 1)) {
			this.noSegment = false;
			this.nextRoad = MapMIDlet.instance.mapView.segments[index + 1];
			if ((index + 1) < (MapMIDlet.instance.mapView.segments.length - 1)) {
				this.secondNextRoad = MapMIDlet.instance.mapView.segments[index + 2];
				this.firstSpeedLimit = this.nextRoad.getOffset();
				this.secondSpeedLimit = this.secondNextRoad.getOffset();
				if ((index + 2) < (MapMIDlet.instance.mapView.segments.length - 1)) {
					this.thirdNextRoad = MapMIDlet.instance.mapView.segments[index + 3];
					if ((index + 3) < (MapMIDlet.instance.mapView.segments.length - 1))
						this.fourthNextRoad = MapMIDlet.instance.mapView.segments[index + 4];
				}
			}
		}
		// change threshold
		if (this.currentRoad.getOffset() > 3200)
			this.speedThresholds[3] = 3200;
		else
			this.speedThresholds[3] = 2200;
		this.updateSegmentInfo();
		return true;
	}

	/**
	 * Updates road names, road index and turn type from the upcoming segments.
	 */
	private void updateSegmentInfo() {
		int index = 0;
		boolean visible = false;
		byte kind = 0; // turn kind
		// On the last segment the target is the final route point, with turn type 11.
		if (this.noSegment) {
			// end of route
			this.turnType = 11;
			this.roadIndex = MapMIDlet.instance.mapView.points.length - 1;
			this.roadName = this.currentRoad.label;
			this.roadLabel = MapMIDlet.stringTable.get(Strings.NO_ROAD);
			return;
		}

		try {
			this.roadName = this.currentRoad.label;
			this.roadLabel = this.nextRoad.label;
			this.reversed = this.nextRoad.visible;
			this.roadIndex = this.nextRoad.getRank();
			index = this.nextRoad.getIndex();
			visible = this.nextRoad.isEnabled();
			kind = this.nextRoad.getKind();
			int kindOfSegment;
			byte thirdKind;
			// short next segments are skipped
			if (this.firstSpeedLimit <= 175) {
				if (kind == 0)
					if ((index == 4) || (index == 7)
							|| (index == 9)
							|| (index == 10)) {
						index = this.secondNextRoad.getIndex();
						visible = this.secondNextRoad.isEnabled();
						kind = this.secondNextRoad.getKind();
						this.roadName = this.currentRoad.label;
						this.roadLabel = this.secondNextRoad.label;
						this.reversed = this.secondNextRoad.visible;
						this.roadIndex = this.secondNextRoad.getRank();
						this.distanceOffset = this.firstSpeedLimit;
					}
				kindOfSegment = this.thirdNextRoad.getIndex();
				thirdKind = this.thirdNextRoad.getKind();
				if ((this.secondSpeedLimit <= 175) && (thirdKind == 0))
					if ((kindOfSegment == 4)
							|| (kindOfSegment == 7)
							|| (kindOfSegment == 9)
							|| (kindOfSegment == 10)) {
						// for road label we have to show the fourth
						this.roadLabel = this.fourthNextRoad.label;
						this.reversed = this.fourthNextRoad.visible;
					}
			}
			this.turnType = this.classifyTurn(index, visible, kind);
		} catch (java.lang.NullPointerException ne) {
			this.turnType = this.classifyTurn(index, visible, kind);
		}
	}

	/**
	 * Classify turn.
	 */
	private byte classifyTurn(final int index, final boolean visible, final byte kind) {
		byte turn = 0;
		switch (index) {
			case 2 :
				if (!visible)
					turn = 1;
				else
					turn = 3;
				break;
			case 3 :
				if (!visible)
					turn = 4;
				else
					turn = 6;
				break;
			case 4 :
			case 7 :
			case 9 :
			case 10 :
				if (kind == 2)
					turn = 9;
				else if (kind == 1)
					turn = 8;
				else
					turn = 7;
				break;
			case 5 :
				turn = 2;
				break;
			case 6 :
				turn = 5;
				break;
			case 12 :
				turn = 10;
				break;
			default :
				break;
		}
		return turn;
	}

	/**
	 * ComputeProgress.
	 *
	 * @return distance from the matched point to the next segment, or -1
	 */
	private int computeProgress() {
		new MapPoint();
		final int segmentIndex1 = this.lookupNextIndex(this.segmentIndex);
		if (segmentIndex1 == -1)
			return -1;
		// Progress is the straight distance from the snapped point to the end of its segment, plus
		// the polyline length from there to the first point of the next route segment.
		final int distance = this.pathLength(this.segmentIndex + 1,
				segmentIndex1);
		if (distance == -1)
			return -1;
		MapPoint vertex;
		try {
			vertex = MapMIDlet.instance.mapView.points[this.segmentIndex + 1];
		} catch (final Exception ex) {
			return -1;
		}
		return this.distanceBetween(this.snappedPoint, vertex) + distance;
	}

	/**
	 * Match position.
	 *
	 * @param gpsPoint
	 * @param predictedMove
	 * @param lastFixTime
	 */
	private boolean matchPosition(final MapPoint gpsPoint,
			final int predictedMove, final long lastFixTime) {
		int previousDistance = 0;
		int nextDistance = 0;
		int roadLength = 0;
		int previousAngle = 0;
		int nextAngle = 0;
		int directLookupIndex = 0;
		new MapPoint();
		MapPoint vertexS = new MapPoint();
		MapPoint next = new MapPoint();
		final MapPoint previous = new MapPoint();
		final MapPoint newPoint = new MapPoint();
		final MapPoint walkedPoint = new MapPoint();
		int segmentIndex1 = this.segmentIndex - 1;
		if (segmentIndex1 < 0)
			segmentIndex1 = 0;
		final int maxIndex = MapMIDlet.instance.mapView.points.length - 1;
		boolean behindPreviousFix = false;
		int index = -1;
		int matchDistance = Integer.MAX_VALUE;
		final int maxRoadLength;
		if (this.segmentIndex != -1)
			// road length that can be covered since the last fix at 40 units per second
			maxRoadLength = (int) ((System.currentTimeMillis() - lastFixTime)
					/ 1000.0 * 40.0 + 0.5);
		else
			maxRoadLength = 1200;
		MapPoint vertexE;
		// The search starts one point before the current segment, so a fix slightly behind the
		// previous match can still be found.
		for (int pointIndex = segmentIndex1; pointIndex <= maxIndex; ++pointIndex) {
			try {
				vertexE = MapMIDlet.instance.mapView.points[pointIndex];
			} catch (final Exception ex) {
				return false;
			}
			if (pointIndex >= this.segmentIndex + 1) {
				if (pointIndex == this.segmentIndex + 1) {
					if (pointIndex > 0)
						roadLength = this.distanceBetween(
								this.snappedPoint, vertexE);
				} else
					roadLength += this.distanceBetween(vertexE,
							walkedPoint);
				walkedPoint.copyFrom(vertexE);
			}
			final int vertexDistance = this.distanceBetween(vertexE, gpsPoint);
			// Vertices before segmentIndex never replace the best match. They only record a
			// candidate that wins at line 736 if no later vertex was at least as close.
			if (vertexDistance <= matchDistance) {
				if (pointIndex >= this.segmentIndex) {
					matchDistance = vertexDistance;
					index = pointIndex;
					if (behindPreviousFix)
						behindPreviousFix = false;
				} else {
					// nearest vertex lies before the previous match
					matchDistance = vertexDistance;
					behindPreviousFix = true;
					directLookupIndex = pointIndex;
				}
			}
			// The walk stops once the accumulated road length exceeds what can be driven since the
			// last fix. A snapped position therefore cannot jump far ahead along the route.
			if (roadLength > maxRoadLength)
				break;
		}
		if (behindPreviousFix)
			index = directLookupIndex;
		if (index == -1)
			return false;
		try {
			vertexE = MapMIDlet.instance.mapView.points[index];
		} catch (final Exception ex) {
			return false;
		}
		if (index > 0) {
			try {
				vertexS = MapMIDlet.instance.mapView.points[index - 1];
			} catch (final Exception ex) {
				return false;
			}
			previousDistance = this.projectOntoSegment(gpsPoint, vertexS,
					vertexE, previous);
		}
		if (index < maxIndex) {
			try {
				next = MapMIDlet.instance.mapView.points[index + 1];
			} catch (final Exception ex) {
				return false;
			}
			nextDistance = this.projectOntoSegment(gpsPoint, vertexE,
					next, newPoint);
		}
		boolean trackPrevious = false;
		boolean trackNext = false;
		boolean onPrevious;
		boolean onNext;
		boolean fit = false;
		if (index == 0)
			onPrevious = false;
		else
			onPrevious = true;
		if (index == maxIndex)
			onNext = false;
		else
			onNext = true;
		MapPoint spositon;
		MapPoint epositon;
		if (onPrevious) {
			spositon = vertexS;
			epositon = vertexE;
			if (vertexE.easting < vertexS.easting) {
				spositon = vertexE;
				epositon = vertexS;
			}
			MapPoint sposition = vertexS;
			MapPoint eposition = vertexE;
			if (vertexE.northing < vertexS.northing) {
				sposition = vertexE;
				eposition = vertexS;
			}
			// Each projection counts only if it lies inside the bounding box of its segment, that
			// is, between the two vertices.
			if ((previous.easting >= spositon.easting)
					&& (previous.easting <= epositon.easting)
					&& (previous.northing >= sposition.northing)
					&& (previous.northing <= eposition.northing))
				trackPrevious = true;
		}
		if (onNext) {
			spositon = next;
			epositon = vertexE;
			if (vertexE.easting < next.easting) {
				spositon = vertexE;
				epositon = next;
			}
			MapPoint sposition = next;
			MapPoint eposition = vertexE;
			if (vertexE.northing < next.northing) {
				sposition = vertexE;
				eposition = next;
			}
			if ((newPoint.easting >= spositon.easting)
					&& (newPoint.easting <= epositon.easting)
					&& (newPoint.northing >= sposition.northing)
					&& (newPoint.northing <= eposition.northing))
				trackNext = true;
		}
		// At the first and last vertex only one neighbouring segment exists. If its projection
		// fell outside, the nearest-vertex distance is used instead.
		if (index == 0)
			if (!trackNext) {
				trackNext = true;
				nextDistance = matchDistance;
			}
		if (index == maxIndex)
			if (!trackPrevious) {
				trackPrevious = true;
				previousDistance = matchDistance;
			}
		if (!trackPrevious && !trackNext) {
			previousAngle = this.bearingBetween(vertexS, vertexE);
			nextAngle = this.bearingBetween(vertexE, next);
			fit = true;
		}
		if (trackPrevious && trackNext) {
			previousAngle = this.bearingBetween(vertexS, vertexE);
			nextAngle = this.bearingBetween(vertexE, next);
			final int angleDifference = java.lang.Math.abs(previousAngle
					- nextAngle);
			// Directions 160 to 200 degrees apart mean the route doubles back at this vertex. The
			// segment is then chosen by heading, as when neither projection fits.
			if ((angleDifference >= 160) && (angleDifference <= 200))
				// on a turn
				fit = true;
		}
		if (fit) {
			// The segment whose bearing is closest to predictedMove wins. Ties go to the previous
			// segment.
			final int previousError = java.lang.Math.abs(predictedMove
					- previousAngle);
			final int nextError = java.lang.Math.abs(predictedMove - nextAngle);
			if (previousError <= nextError) {
				if (!trackPrevious && !trackNext)
					previousDistance = matchDistance;
				trackPrevious = true;
				trackNext = false;
			} else {
				if (!trackPrevious && !trackNext)
					nextDistance = matchDistance;
				trackPrevious = false;
				trackNext = true;
			}
		}
		if (trackPrevious && trackNext) {
			// With both projections valid, the nearer one sets segmentIndex, matchOffset and
			// snappedPoint. Ties go to the next segment.
			if (previousDistance < nextDistance) {
				this.segmentIndex = index - 1;
				this.matchOffset = previousDistance;
				this.snappedPoint = previous;
			} else {
				this.segmentIndex = index;
				this.matchOffset = nextDistance;
				this.snappedPoint = newPoint;
			}
		} else if (trackPrevious && !trackNext) {
			this.segmentIndex = index - 1;
			this.matchOffset = previousDistance;
			this.snappedPoint = previous;
		} else if (!trackPrevious && trackNext) {
			this.segmentIndex = index;
			this.matchOffset = nextDistance;
			this.snappedPoint = newPoint;
		}
		return true;
	}

	/**
	 * Pick threshold.
	 *
	 * Picks the nearest threshold from speedThresholds and
	 * marks it as used.
	 *
	 * @param segmentDistance
	 * @param speedKph
	 * @return the threshold or -1
	 */
	private int pickThreshold(final int segmentDistance, final int speedKph) {
		int index;
		final int diffH = java.lang.Math.abs(segmentDistance
				- this.speedThresholds[3]);
		final int diffA = java.lang.Math.abs(segmentDistance - 570);
		final int diffB = java.lang.Math.abs(segmentDistance - 250);
		final int diffC = java.lang.Math.abs(segmentDistance - 50);
		// The comparison order decides ties. The far threshold is only chosen when strictly nearer
		// than 570, and 250 wins ties against 570 and 50.
		if (diffH < diffA) {
			if (this.thresholdUsed[3])
				return -1;
			index = 3;
		} else if (diffA < diffB) {
			if (this.thresholdUsed[0])
				return -1;
			index = 0;
		} else if (diffC < diffB) {
			if (this.thresholdUsed[2])
				return -1;
			index = 2;
		} else {
			if (this.thresholdUsed[1])
				return -1;
			index = 1;
		}
		final int tripped = this.speedThresholds[index];
		// Example with thresholds 570/250/50/2200 and segmentDistance 260: diffB = 10 is smallest,
		// so 250 is picked and actualSpeed = 10. At 72 km/h, metersPerSecond = 20 and expSpeed =
		// 260 - 20 - 250 = -10. Since 10 is not more than 10, 250 trips. At 36 km/h, expSpeed = 0
		// and nothing trips.
		final int actualSpeed = segmentDistance - tripped;
		if (actualSpeed <= 0) {
			// more than 200 below the threshold: skip it
			if (-actualSpeed > 200) {
				this.thresholdUsed[index] = true;
				return -1;
			}
			this.thresholdUsed[index] = true;
			return tripped;
		}
		// distance covered in one second
		final double metersPerSecond = speedKph * 1000 / 3600.0;
		int maxAdjust = (int) (metersPerSecond * 1.0 + 0.5);
		int expSpeed = segmentDistance - maxAdjust - tripped;
		// A positive expSpeed means the threshold will not be reached within the next second at
		// this speed, so it waits for a later fix.
		if (expSpeed > 0)
			return -1;
		if (actualSpeed > java.lang.Math.abs(expSpeed))
			return -1;
		this.thresholdUsed[index] = true;
		return tripped;
	}

	/**
	 * Lookup distance.
	 *
	 * @param distanceValue
	 * @return value computed by the sensor manager for the threshold, or 0
	 */
	private int lookupDistance(final int distanceValue) {
		// When a crossing, a short segment of kind 0 with index 4, 7, 9 or 10, lies ahead, the cue
		// is skipped or taken from the road after it. The value 50 is the final threshold, handled
		// by the combined-cost calls.
		if (!this.noSegment) {
			boolean currentIsCrossing = false;
			boolean nxtToNxtIsCrossing = false;
			int nextKind = 0;
			if (this.nextRoad != null)
				nextKind = this.nextRoad.getIndex();
			int nextToNextKind = 0;
			if (this.secondNextRoad != null)
				nextToNextKind = this.secondNextRoad.getIndex();
			if ((this.nextRoad.getKind() == 0)
					&& ((nextKind == 4)
							|| (nextKind == 7)
							|| (nextKind == 9) || (nextKind == 10)))
				currentIsCrossing = true;
			if ((this.secondNextRoad != null)
					&& (this.secondNextRoad.getKind() == 0)
					&& ((nextToNextKind == 4)
							|| (nextToNextKind == 7)
							|| (nextToNextKind == 9) || (nextToNextKind == 10)))
				nxtToNxtIsCrossing = true;

			if (distanceValue != 50) {
				if ((this.firstSpeedLimit <= 175) && currentIsCrossing) {
					if (nxtToNxtIsCrossing)
						return 0;
					return MapMIDlet.instance.soundPlayer.fillSoundIds(
							distanceValue, nextToNextKind,
							this.secondNextRoad.isEnabled(),
							((this.secondNextRoad.getKind() == 2)),
							((this.secondNextRoad.getKind() == 1)),
							this.distanceBuffer);
				}
				if (currentIsCrossing)
					return 0;
				return MapMIDlet.instance.soundPlayer.fillSoundIds(
						distanceValue, nextKind,
						this.nextRoad.isEnabled(),
						((this.nextRoad.getKind() == 2)),
						((this.nextRoad.getKind() == 1)),
						this.distanceBuffer);
			}
			if (this.firstSpeedLimit <= 175) {
				if (currentIsCrossing) {
					if (nxtToNxtIsCrossing)
						return 0;
					return MapMIDlet.instance.soundPlayer.computeCombinedCost(
							0, false, false, false, nextToNextKind,
							this.secondNextRoad.isEnabled(),
							((this.secondNextRoad.getKind() == 2)),
							((this.secondNextRoad.getKind() == 1)),
							this.distanceBuffer, false);
				}
				if (nxtToNxtIsCrossing)
					return MapMIDlet.instance.soundPlayer.fillSoundIds(
							50, nextKind,
							this.nextRoad.isEnabled(),
							((this.nextRoad.getKind() == 2)),
							((this.nextRoad.getKind() == 1)),
							this.distanceBuffer);
				return MapMIDlet.instance.soundPlayer.computeCombinedCost(
						nextKind, this.nextRoad.isEnabled(),
						((this.nextRoad.getKind() == 2)),
						((this.nextRoad.getKind() == 1)),
						nextToNextKind,
						this.secondNextRoad.isEnabled(),
						((this.secondNextRoad.getKind() == 2)),
						((this.secondNextRoad.getKind() == 1)),
						this.distanceBuffer, true);
			}
			if (this.currentRoad.isEnabled() && currentIsCrossing)
				return 0;
			return MapMIDlet.instance.soundPlayer.fillSoundIds(
					50, nextKind,
					this.nextRoad.isEnabled(),
					((this.nextRoad.getKind() == 2)),
					((this.nextRoad.getKind() == 1)),
					this.distanceBuffer);
		}
		// On the last segment only thresholds other than 50 yield a delay, and 50 is left to the
		// end-of-route step in update().
		if (distanceValue != 50)
			return MapMIDlet.instance.soundPlayer.estimateDelay(distanceValue,
					this.distanceBuffer);
		return 0;
	}

	/**
	 * PathLength.
	 *
	 * Sums the distances between consecutive route points from 'from' to 'to'.
	 *
	 * @return path length or -1
	 */
	private int pathLength(final int from, final int to) {
		new MapPoint();
		new MapPoint();
		int distance = 0;
		MapPoint start, end;
		for (int index = from; index < to; ++index) {
			try {
				start = MapMIDlet.instance.mapView.points[index];
			} catch (final Exception ex) {
				return -1;
			}
			try {
				end = MapMIDlet.instance.mapView.points[index + 1];
			} catch (final Exception ex) {
				return -1;
			}
			distance += this.distanceBetween(start, end);
		}
		return distance;
	}

	/**
	 * Generates Pythagorean distance between two points.
	 *
	 * @param pt1
	 * @param pt2
	 * @return
	 */
	private int distanceBetween(final MapPoint pt1, final MapPoint pt2) {
		final double dx = pt1.easting - pt2.easting;
		final double dy = pt1.northing - pt2.northing;
		return (int) java.lang.Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Projects gpsPoint onto the line through start point and end point.
	 *
	 * @param gpsPoint
	 * @param startPoint
	 * @param endPoint
	 * @param resultPoint
	 *            determined by this methods
	 * @return distance from gpsPoint to the projection point
	 */
	private int projectOntoSegment(final MapPoint gpsPoint,
			final MapPoint startPoint, final MapPoint endPoint,
			final MapPoint resultPoint) {
		final int dx = startPoint.easting - endPoint.easting;
		final int dy = startPoint.northing - endPoint.northing;
		// Axis-parallel lines are handled separately, because the general formula divides by dx
		// and by the slope.
		if (dx == 0) {
			// vertical line
			resultPoint.easting = startPoint.easting;
			resultPoint.northing = gpsPoint.northing;
		} else if (dy == 0) {
			// horizontal line
			resultPoint.easting = gpsPoint.easting;
			resultPoint.northing = startPoint.northing;
		} else {
			// intersection with the perpendicular through gpsPoint
			final double slope = (double) dy / dx;
			final double adjoint = 1.0 / slope;
			final double rx = (slope * startPoint.easting - startPoint.northing + adjoint
					* gpsPoint.easting + gpsPoint.northing)
					/ (slope + adjoint);
			final double ry = slope * (rx - startPoint.easting)
					+ startPoint.northing;
			resultPoint.easting = (int) (rx + 0.5);
			resultPoint.northing = (int) (ry + 0.5);
		}
		final int resultX = resultPoint.easting - gpsPoint.easting;
		final int resultY = resultPoint.northing - gpsPoint.northing;
		return (int) java.lang.Math.sqrt((double) resultX * resultX + (double) resultY * resultY);
	}

	/**
	 * Computes the angle of dx and dy in degrees.
	 *
	 * @param dx
	 * @param dy
	 * @return
	 */
	final double bearingOf(final double dx, final double dy) {
		double result;
		if (dx == 0.0)
			if (dy >= 0.0)
				result = 0.0;
			else
				result = 180.0;
		else if (dy == 0.0)
			if (dx > 0.0)
				result = 90.0;
			else
				result = 270.0;
		else {
			// remember that x is to the right and y is up.
			double temp = dx / dy;
			// The short series is only used for |x| < 1. Larger ratios use atan(x) = +/-90 -
			// atan(1/x) degrees, with the sign of x.
			if ((temp < 1.0) && (temp > -1.0))
				// series is used only inside (-1, 1)
				result = this.arcTangent(temp);
			else if (temp > 0.0)
				// use the reciprocal for larger values
				result = 90.0 - this.arcTangent(1.0 / temp);
			else
				result = -90.0 - this.arcTangent(1.0 / temp);
			if (dy < 0.0)
				result += 180.0;
		}
		return result;
	}

	/**
	 * Computes an approximation of Arctangent(x) by a short series.
	 *
	 * @param x
	 * @return answer in degrees
	 */
	final double arcTangent(final double x) {
		// Only the terms up to x^5 of the arctangent series are used, so the result is approximate
		// and its error grows towards |x| = 1.
		final double xcubedThird = x * x * x / 3.0;
		final double fifthTerm = x * x * x * x * x / 5.0;
		// 57.2957795 converts radians to degrees
		return 57.2957795 * (x - xcubedThird + fifthTerm);
	}

	/**
	 * BearingBetween.
	 *
	 * Computes angle between two points.
	 */
	private int bearingBetween(final MapPoint pt1, final MapPoint pt2) {
		final double dx = pt2.easting - pt1.easting;
		final double dy = pt2.northing - pt1.northing;
		int angle = (int) bearingOf(dx, dy);
		// A single addition of 360 maps negative angles into 0..359.
		if (angle < 0)
			angle += 360;
		return angle;
	}

	/**
	 * FindSegmentIndex.
	 *
	 * Looks for the segment containing the route point index.
	 *
	 * @param index
	 * @return
	 */
	private int findSegmentIndex(final int index) {
		// check in range
		if (index >= MapMIDlet.instance.mapView.points.length)
			return -1;
		int index1 = 0;
		while (index1 < MapMIDlet.instance.mapView.segments.length) {
			// Segment ranks are scanned in order. The first rank above index means the previous
			// segment contains it, and a first rank above index yields -1.
			if (MapMIDlet.instance.mapView.segments[index1].getRank() > index)
				return index1 - 1;
			++index1;
		}
		// last segment
		return MapMIDlet.instance.mapView.segments.length - 1;
	}

	/**
	 * NextSegmentIndex.
	 *
	 * Looks for the next segment.
	 *
	 * @param segmentIndex
	 * @return
	 */
	private int nextSegmentIndex(final int segmentIndex) {
		final int idx = this.findSegmentIndex(segmentIndex);
		if (idx == -1)
			return -1;
		// The last segment wraps to 0. lookupNextIndex reads 0 as "end of route" and returns the
		// last point index.
		if (idx == (MapMIDlet.instance.mapView.segments.length - 1))
			return 0;
		else
			return idx + 1;
	}

	/**
	 * Get current route point
	 *
	 * @return current point on the route
	 */
	protected final MapPoint getCurrentPoint() {
		MapPoint mapPoint;
		try {
			// A roadIndex past the end, or a negative one, falls back to the last route point.
			if (MapMIDlet.instance.tracker.roadIndex < MapMIDlet.instance.mapView.points.length)
				mapPoint = MapMIDlet.instance.mapView.points[MapMIDlet.instance.tracker.roadIndex];
			else
				mapPoint = MapMIDlet.instance.mapView.points[MapMIDlet.instance.mapView.points.length - 1];
		} catch (final IndexOutOfBoundsException e) {
			mapPoint = MapMIDlet.instance.mapView.points[MapMIDlet.instance.mapView.points.length - 1];
		}
		return mapPoint;
	}

	/**
	 * LookupNextIndex.
	 * gets the first route point index of the next segment
	 *
	 * @param index
	 * @return
	 */
	private int lookupNextIndex(final int index) {

		PlaceRecord seg = null;
		final int idx = this.nextSegmentIndex(index);
		if (idx == -1)
			return -1;
		// A next index of 0 means no following segment, so progress is measured to the final route
		// point.
		if (idx == 0)
			return MapMIDlet.instance.mapView.points.length - 1;
		synchronized (MapMIDlet.stateLock) {
			seg = MapMIDlet.instance.mapView.segments[idx];
		}
		return seg.getRank();
	}

	/**
	 * Pauses sensing.
	 */
	public final void pause() {
		MapMIDlet.instance.soundPlayer.stop();
	}

	/**
	 * Resumes sensing.
	 */
	public final void resume() {
		MapMIDlet.instance.soundPlayer.start();
	}
}
