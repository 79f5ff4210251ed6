/*
 * Shows a GPS status page with status, longitude, latitude, altitude, speed and fix time, all read
 * from the shared MapController. The constructor sets title and status code, then
 * isIntervalElapsed builds the items once. updateLed repeats the same formatting and replaces
 * their contents on each refresh. Two engine buttons exist only when the GPS type is not 2.
 * handleCommand maps them to screens 1167 and 1168, and they are enabled only while satellite data
 * exists.
 */
package unnamed;

import com.welvemex.infra.location.api.LnBluetoothLocationProvider;

final public class GpsStatsScreen extends NavigationState {

	/**
	 * Last enabled state of the engine buttons, so updateLed calls setItemEnabled only when
	 * satellite availability changes.
	 */
	private boolean navActive;


	public GpsStatsScreen(ScreenManager parentManager, int priority) {
		super(parentManager, priority);
		initTitle();
		// Builds the items that updateLed later refreshes by the same ids, so this must run before
		// any refresh.
		isIntervalElapsed();
	}

	public int getUpdateInterval() {
		return 1000;
	}

	/**
	 * Every value starts as "" and stays so unless the status is 2 and the fix has a longitude.
	 * The items are therefore always added, and are blank when there is no fix.
	 */
	private ScreenManager isIntervalElapsed() {
		GpsFix gpsFix;

		String position, latitude, speed, accuracy, time;
		position = latitude = speed = accuracy = time = "";

		LocaleStrings localeStrings = LocaleStrings.getInstance();

		MapController GPSState = MainScreenManager.getInstance().settings;
		/*
		 * Use the current fix only while the GPS status is OK
		 */
		if (GPSState.getStatusCode() == 2)
			gpsFix = GPSState.getCurrentData();
		else
			gpsFix = null;

		if (gpsFix != null && gpsFix.longitude.length() > 0) {
			String lon, lat;
			// For GPS types other than 2, the raw strings are parsed into floats by
			// LnBluetoothLocationProvider. For type 2 they are shown as received.
			if (Settings.getGpsType() != 2) {
				lon = Float.toString(LnBluetoothLocationProvider.parseLongitude(gpsFix.longitude));
				lat = Float.toString(LnBluetoothLocationProvider.parseLatitude(gpsFix.latitude));
			} else {
				lon = gpsFix.longitude;
				lat = gpsFix.latitude;
			}

			position = (TextUtils.truncateDecimals(lon, 5));
			latitude = (TextUtils.truncateDecimals(lat, 5));

			// speedIndex 0 selects metric. Adding 0.5 before the int cast rounds non-negative
			// speeds to the nearest whole number: 10.0 gives 36.5, shown as 36 km/h, and in
			// imperial 10.0 × 2.23693629 + 0.5 = 22.87, shown as 22 mph.
			if (GPSState.gameSettings.speedIndex == 0) {
				// metric: km/h and metres
				speed = (Integer.toString((int) (gpsFix.speed * 3.6 + 0.5)));

				accuracy = Double.toString(gpsFix.altitude);
			} else {
				// imperial: mph and feet
				speed = (Integer.toString((int) (gpsFix.speed * 2.23693629 + 0.5)));
				// Altitude is converted to feet; for example 100.0 becomes 328.08399 before being
				// cut to one decimal.
				accuracy = Double.toString(gpsFix.altitude * 3.2808399);
			}
			accuracy = TextUtils.truncateDecimals(accuracy, 1);

			// Drops fractional seconds after the first '.'; for example "123519.00" becomes
			// "123519".
			int indexOfDecimal = gpsFix.utcTime.indexOf('.');
			if (indexOfDecimal != -1)
				time = gpsFix.utcTime.substring(0, indexOfDecimal);
			else
				time = gpsFix.utcTime;

		}
		screen.setTitle(localeStrings.lookup("GPSStatsTitle"));
		screen.addChoice(
				GPS_STATUS_ITEM,
				localeStrings.lookup("GPSStatsStatusLabel"),
				new TreeNode(getStatusText(GPSState.getStatusCode())), 0);
		screen.addChoice(GPS_POSITION_ITEM, localeStrings.lookup("GPSStatsLonLabel"), new TreeNode(position), 0);
		screen.addChoice(GPS_LATITUDE_ITEM, localeStrings.lookup("GPSStatsLatLabel"), new TreeNode(latitude), 0);
		screen.addChoice(GPS_ACCURACY_ITEM, localeStrings.lookup("GPSStatsAltLabel"), new TreeNode(accuracy), 0);
		screen.addChoice(GPS_SPEED_ITEM, localeStrings.lookup("GPSStatsSpeedLabel"), new TreeNode(speed), 0);
		screen.addChoice(GPS_TIME_ITEM, localeStrings.lookup("GPSStatsFixTimeLabel"), new TreeNode(time), 0);

		screen.activateInput(GPS_STATUS_ITEM);
		screen.activateInput(GPS_POSITION_ITEM);
		screen.activateInput(GPS_LATITUDE_ITEM);
		screen.activateInput(GPS_ACCURACY_ITEM);
		screen.activateInput(GPS_SPEED_ITEM);
		screen.activateInput(GPS_TIME_ITEM);

		// The engine buttons exist only for GPS types other than 2. They are enabled only while
		// getSatellites() is non-null, and navActive keeps that state for updateLed.
		if (Settings.getGpsType() != 2) {
			screen.addNamedButton(GPS_ENGINE_LABEL, "MAIN_MENU", localeStrings
					.lookup("GPSStatsConstButton"));

			screen.addNamedButton(GPS_ENGINE_STATS, "MAIN_MENU", localeStrings
					.lookup("GPSStatsSigButton"));

			navActive = (GPSState.getSatellites() != null);
			screen.setItemEnabled(GPS_ENGINE_LABEL, navActive);
			screen.setItemEnabled(GPS_ENGINE_STATS, navActive);
		}

		// Options menu with commands 302 and 301, which this class passes on to the superclass
		// handleCommand.
		TreeNode advancedMenu = new TreeNode();
		advancedMenu.addChild(new TreeNode(localeStrings.lookup("THlp"), new Integer(302)));
		advancedMenu.addChild(new TreeNode(localeStrings.lookup("MMain"), new Integer(301)));
		screen.showPrimaryMenu(120, localeStrings.lookup("MOptions"), advancedMenu);

		screen.showSecondaryText(300, localeStrings.lookup("BBack"));

		return screen;
	}


