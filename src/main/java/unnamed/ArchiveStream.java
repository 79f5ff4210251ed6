package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tar archive entry by entry through a BlockReader: nextEntry moves to the next header,
 * and read returns that entry's data, -1 at its end.
 */
public final class ArchiveStream {
    private final BlockReader blocks;
    private byte[] block;
    private int blockPos;
    private long remaining;

    public ArchiveStream(InputStream in, int bufferSize, int blockSize) {
        blocks = new BlockReader(in, bufferSize, blockSize);
        remaining = 0;
    }

    /**
     * Skips what is left of the current entry and reads the next header. Returns null at the
     * end of the archive (an empty header block or the end of the stream).
     */
    public final ArchiveEntry nextEntry() throws IOException, TarException {
        while (remaining > 0) {
            if (nextDataBlock() == false) {
                return null;
            }
            int count = (int) Math.min(remaining, (long) (blocks.blockSize - blockPos));
            blockPos += count;
            remaining -= count;
        }
        block = null;
        byte[] headerBlock = blocks.readBlock();
        if (headerBlock == null || blocks.isEmptyBlock(headerBlock)) {
            return null;
        }
        ArchiveEntry entry = new ArchiveEntry(headerBlock);
        remaining = entry.getSize();
        return entry;
    }

    /**
     * Fills buffer with the current entry's data and returns the byte count, or -1 when the entry
     * is done.
     */
    public final int read(byte[] buffer) throws IOException, TarException {
        int copied = 0;
        while (copied < buffer.length && remaining > 0) {
            if (nextDataBlock() == false) {
                break;
            }
            int count = (int) Math.min(remaining,
                    (long) Math.min(buffer.length - copied, blocks.blockSize - blockPos));
            System.arraycopy(block, blockPos, buffer, copied, count);
            blockPos += count;
            copied += count;
            remaining -= count;
        }
        return copied == 0 ? -1 : copied;
    }

    /**
     * Makes sure block has unread bytes; a TarException when the stream ends first.
     */
    private boolean nextDataBlock() throws IOException, TarException {
        if (block == null || blockPos >= blocks.blockSize) {
            block = blocks.readBlock();
            blockPos = 0;
            if (block == null) {
                throw new TarException("archive ends inside an entry");
            }
        }
        return true;
    }

    public final void close() throws IOException {
        blocks.close();
    }
}
