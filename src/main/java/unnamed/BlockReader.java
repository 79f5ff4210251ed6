/*
 * Splits an InputStream into fixed-size blocks, read through one buffer of totalSize bytes.
 * readBlock returns a copy of the next block and calls fillBuffer when the buffer is used up.
 * fillBuffer reads until the buffer is full or the stream ends and counts only whole blocks, so a
 * trailing partial block is never returned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BlockReader {
    private byte[] buffer;
    private int position, bufferSize, blocksPerBuffer, fullBlocks;
    public int blockSize;
    public int fillCount;
    private InputStream input;

    public BlockReader(InputStream source, int totalSize, int blockSize) {
        input = source;
        initBuffers(totalSize, blockSize);
    }

    private void initBuffers(int totalSize, int blockSize) {
        bufferSize = totalSize;
        this.blockSize = blockSize;
        // Integer division: 10240 bytes with 512-byte blocks gives 20, and any remainder of the
        // buffer is never handed out.
        blocksPerBuffer = this.bufferSize / this.blockSize;
        buffer = new byte[bufferSize];
        if (input != null) {
            // Starting position at blocksPerBuffer makes the first readBlock fill the buffer,
            // which also brings fillCount from -1 to 0.
            fillCount = -1;
            position = blocksPerBuffer;
        } else {
            fillCount = 0;
            position = 0;
        }
    }

    public final boolean isEmptyBlock(byte[] block) {
        int length = this.blockSize;
        for (int i = 0; i < length; i++) {
            if (block[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public final byte[] readBlock() throws IOException {
        if (input == null) {
            throw new IOException("reading from an output buffer");
        }
        if (position >= blocksPerBuffer) {
            if (fillBuffer() == false) {
                return null;
            }
        }
        // After a short read, e.g. 1300 bytes with 512-byte blocks, fullBlocks is 2 and the third
        // call returns null.
        if (position >= fullBlocks) {
            return null;
        }
        byte[] block = new byte[blockSize];
        System.arraycopy(buffer, (position * blockSize), block, 0, blockSize);
        position++;
        return block;
    }

    private boolean fillBuffer() throws java.io.IOException {
        if (input == null) {
            throw new IOException("reading from an output buffer");
        }
        position = 0;
        int size = this.bufferSize;
        int startOffset = 0;
        int read = 0;
        while (size > 0) {
            if ((read = input.read(buffer, startOffset, size)) == -1) {
                // end of stream reached
                break;
            }
            startOffset += read;
            size -= read;
        }
        fillCount++;
        fullBlocks = startOffset / blockSize;
        // false when the stream had already ended; the buffer then stays used up, so readBlock
        // keeps returning null
        if (startOffset == 0) {
            position = blocksPerBuffer;
            return false;
        }
        return true;
    }

    /**
     * This is the index within the current buffer of the block last returned, since readBlock
     * advances position after copying.
     */
    public final int getLastIndex() {
        return position - 1;
    }

    public final void close() throws java.io.IOException {
        // Setting input to null makes a second close do nothing and makes later reads throw
        // IOException.
        if (input != null) {
            input.close();
            input = null;
        }
    }
}
