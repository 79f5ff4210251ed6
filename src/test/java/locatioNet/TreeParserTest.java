/*
 * Checks TreeParser on raw route-geometry bytes. A point count is followed by grouped points, each
 * coordinate read as a group base plus the point's offset, and parse returns the index where it
 * stopped.
 */
package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The route geometry of an RSRO reply, as the route and map jobs read it. */
public class TreeParserTest {

	@Test
	public void readsGroupedPointsAsBasePlusOffset() throws Exception {
		String geometry = "3#0#0#1#36#0#0#1#12#34#3#345#678#1#2#3#4#X!";
		TreeParser parser = new TreeParser();
		int end = parser.parse(geometry.getBytes("UTF-8"), 0);

		assertEquals(3, parser.nodeCount);
		assertEquals(12345, parser.nodes[0].easting);
		assertEquals(34678, parser.nodes[0].northing);
		assertEquals(12003, parser.nodes[2].easting);
		assertEquals(34004, parser.nodes[2].northing);
		assertEquals(36, parser.nodes[1].getFlags());
		assertTrue(parser.nodes[1].isFlagged());
		assertEquals(geometry.indexOf('!'), end);
	}

	@Test
	public void noPointsLeavesTheNodesAndStopsAfterTheCount() throws Exception {
		TreeParser parser = new TreeParser();
		// In "0#9#" the count 0 and its '#' take two bytes, so 2 is returned and "9#" stays
		// unread.
		assertEquals(2, parser.parse("0#9#".getBytes("UTF-8"), 0));
		assertEquals(null, parser.nodes);
	}
}
