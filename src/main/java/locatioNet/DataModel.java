/*
 * Turns the '#'-separated bytes of server replies into strings and back, using one charset name
 * chosen when the class loads. readFields walks a byte array from a cursor, copies each field into
 * a growable scratch buffer and decodes it. skipFields moves the same cursor without decoding, and
 * callers chain the returned positions to step through a reply. readHeader keeps the last
 * three-field status (text, code, subcode) in fields, where formatHeader, isCode116 and
 * isExcludedCode test it. parseIntoAt fills a MapPoint from four numeric fields, and encode turns
 * outgoing request text into bytes.
 */
package locatioNet;

import java.io.UnsupportedEncodingException;

public final class DataModel {

	/**
	 * Capacity of buffer; readFields raises it in steps of 20 whenever a field is longer, so it
	 * only grows.
	 */
	private int bufferSize = 20;

	/**
	 * Scratch space shared by every readFields call on this instance; only the bytes of the
	 * current field are decoded from it.
	 */
	private byte[] buffer = new byte[bufferSize];

	/**
	 * Last status header read by readHeader: text, code and subcode. clear sets all three to null,
	 * so the code tests need a readHeader first, since they call equals on these entries.
	 */
	protected String[] fields = new String[3];

	private static final String encoding;

	static {
		byte[] testBytes = {
				0x00, 0x03, 0x02, 0x01, 0x03, 0x02,
				0x04, 0x02, 0x04, 0x7F, 0x29, 0x35
		};
        String enc = "UTF8";
        try {
            new String(testBytes, enc);
        } catch (UnsupportedEncodingException e) {
            try {
                enc = "UTF-8";
                new String(testBytes, enc);
            } catch (UnsupportedEncodingException ee) {
                enc = "error";
                ee.printStackTrace();
            }
        }
        encoding = enc;
		new StringBuffer().append("ENCODING:").append(encoding).toString();
	}

	protected final String formatHeader() {
		return fields[0]+" "+fields[1]+":"+fields[2];
	}

	protected final int readHeader(int pos, byte[] stream) {
		int l = readFields(3, fields, pos, stream);
		// An empty status text is replaced by the Strings.text[129] entry, so formatHeader always
		// has a message to show.
		if (fields[0].length() == 0) fields[0] = Strings.text[129];
		return l;
	}

	public final String getField(int pos) {
		return fields[pos];
	}

	/**
	 * Returns null, not an empty array, when getBytes rejects the charset name.
	 */
	public final byte[] encode(StringBuffer str) {
		byte[] buf = null;
		try {
			buf = str.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException ue) {
		}
		return buf;
	}

	public final void clear() {
		for(int f = 0; f<fields.length; f++) fields[f] = null;
	}

	/**
	 * True only for code 116 with subcode 2; NavProtocol treats that pair as an expired session.
	 */
	public final boolean isCode116 () {
		if (fields[1].equals("116") && fields[2].equals("2")) return true;
		return false;
	}

	/**
	 * Returns false only for code 112 with subcode 6 or 9 through 19, and true for every other
	 * pair, including every code other than 112.
	 */
	public final boolean isExcludedCode () {
		if (fields[1].equals("112") &&
			(fields[2].equals("6") || fields[2].equals("9") || 
			fields[2].equals("10") || fields[2].equals("11") ||
			fields[2].equals("12") || fields[2].equals("13") ||
			fields[2].equals("14") || fields[2].equals("15") ||
			fields[2].equals("16") || fields[2].equals("17") ||
			fields[2].equals("18") || fields[2].equals("19"))) {
			return false;
		}
		return true;
	}

	public final void parseInto(String fields[], MapPoint point) {
		parseIntoAt(fields, point, 4);
	}

