package unnamed;

/**
 * Thrown when an NMEA sentence has a type the parser does not handle.
 */
public final class UnsupportedTypeException extends Exception {

	public UnsupportedTypeException(String message) {
		super(message);
	}
}
