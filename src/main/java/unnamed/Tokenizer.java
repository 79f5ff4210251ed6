/*
 * Returns successive substrings of a string, each ending at a ',' or '*' delimiter, one per next
 * call.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * Tokenizer splitting a string at ',' or '*' delimiters.
 */
public final class Tokenizer {
    private int pos; // Start of the next token
    private int end; // End position
    private String source;

    public Tokenizer(String source) {
        this.source = source;
        pos = 0;
        end = findDelimiter();
    }

    private boolean hasMore() {
        if ((end == -1) || (pos > end))
            return false;
        else
            return true;
    }

    public String next() throws NoSuchElementException {
        if (!hasMore())
            throw new NoSuchElementException();
        String result = source.substring(pos, end);
        pos = end + 1;
        end = findDelimiter();
        return result;
    }

    private int findDelimiter() {
        // A later comma wins over a nearer '*', so "a*b,c" yields "a*b". Text after the last
        // delimiter is never returned, so "a,b" yields only "a".
        int ret = source.indexOf(",", pos);
        if (ret != -1) return ret;

        return source.indexOf("*", pos);
    }
}
