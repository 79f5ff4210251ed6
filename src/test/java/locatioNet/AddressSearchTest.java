package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import mapserver.MapServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Address search from the main menu: the form (RouteScreen 0) filled by keys, its city picked
 * from the autocomplete list, RQGO, and the address results (ItemMenuScreen 0). In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddressSearchTest {

	static final int FIRE = -5, DOWN = -2;
	static MapServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startPaid();
	}

	static void search() throws Exception {
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(DOWN); // the Search button
		Phone.press(FIRE);
	}

	@Test
	public void a_cityFromTheAutocompleteStreetAndNumberTypedFindTheAddress() throws Exception {
		Phone.press(FIRE); // Search
		Phone.press(FIRE); // Address search
		assertTrue(Phone.screen() instanceof RouteScreen);
		assertEquals(0, Phone.screen().screenState);
		// the city list offers the server's cities (kept in the history): Edit..., Tel Aviv, ...
		Phone.choose(1);
		assertEquals("תל אביב-יפו", MapMIDlet.instance.mapView.cellValues[0].fields[3]);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type("Dizengoff");
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type("120");
		Phone.press(DOWN);
		Phone.press(FIRE);

		assertEquals(Arrays.asList("1. דיזנגוף 120, תל אביב-יפו"), Phone.results(0));
		assertTrue(server.lastRequest("RQGO").endsWith("#Israel#Israel##תל אביב-יפו##Dizengoff###120##0#"));
	}

	@Test
	public void b_anAddressTheServerCannotFindListsNothing() throws Exception {
		Phone.press(BaseScreen.softLeftKey); // Back to the form, as it was
		Phone.press(DOWN);
		Phone.press(FIRE);
		Phone.type("Nowhere");
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);

		// the server's not-found record (112/1) empties the list, which says so in its header
		assertEquals(0, Phone.results(0).size());
		assertEquals(Strings.text[103], Phone.listHeader());
		assertEquals(null, Phone.popup());
	}

	@Test
	public void c_anEmptyCityAsksForOneAndSendsNothing() throws Exception {
		String sent = server.lastRequest("RQGO");
		Phone.press(BaseScreen.softLeftKey);
		Phone.press(FIRE);
		Phone.press(FIRE); // Edit...
		Phone.type("");
		search();

		assertEquals(Strings.text[125], Phone.popup());
		assertEquals(0, Phone.screen().screenState);
		assertTrue(Phone.screen() instanceof RouteScreen);
		assertTrue(sent == server.lastRequest("RQGO"));
	}

	@Test
	public void d_aReplyWithTheCurrentPointAndTwoAddressesKeepsAllThree() throws Exception {
		RequestBuffer request = new RequestBuffer();
		request.tag = 2;
		byte[] reply = ("$$RSMR#1#5000#0#0#$$RSGO#1#7#0#1#0#1#2#0#1#100#3###667329#3552182#1#0#0#2#"
				+ "Israel#Israel##Tel Aviv##Dizengoff###120##0#"
				+ "Israel#Israel##Tel Aviv##Dizengoff###122##0#").getBytes("UTF-8");
		MapMIDlet.instance.mapView.handleCommOK(request, reply.length, reply);
		assertEquals(3, MapMIDlet.instance.mapView.entryIndex);
		assertEquals("122", MapMIDlet.instance.mapView.entryGroups[0][2].fields[8]);
	}
}
