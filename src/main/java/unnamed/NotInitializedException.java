package unnamed;

/**
 * Thrown by DisplayManager when it is used before init; unchecked, as its callers do not catch it.
 */
public final class NotInitializedException extends RuntimeException {

	public NotInitializedException() {
		super("DisplayManager is not initialized");
	}
}
