/*
 * Checked exception whose message names the type a token failed to convert to.
 */
package unnamed;

public abstract class TokenConversionException extends Exception {

    public TokenConversionException(String type) {
        super("LLP Tokenizer has failed converting token to type " + type);
    }
}
