package unnamed;

/**
 * One search section of the brand configuration (a POI provider or region), with its datasets.
 * The text form is '^'-separated: routeType, key, name, label (logo path), dataset count, then
 * each dataset as StringTable writes it: name, type, value count, then value and code pairs.
 * Dataset j of section index gets the tag index * 100 + j.
 */
public final class RouteSection {
    /** Numeric type id; sections of the brand's own type are POI search, the rest GP search. */
    public String routeType;
    /** Region key, used as the country field of the search address. */
    public String key;
    public String name;
    /** Logo path; its image is looked up under this name. */
    public String label;
    private StringTable[] segments;

    public RouteSection(String data, int index) {
        String[] parts = TextUtils.split(data, '^');
        int pos = 0;
        routeType = parts[pos++];
        key = parts[pos++];
        name = parts[pos++];
        label = parts[pos++];
        int count = Integer.parseInt(parts[pos++].trim());
        segments = new StringTable[count];
        for (int j = 0; j < count; j++) {
            String segmentName = parts[pos++];
            String type = parts[pos++];
            int size = Integer.parseInt(parts[pos++].trim());
            StringTable segment = new StringTable(segmentName, type, size);
            for (int k = 0; k < size; k++) {
                String value = parts[pos++];
                segment.setValue(value, Integer.parseInt(parts[pos++].trim()), k);
            }
            segment.tag = new Integer(index * 100 + j);
            segments[j] = segment;
        }
    }

    public final int getSegmentCount() {
        return segments.length;
    }

    public final StringTable getSegment(int index) {
        return segments[index];
    }

    public final String toString() {
        StringBuffer text = new StringBuffer();
        text.append(routeType).append('^');
        text.append(key).append('^');
        text.append(name).append('^');
        text.append(label).append('^');
        text.append(segments.length).append('^');
        for (int j = 0; j < segments.length; j++) {
            text.append(segments[j].toString());
        }
        return text.toString();
    }
}
