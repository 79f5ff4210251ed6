/*
 * Exposes static getters for build and device options; most read a named entry from AppProperties
 * with a fixed default, and the rest return constants. Flag getters come in two kinds. The boolean
 * ones are true only when the integer property equals 1. The int-returning ones pass the raw value
 * on, so callers such as the route and SMS screens compare it with 1 themselves.
 */
package unnamed;

/**
 * Build settings, mostly read from the application properties.
 */
public final class Settings {

	public static String getBrand() {
		return AppProperties.getInstance().getProperty("Dev-Brand", "SE");
	}

	public static int getBluetoothReadMode() {
		return AppProperties.getInstance().getIntProperty("bluetooth-read-mode", 2);
	}

	public static boolean isRoundRectExtraPixel() {
		// Only the exact value 1 gives true; 0, 2 or any other integer gives false, and a missing
		// property uses the default 0.
		if (AppProperties.getInstance().getIntProperty("is-round-rect-extra-pixel", 0) == 1)
			return true;
		else
			return false;
	}

	public static boolean isStoreMainMenuImages() {
		if (AppProperties.getInstance().getIntProperty("is-store-main-menu-images", 0) == 1)
			return true;
		else
			return false;
	}

	public static String getDeviceId() {
		return AppProperties.getInstance().getProperty("device-id",
		        "SE_Medium_HebrewFix_InternalGps240x320");
	}

	public static String getBuildSuffix() {
		return "201";
	}

	/**
	 * The build date
	 */
	public static String getBuildDate() {
		return "09/04/2008 02:00 PM";
	}

	/**
	 * The build code
	 */
	public static String getBuildCode() {
		return "000488";
	}

	public static short getLimit() {
		return 50;
	}

	public static String getNoneValue() {
		return "-1";
	}

	public static String getTheme() {
		return AppProperties.getInstance().getProperty("theme", "Orange");
	}

	/**
	 * Whether a theme other than the default one is configured
	 */
	public static boolean isCustomTheme() {
		// The comparison ignores case, so a theme property of orange or ORANGE still counts as the
		// default.
		if (AppProperties.getInstance().getProperty("theme", "Orange").equalsIgnoreCase("Orange"))
			return false;
		else
			return true;
	}

	/**
	 * Falls back to a built-in address when LN-URL is not set.
	 */
	public static String getLnUrl() {
		return AppProperties.getInstance().getProperty("LN-URL",
		        "http://203.0.113.10/NavGPS4");
	}

	public static int getLightSupport() {
		return AppProperties.getInstance().getIntProperty("togg-light-supp", 0);
	}

	public static String getDebugMode() {
		return AppProperties.getInstance().getProperty("amaze-debugMode", "none");
	}

	public static int getGpsType() {
		return AppProperties.getInstance().getIntProperty("gps-type", 2);
	}

	public static int getMaxCoordinates() {
		return AppProperties.getInstance().getIntProperty("number-of-max-coordinate", 5000);
	}

	public static int[] getSizeOptions() {
		// A new array is built on each call, so a caller that changes it affects no other caller.
		return new int[] { 8, 25, 32, 4 };
	}

	public static String getSoundsWeight() {
		return AppProperties.getInstance().getProperty("sounds-weight", "LightWithSilence");
	}

	public static String getMp3Extension() {
		return ".mp3";
	}

	public static String getMp3MimeType() {
		return "audio/mpeg";
	}

	public static boolean isTransparentRotationSupported() {
		// Defaults to 1, so this is true unless the property is set to something other than 1.
		if (AppProperties.getInstance().getIntProperty("isTransparentRotationSupported", 1) == 1)
			return true;
		else
			return false;
	}

	public static int isHebrewOk() {
		return AppProperties.getInstance().getIntProperty("hebrew-ok", 0);
	}

	public static int isMultipleSendSms() {
		return AppProperties.getInstance().getIntProperty("is-multiple-send-sms", 1);
	}

	/**
	 * Fixed at false whatever the properties say.
	 */
	public static boolean isLegacyMode() {
		return false;
	}

	public static int isBigScale() {
		return AppProperties.getInstance().getIntProperty("is-big-scale", 0);
	}

	public static int isWeather() {
		return AppProperties.getInstance().getIntProperty("is-weather", 0);
	}

	/**
	 * Returns the raw integer; RouteSettingScreenManager offers the ferry option only when it is
	 * 1.
	 */
	public static int isFerry() {
		return AppProperties.getInstance().getIntProperty("is-ferry", 0);
	}

	public static int isRasterSupported() {
		return AppProperties.getInstance().getIntProperty("raster-support", 1);
	}

	/**
	 * The build version
	 */
	public static String getVersion() {
		return "4.0.3";
	}

	public static String getLogoSize() {
		return AppProperties.getInstance().getProperty("providers-logos-size", "medium");
	}

	public static int getDefaultRotationQuality() {
		return AppProperties.getInstance().getIntProperty("default-rotation-quality", 1);
	}

	public static boolean isGpsSupplementEnabled() {
		// As with rotation support, an absent property means enabled.
		if (AppProperties.getInstance().getIntProperty("supp-enabler-gps", 1) == 1)
			return true;
		else
			return false;
	}

	public static String getDownloadUrl() {
		return "http://dl.navapp.example/app";
	}

	public static boolean isSimulated() {
		return false;
	}

	public static int getRealWidth() {
		// Gives -1 when no real width is configured; getRealHeight does the same for height.
		return AppProperties.getInstance().getIntProperty("real-width", -1);
	}

	public static int getRealHeight() {
		return AppProperties.getInstance().getIntProperty("real-height", -1);
	}

}
