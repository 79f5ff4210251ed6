package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Simulation: a route shown without a GPS is driven along by the phone itself. */
public class GpsSimulationTest {

	@Test
	public void theSimulatedPositionMovesAlongTheRouteAndKeys1And3SetItsSpeed() throws Exception {
		Phone.startPaid();
		final MapMIDlet app = MapMIDlet.instance;
		// from Kaplan at Ibn Gabirol to Frishman's west end, in the server's frame (UTM zone 36)
		MapPoint from = new MapPoint();
		from.easting = 668300;
		from.northing = 3550600;
		from.setFlags((byte) 36);
		MapPoint to = new MapPoint();
		to.easting = 666800;
		to.northing = 3551250;
		to.setFlags((byte) 36);
		app.navigateSilently(from, to);
		Phone.waitAt(0x06000000, 300, 10000); // the notice before the trip
		Phone.press(BaseScreen.softLeftKey);
		Phone.waitAt(0x07000000, 300, 5000);
		assertTrue(app.bluetooth.active);

		// west along Kaplan, 25 m a second, with the guidance following it
		final MapPoint start = new MapPoint(app.mapView.points[0]);
		assertTrue("moving", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return start.easting - app.bluetooth.position.easting > 60;
			}
		}, 6000));
		assertEquals(start.northing, app.bluetooth.position.northing, 30);
		assertEquals("\u05e7\u05e4\u05dc\u05df", app.tracker.roadName); // Kaplan
		assertTrue(app.tracker.distance > 0);

		Phone.press(Canvas.KEY_NUM3);
		assertEquals(30, app.bluetooth.getSimulatedSpeed());
		assertEquals("Speed: 108 km/h", BaseScreen.overlayLines[0].trim());
		Phone.press(Canvas.KEY_NUM1);
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(20, app.bluetooth.getSimulatedSpeed());
	}
}
