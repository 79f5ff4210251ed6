/*
 * Signals that the tokenizer reached the end of its buffer.
 */
package unnamed;

public final class TokenizerEndException extends TokenConversionException {

	public TokenizerEndException() {
		super("LLP Tokenizer has reached end of buffer");
	}

}
