package unnamed;

/**
 * A map position. lon and lat hold either millionths of a degree or UTM metres (easting and
 * northing); zone and north give the UTM zone and hemisphere. GeoMath converts between the two
 * forms in place.
 *
 * The text form, used on the wire and in the record stores, is eight '#'-terminated fields:
 * bias, mode, source, fixed (1 or 0), lon, lat, zone and hemisphere (0 north, 1 south). Empty
 * fields read as 0.
 */
public final class GeoPoint implements ByteHolder2 {
    public int lon;
    public int lat;
    private byte zone;
    private boolean north = true;
    private byte mode;
    private byte source;
    private boolean fixed;

    public GeoPoint() {
    }

    public GeoPoint(GeoPoint point) {
        set(point);
    }

    public GeoPoint(int lon, int lat, byte zone, boolean north) {
        this.lon = lon;
        this.lat = lat;
        this.zone = zone;
        this.north = north;
    }

    /**
     * Reads the eight fields written by format.
     */
    public GeoPoint(RecordParser parser) throws LlpParseException {
        try {
            read(parser);
        } catch (Exception e) {
            throw new LlpParseException(this);
        }
    }

    private void read(RecordParser parser) throws TokenConversionException {
        // the bias only matters to the server
        readNumber(parser);
        mode = (byte) readNumber(parser);
        source = (byte) readNumber(parser);
        fixed = readNumber(parser) == 1;
        lon = readNumber(parser);
        lat = readNumber(parser);
        zone = (byte) readNumber(parser);
        north = readNumber(parser) == 0;
    }

    private static int readNumber(RecordParser parser) throws TokenConversionException {
        String text = parser.readString();
        if (text == null) {
            throw new TokenizerEndException();
        }
        if (text.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new TokenTypeException("int");
        }
    }

    /**
     * Reads lon, lat, zone and hemisphere (0 north) from four '^' fields starting at start, for
     * example "441124^4474508^30^0".
     */
    public static GeoPoint parse(String[] fields, int start) {
        return new GeoPoint(Integer.parseInt(fields[start].trim()),
                Integer.parseInt(fields[start + 1].trim()),
                (byte) Integer.parseInt(fields[start + 2].trim()),
                Integer.parseInt(fields[start + 3].trim()) == 0);
    }

    /**
     * Copies every value of point; a null point empties this one.
     */
    public final void set(GeoPoint point) {
        if (point == null) {
            lon = 0;
            lat = 0;
            zone = 0;
            north = true;
            mode = 0;
            source = 0;
            fixed = false;
            return;
        }
        lon = point.lon;
        lat = point.lat;
        zone = point.zone;
        north = point.north;
        mode = point.mode;
        source = point.source;
        fixed = point.fixed;
    }

    /**
     * The text form with the given coordinate mode and bias in place of the point's own.
     */
    public final String format(byte coordMode, byte bias) {
        StringBuffer text = new StringBuffer();
        text.append(bias).append('#');
        text.append(coordMode).append('#');
        text.append(source).append('#');
        text.append(fixed ? 1 : 0).append('#');
        text.append(lon).append('#');
        text.append(lat).append('#');
        text.append(zone).append('#');
        text.append(north ? 0 : 1).append('#');
        return text.toString();
    }

    public final byte[] getBytes2() {
        return TextUtils.toBytes(format(mode, (byte) 0));
    }

    /**
     * Unreadable data leaves the point empty.
     */
    public final void setBytes(byte[] data) {
        try {
            read(new RecordParser(data));
        } catch (Exception e) {
            set(null);
        }
    }

    /**
     * A point at 0,0 with source 0 is unset.
     */
    public final boolean isEmpty() {
        return lon == 0 && lat == 0 && source == 0;
    }

    public final byte getZone() {
        return zone;
    }

    public final void setZone(byte zone) {
        this.zone = zone;
    }

    public final boolean isNorth() {
        return north;
    }

    public final void setNorth(boolean north) {
        this.north = north;
    }

    public final byte getSource() {
        return source;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public final void shiftLon(int delta) {
        lon += delta;
    }

    public final void shiftLat(int delta) {
        lat += delta;
    }

    /**
     * Straight-line distance in coordinate units, metres for UTM points.
     */
    public final double distanceTo(GeoPoint point) {
        double dx = (double) point.lon - lon;
        double dy = (double) point.lat - lat;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Compass bearing to point in degrees, 0 to under 360, clockwise from north (growing lat).
     */
    public final double bearingTo(GeoPoint point) {
        double dx = (double) point.lon - lon;
        double dy = (double) point.lat - lat;
        if (dx == 0.0 && dy == 0.0) {
            return 0.0;
        }
        double bearing;
        if (Math.abs(dy) >= Math.abs(dx)) {
            bearing = Math.toDegrees(atan(dx / dy));
            if (dy < 0.0) {
                bearing += 180.0;
            }
        } else {
            bearing = 90.0 - Math.toDegrees(atan(dy / dx));
            if (dx < 0.0) {
                bearing += 180.0;
            }
        }
        if (bearing < 0.0) {
            bearing += 360.0;
        }
        return bearing;
    }

    /**
     * Arc tangent for |x| <= 1 (CLDC has none): two half-angle steps, then the Taylor series.
     */
    private static double atan(double x) {
        double reduced = x;
        for (int i = 0; i < 2; i++) {
            reduced = reduced / (1.0 + Math.sqrt(1.0 + reduced * reduced));
        }
        double square = reduced * reduced;
        double term = reduced;
        double sum = 0.0;
        for (int n = 1; n < 24; n += 2) {
            sum += term / n;
            term = -term * square;
        }
        return 4.0 * sum;
    }

    /**
     * Equal when position, zone and hemisphere match.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint point = (GeoPoint) o;
        return lon == point.lon && lat == point.lat && zone == point.zone && north == point.north;
    }

    public final String toString() {
        StringBuffer text = new StringBuffer();
        text.append(lon).append(',').append(lat);
        text.append(" Z").append(zone).append(north ? 'N' : 'S');
        return text.toString();
    }
}
