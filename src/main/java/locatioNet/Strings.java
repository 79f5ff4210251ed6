package locatioNet;

/**
 * The UI string table. Its texts come from the server's DICTIONARY resource, one per index, and are
 * kept in RMS DICTIONARY_RMS between runs; the dictionary's version is kept in RMS "versions". Until
 * a dictionary is loaded every entry is an empty string.
 */
public final class Strings {

	protected static final int SIZE = 300;

	protected static String[] text = emptyTable();

	/** True once a dictionary has been loaded, from RMS or from the server. */
	protected static boolean initialized = false;

	/* Named entries; the server's dictionary holds their texts at these indices. */
	protected static final int APP_NAME = 234, CLOSE_BUTTON = 235, CONNECTING = 236, GPS_OFF_TITLE = 237,
			MESSAGE_TEXT = 238, NO_CONNECTION_TITLE = 239, NO_SIGNAL_TITLE = 240, OK_BUTTON = 241,
			DEVICE_SEARCH_TITLE = 242, MODE2_LABEL = 243, NEXT_STREET_LABEL = 244, NO_DEVICES = 245,
			NO_STREET_TEXT = 246, OTHER_MODE_LABEL = 247, SEARCH_ITEM = 248, SENSOR_ENABLED_ITEM = 249,
			SENSOR_DISABLED_ITEM = 250, SIM_INFO_LINE1 = 251, SIM_INFO_LINE2 = 252, SIM_SPEED_LABEL = 253,
			SIM_SPEED_UNIT = 254, STOP_SIM_ITEM = 255, UNIT_KM = 256, UNIT_M = 257, UNKNOWN_DEVICE = 258,
			CURRENT_POSITION = 259, NO_GPS_MESSAGE = 260, ROUTE_TITLE = 261, SHOW_ROUTE = 262, START_TRIP = 263,
			ITEM_BACK = 264, ITEM_PLACES = 265, ITEM_SIGNAL = 266, KILOMETERS = UNIT_KM, METERS = UNIT_M,
			NAVIGATION_LABEL = 267, SOUND_ON = 268, SOUND_OFF = 269, TRACK_START = 270, TRACK_STOP = 271,
			ZOOM_IN = 272, ZOOM_OUT = 273, MENU_LABEL_2 = 274, MENU_LABEL_23 = 275, MENU_LABEL_43 = 276,
			MENU_LABEL_44 = 277, REQUEST_MESSAGE = 278, TAB_LABEL_5 = 279, NO_ROAD = 280, alertIndex = 281,
			infoIndex = 282, menuIndex = 283, firstKey = 284, secondKey = 285, disconnectIndex = 286,
			navRouteIndex = 287, navigationIndex = 288, noticeIndex = 289, routeNewIndex = 290,
			secondPromptIndex = 291, secondRequestIndex = 292;

	/**
	 * Loads the dictionary kept in RMS, if there is one.
	 */
	protected Strings() {
		String[] words = MapMIDlet.loadDictionary();
		if (words != null) {
			fill(words);
			initialized = true;
		}
	}

	private static String[] emptyTable() {
		String[] table = new String[SIZE];
		for (int i = 0; i < SIZE; i++) {
			table[i] = "";
		}
		return table;
	}

	private static void fill(String[] words) {
		String[] table = emptyTable();
		for (int i = 0; i < words.length && i < SIZE; i++) {
			if (words[i] != null) {
				table[i] = words[i];
			}
		}
		text = table;
	}

	protected final String get(int index) {
		return text[index];
	}

	/**
	 * Drops the loaded texts, so that the next dictionary replaces them.
	 */
	protected final void clear() {
		text = emptyTable();
		initialized = false;
	}

	/**
	 * Takes the dictionary the server sent for this language and direction: the texts replace
	 * the table, are saved to RMS and the server's dictionary version is stored in "versions".
	 * Returns true when the dictionary can't be used, leaving the table as it was.
	 */
	protected final boolean applyDictionary(String[] lines, String direction, int width, String language) {
		if (lines == null || lines.length <= 1 || width <= 0) {
			return true;
		}
		fill(lines);
		MapMIDlet.instance.saveDictionary(lines);
		if (!MapMIDlet.saveRecordOrAppend("versions", 1, MapMIDlet.instance.mapView.dictionaryVersion)) {
			return true;
		}
		initialized = true;
		return false;
	}
}
