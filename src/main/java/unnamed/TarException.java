package unnamed;

/**
 * Thrown when a tar archive header or block cannot be read.
 */
public final class TarException extends Exception {

	public TarException(String message) {
		super(message);
	}
}
