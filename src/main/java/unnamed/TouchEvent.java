package unnamed;

/**
 * Action found for an input, with two values, passed on to NavigationState.handleCommand(type, x, y).
 */
public final class TouchEvent {
	public final int type;
	public final int x;
	public final int y;

	public TouchEvent(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}
}
