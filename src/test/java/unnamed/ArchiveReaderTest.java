/*
 * Builds ustar archives in memory and reads them back through ArchiveReader from a stream that
 * returns at most 300 bytes per read, so each header and body has to be gathered across several
 * reads. entry() writes a 512-byte header followed by the data padded to a block boundary.
 * archive() adds two entries and the two zero blocks that end a tar. The tests expect both entries
 * with prefix-joined names and exact bytes, or a TarException on a cut archive with the first
 * entry already added.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The sound archive: a ustar tar read entry by entry. */
public class ArchiveReaderTest {

	private static final byte[] FIRST = bytes(10000, 1), SECOND = bytes(700, 7);

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * seed + i / 256);
		}
		return b;
	}

	private static void entry(ByteArrayOutputStream tar, String prefix, String name, byte[] data) throws Exception {
		byte[] h = new byte[512];
		System.arraycopy(name.getBytes("US-ASCII"), 0, h, 0, name.length());
		// Eleven octal digits plus a NUL fill the 12-byte size field at offset 124.
		byte[] size = String.format("%011o\0", data.length).getBytes("US-ASCII");
		System.arraycopy(size, 0, h, 124, 12);
		h[156] = '0';
		// "\000" is a NUL escape, so the 8 bytes are the magic "ustar", a NUL and the version
		// "00".
		System.arraycopy("ustar\00000".getBytes("US-ASCII"), 0, h, 257, 8);
		System.arraycopy(prefix.getBytes("US-ASCII"), 0, h, 345, prefix.length());
		tar.write(h);
		tar.write(data);
		// Pads to the next multiple of 512, adding nothing when the size already is one. 10000
		// bytes get 240 zeros (10240 in all), and 700 bytes get 324.
		tar.write(new byte[(512 - data.length % 512) % 512]);
	}

	private static byte[] archive() throws Exception {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		entry(tar, "", "001.mp3", FIRST);
		entry(tar, "en", "002.mp3", SECOND);
		tar.write(new byte[1024]);
		return tar.toByteArray();
	}

	/** Hands out at most 300 bytes per read, as a network stream may. */
	private static InputStream trickle(byte[] data) {
		return new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 300));
			}
		};
	}

	@Test
	public void readsEntriesInOrderWithNamesAndBytes() throws Exception {
		Vector entries = new Vector();
		new ArchiveReader(trickle(archive())).readAll(entries);
		assertEquals(2, entries.size());
		RawData a = (RawData) entries.elementAt(0), b = (RawData) entries.elementAt(1);
		assertEquals("001.mp3", a.text);
		assertArrayEquals(FIRST, a.data);
		assertEquals("en/002.mp3", b.text);
		assertArrayEquals(SECOND, b.data);
	}

	@Test
	public void truncatedEntryIsRefusedAndEarlierEntriesKept() throws Exception {
		byte[] tar = archive();
		Vector entries = new Vector();
		try {
			// cut inside the second entry's data
			new ArchiveReader(trickle(Arrays.copyOf(tar, 512 + 10240 + 512 + 300))).readAll(entries);
			fail();
		} catch (TarException expected) {
		}
		assertEquals(1, entries.size());
		assertEquals("001.mp3", ((RawData) entries.elementAt(0)).text);
	}
}
