/*
 * Wraps a single mutable byte array reference that callers read through getBytes2 and replace
 * through setBytes, without copying it.
 */
package unnamed;

public final class ByteHolder implements ByteHolder2 {

	public byte[] data = null;

	/**
	 * Construktor klasy ByteHolder
	 */
	public ByteHolder() {
	}

	/**
	 * Construktor klasy ByteHolder
	 */
	public ByteHolder(byte[] bytes) {
		data = bytes;

	}

	public final byte[] getBytes2() {
		
		return data;
		
	}

	public final void setBytes(byte[] data) {
		
		this.data = data;
		
	}
}
