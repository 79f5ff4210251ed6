/*
 * Holds one place's index, rank, offset, length, enabled flag and kind byte behind accessors, plus
 * a public label and visibility flag.
 */
package locatioNet;

public final class PlaceRecord {

	private int index;
	private int rank;
	private int offset;
	private int length;
	private boolean enabled;
	private byte kind;

	public String label;
	public boolean visible;

	protected PlaceRecord() {
		reset();
	}

	/**
	 * Restores defaults, with rank -1 instead of 0; visible keeps its value.
	 */
	protected final void reset() {
		index = 0;
		rank = -1;
		offset = 0;
		length = 0;
		enabled = false;
		kind = 0;
		label = "";
	}

	/**
	 * Fields in declaration order separated by single spaces, e.g. 3 -1 0 0 false 2 and then the
	 * label.
	 */
	public final String toString() {
		return index + " " + rank + " " + offset + " " + length + " " + enabled + " " + kind + " " + label;
	}

	protected final void setIndex(int index) {
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}

	protected final void setRank(int rank) {
		this.rank = rank;
	}

	public final int getRank() {
		return rank;
	}

	protected final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getOffset() {
		return offset;
	}

	protected final void setLength(int length) {
		this.length = length;
	}

	protected final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	protected final void setKind(byte kind) {
		this.kind = kind;
	}

	public final byte getKind() {
		return kind;
	}

}
