package locatioNet;

import java.util.Vector;

/**
 * Reads one NMEA 0183 sentence, "$ttsss,field,...,field*hh", into a GpsFix.
 */
public final class NmeaParser {

	private NmeaParser() {
	}

	/**
	 * Checks the sentence and, when it is an RMC sentence (any talker), stores its fields in fix.
	 * Other sentences (GGA, GSA, GSV, ...) carry nothing the fix holds and leave it unchanged.
	 *
	 * @return 0 when fix was filled from an RMC sentence, 1 for any other well-formed sentence
	 * @throws MessageException when the text is not "$...*hh" or its checksum is wrong
	 * @throws DataException when an RMC sentence has too few fields or a field does not hold what
	 *         it should; fix is then left unchanged
	 */
	static int parse(String sentence, GpsFix fix) throws MessageException, DataException {
		if (sentence == null) {
			throw new MessageException("No sentence");
		}
		String text = sentence.trim();
		int star = text.lastIndexOf('*');
		// The two hex digits after '*' must end the sentence.
		if (text.length() < 7 || text.charAt(0) != '$' || star != text.length() - 3) {
			throw new MessageException("Malformed sentence: " + text);
		}
		int expected;
		try {
			expected = Integer.parseInt(text.substring(star + 1), 16);
		} catch (NumberFormatException e) {
			throw new MessageException("Bad checksum field: " + text);
		}
		// The checksum is the XOR of every character between '$' and '*'.
		int sum = 0;
		for (int i = 1; i < star; i++) {
			sum ^= text.charAt(i);
		}
		if (sum != expected) {
			throw new MessageException("Checksum mismatch: " + text);
		}
		String[] fields = split(text.substring(1, star));
		// address: two talker characters and the three of the sentence type
		if (fields[0].length() != 5 || !fields[0].endsWith("RMC")) {
			return 1;
		}
		// RMC: time, status, lat, N/S, lon, E/W, speed (knots), course, date, variation, E/W
		// [, mode]
		if (fields.length < 12) {
			throw new DataException("RMC sentence too short: " + text);
		}
		boolean noFix;
		if (fields[2].equals("A")) {
			noFix = false;
		} else if (fields[2].equals("V")) {
			noFix = true;
		} else {
			throw new DataException("Bad RMC status: " + text);
		}
		// The mode indicator of NMEA 2.3 marks data that is not valid with 'N'.
		if (fields.length > 12 && fields[12].equals("N")) {
			noFix = true;
		}
		String lat = fields[3];
		String lon = fields[5];
		if (!noFix || lat.length() > 0) {
			lat = checkCoordinate(lat, 4, text);
			checkHemisphere(fields[4], "N", "S", text);
		}
		if (!noFix || lon.length() > 0) {
			lon = checkCoordinate(lon, 5, text);
			checkHemisphere(fields[6], "E", "W", text);
		}
		checkNumber(fields[7], text);
		checkNumber(fields[8], text);
		fix.valid = noFix;
		fix.latText = lat;
		fix.latHemisphere = fields[4];
		fix.lonText = lon;
		fix.lonHemisphere = fields[6];
		fix.speedText = fields[7];
		fix.rawValue = fields[8];
		return 0;
	}

	/**
	 * Splits at every ','; empty fields are kept.
	 */
	private static String[] split(String text) {
		Vector parts = new Vector();
		int start = 0;
		int comma;
		while ((comma = text.indexOf(',', start)) != -1) {
			parts.addElement(text.substring(start, comma));
			start = comma + 1;
		}
		parts.addElement(text.substring(start));
		String[] fields = new String[parts.size()];
		parts.copyInto(fields);
		return fields;
	}

	/**
	 * A coordinate is degrees and whole minutes in degreeDigits digits, '.', and the minute
	 * decimals. These are padded with '0' to four, the layout GpsTracker.parseLatitude and
	 * parseLongitude read.
	 */
	private static String checkCoordinate(String value, int degreeDigits, String text)
			throws DataException {
		int length = value.length();
		if (length < degreeDigits + 2 || value.charAt(degreeDigits) != '.') {
			throw new DataException("Bad coordinate: " + text);
		}
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (i != degreeDigits && (c < '0' || c > '9')) {
				throw new DataException("Bad coordinate: " + text);
			}
		}
		StringBuffer padded = new StringBuffer(value);
		while (padded.length() < degreeDigits + 5) {
			padded.append('0');
		}
		return padded.toString();
	}

	private static void checkHemisphere(String value, String first, String second, String text)
			throws DataException {
		if (!value.equals(first) && !value.equals(second)) {
			throw new DataException("Bad hemisphere: " + text);
		}
	}

	/**
	 * An empty field is allowed; anything else must be a number.
	 */
	private static void checkNumber(String value, String text) throws DataException {
		if (value.length() == 0) {
			return;
		}
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new DataException("Bad number: " + text);
		}
	}
}
