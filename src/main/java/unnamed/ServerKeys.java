/*
 * Holds string keys built once at class load from build settings and app properties, and parallel
 * tables of attribute names and their text keys.
 */
package unnamed;

public final class ServerKeys {

	/**
	 * Evaluated once, so a later change to the build suffix is not seen here.
	 */
	public static final String cacheKeyPrefix = new StringBuffer().append(Settings.getBuildSuffix()).append("#").toString();

	public static final String versionedKeyPrefix = new StringBuffer().append(AppProperties.getInstance().getProperty("MIDlet-Version", "4")).append("_").append(Settings.getBuildCode()).append("#")
			.toString();

	public static final String versionRequestKey = new StringBuffer().append("GET_VERSION_").append(PlatformConstants.platformCode).toString();

	/**
	 * Its suffix comes from Settings.getSoundsWeight, fixed once at class load.
	 */
	public static final String soundKey = new StringBuffer().append("sound_").append(Settings.getSoundsWeight()).toString();

	/**
	 * Holds the same three names, in the same order, as entries 3 to 5 of allAttributeNames.
	 */
	public static final String[] boolAttributeNames = { "HasBusinessHours", "MembersOnly", "Open24/7" };

	/**
	 * Matches entries 0 to 2 of allAttributeNames, so the two short tables split the start of it.
	 */
	public static final String[] primaryAttributeNames = { "Recommendation", "Phone", "CouponContent" };

	/**
	 * Holds 34 names. attributeCodes also holds 34 and pairs with this table by index, so Phone
	 * and CouponContent share the text key FPhone and ZipCode maps to WCityZip. propertyKeys
	 * repeats these 34 in order and adds four more at its end.
	 */
	public static final String[] allAttributeNames = { "Recommendation", "Phone", "CouponContent", "HasBusinessHours", "MembersOnly", "Open24/7", "Address", "AlternativeName1",
			"AlternativeName2", "CityName", "Description", "Email", "Fax", "HeightOfPeak", "HotPhone", "HouseNumber", "MobilePhone", "Name", "National-Importance", "Network",
			"OfficeEshopURL", "OfficePaymentTypes", "OpeningHours", "OpeningHoursWeekend", "PaymentOptions", "Phone2", "POBNumber", "Population", "SpecialDirections", "StreetName",
			"StreetType", "URL", "URLDescription", "ZipCode" };

	/**
	 * The attributes kept from a place search answer: every name of allAttributeNames, then the
	 * four that a weather forecast entry carries (its icon, day, and day and night temperatures).
	 */
	public static final String[] propertyKeys = { "Recommendation", "Phone", "CouponContent", "HasBusinessHours", "MembersOnly", "Open24/7", "Address", "AlternativeName1",
			"AlternativeName2", "CityName", "Description", "Email", "Fax", "HeightOfPeak", "HotPhone", "HouseNumber", "MobilePhone", "Name", "National-Importance", "Network",
			"OfficeEshopURL", "OfficePaymentTypes", "OpeningHours", "OpeningHoursWeekend", "PaymentOptions", "Phone2", "POBNumber", "Population", "SpecialDirections", "StreetName",
			"StreetType", "URL", "URLDescription", "ZipCode", "Icon", "DayId", "DayTemperatureInCelsius", "NightTemperatureInCelsius" };

	// Text keys matching allAttributeNames by position
	public static final String[] attributeCodes = { "PRecommend", "FPhone", "FPhone", "PBusinessHrs", "PMembers", "POpen24_7", "PAddress", "PAltName1", "PAltName2", "FCity", "PDescript",
			"PEmail", "PFax", "PHPeak", "PHotPhon", "FNumbr", "PMobPhon", "PName", "PNatImportance", "PNetwork", "POfficeEshopURL", "POfficePayment", "POpenHrs", "POpenHrsWeekend", "PPayment",
			"PPhon2", "PPOBNum", "PPopulation", "PSpecDirections", "FStreet", "PStreetType", "PURL", "PURLDescript", "WCityZip" };
}
