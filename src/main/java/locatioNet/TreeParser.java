/*
 * Parses a byte buffer of ASCII decimal numbers, each ended by '#', into MapPoint entries. parse
 * reads a category count that sizes nodes, skips two numbers, then reads groups. Each group's id
 * and flag are stamped onto its points. Within a group, each node gives x and y bases followed by
 * offset pairs, and each pair becomes a separate MapPoint appended at nodeCount.
 */
package locatioNet;

final class TreeParser {

	protected byte[] data;

	/* Iterator */
	private int pos;

	private byte groupId = 0;

	private byte groupFlag = 0;

	private int readIndex;

	protected MapPoint[] nodes;

	protected int nodeCount;

	protected TreeParser() {
		pos = 0;
		readIndex = 0;
		data = null;
		nodes = null;
		nodeCount = 0;
	}

	/**
	 * Accumulates digits up to '#' and skips it, e.g. bytes '4', '2', '#' give 42; no sign is
	 * handled.
	 */
	private int readInt() {
		int result = 0;

		while (data[pos] != '#') {
			result *= 10;
			result += data[pos] - '0';
			pos++;
		}

		pos++;
		return result;
	}

	/**
	 * Returns the index right after the count when it is zero; otherwise it returns one past the
	 * read position.
	 */
	protected final int parse(byte[] _data, int start) {
		readIndex = 0;
		data = _data;
		pos = start;

		int categories;

		categories = readInt();

		if (categories == 0) {
			return pos;
		}

		nodes = new MapPoint[categories];

		readInt();
		readInt();

		int groups = readInt();
		int i = 0;

		for (i = 0; i < groups; i++) {
			readGroup();
		}

		return pos + 1;
	}

	private void readGroup() {
		groupId = (byte) readInt();
		groupFlag  = (byte) readInt();
		readInt();

		int subNodes = readInt();

		for (int i = 0; i < subNodes; i++) {
			readNode();
		}
	}

	private void readNode() {
		MapPoint p = new MapPoint();

		int xBase = readInt();
		int yBase = readInt();
		int locations = readInt();

		// readIndex runs across all nodes, so end marks where this node's pairs stop; e.g. xBase
		// 12 and e 345 give easting 12345.
		int end = readIndex + locations;

		p.setFlags(groupId);
		p.setFlagBit(groupFlag == 0);

		while (readIndex < end) {
			int e = readInt();
			int n = readInt();

			p.easting = xBase*1000 + e;
			p.northing = yBase*1000 + n;

			nodes[nodeCount] = new MapPoint();
			nodes[nodeCount++].copyFrom(p);
			readIndex++;
		}
	}
}
