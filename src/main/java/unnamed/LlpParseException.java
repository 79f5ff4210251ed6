/*
 * Carries an error message that names the runtime class of the object being built. The argument
 * must be non-null.
 */
package unnamed;

public final class LlpParseException extends TokenConversionException {
    public LlpParseException(final Object o) {
        super("Error parsing LLP buffer while creating object of type " + o.getClass().getName());
    }
}
