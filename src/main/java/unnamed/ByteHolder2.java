package unnamed;

/**
 * Holds serialized data as an array of bytes.
 */
public interface ByteHolder2 {

	/**
	 * Returns array of bytes.
	 *
	 * @return array of bytes
	 */
	byte[] getBytes2();

	/**
	 * Sets array of bytes with serialized data.
	 *
	 * @param bytes array of bytes
	 */
	void setBytes(byte[] bytes);
}
