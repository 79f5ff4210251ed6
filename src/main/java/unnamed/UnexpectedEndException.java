package unnamed;

/**
 * Thrown when an NMEA sentence ends before all expected fields.
 */
public final class UnexpectedEndException extends Exception {

	public UnexpectedEndException(String message) {
		super(message);
	}
}
