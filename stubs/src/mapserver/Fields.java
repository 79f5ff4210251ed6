/*
 * Stand-in for the map server that the client talks to; this file holds the field codec of its
 * protocol: request blocks are read as '#'-terminated UTF-8 fields, replies are written the same way.
 */
package mapserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Reads the '#'-terminated fields of one request block, in order. Reading past the end gives "". */
final class Fields {

	static final Charset UTF8 = Charset.forName("UTF-8");

	private final String[] fields;
	private int pos;

	Fields(String text) {
		fields = text.split("#", -1);
	}

	boolean more() {
		return pos < fields.length;
	}

	String next() {
		return pos < fields.length ? fields[pos++] : "";
	}

	/** The field n places ahead of the next one, without consuming anything. */
	String peek(int n) {
		return pos + n < fields.length ? fields[pos + n] : "";
	}

	int nextInt(int fallback) {
		return toInt(next(), fallback);
	}

	void skip(int n) {
		pos = Math.min(fields.length, pos + n);
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** A reply body: fields each closed by '#', plus raw bytes where the protocol carries them. */
	static final class Out {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		/** One field. A '#' or a byte 0/1 inside would end the field early in the client, so they are replaced. */
		Out f(Object value) {
			String s = String.valueOf(value).replace('#', '\uFF03').replace('\u0000', ' ').replace('\u0001', ' ');
			raw(s);
			bytes.write('#');
			return this;
		}

		/** Several empty fields. */
		Out empty(int n) {
			for (int i = 0; i < n; i++) {
				bytes.write('#');
			}
			return this;
		}

		/** Text as it is, with no terminator (tags like "$$RSII#"). */
		Out raw(String s) {
			byte[] b = s.getBytes(UTF8);
			bytes.write(b, 0, b.length);
			return this;
		}

		Out bytes(byte[] b) {
			bytes.write(b, 0, b.length);
			return this;
		}

		/** A point as the client's 8 point fields: limit, type, two empty, easting, northing, zone, hemisphere ("0" = north). */
		Out point(int e, int n, int zone) {
			return f(100).f(3).empty(2).f(e).f(n).f(zone).f(0);
		}

		byte[] toBytes() {
			return bytes.toByteArray();
		}
	}
}
