/*
 * Holds one int and turns it into, or rebuilds it from, four big-endian bytes for the ByteHolder2
 * interface.
 */
package unnamed;

/**
 * Wrapper for Integer.
 */
public final class IntWrapper implements ByteHolder2 {
    private Integer value;

    public IntWrapper(final int value_) {
        value = new Integer(value_);
    }

    public IntWrapper() {
        value = new Integer(-1);
    }

    public int getValue() {
        return value.intValue();
    }

	public byte[] getBytes2() {
        int myValue = value.intValue();
        byte[] arr = new byte[4];
		// Most significant byte first: 0x01020304 becomes {1, 2, 3, 4}.
		arr[0] = (byte) ((myValue >> 24) & 0xFF);
		arr[1] = (byte) ((myValue >> 16) & 0xFF);
		arr[2] = (byte) ((myValue >> 8) & 0xFF);
		arr[3] = (byte) (myValue & 0xFF);
		return arr;
    }

	public void setBytes(final byte[] data) {
        int myValue = 0;
		// Needs at least four bytes; the 0xFF masks stop negative bytes from sign-extending into
		// the higher bits.
		myValue += ((data[0] & 0xFF) << 24);
		myValue += ((data[1] & 0xFF) << 16);
		myValue += ((data[2] & 0xFF) << 8);
		myValue += (data[3] & 0xFF);
        value = new Integer(myValue);
    }

}
