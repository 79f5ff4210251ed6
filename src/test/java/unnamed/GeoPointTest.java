/*
 * Checks GeoPoint's two text forms, its rejection of bad input and its bearing.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GeoPointTest {

	@Test
	public void textFormRoundTripsInsideARecord() throws Exception {
		GeoPoint p = new GeoPoint(334901, 6252289, (byte) 56, false);
		p.setFixed(true);
		String text = p.format((byte) 5, (byte) 3);
		// Eight '#'-terminated fields; the last is 1 for this southern point, and the caret form
		// below reads 0 as north.
		assertEquals("3#5#0#1#334901#6252289#56#1#", text);

		// The trailing next# proves that the reader stops right after the point's fields.
		RecordParser parser = new RecordParser((text + "next#").getBytes("UTF-8"));
		GeoPoint back = new GeoPoint(parser);
		assertEquals(p, back);
		assertFalse(back.isNorth());
		assertEquals("3#5#0#1#334901#6252289#56#1#", back.format((byte) 5, (byte) 3));
		assertEquals("next", parser.readString());
	}

	@Test
	public void truncatedOrGarbledTextIsRejected() throws Exception {
		try {
			new GeoPoint(new RecordParser("0#0#0#1#334901#".getBytes("UTF-8")));
			fail();
		} catch (LlpParseException expected) { }
		GeoPoint p = new GeoPoint(1, 2, (byte) 3, true);
		// A non-numeric field makes setBytes leave the point empty instead of throwing.
		p.setBytes("0#0#0#1#x#2#3#0#".getBytes("UTF-8"));
		assertTrue(p.isEmpty());
	}

	@Test
	public void caretFormReadsZeroAsNorth() {
		GeoPoint p = GeoPoint.parse(TextUtils.split("441124^4474508^30^0", '^'), 0);
		assertEquals(new GeoPoint(441124, 4474508, (byte) 30, true), p);
		assertFalse(GeoPoint.parse(new String[] {"1", "2", "56", "1"}, 0).isNorth());
	}

	@Test
	public void bearingIsClockwiseFromNorthInEveryQuadrant() {
		GeoPoint o = new GeoPoint(1000, 1000, (byte) 30, true);
		int[][] d = {{0, 5}, {3, 4}, {7, -2}, {-1, -6}, {-5, 0}, {-4, 9}};
		for (int i = 0; i < d.length; i++) {
			// The expected bearing is atan2(east, north) in degrees folded into 0 to 360: (3, 4)
			// gives 36.87 and (-5, 0) gives 270.
			double expected = (Math.toDegrees(Math.atan2(d[i][0], d[i][1])) + 360) % 360;
			GeoPoint to = new GeoPoint(1000 + d[i][0], 1000 + d[i][1], (byte) 30, true);
			assertEquals("to " + d[i][0] + "," + d[i][1], expected, o.bearingTo(to), 1e-6);
		}
	}
}
