package unnamed;

/**
 * Screen 1023: the weather forecast for a place. The place (item 105) is picked like a route
 * source; it starts as the address stored under 1023 (item option 5045 of a result list or the
 * map). 108 asks the weather provider for the forecast, which opens in screen 10231.
 */
public final class RouteFromMapMenu extends NavigationState {

	/** The place the forecast is asked for. */
	private Address location;

	public RouteFromMapMenu(ScreenManager screenManager, int priority) {
		super(screenManager, priority);
		this.setHelp();
		this.buildMenu(screenManager);
	}

	private final void buildMenu(ScreenManager screenManager) {
		MapController settings = MainScreenManager.getInstance().settings;
		screenManager.setTitle(LocaleStrings.getInstance().lookup("TRouteWthFromMap"));

		Object stored = settings.getData(1023);
		if (stored instanceof Address) {
			this.location = (Address) stored;
		}

		// A pending request for this screen carries the place picked in another screen. Popping
		// consumes it so a rebuild does not apply it twice.
		if (!MainScreenManager.getInstance().state.isEmpty()
				&& ((ScreenRequest) MainScreenManager.getInstance().state.peek()).screenId == 1023) {
			ScreenRequest reqObj = (ScreenRequest) MainScreenManager.getInstance().state.pop();
			if (reqObj.address != null) {
				this.location = reqObj.address;
				settings.putValue(1023, this.location);
			}
		}

		screenManager.addLabel(-1, LocaleStrings.getInstance().lookup("TLocation"));
		screenManager.addListItemFull(105, null, buildSearchList(1023, this.location, true), false, 0, false);

		screenManager.addNamedButton(108, "center-button", LocaleStrings.getInstance().lookup("MWeaGet"));

		TreeNode options = new TreeNode();
		options.addChild(new TreeNode(LocaleStrings.getInstance().lookup("THlp"), new Integer(302)));
		options.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MMain"), new Integer(301)));
		screenManager.showPrimaryMenu(120, LocaleStrings.getInstance().lookup("BMenu"), options);

		screenManager.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
	}

	/**
	 * The results of the forecast request (startIndex 9; the parser marks records with an icon as
	 * forecasts) are shown in 10231. A status answer with a callback shows the provision error.
	 */
	public final int handleEvent(WaypointBatch waypointBatch) {
		if (waypointBatch.startIndex == 9) {
			return 10231;
		} else if (waypointBatch.startIndex == 7) {
			if (null != waypointBatch.callback) {
				this.screen.removeMessage(2000);
				RouteChecker.showProvisionError(waypointBatch, this.screen);
				return -20000;
			}
		}
		return 0;
	}

	public final int handleCommand(int commandId, int commandValue, int navigationIndex) {
		switch (commandId) {
		case 105:
			return handleResult(105);

		case 108:
			return requestForecast();

		default:
			return super.handleCommand(commandId, commandValue, navigationIndex);
		}
	}

	/**
	 * Asks the weather provider (the id from resource code 42) for the forecast around the place.
	 * Without a place with a position, or without a provider, nothing is sent.
	 */
	private int requestForecast() {
		MapController settings = MainScreenManager.getInstance().settings;
		if (this.location == null || this.location.subAddress == null) {
			this.screen.showErrorMessage(LocaleStrings.getInstance().lookup("MsgYouShouldFillNextFields"),
					(byte) 4, new TreeNode(LocaleStrings.getInstance().lookup("CommandOk"), new Integer(0)), null);
			return 0;
		}
		int provider;
		try {
			provider = Integer.parseInt(settings.gameSettings.pendingId);
		} catch (NumberFormatException e) {
			provider = -1;
		}
		if (provider < 0) {
			this.screen.showErrorMessage(LocaleStrings.getInstance().lookup("NoRslt"),
					(byte) 4, new TreeNode(LocaleStrings.getInstance().lookup("CommandOk"), new Integer(0)), null);
			return 0;
		}
		this.screen.showWaitingIndicator();
		// Target 2 asks around the position of the place.
		settings.navigate(this.location, 2, provider);
		settings.routeIndex = 10231;
		return 0;
	}

	/**
	 * 10222 and 1022 open route selection, and -20 means the current GPS position. Any other value
	 * is queued as a select request and returned as the next screen id. The item's content value
	 * must be an Integer.
	 */
	private int handleResult(int itemId) {
		int contentValue;

		if ((contentValue = ((Integer) this.screen.getItemContent(itemId).value).intValue()) == 10222) {
			sendSelectMessage(itemId);
			return RouteChecker.selectRoutes(false);
		}

		if (contentValue == 1022) {
			sendSelectMessage(itemId);
			return RouteChecker.selectRoutes(true);
		}

		// Current GPS position chosen
		if (contentValue == -20) {
			Address newAddress = new Address();
			MapController settings = MainScreenManager.getInstance().settings;
			if (settings.getStatusCode() == 2) {
				newAddress.subAddress = settings.getLastPosition();
			}
			newAddress.note = LocaleStrings.getInstance().lookup("GPSPos");
			this.location = newAddress;
			settings.putValue(1023, newAddress);
			this.screen.updateItemContent(itemId, new TreeNode(LocaleStrings.getInstance().lookup("GPSPos"), newAddress));
			return 0;
		} else {
			sendSelectMessage(itemId);
			return contentValue;
		}
	}

	/**
	 * The pushed request is addressed to 1023 with itemId as its command. buildMenu pops it on the
	 * next build and takes the returned address as the place.
	 */
	private static void sendSelectMessage(int itemId) {
		TreeNode selectItem = new TreeNode(LocaleStrings.getInstance().lookup("BSelect"), new Integer(306));
		ScreenRequest request = new ScreenRequest(selectItem, false, 1023, null, 0, itemId);

		MainScreenManager.getInstance().state.push(request);
	}

	public final String toString() {
		return "RouteFromMapMenu";
	}

	/**
	 * Help for this screen is the weather help page, code 43.
	 */
	private final void setHelp() {
		this.title = new StringBuffer().append(LocaleStrings.getInstance().lookup("TRouteWthFromMap")).append("-").append(LocaleStrings.getInstance().lookup("THlp")).toString();
		this.statusCode = 43;
	}
}
