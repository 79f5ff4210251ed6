/*
 * Holds a copy of the first rawLength bytes of an array, and a text string copied into a new
 * String object.
 */
package unnamed;

public final class RawData {

    public byte[] data;
    public String text;
    private int length;

    public final void setText(String rawText) {
        this.text = new String(rawText);
    }

    public final void setData(byte[] rawData, int rawLength) {
        this.length = rawLength;
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            this.data[i] = rawData[i];
        }
    }

    public RawData() {
        this.data = null;
        this.text = null;
    }
}
