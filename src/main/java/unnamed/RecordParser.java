/*
 * Reads fields from a byte record separated by '#', keeping pos on the delimiter before the next
 * field. pos starts at -1, as if a '#' preceded the first byte. The string, number and skip
 * readers each take the bytes up to the next '#' and leave pos on it, readBytes copies a fixed
 * count instead, and readCommand jumps ahead to a "$$RS" marker. hasMore treats the end of the
 * data, or only a trailing '#' left, as used up.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class RecordParser {
    private final byte[] data;

    private int pos;

    public RecordParser(byte[] data) {
        this.data = data;
        resetPosition();
    }

    /**
     * Scans from pos + 1 and returns the index of the next '#', or data.length when none remains.
     * For "ab#12" with pos -1 it returns 2, and from pos 2 it returns 5.
     */
    private int findNextDelimiter() {
        if (!hasMore()) {
            return data.length;
        }
        int i = pos + 1;
        int length = data.length;
        while (i < length) {
            if (data[i] == '#') {
                break;
            }
            i++;
        }
        return i;
    }

    public final boolean hasMore() {
        if (pos == data.length) {
            return false;
        }
        if (pos == data.length - 1) {
            // check if it's a terminating / standalone #
            if (data[data.length - 1] == '#' ) {
                return false;
            }
        }
        return true;
    }

    public final byte[] readBytes(int count) throws TokenizerEndException {
        return readBytes(count, true);
    }

    /**
     * Copies count bytes after pos; with skipDelimitator, pos then lands on the byte after them,
     * taken as their delimiter. From pos -1, count 4 copies bytes 0 to 3 and leaves pos at 4. Any
     * copy failure, such as running past the end, becomes TokenizerEndException with pos
     * unchanged.
     */
    public final byte[] readBytes(int count, boolean skipDelimitator)
            throws TokenizerEndException {
        byte[] outData = new byte[count];
        try {
            System.arraycopy(data, pos + 1, outData, 0, count);
            pos += count;
            if (skipDelimitator) {
                pos++;
            }
        } catch (Exception e) {
            throw new TokenizerEndException();
        }
        return outData;
    }

    public final double readDouble() throws TokenTypeException, TokenizerEndException {
        String data;
        Double returnvalue = null;
        if ((data = readString()) != null) {
            // A parse failure throws TokenTypeException after readString has already moved pos
            // past the field.
            try {
                returnvalue = Double.valueOf(data);
            } catch (Exception e) {
                throw new TokenTypeException("double");
            }
        } else {
            throw new TokenizerEndException();
        }
        return returnvalue;
    }

    public final int readInt() throws TokenTypeException, TokenizerEndException {
        String data;
        Integer returnvalue = null;
        // As in readDouble, no field left gives TokenizerEndException and an unparsable one gives
        // TokenTypeException.
        if ((data = readString()) != null) {
            try {
                returnvalue = Integer.valueOf(data);
            } catch (Exception e) {
                throw new TokenTypeException("int");
            }
        } else {
            throw new TokenizerEndException();
        }
        return returnvalue;
    }

    /**
     * Scans forward for "$$RS" and returns "RS" plus the two characters after it, then moves pos
     * to the next delimiter. Throws TokenizerEndException when no whole marker is left.
     */
    public final String readCommand() throws TokenizerEndException {
        char[] data = {'R', 'S', '-', '-'};
        boolean lookOutsideHash = true;
        // The initial -1 is raised to 0 so a marker at the very first byte is found.
        if (pos < 0) {
            pos = 0;
        }
        while (lookOutsideHash) {
            boolean lookOutsideDollar = true;
            while (lookOutsideDollar) {
                // pos + 5 must lie inside the data for a whole marker. Otherwise pos moves to the
                // end, so hasMore is false afterwards.
                if (pos + 5 >= this.data.length) {
                    pos = this.data.length;
                    throw new TokenizerEndException();
                }
                if (this.data[pos] == (byte) '$') {
                    lookOutsideDollar = false;
                } else {
                    pos++;
                }
            }
            // sequence $$RS followed by the two marker characters
            if (this.data[pos + 1] == (byte) '$'
                    && this.data[pos + 2] == (byte) 'R'
                    && this.data[pos + 3] == (byte) 'S') {
                data[2] = (char) this.data[pos + 4];
                data[3] = (char) this.data[pos + 5];
                lookOutsideHash = false;
            } else {
                pos++;
            }
        }

        pos = findNextDelimiter();
        return new String(data);
    }

    /**
     * Returns null without moving pos when no field is left. An empty field, as between "##",
     * gives an empty string.
     */
    public final String readString() {
        String value = null;
        int end = findNextDelimiter();
        if (hasMore()) {
            try {
                value = new String(data, pos + 1, end - (pos + 1),
                        TextUtils.detectEncoding());
            } catch (UnsupportedEncodingException e) {
                // If the platform lacks the detected encoding, this falls back to its default
                // charset.
                value = new String(data, pos + 1, end - (pos + 1));
                e.printStackTrace();
            }
            pos = end;
        }
        return value;
    }

    private void resetPosition() {
        pos = -1;
    }

    // returns number of really skipped items
    public final int skipFields(int skipNumber) {
        int i = 0;
        while ((i < skipNumber) && hasMore()) {
            pos = findNextDelimiter();
            i++;
        }
        return i;
    }
}
