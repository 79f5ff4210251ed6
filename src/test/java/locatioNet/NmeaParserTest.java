/*
 * Feeds NmeaParser two RMC sentences it must refuse: one whose checksum does not match
 * (MessageException), and one with a correct checksum whose latitude holds the letter O
 * (DataException). After each refusal the fix's latitude text is still empty.
 */
package locatioNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The two ways a GPS sentence is refused; GpsTracker keeps the fix it had. */
public class NmeaParserTest {

	@Test
	public void aChecksumThatDoesNotMatchIsRefused() throws Exception {
		GpsFix fix = new GpsFix();
		try {
			NmeaParser.parse("$GPRMC,101500.00,A,3204.6754,N,03446.4504,E,27.0,12.3,171226,,,A*00", fix);
			fail("refused");
		} catch (MessageException e) {
		}
		assertEquals("", fix.latText);
	}

	@Test
	public void anRmcFieldThatHoldsNoCoordinateIsRefused() throws Exception {
		GpsFix fix = new GpsFix();
		String body = "GPRMC,101500.00,A,32O4.6754,N,03446.4504,E,27.0,12.3,171226,,,A";
		// XOR of every character between $ and *, so this sentence passes the checksum and only
		// its coordinate can refuse it.
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		try {
			// OR with 0x100 keeps three hex digits, and substring(1) drops the leading 1, so a sum
			// of 0x0A becomes "0A".
			NmeaParser.parse("$" + body + "*" + Integer.toHexString(0x100 | sum).substring(1).toUpperCase(), fix);
			fail("refused");
		} catch (DataException e) {
		}
		assertEquals("", fix.latText);
	}
}
