package unnamed;

/**
 * Build-wide constants: server URL, platform code and the POI search radius steps.
 */
public final class PlatformConstants {

	/**
	 * Default request URL of KeyedBlob (the server URL).
	 */
	public static final String platformName = Settings.getLnUrl();

	/**
	 * Suffix of the GET_VERSION_ resource name: the device build id.
	 */
	public static final String platformCode = Settings.getDeviceId();

	/**
	 * Radius labels in kilometres, with the values in metres at the same index in meterSteps.
	 */
	public static final String[] kilometerSteps = { "1", "2", "5", "10", "20", "50" };

	public static final String[] meterSteps = { "1000", "2000", "5000", "10000", "20000", "50000" };

	/**
	 * Radius labels in miles, with the values in metres at the same index in mileMeterSteps.
	 */
	public static final String[] mileSteps = { "1", "2", "5", "10", "20", "30" };

	public static final String[] mileMeterSteps = { "1609", "3219", "8047", "16093", "32187", "48280" };
}
