/*
 * Holds tar entry fields and offers static readers for octal numbers, NUL-ended strings and the
 * full ustar name from a raw header block.
 */
package unnamed;

public final class TarHeader {
    public int mode;
    public int userId;
    public StringBuffer name;
    public long size;
    public StringBuffer userName;
    public StringBuffer linkName;
    public byte typeFlag;

    public TarHeader() {
        new StringBuffer("ustar");
        this.name = new StringBuffer();
        new StringBuffer();
        String userName;
        // The fixed user name is cut to 31 characters before being stored.
        if ((userName = "jane doe").length() > 31) {
            userName = userName.substring(0, 31);
        }
        this.mode = 0;
        this.userId = 0;
        this.userName = new StringBuffer(userName);
        this.linkName = new StringBuffer("");
    }

    /**
     * Skips leading spaces and '0' bytes, then adds three bits per digit, stopping at a NUL, the
     * field end, or a space after digits. For example "0000644 " gives 6, 52, then 420.
     */
    public static long parseOctal(byte[] bytes, int startIndex, int length) throws TarException {
        long result = 0L;
        boolean stillPadding = true;
        for (int i = startIndex, trailer = startIndex + length; i < trailer && bytes[i] != 0; ++i) {
            if (bytes[i] == 32 || bytes[i] == 48) {
                if (stillPadding) {
                    continue;
                }
                if (bytes[i] == 32) {
                    return result;
                }
            }
            stillPadding = false;
            result = (result << 3) + (bytes[i] - 48);
        }
        return result;
    }

    public static StringBuffer readFullName(byte[] buffer) {
        StringBuffer fullName = new StringBuffer(256);
        // A non-empty ustar prefix at offset 345 (up to 155 bytes) goes before the 100-byte name
        // with a slash between them; each byte becomes one char.
        if (buffer[345] != 0) {
            for (int i = 345; i < 345 + 155 && buffer[i] != 0; ++i) {
                fullName.append((char) buffer[i]);
            }
            fullName.append("/");
        }

        for (int i = 0; i < 100 && buffer[i] != 0; ++i) {
            fullName.append((char) buffer[i]);
        }
        return fullName;
    }

    public static StringBuffer readString(byte[] bytes, int startIndex, int maxLength) throws TarException {
        StringBuffer result = new StringBuffer(maxLength);
        // Stops at the first NUL or after maxLength bytes, whichever comes first.
        for (int i = startIndex, trailer = startIndex + maxLength; i < trailer && bytes[i] != 0; ++i) {
            result.append((char) bytes[i]);
        }
        return result;
    }
}
