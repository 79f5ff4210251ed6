/*
 * Base for character-class encoders: every encode overload ends in the subclass's encodeInto, with
 * one output byte per input char. HEBREW and ARABIC are shared instances made with a null
 * TableMarker.
 */
package unnamed;

public abstract class CharTable {
    public static final CharTable HEBREW = new HebrewTable((TableMarker)null);
    public static final CharTable ARABIC = new ArabicTable((TableMarker)null);

    public final byte[] encode(final String text) {
        return this.encode(text.toCharArray());
    }

    public final byte[] encode(final char[] chars) {
        return this.encode(chars, 0, chars.length);
    }

    public final byte[] encode(final char[] chars, final int offset, final int length) {
        // The output length equals the requested char count, and encodeInto fills it from index 0.
        byte[] result = new byte[length];
        this.encodeInto(chars, offset, result, 0, length);
        return result;
    }

    public abstract void encodeInto(final char[] chars, final int offset, final byte[] target, final int targetOffset, final int length);
}
