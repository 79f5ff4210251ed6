package unnamed;

/**
 * The points of a route's polyline, read as a count followed by that many GeoPoints.
 */
public final class IndexTable {
    public GeoPoint[] items;

    public final void read(RecordParser parser) throws TokenConversionException {
        int count = parser.readInt();
        if (count < 0) {
            throw new TokenTypeException("count");
        }
        items = new GeoPoint[count];
        for (int i = 0; i < count; i++) {
            items[i] = new GeoPoint(parser);
        }
    }
}
