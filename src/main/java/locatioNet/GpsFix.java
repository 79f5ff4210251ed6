package locatioNet;

/**
 * The last GPS fix read from the receiver, as NMEA text fields (NmeaParser fills them from a
 * $GPRMC sentence), and the times of the last data and of the last fix.
 */
public final class GpsFix {
	/**
	 * Time of the last sentence NmeaParser accepted, fix or not. Animator drops the link after
	 * 10 s without one.
	 */
	public static long lastDataTime;

	/**
	 * Time of the last sentence that carried a fix.
	 */
	public static long lastFixTime;

	/**
	 * Receiver warning flag, despite its name: true while the receiver reports no usable fix
	 * (RMC status 'V'), false when the position fields hold a fix (status 'A'). GpsTracker shows
	 * state 1 (no fix) for true and computes the position only for false. It starts false, as
	 * GpsTracker's wasValid does, so that no sentence yet is no change to report.
	 */
	public boolean valid;

	/**
	 * Course over ground in degrees, as sent ("" when the receiver sends none).
	 */
	public String rawValue = "";

	/**
	 * Heading in use, in degrees: GpsTracker copies rawValue here only above 3 knots, so the last
	 * heading is kept while standing still.
	 */
	public String headingText = "";

	/**
	 * headingText up to the decimal point.
	 */
	public String headingInt = "";

	/**
	 * Speed over ground in knots.
	 */
	public String speedText = "";

	/**
	 * Latitude as ddmm.mmmm (at least four decimals), and its hemisphere "N" or "S".
	 */
	public String latText = "";

	public String latHemisphere = "";

	/**
	 * Longitude as dddmm.mmmm (at least four decimals), and its hemisphere "E" or "W".
	 */
	public String lonText = "";

	public String lonHemisphere = "";

	public GpsFix() {
	}
}