	private void initTitle() {
		LocaleStrings localeStrings = LocaleStrings.getInstance();
		title = localeStrings.lookup("GPSStatsTitle") + '-' + localeStrings.lookup("THlp");
		// The title joins the GPS stats and help texts with '-'.
		statusCode = 54;
	}

	/**
	 * Recomputes the same strings as isIntervalElapsed and replaces item contents instead of
	 * adding items. It then updates the engine buttons if satellite data appeared or vanished. It
	 * returns true after every refresh.
	 */
	public boolean updateLed() {
		super.updateLed();

		GpsFix gpsFix;

		String position, latitude, speed, accuracy, time;
		position = latitude = speed = accuracy = time = "";

		MapController GPSState = MainScreenManager.getInstance().settings;


		/*
		 * Use the current fix only while the GPS status is OK
		 */
		if (GPSState.getStatusCode() == 2)
			gpsFix = GPSState.getCurrentData();
		else
			gpsFix = null;
		if (gpsFix != null && gpsFix.longitude.length() > 0) {
			String lon, lat;
			if (Settings.getGpsType() != 2) {
				lon = Float.toString(LnBluetoothLocationProvider.parseLongitude(gpsFix.longitude));
				lat = Float.toString(LnBluetoothLocationProvider.parseLatitude(gpsFix.latitude));
			} else {
				lon = gpsFix.longitude;
				lat = gpsFix.latitude;
			}

			position = (TextUtils.truncateDecimals(lon, 5));
			latitude = (TextUtils.truncateDecimals(lat, 5));

			if (GPSState.gameSettings.speedIndex == 0) {
				// metric: km/h and metres
				speed = (Integer.toString((int) (gpsFix.speed * 3.6 + 0.5)));

				accuracy = Double.toString(gpsFix.altitude);
			} else {
				// imperial: mph and feet
				speed = (Integer.toString((int) (gpsFix.speed * 2.23693629 + 0.5)));
				accuracy = Double.toString(gpsFix.altitude * 3.2808399);
			}
			accuracy = TextUtils.truncateDecimals(accuracy, 1);

			int indexOfDecimal = gpsFix.utcTime.indexOf('.');
			if (indexOfDecimal != -1)
				time = gpsFix.utcTime.substring(0, indexOfDecimal);
			else
				time = gpsFix.utcTime;

		}

		screen.updateItemContent(GPS_STATUS_ITEM, new TreeNode(
				getStatusText(GPSState.getStatusCode()), null));
		screen.updateItemContent(GPS_POSITION_ITEM, new TreeNode(position, null));
		screen.updateItemContent(GPS_LATITUDE_ITEM, new TreeNode(latitude, null));
		screen.updateItemContent(GPS_ACCURACY_ITEM, new TreeNode(accuracy, null));
		screen.updateItemContent(GPS_SPEED_ITEM, new TreeNode(speed, null));
		screen.updateItemContent(GPS_TIME_ITEM, new TreeNode(time, null));

		if (Settings.getGpsType() != 2) {
			SatelliteSet set = GPSState.getSatellites();
			boolean b = set != null;
			if (b != navActive) {
				navActive = b;
				screen.setItemEnabled(GPS_ENGINE_LABEL, navActive);
				screen.setItemEnabled(GPS_ENGINE_STATS, navActive);
			}
		}

		return true;
	}

