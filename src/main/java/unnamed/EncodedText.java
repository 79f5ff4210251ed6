/*
 * Holds a String and converts it to and from bytes using the encoding TextUtils.detectEncoding
 * returns. When that encoding is unsupported, it falls back to the platform default charset.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class EncodedText implements ByteHolder2 {
    public String text;
 
    public EncodedText(String string) {
        text = string;
    }
     
    public EncodedText() {
        this(null);
    }
     
    public final void setBytes(byte[] bytes) {
        try {
            text = new String(bytes, TextUtils.detectEncoding());
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            text = new String(bytes);
            unsupportedencodingexception.printStackTrace();
        }
    }
     
    public final byte[] getBytes2() {
        try {
            return text.getBytes(TextUtils.detectEncoding());
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            unsupportedencodingexception.printStackTrace();
        }
        // Reached only when the detected encoding is unsupported. The printed stack trace is the
        // only sign that the fallback was used.
        return text.getBytes();
    }
     
    public final String toString() {
        return text;
    }
}
