/*
 * Holds a batch of CommandHandler waypoints with its index range, count, total size and a
 * NamedRange callback; its ByteHolder2 methods store nothing and return null.
 */
package unnamed;

public final class WaypointBatch implements ByteHolder2 {
	public final int startIndex;
	public final int endIndex;
	public final int count;
	public final int totalSize;
	public CommandHandler[] waypoints;
	public NamedRange callback;

	public WaypointBatch(int startIndex, int endIndex, int count,
			int totalSize, CommandHandler[] waypoints, NamedRange callback) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.count = count;
		this.totalSize = totalSize;
		this.waypoints = waypoints;
		this.callback = callback;
	}

	/**
	 * Sets end and count to 0, and totalSize to the array length, or 0 for a null array.
	 */
	public WaypointBatch(int startIndex, CommandHandler[] waypoints,
			NamedRange callback) {
		this(startIndex, 0, 0, (waypoints == null) ? 0 : waypoints.length,
				waypoints, callback);
	}

	public final void setBytes(byte[] abyte0) {
	}

	public final byte[] getBytes2() {
		return null;
	}
}
