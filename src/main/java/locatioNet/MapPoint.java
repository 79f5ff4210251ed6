package locatioNet;

public final class MapPoint {
	protected int	easting;
	protected int	northing;
	/**
	 * Flags: the high bit is a marker, the lower seven bits hold a value.
	 */
	protected byte	flags;

	/**
	 * Constructor.
	 */
	protected MapPoint() {
		this.easting = 0;
		this.northing = 0;
		this.flags = 0;
	}

	/**
	 * Constructor.
	 */
	protected MapPoint(final MapPoint source) {
		super();
		this.copyFrom(source);
	}

	/**
	 * Constructor, parses the format written by toString().
	 */
	protected MapPoint(final String string) {
		super();
		if ((string == null) || (string.length() == 0)) {
			this.easting = 0;
			this.northing = 0;
			this.flags = 0;
			return;
		}
		int index = 0;
		int index1 = 0;
		final int position[] = new int[8];
		// Input with more than seven such characters overflows position[] and throws
		// ArrayIndexOutOfBoundsException. A missing field makes substring or parseInt throw.
		while (index < string.length()) {
			if (!java.lang.Character.isDigit(string.charAt(index))
					&& (string.charAt(index) != '-'))
				position[index1++] = index;
			index++;
		}
		position[index1] = index;
		this.easting = java.lang.Integer.parseInt(string.substring(
				position[0] + 1, position[1]));
		this.northing = java.lang.Integer.parseInt(string.substring(
				position[3] + 1, position[4]));
		// A flagged point prints as a negative byte in toString(). Parsing back into an int and
		// casting to byte restores the same bits, for example -128 gives 0x80.
		this.flags = (byte) java.lang.Integer.parseInt(string.substring(
				position[6] + 1, position[7]));
	}

	/**
	 * Copy from.
	 */
	protected final void copyFrom(final MapPoint mapPoint) {
		// A null source resets this point to the empty state instead of throwing.
		if (mapPoint == null) {
			this.easting = 0;
			this.northing = 0;
			this.flags = 0;
			return;
		}
		this.easting = mapPoint.easting;
		this.northing = mapPoint.northing;
		this.flags = mapPoint.flags;
	}

	/**
	 * Is samepoint.
	 */
	protected final boolean isSamePoint(final MapPoint mapPoint) {
		// Flags take part in equality, so two points at the same place with different markers
		// differ.
		if (mapPoint == null)
			return false;
		if (this.easting != mapPoint.easting)
			return false;
		if (this.northing != mapPoint.northing)
			return false;
		if (this.flags != mapPoint.flags)
			return false;
		return true;
	}

	/**
	 * Clear.
	 */
	protected final void clear() {
		this.easting = 0;
		this.northing = 0;
		this.flags = 0;
	}

	/**
	 * To string.
	 */
	@Override
	public final String toString() {
		final StringBuffer stringbuffer = new StringBuffer("E");
		stringbuffer.append(String.valueOf(this.easting));
		stringbuffer.append(", N");
		stringbuffer.append(String.valueOf(this.northing));
		stringbuffer.append(", Z");
		stringbuffer.append(String.valueOf(this.flags));
		return stringbuffer.toString();
	}

	/**
	 * Get flags.
	 */
	protected final byte getFlags() {
		// Returns only the seven value bits, so the marker never shows up in the value.
		return (byte) (this.flags & 0x7f);
	}

	/**
	 * Set flags, keeps the high bit.
	 */
	protected final void setFlags(final byte flagBits) {
		// The AND with 0xffffff80 clears the seven value bits and keeps only the marker. flagBits
		// is ORed in unmasked.
		this.flags = (byte) ((this.flags & 0xffffff80) | flagBits);
	}

	/**
	 * Is flag bit set.
	 */
	protected final boolean isFlagged() {
		// The byte is sign-extended, so a set marker gives 0xffffff80, and the AND with 0x80 still
		// yields exactly 128.
		if ((this.flags & 0x80) == 128)
			return true;
		return false;
	}

	/**
	 * Is empty.
	 */
	protected final boolean isEmpty() {
		// A point at the origin with no flags counts as empty, so that position cannot be told
		// apart from a cleared point.
		if ((this.easting == 0) && (this.northing == 0) && (this.flags == 0))
			return true;
		return false;
	}

	/**
	 * Set flag bit.
	 */
	protected final void setFlagBit(final boolean b) {
		this.flags = b ? (byte) (this.flags | 0xffffff80) : (byte) (this.flags & 0xffffff7f);
	}

	/**
	 * DistanceTo.
	 */
	protected final double distanceTo(final MapPoint mapPoint) {
		final double i = (double) mapPoint.easting - this.easting;
		final double j = (double) mapPoint.northing - this.northing;
		// The squares are taken in double before sqrt, so large coordinate differences do not overflow.
		return Math.sqrt(i * i + j * j);
	}
}
