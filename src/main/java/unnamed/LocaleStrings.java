/*
 * Holds the app's UI text in one shared instance. The constructor fills static labels and a
 * key-to-text table in Hebrew or English, according to settings.isOrange, and lookup reads that
 * table. Loading a text of key=value lines replaces the table, then passes the unit names to
 * TextUtils and reloads the main menu strings and the theme. loadFromText also stores that text
 * through DataStore, while loadFromStore reads a stored text back and applies it without storing
 * it again.
 */
package unnamed;

import java.util.Hashtable;

public final class LocaleStrings {

	public static String	regionalSettings;
	public static String	language;
	public static String	sound;
	public static String	measurementMethod;
	public static String	metric;
	public static String	imperial;
	public static String	apply;
	public static String	options;
	public static String	help;
	public static String	close;
	public static String	select;

	public static String	exit;

	public static String	msgWaitKey	= "MsgWait";

	private Hashtable	strings;

	/**
	 * Created lazily on the first getInstance call; MainScreenManager settings must be ready by
	 * then, because the constructor reads them.
	 */
	private static LocaleStrings	instance	= null;
	/**
	 * Set by parseEntries even when no line yields an entry.
	 */
	public boolean loaded	= false;

	private LocaleStrings() {
		this.strings = new Hashtable();

		// The static labels are shared by all code; getInstance builds only once, so they are set
		// once unless the constructor runs again.
		if (MainScreenManager.getInstance().settings.isOrange) {
			regionalSettings = "הגדרות שפה וקול";
			language = "שפת ממשק";
			sound = "שפת ניווט קולי";
			measurementMethod = "שיטת מדידה";
			metric = "מטר/ק\"מ";
			imperial = "רגל/מייל";
			apply = "אישור";
			options = "אפשרויות";
			help = "עזרה";
			close = "סגור";
			select = "בחר";

			exit = "יציאה";

			this.strings.put(msgWaitKey, "אנא המתן בזמן טעינת השינויים...");
			this.strings.put("EComProb", "בעיית תקשורת");
			this.strings.put("message_must", "הגרסה הנוכחית של היישום אינה עדכנית. הורד גרסה חדשה");
			this.strings.put("message_optional", "ישנה גרסה חדשה, מומלץ להורידה ");
			this.strings.put("BDownldNow", "כעת");
			this.strings.put("BDownldLater", "מאוחר יותר");
			this.strings.put("fontChecker", "לע-ךןףץק-בכס");

			this.strings.put("M930RegNoGps", "אין ברשותך מקלט GPS לרכישת המקלט והתקנתו חייג 1-800-000-000 ");
			this.strings.put("M930RegWithGps", "לרישום למפות מידע וניווט חייג  *000 חודש ראשון חינם !");

		} else {

			regionalSettings = "Regional settings";
			language = "Language";
			sound = "Sound";
			measurementMethod = "Measurement method";
			metric = "Metric";
			imperial = "Imperial";
			apply = "Apply";
			options = "Options";
			help = "Help";
			close = "Close";
			select = "Select";

			exit = "Exit";

			this.strings.put(msgWaitKey, "Please wait while requested changes are loaded ...");
			this.strings.put("EComProb", "Communication problem");
			this.strings.put("message_must", "There is a new version, you must download it.");
			this.strings.put("message_optional", "There is a new version, you may download it.");
			this.strings.put("BDownldNow", "Now");
			this.strings.put("BDownldLater", "Later");
			this.strings.put("fontChecker", "NFHR-gjpqy-acemnrsz");
		}

	}

	public static LocaleStrings getInstance() {
		if (instance == null) {
			instance = new LocaleStrings();
		}

		return instance;
	}

	public final void loadFromText(String text) {
		applyText(text, true);
	}

	/**
	 * The table must be filled before the unit names and menu strings are looked up. With persist
	 * set, the profile store is closed first, and then the same text given to the parser is passed
	 * to setProfileName.
	 */
	private final void applyText(String profileName, boolean persist) {
		parseEntries(TextUtils.split(profileName, '\n'));
		TextUtils.getInstance().setUnitNames(this.lookup("FeetUnitLong"), this.lookup("FeetUnitShort"), this.lookup("MileUnitLong"), this.lookup("MileUnitShort"),
				this.lookup("MPH"), this.lookup("MeterUnitLong"), this.lookup("MeterUnitShort"), this.lookup("KilometerUnitLong"), this.lookup("KilometerUnitShort"),
				this.lookup("KPH"));
		MainScreenManager.getInstance().mainMenu.loadStrings();

		if (persist) {
			DataStore.getInstance().closeProfileStore();
			DataStore.getInstance().setProfileName(profileName);
		}

		ThemeManager.reload();
	}

	// Falls back to the key itself when no text is known for it
	public final String lookup(String key) {
		if (this.strings.containsKey(key)) {
			String entry;

			if (TextUtils.isEmpty(entry = (String) this.strings.get(key))) {
				return key;
			} else {
				return entry;
			}
		} else {
			return key;
		}
	}

	// Each entry is a "key=value" line
	private final void parseEntries(String[] entries) {
		// Clearing drops every built-in entry, such as msgWaitKey and EComProb. Only fontChecker
		// is put back, so keys missing from the loaded text then look up as themselves.
		this.strings.clear();

		if (MainScreenManager.getInstance().settings.isOrange) {
			this.strings.put("fontChecker", "לע-ךןףץק-בכס");

		} else {

			this.strings.put("fontChecker", "NFHR-gjpqy-acemnrsz");
		}

		for (int ai = 0; ai < entries.length; ai++) {
			int length;
			int indexOf;

			// Lines under 3 characters are skipped, and so are longer lines without '='.
			// "Nav=Go=1" gives key "Nav" and value "Go=1". A later duplicate key overwrites an
			// earlier one.
			if ((length = entries[ai].length()) >= 3 && (indexOf = entries[ai].indexOf('=')) >= 0) {
				this.strings.put(entries[ai].substring(0, indexOf), entries[ai].substring(indexOf + 1, length));
			}
		}

		this.loaded = true;
	}

	public final boolean loadFromStore() {
		String profileName;
		// A null or empty stored text leaves the current table unchanged and returns false.
		if ((profileName = DataStore.getInstance().loadProfileName()) != null && profileName.length() != 0) {
			applyText(profileName, false);
			return true;
		} else
			return false;
	}
}
