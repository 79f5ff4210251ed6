/*
 * Checks RecordParser on UTF-8 records of '#'-terminated fields. It covers strings, ints, raw byte
 * runs, skipped fields and '$$' command markers, and which exception type a bad number or a read
 * past the end raises.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The '#'-field reader behind every server response and stored record. */
public class RecordParserTest {

	private static RecordParser parser(String text) throws Exception {
		return new RecordParser(text.getBytes("UTF-8"));
	}

	@Test
	public void splitsUtf8FieldsOnHashUntilTheTrailingTerminator() throws Exception {
		RecordParser p = parser("ab#\u05e9\u05dc#" + "#7#");
		assertEquals("ab", p.readString());
		assertEquals("\u05e9\u05dc", p.readString());
		// An empty field between two '#' reads as "", not null; null comes only once no field is
		// left.
		assertEquals("", p.readString());
		assertEquals(7, p.readInt());
		assertFalse(p.hasMore());
		assertNull(p.readString());

		RecordParser unterminated = parser("a#b");
		// skipFields returns how many fields it actually passed: 'a' and the unterminated 'b' make
		// 2 of the 5 asked for.
		assertEquals(2, unterminated.skipFields(5));
		assertNull(unterminated.readString());
	}

	@Test
	public void findsCommandMarkersPastHeaderAndStatusBlocks() throws Exception {
		RecordParser p = parser("$$RSMR#1#S1#$12####0#$$RSSE#a#b#101#$$RSAT#0#0#1#102#");
		p.skipFields(1);
		assertEquals(1, p.readInt());
		assertEquals("S1", p.readString());
		// The four fields skipped are "$12" and the three empty fields after it, so the next int
		// is the 0 just before $$RSSE.
		assertEquals(4, p.skipFields(4));
		assertEquals(0, p.readInt());
		assertEquals("RSSE", p.readCommand());
		p.skipFields(2);
		assertEquals(101, p.readInt());
		assertEquals("RSAT", p.readCommand());
		p.skipFields(2);
		assertEquals(1, p.readInt());
		assertEquals(102, p.readInt());
		assertFalse(p.hasMore());
	}

	@Test
	public void rawBytesMayHoldHashesAndTheNextFieldFollowsThem() throws Exception {
		RecordParser p = parser("3#a#b#next#");
		int size = p.readInt();
		// readBytes takes exactly size bytes, '#' included. readString then returns "next", not
		// "", so the '#' after the run is consumed too.
		assertArrayEquals("a#b".getBytes("UTF-8"), p.readBytes(size));
		assertEquals("next", p.readString());
	}

	@Test
	public void badOrMissingFieldsThrowTokenizerExceptions() throws Exception {
		RecordParser p = parser("x##5#");
		try { p.readInt(); fail(); } catch (TokenTypeException expected) { }
		// The empty field fails as a number too. Each failed read still moves past its field,
		// which is why 5 comes next.
		try { p.readInt(); fail(); } catch (TokenTypeException expected) { }
		assertEquals(5, p.readInt());
		try { p.readInt(); fail(); } catch (TokenizerEndException expected) { }
		try { parser("2#ab").readBytes(8); fail(); } catch (TokenizerEndException expected) { }
	}
}
