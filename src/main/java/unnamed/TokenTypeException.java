/*
 * Concrete exception that passes the target type name to its parent's message.
 */
package unnamed;

public final class TokenTypeException extends TokenConversionException {

    public TokenTypeException(String type) {
        super(type);
    }
}
