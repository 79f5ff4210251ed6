/*
 * Holds a fixed salt and a charset name. encode appends the salt to a string and converts the
 * result with TextUtils.toBytes, so encode("ab") with salt "xy" encodes "abxy". The one-argument
 * constructor takes PlatformConstants.platformName as the charset and 0 as the mode.
 */
package unnamed;

public final class KeyedBlob
{
    public long[] values;
    public final byte mode;
    public int count;
    public final String salt;
    public final String charset;
    public byte[] cache;
    public int cursor;

    public KeyedBlob(String salt)
    {
        this(salt, (byte)0, PlatformConstants.platformName, (byte)0);
    }

    public KeyedBlob(String salt, String charset, byte mode)
    {
        this(salt, (byte)0, charset, mode);
    }

    private KeyedBlob(String salt, byte count, String charset, byte mode)
    {
        this.cache = null;
        this.cursor = 0;
        this.charset = charset;
        this.salt = salt;
        this.mode = mode;
    }

    private static byte[] toBytes(String str)
    {
        return TextUtils.toBytes(str);
    }

    public byte[] encode(String str)
    {
        StringBuffer buffer = new StringBuffer(str);
        buffer.append(this.salt);
        return toBytes(buffer.toString());
    }
}
