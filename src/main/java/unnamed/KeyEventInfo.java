/*
 * Wraps one key event from a UI component with its key code, its character and a flag byte, and
 * prints all three after the base event's text.
 */
package unnamed;

public final class KeyEventInfo extends Event2 {

	private final int keyCode;

	private final char character;

	private final byte keyMask;

	public KeyEventInfo(UIComponent sender, int keyCode, char c, boolean autoRepeat, boolean shiftDown, boolean altDown) {
		super(sender);

		this.keyCode = keyCode;
		this.character = c;
		// Auto-repeat sets bit 1, shift sets bit 2 and alt sets bit 4, so shift with alt and no
		// repeat gives 6.
		int ordinal = 0;

		if (autoRepeat) {
			ordinal = 1;
		}

		if (altDown) {
			ordinal |= 4;
		}

		if (shiftDown) {
			ordinal |= 2;
		}

		this.keyMask = (byte) ordinal;
	}

	public final String toString() {
		return new StringBuffer().append("Key").append(super.toString()).append("; ").append("keyCode=").append(this.keyCode).append("; ").append("character=").append(
				this.character).append("; ").append("keyMask=").append(this.keyMask).toString();
	}
}
