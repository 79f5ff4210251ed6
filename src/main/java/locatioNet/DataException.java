/*
 * Checked exception that carries only a message string.
 */
package locatioNet;

public final class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}
}
