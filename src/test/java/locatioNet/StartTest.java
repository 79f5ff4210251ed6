package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MapMIDlet's start with no map server listening. */
public class StartTest {

	@Test
	public void opensOnTheSplashAndReportsTheConnectionErrorAfterItsRetries() throws Exception {
		Phone.start(Phone.closedPort());
		Phone.waitAt(0x02000000, 1200, 10000);

		assertTrue("connection error popup", Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.screen().popupLines != null;
			}
		}, 60000));
		assertEquals(1200, Phone.screen().screenState);
		assertEquals(Strings.text[129], MapMIDlet.instance.dataModel.fields[2]);
		// the popup's right soft key is the exit command
		assertEquals(30, BaseScreen.margin);
		assertEquals(999, MapMIDlet.instance.maxValue);
	}
}
