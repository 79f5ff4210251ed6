package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map (1100): its tiles by RQMA, vector then aerial; and where the server has no maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapViewTest {

	@BeforeClass
	public static void start() throws Exception {
		UnnamedPhone.startAtMainMenu("");
	}

	/** True when a tile of the map type is laid out and holds a PNG from the server. */
	static boolean pictureOfType(int type) {
		ViewState[] tiles = MainScreenManager.getInstance().settings.mapView.tiles;
		for (int i = 0; i < tiles.length; i++) {
			byte[] d = tiles[i].data;
			if (tiles[i].selected && tiles[i].zoomMode == type && d != null && d.length > 8 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_theMapShowsTheServersTilesOfTheChosenType() throws Exception {
		UnnamedPhone.choose(35); // Map
		UnnamedPhone.waitAt(110, 5000);
		UnnamedPhone.choose(5041); // Vector map
		UnnamedPhone.waitAt(1100, 5000);
		assertTrue(UnnamedPhone.waitFor(() -> pictureOfType(0), 10000));
		assertTrue(UnnamedPhone.waitFor(() -> "\u00a9Street data: sample gazetteer".equals(UnnamedPhone.text(1004)), 5000));

		UnnamedPhone.menu(5043); // Map: aerial
		assertTrue(UnnamedPhone.waitFor(() -> pictureOfType(2), 10000));
		assertTrue(UnnamedPhone.waitFor(() -> "\u00a9Imagery: drawn by the server".equals(UnnamedPhone.text(1004)), 5000));
	}

	@Test
	public void b_whereTheServerHasNoMapsTheTilesSaySo() throws Exception {
		UnnamedPhone.home();
		UnnamedPhone.choose(35);
		UnnamedPhone.choose(5041);
		UnnamedPhone.waitAt(1100, 5000);
		UnnamedPhone.menu(500); // Scale: two steps out, to 1:500000
		UnnamedPhone.pressRepeated(UnnamedPhone.LEFT, 2);
		UnnamedPhone.press(UnnamedPhone.LEFT_SOFT);
		UnnamedPhone.pressRepeated(UnnamedPhone.LEFT, 33); // 66 km west of Tel Aviv, out at sea
		assertTrue(UnnamedPhone.waitFor(() -> {
			ViewState[] tiles = MainScreenManager.getInstance().settings.mapView.tiles;
			for (int i = 0; i < tiles.length; i++) {
				if (tiles[i].selected && tiles[i].lines != null && tiles[i].lines.length > 0) {
					return true;
				}
			}
			return false;
		}, 10000));
		ViewState[] tiles = MainScreenManager.getInstance().settings.mapView.tiles;
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i].selected && tiles[i].lines != null) {
				assertEquals("No map for this area", String.join(" ", tiles[i].lines).trim());
			}
		}
	}
}
