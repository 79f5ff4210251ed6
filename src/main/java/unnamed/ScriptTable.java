/*
 * Maps each char to a byte class. Low code points use a per-instance copy of baseClasses with a
 * few ASCII punctuation chars remapped. Code points 1424–1535 and 1536–1791 (the Unicode Hebrew
 * and Arabic blocks) get classes 3 and 4, and anything else gets 0.
 */
package unnamed;

public class ScriptTable extends CharTable {
    /**
     * A per-instance copy, so mapChars changes never touch the shared baseClasses.
     */
    public byte[] classes = new byte[baseClasses.length];
    public static final byte[] baseClasses = new byte[]{18, 18, 18, 18, 18, 18, 18, 18, 18, 16, 15, 16, 15, 15, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 15, 15, 15, 16, 17, 18, 18, 10, 10, 10, 18, 18, 18, 18, 18, 10, 12, 10, 12, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 18, 18, 18, 18, 18, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 18, 18, 18, 16, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 18, 18, 18, 18};

    public ScriptTable(String name) {
        System.arraycopy(baseClasses, 0, this.classes, 0, baseClasses.length);
        this.mapChars((byte)6, "}");
        this.mapChars((byte)2, "{");
        this.mapChars((byte)7, "^");
        this.mapChars((byte)5, "]");
        this.mapChars((byte)1, "[");
        this.mapChars((byte)13, "~");
        this.mapChars((byte)14, "`");
        this.mapChars((byte)15, "|");
        this.mapChars((byte)16, "_");
    }

    /**
     * A char mapped twice keeps the last class. A char at or beyond the table length throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void mapChars(final byte charClass, final String chars) {
        for(int i = 0; i < chars.length(); ++i) {
            this.classes[chars.charAt(i)] = charClass;
        }

    }

    /**
     * Example: char 1488 is beyond the table and inside 1424–1535, so it becomes 3. An
     * out-of-range index ends the loop silently, and the remaining target bytes keep their old
     * values.
     */
    public final void encodeInto(char[] chars, int offset, byte[] target, int targetOffset, int length) {
        try {
            for(int i = 0; i < length; ++i) {
                char c;
                if ((c = chars[offset + i]) < this.classes.length) {
                    target[targetOffset + i] = this.classes[chars[offset + i]];
                } else if (c >= 1424 && c <= 1535) {
                    target[targetOffset + i] = 3;
                } else if (c >= 1536 && c <= 1791) {
                    target[targetOffset + i] = 4;
                } else {
                    target[targetOffset + i] = 0;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            ;
        }

    }
}
