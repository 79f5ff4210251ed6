/*
 * Runs three ordered tests on one phone started at the main menu, each adding a favourite from the
 * vector map's centre through addFromTheMap and then reading both the on-screen message and the
 * record store. The first test deletes what it adds, so the store is empty again for the second,
 * whose refused nameless entry must leave zero stored. The third clears the settings before adding
 * and expects exactly one record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Favourites (114): one added from the map's centre is listed and deleted; a nameless one is refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesTest {

	@BeforeClass
	public static void start() throws Exception {
		UnnamedPhone.startAtMainMenu("");
	}

	/** On the vector map: Centre map, Add to favourites, with this name typed into the box. */
	static void addFromTheMap(String name) throws Exception {
		// Going home first lets each test start this path from the main menu, whatever screen the
		// previous test left.
		UnnamedPhone.home();
		UnnamedPhone.choose(35);
		UnnamedPhone.choose(5041);
		UnnamedPhone.waitAt(1100, 5000);
		UnnamedPhone.menu(5010);
		UnnamedPhone.answerTextBox(name);
	}

	/** How many favourites the record store holds. */
	static int stored() {
		TreeNode[] items = DataStore.getInstance().loadItems();
		// A null from loadItems counts as zero favourites.
		return items == null ? 0 : items.length;
	}

	@Test
	public void a_aFavouriteFromTheMapIsListedAndDeleted() throws Exception {
		addFromTheMap("Office");
		assertEquals("The item Office Added to favourites", UnnamedPhone.text(2000));
		GeoPoint centre = MainScreenManager.getInstance().settings.mapView.copyCenter();
		java.util.Vector pins = MainScreenManager.getInstance().settings.mapView.markers;
		// The new marker is the last one in the map's marker list, and it holds the centre point.
		assertEquals(centre, ((MapMarker) pins.lastElement()).getContent());

		UnnamedPhone.home();
		UnnamedPhone.choose(5); // Favourites
		UnnamedPhone.waitAt(114, 5000);
		assertEquals("1. Office - Favourite from map", UnnamedPhone.text(500));
		assertEquals(centre, ((Address) DataStore.getInstance().loadItems()[0].value).subAddress);

		UnnamedPhone.menu(5047); // Options: Delete
		// The result of this wait is not checked; the next line asserts that the list is empty.
		UnnamedPhone.waitFor(() -> UnnamedPhone.text(500) == null, 5000);
		assertEquals(null, UnnamedPhone.text(500));
		assertEquals("There are no favourites", UnnamedPhone.text(2000));
		assertEquals(0, stored());
	}

	@Test
	public void b_aFavouriteWithoutANameIsRefused() throws Exception {
		addFromTheMap("");
		assertEquals("Please enter a name", UnnamedPhone.text(2000));
		assertEquals(0, stored());
	}

	@Test
	public void c_aFavouriteAddedAfterTheSettingsWereClearedIsStored() throws Exception {
		DataStore.getInstance().clearSettings(); // as a fatal connection failure does
		addFromTheMap("Home");
		assertEquals("The item Home Added to favourites", UnnamedPhone.text(2000));
		GeoPoint centre = MainScreenManager.getInstance().settings.mapView.copyCenter();
		assertEquals(1, stored());
		assertEquals(centre, ((Address) DataStore.getInstance().loadItems()[0].value).subAddress);
	}
}
