/*
 * Holds one string with up to three integers and converts the string to and from bytes; its
 * command callback does nothing.
 */
package unnamed;

/**
 * Text value with up to three associated integers.
 */
public final class StringRecord implements CommandHandler {

	public String text;
	public int value;
	public int index;
	public int extra;

	/**
	 * text stays null until setBytes is called.
	 */
	public StringRecord(int value, int index, int extra) {
		this.value = value;
		this.index = index;
		this.extra = extra;
	}

	public StringRecord(String text, int value) {
		this.text = text;
		this.value = value;
		this.index = -1;
		this.extra = -1;
	}

    /**
     * Decodes with the platform default charset, the same charset getBytes2 encodes with.
     */
    public final void setBytes(byte[] data) {
		this.text = new String(data);
    }

	public final byte[] getBytes2() {
		return this.text.getBytes();
	}

	public final String getTitle() {
        return this.text;
    }

	public final void handleCommand(ScreenManager screens, int arg1, int arg2, String arg3, String arg4) {
	}
}