	public int handleEvent(WaypointBatch event) {
		return 0;
	}

	public String toString() {
		return null;
	}

	/**
	 * Codes 0 to 3 map to the offline, no-satellites, OK and demo texts, and any other code gets
	 * the undefined text. Code 2 is the only status for which fix values are shown.
	 */
	private static String getStatusText(int errorCode) {
		String text;
		LocaleStrings localeStrings = LocaleStrings.getInstance();
		switch (errorCode) {
			case 0:
				text = localeStrings.lookup("GPSStatsStatusOffline");
				break;
			case 1:
				text = localeStrings.lookup("GPSStatsStatusNoSats");
				break;

			case 2:
				text = localeStrings.lookup("GPSStatsStatusOK");
				break;

			case 3:
				text = localeStrings.lookup("GPSStatsStatusDemo");
				break;
			default:
				text = localeStrings.lookup("GPSStatsStatusUndefined");
				break;
		}
		return text;
	}

	/**
	 * The engine buttons lead to screens 1167 and 1168; every other command goes to the
	 * superclass.
	 */
	public int handleCommand(int command, int action, int source) {
		switch (command) {
			case GPS_ENGINE_LABEL:
				return 1167;

			case GPS_ENGINE_STATS:
				return 1168;

		}
		return super.handleCommand(command, action, source);
	}

	/**
	 * Item ids 200 to 205 are consecutive; the buttons skip one id and take 207 and 208.
	 */
	private static final int GPS_STATUS_ITEM = 200;

	private static final int GPS_POSITION_ITEM = GPS_STATUS_ITEM + 1;

	private static final int GPS_LATITUDE_ITEM = GPS_POSITION_ITEM + 1;

	private static final int GPS_ACCURACY_ITEM = GPS_LATITUDE_ITEM + 1;

	private static final int GPS_SPEED_ITEM = GPS_ACCURACY_ITEM + 1;

	private static final int GPS_TIME_ITEM = GPS_SPEED_ITEM + 1;

	private static final int GPS_ENGINE_LABEL = GPS_TIME_ITEM + 2;

	private static final int GPS_ENGINE_STATS = GPS_ENGINE_LABEL + 1;
}