	/**
	 * Reads easting, northing, flags and a flag bit from fields[pos] to fields[pos+3], passing
	 * true to setFlagBit when the fourth field is 0. Each value falls back on its own when its
	 * field is missing or not a number: 0, 0, 0 and true. Example: from pos 4 of {.., .., .., ..,
	 * "120", "340", "2", "1"} it sets 120, 340, flags 2 and false.
	 */
	public final void parseIntoAt(String fields[], MapPoint point, int pos) {
		try {
			point.easting = Integer.parseInt(fields[pos+0]);
		} catch (Exception e) {
			point.easting = 0;
		}
		try {
			point.northing = Integer.parseInt(fields[pos+1]);
		} catch (Exception e) {
			point.northing = 0;
		}
		try {
			point.setFlags((byte)Integer.parseInt(fields[pos+2]));
		} catch (Exception e) {
			point.setFlags((byte)0);
		}
		try {
			point.setFlagBit((Integer.parseInt(fields[pos+3])==0));
		} catch (Exception e) {
			point.setFlagBit(true);
		}
	}

	/**
	 * Copies every entry of from into the same slot of to.fields, so to.fields must be at least as
	 * long as from; NavProtocol passes its 10-slot arrays.
	 */
	public final void copyFields(String from[], ItemRecord to) {
		for(int f=0; f<from.length; f++) {
			to.fields[f] = from[f];
		}
	}

	/* returns the position after the count-th '#' */
	protected final int skipFields(int count, int pos, byte[] b) {
		// Counts every '#' byte and stops just past the count-th one, with no end check. Example:
		// "ab#c#d" from 0 with count 2 returns 5, the index of 'd'.
		int c = 0;
		while (c < count) {
			if (b[pos] == (byte)'#') {
				c++;
			}
			pos++;
		}
		return pos;
	}

	/**
	 * Reads count fields from pos into fields[0..count-1]; a field ends at '#', byte 1, byte 0 or
	 * the end of b, and the returned position is just past the last terminator. Example: "12#ab#"
	 * from 0 with count 2 gives "12" and "ab" and returns 6.
	 */
	protected final int readFields(int count, String fields[], int pos, byte[] b) {
		for (int f = 0; f < count; f++) {
			int i = 0;
			byte c;
			zeroBytes(buffer);
			while (pos < b.length && (c = b[pos]) != (byte)'#' && c != (byte)1 && c != (byte)0) {
				// Grows by 20 before the write at index i, keeping the bytes already copied.
				if (bufferSize <= i) {
					bufferSize += 20;
					byte[] buffer2 = new byte[bufferSize];
					System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
					buffer = buffer2;
				}
				buffer[i] = c;
				pos++;
				i++;
				if (pos >= b.length) break;
			}
			// An empty field yields "" rather than null, so callers can call equals or length on
			// every entry read.
			if (i == 0) {
				fields[f] = "";
			} else {
				fields[f] = decodeField(buffer, i);
			}
			// Consumes the terminator; at the end of data this leaves pos past b.length, and any
			// further fields in the same call come back as "".
			pos++;
		}
		return pos;
	}

	/**
	 * Decodes only the first length bytes, so bytes left from a longer earlier field are never
	 * included; returns null if the charset name is rejected.
	 */
	protected final String decodeField(byte[] b, int length) {
		String s = null;
		byte[] b2 = new byte[length];
		System.arraycopy(b, 0, b2, 0, length);
		try {
			s = new String(b2, encoding).toString();
		} catch (UnsupportedEncodingException ue) {
			/* we still return null, what else could we do? */
		}
		return s;
	}

	public final void zeroBytes(byte[] b) {
		for (int i=0;i<b.length; i++) {
			b[i] = (byte)0x00;
		}
	}

	/**
	 * Returns the first position from begin at which s occurs and ends by end, or -1. Each byte is
	 * widened to char for the comparison, so ASCII text such as the "$$RS" reply markers is what
	 * this matches.
	 */
	public final int indexOfBytes(String s, byte[] b, int begin, int end) {
		int len = s.length();
		int pos = begin;
		while (pos <= (end - len)) {
			int i = 0;
			while (i < len && (char)b[pos+i] == s.charAt(i)) i++;
			if (i == len) return pos;
			pos++;
		}
		return -1;
	}

}
