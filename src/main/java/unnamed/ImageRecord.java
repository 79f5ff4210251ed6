/*
 * Converts an image and its title to a byte array and back. The layout is a 4-byte big-endian
 * title length, the title bytes and a format byte. Format 0 follows with width, height and the
 * ARGB pixels as 4-byte ints; format 1 follows with the raw encoded image bytes. setBytes decodes
 * the data to an Image and keeps the raw bytes only when they are smaller than the pixel form. The
 * next getBytes2 call then writes whichever form was chosen.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ImageRecord implements ByteHolder2 {
    private String resourceName;
    public Image image;
    private byte[] rawData;
    private int width;
    private int height;
    private byte format;

    public ImageRecord(String title, byte[] d) {
        this.image = null;
        this.rawData = null;
        this.width = 0;
        this.height = 0;
        this.format = 1;
        this.resourceName = null;
        this.resourceName = title;
        this.rawData = d;
        this.format = 1;
    }

    public final byte[] getBytes2() {
        EncodedText title = new EncodedText(this.resourceName);
        byte[] titleBytes = title.getBytes2();
        byte[] output;
        int[] tmp = null;
        // The size is the length prefix, the title bytes and the format byte. Format 0 adds 8
        // bytes of dimensions and 4 bytes per pixel; format 1 adds the raw length. For example, a
        // 2x3 image with a 5-byte title needs 4 + 5 + 1 + 8 + 24 = 42 bytes.
        int idx = 4 + titleBytes.length + 1;
        if (this.format == 0) {
            int[] pixels = new int[this.width * this.height];
            // The pixels come from image, so format 0 relies on image having been set by setBytes.
            this.image.getRGB(pixels, 0, this.width, 0, 0, this.width, this.height);
            tmp = pixels;
            idx += 8 + tmp.length * 4;
        } else {
            idx += this.rawData.length;
        }

        output = new byte[idx];
        writeInt(titleBytes.length, output, 0);
        System.arraycopy(titleBytes, 0, output, 4, titleBytes.length);
        idx = 4 + titleBytes.length;
        output[idx++] = this.format;
        if (this.format == 0) {
            writeInt(this.width, output, idx);
            idx += 4;
            writeInt(this.height, output, idx);
            idx += 4;
            writeInts(tmp, 0, output, idx, tmp.length);
        } else {
            System.arraycopy(this.rawData, 0, output, idx, this.rawData.length);
        }

        return output;
    }

    public final void setBytes(byte[] input) {
        int titleLen = readInt(input, 0);

        try {
            // Reads the title as UTF-8. If that encoding is unsupported, it falls back to the
            // platform default charset.
            this.resourceName = new String(input, 4, titleLen, "UTF8");
        } catch (UnsupportedEncodingException e) {
            this.resourceName = new String(input, 4, titleLen);
            e.printStackTrace();
        }

        int idx = 4 + titleLen;
        this.format = input[idx++];
        if (this.format == 0) {
            this.width = readInt(input, idx);
            idx += 4;
            this.height = readInt(input, idx);
            idx += 4;
            // The pixel count is taken from the bytes that remain, not from width * height.
            // Trailing bytes that do not fill a whole int are ignored.
            int[] pixels = new int[(input.length - idx) / 4];
            readInts(input, idx, pixels, 0, pixels.length);
            this.image = Image.createRGBImage(pixels, this.width, this.height, true);
        } else {
            this.image = Image.createImage(input, idx, input.length - idx);
            // Keeps the raw bytes when they are fewer than width * height. For example, 1000 bytes
            // for a 100x100 image gives 4000 < 40000, so they are kept. Otherwise the format
            // switches to 0, and the next write stores the decoded pixels.
            if (this.isRawSmaller(input.length - idx)) {
                this.rawData = new byte[input.length - idx];
                System.arraycopy(input, idx, this.rawData, 0, input.length - idx);
            } else {
                this.format = 0;
            }
        }

        // The dimensions are reread from the decoded image, so for format 0 they replace the
        // values read from the header.
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    private boolean isRawSmaller(int sz) {
        if (this.format != 1) {
            return false;
        } else {
            int pixRawSz = sz * 4;
            int pixSz = this.image.getWidth() * this.image.getHeight() * 4;
            return pixRawSz < pixSz;
        }
    }

    /**
     * Leaves the title and data null until setBytes fills them.
     */
    public ImageRecord() {
        this.image = null;
        this.rawData = null;
        this.width = 0;
        this.height = 0;
        this.format = 1;
    }

    /**
     * Writes v big-endian in four bytes: 0x01020304 becomes 1, 2, 3, 4.
     */
    private static void writeInt(int v, byte[] buf, int off) {
        buf[off] = (byte) (v >> 24 & 255);
        buf[off + 1] = (byte) (v >> 16 & 255);
        buf[off + 2] = (byte) (v >> 8 & 255);
        buf[off + 3] = (byte) (v & 255);
    }

    private void writeInts(int[] v, int first, byte[] buf, int off, int count) {
        int i = first;
        int idx = off;

        for (int last = first + count; i < last; ++i) {
            writeInt(v[i], buf, idx);
            idx += 4;
        }

    }

    /**
     * Masks each byte with 255 so that sign extension of negative bytes does not spill into the
     * higher bits.
     */
    private static int readInt(byte[] buf, int off) {
        int v = 0;
        v += (buf[off] & 255) << 24;
        v += (buf[off + 1] & 255) << 16;
        v += (buf[off + 2] & 255) << 8;
        v += buf[off + 3] & 255;
        return v;
    }

    private void readInts(byte[] buf, int off, int[] v, int first, int count) {
        int o = 0;
        int i = first;

        for (int last = first + count; i < last; ++i) {
            v[i] = readInt(buf, off + o);
            o += 4;
        }

    }
}
