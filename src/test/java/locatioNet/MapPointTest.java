package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The "E.., N.., Z.." form that RMS default_coordinate and history records keep points in. */
public class MapPointTest {

	@Test
	public void flaggedPointSurvivesItsStringForm() {
		MapPoint p = new MapPoint();
		p.easting = 670123;
		p.northing = 3550456;
		p.setFlags((byte) 36);
		p.setFlagBit(true);

		MapPoint back = new MapPoint(p.toString());
		assertTrue(back.isSamePoint(p));
		assertEquals(36, back.getFlags());
		assertTrue(back.isFlagged());
	}
}
