/*
 * Splits a string into the pieces before each delimiter, left to right; text after the last
 * delimiter is never returned, so "a,b,c" yields "a" and "b", and "a,,b," yields "a", "" and "b".
 */
package locatioNet;

import java.util.NoSuchElementException;

public final class Tokenizer
{


    private String delimiter;
    private int position;
    private int nextDelimiter;
    private String source;


    public Tokenizer(String source)
    {
        this(source, ",");
    }

    public Tokenizer(String source, String delimiter)
    {
        this.source = source;
        this.position = 0;
        this.delimiter = delimiter;
        this.nextDelimiter = source.indexOf(this.delimiter, position);
    }

    public final boolean hasMoreTokens()
    {
        // True only while another delimiter lies at or after position.
        return nextDelimiter != -1 && position <= nextDelimiter;
    }

    public final String nextToken() throws NoSuchElementException
    {
        if (!hasMoreTokens()) throw new NoSuchElementException();
        String token = source.substring(position, nextDelimiter);
        position = nextDelimiter + 1;
        nextDelimiter = source.indexOf(this.delimiter, position);
        return token;
    }
}
