/*
 * Reads every entry of an archive stream into a caller-supplied Vector, one RawData per entry. The
 * public constructor chains through two private ones to build the wrapped ArchiveStream with fixed
 * sizes. readAll pulls entries with nextEntry until it returns null, and readEntry drains each
 * entry's bytes before the next entry is requested.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ArchiveReader {
    public ArchiveStream reader;

    private ArchiveReader(InputStream stream, int bufferSize, int blockSize) {
        this.reader = new ArchiveStream(stream, bufferSize, blockSize);
    }

    public ArchiveReader(final InputStream stream) {
        // The char literal widens to the int 10240, which becomes the buffer size; the next
        // constructor adds a block size of 512.
        this(stream, '\u2800');
    }

    private ArchiveReader(final InputStream stream, final int bufferSize) {
        this(stream, bufferSize, 512);
    }

    public final void close() throws IOException {
        if (this.reader != null) {
            this.reader.close();
        }

    }

    public final void readAll(Vector entries) throws IOException, TarException {
        ArchiveEntry entry;
        while((entry = this.reader.nextEntry()) != null) {
            this.readEntry(entries, entry);
        }

    }

    /**
     * The entry name becomes the RawData text; each chunk read is passed to setData with its byte
     * count.
     */
    private void readEntry(Vector entries, ArchiveEntry entry) throws IOException, TarException {
        RawData data = new RawData();
        data.setText(entry.getName());
        byte[] buffer = new byte[32768];

        int count;
        while((count = this.reader.read(buffer)) != -1) {
            data.setData(buffer, count);
        }

        entries.addElement(data);
    }
}
