package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Search history (RMS history_1): a place the user opened is kept, listed (ItemMenuScreen 9) and
 * offered again by the search forms' autocomplete; the server's cities start it. In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest {

	static final int FIRE = -5, DOWN = -2;
	static final String MUSEUM = "מוזיאון האמנות";
	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	@Test
	public void a_aPlaceWhoseDetailsWereOpenedIsKeptListedAndOffered() throws Exception {
		MapMIDlet app = MapMIDlet.instance;
		app.switchScreen(0x03000003, 0); // Business search
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type("Art Museum");
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(1, Phone.results(3).size());
		Phone.press(FIRE);
		for (int i = 0; i < 3; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE); // Details
		Phone.waitAt(0x06000000, 273, 5000);

		// kept in RMS: record 1 the order (most recent first), then one record an entry
		RecordStore store = RecordStore.openRecordStore("history_1", false);
		byte[] order = store.getRecord(1);
		assertEquals(4, order.length);
		String kept = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(order[0] + 2))).readUTF();
		assertTrue(kept, kept.indexOf("^" + MUSEUM + "^") > 0);

		app.switchScreen(0x05000009, 0); // History (the route planner's menu opens it)
		java.util.List<String> rows = Phone.results(9);
		assertEquals(4, rows.size());
		assertTrue(rows.get(0).startsWith(MUSEUM + ", "));

		app.switchScreen(0x03000007, 0); // POI in a city: its name field offers the kept name
		Phone.press(FIRE);
		ListMenu names = (ListMenu) Phone.field("listMain");
		assertEquals(Strings.text[4], names.getItemTitle(0)); // Edit...
		assertEquals(MUSEUM, names.getItemTitle(1));
	}

	@Test
	public void b_anOldEntryUsedAgainThenANewOneKeepsEveryEntry() throws Exception {
		MapMIDlet app = MapMIDlet.instance;
		int n = app.getHistoryCount();
		String[] before = entries(n);
		app.addToHistory(app.getHistoryEntry(n - 1)); // the oldest, used again: now first
		ItemRecord other = new ItemRecord(0);
		other.fields[3] = "Eilat";
		app.addToHistory(other);

		app.loadHistory(false); // as the next start reads it
		String[] expected = new String[n + 1];
		expected[0] = other.toString();
		expected[1] = before[n - 1];
		System.arraycopy(before, 0, expected, 2, n - 1);
		assertEquals(Arrays.asList(expected), Arrays.asList(entries(n + 1)));
	}

	@Test
	public void c_callingAnEntryFromTheHistoryListReadsTheHistory() throws Exception {
		MapMIDlet.instance.switchScreen(0x05000009, 0); // History
		Phone.results(9);
		Phone.press(FIRE); // the entry's commands: send, add, details, call
		for (int i = 0; i < 3; i++) {
			Phone.press(DOWN);
		}
		Phone.press(FIRE); // Call: a history entry keeps no phone number, so no call
		assertTrue(Phone.at(0x05000000, 9));
		assertEquals(null, Phone.popup());
	}

	static String[] entries(int n) {
		String[] all = new String[n];
		for (int i = 0; i < n; i++) {
			all[i] = MapMIDlet.instance.getHistoryEntry(i).toString();
		}
		return all;
	}
}
