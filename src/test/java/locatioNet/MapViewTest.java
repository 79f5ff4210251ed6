package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map from the main menu (MapScaleScreen + MapsHandler, tiles by RQMA): panning, the scale
 * picker, the four map types from the menu and their scales kept in RMS, and tiles beyond the
 * map. In order, on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIGHT_SOFT = -7;
	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	static MapsHandler map() {
		return MapMIDlet.instance.navigationManager;
	}

	/** Waits until a tile of the shown square holds its picture, the server's PNG decoded when drawn. */
	static void waitForTile() throws Exception {
		assertTrue("a tile", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				for (Tile t = map().firstSquare.firstTile; t != null; t = t.next) {
					if (t.image != null) {
						return true;
					}
				}
				return false;
			}
		}, 5000));
	}

	/** Options, the map-type submenu, its entry at that row. */
	static void mapType(int row) throws Exception {
		Phone.press(RIGHT_SOFT);
		Phone.press(FIRE);
		for (int i = 0; i < row; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
	}

	@Test
	public void a_streetMapFromTheMenuShowsTilesAndTheArrowsPan() throws Exception {
		Phone.press(DOWN); // Map
		Phone.press(FIRE);
		Phone.press(FIRE); // Street map
		Phone.waitAt(0x04000000, 118, 3000);
		waitForTile();
		int e = map().center.easting, n = map().center.northing;
		Phone.press(RIGHT);
		assertTrue(map().center.easting > e);
		assertEquals(n, map().center.northing);
		Phone.press(UP);
		assertTrue(map().center.northing > n);
		assertTrue(server.lastRequest("RQMA").indexOf("#0100000#0#1#8###0#0#FINE#") > 0);
	}

	@Test
	public void b_theScalePickerSetsTheChosenScale() throws Exception {
		Phone.press(FIRE); // Scale
		assertTrue(((MapScaleScreen) Phone.screen()).scaleSelecting);
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertEquals(250000, map().firstSquare.mapScale);
		waitForTile();
		assertTrue(server.lastRequest("RQMA").indexOf("#0250000#0#") > 0);
	}

	@Test
	public void c_mapTypesFromTheMenuKeepTheServersScalesInRms() throws Exception {
		mapType(2); // Road map
		Phone.waitAt(0x04000000, 303, 3000);
		waitForTile();
		assertEquals(84745, MapMIDlet.loadMapType(1)); // RASTER_MPP: 8.4745 m a pixel
		mapType(2); // Hybrid
		Phone.waitAt(0x04000000, 121, 3000);
		waitForTile();
		assertEquals(3030, MapMIDlet.loadMapType(3)); // HYBRID_MPP
		mapType(1); // Aerial photo
		Phone.waitAt(0x04000000, 120, 3000);
		waitForTile();
		assertEquals(84745, MapMIDlet.loadMapType(2)); // AERIAL_MPP
		assertEquals(2, map().firstSquare.type);
		mapType(0); // Street map, back at its own scale
		Phone.waitAt(0x04000000, 118, 3000);
		assertEquals(250000, map().firstSquare.mapScale);
		assertEquals(0, map().firstSquare.type);
	}

	@Test
	public void ca_theOtherTypesSquaresStayInsideThePagePoolAndItsImageCount() throws Exception {
		waitForTile();
		int pages = 0, images = 0;
		for (ZoomLevel square = map().firstSquare; square != null; square = square.previous) {
			for (Tile t = square.firstTile; t != null; t = t.next) {
				pages++;
				if (t.image != null) {
					images++;
				}
			}
		}
		assertTrue(pages + " pages", pages <= map().maxPages);
		assertEquals(images, map().loadedImages);
	}

	@Test
	public void d_tilesBeyondTheMapSayThereIsNoStreetMap() throws Exception {
		Phone.press(FIRE);
		for (int i = 0; i < 9; i++) {
			Phone.press(LEFT); // stops at the last of the 9 scales
		}
		Phone.press(FIRE);
		assertEquals(2500000, map().firstSquare.mapScale);
		for (int i = 0; i < 12; i++) {
			Phone.press(LEFT); // some 90 km west, into the sea
		}
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Tile t = map().firstSquare.firstTile;
				return t.lines != null && Strings.text[151].equals(t.lines[0] + " " + t.lines[t.lines.length - 1]);
			}
		}, 5000));
	}
}
