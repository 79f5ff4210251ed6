/*
 * Builds and drives screen 1121, where a route source and destination are chosen and then
 * navigation, a demo or a route calculation is started. The chosen addresses live in cacheA and
 * cacheB of the shared settings object, so they outlast leaving and rebuilding the screen. Sending
 * an item off for selection pushes a request tagged 1121 on the shared state stack, and buildMenu
 * pops it on the next build to take in the picked address.
 */
package unnamed;

public final class VoiceNavScreen extends NavigationState {

	/**
	 * Set by the constructor; on Back (300), only the values 104 to 109 and 114 push a select
	 * request first.
	 */
	private int		state;
	/**
	 * Takes the command of the request popped in buildMenu; Back may pass it again to
	 * sendSelectMessage.
	 */
	private int		pendingCommand;
	public MapController	route;

	public VoiceNavScreen(ScreenManager screenManager, int t) {
		super(screenManager, 1121);

		// The shared settings object, which keeps the route endpoints in cacheA and cacheB.
		this.route = MainScreenManager.getInstance().settings;
		this.state = t;
		this.isIntervalElapsed();
		this.buildMenu(screenManager);
	}

	private final void buildMenu(ScreenManager screenManager) {
		TreeNode phoneNumbers = null;
		screenManager.setTitle(LocaleStrings.getInstance().lookup("TCalcVoiceNav"));

		// A pending request for this screen carries the address picked for source or destination
		if (!MainScreenManager.getInstance().state.isEmpty()
				&& ((ScreenRequest) MainScreenManager.getInstance().state.peek()).screenId == 1121) {
			// Popped only when the top request names this screen, so requests for other screens
			// stay on the stack. A null address leaves the cached endpoint unchanged.
			ScreenRequest reqObj = (ScreenRequest) MainScreenManager.getInstance().state.pop();
			this.pendingCommand = reqObj.command;

			if (reqObj.command == 105) {
				Address src = reqObj.address;

				if (null != src) {
					this.route.cacheA = src;
				}

			} else if (reqObj.command == 106) {
				Address dest = reqObj.address;

				if (null != dest) {
					this.route.cacheB = dest;
				}
			}
		}

		screenManager.addLabel(-1, LocaleStrings.getInstance().lookup("Src"));
		screenManager.addListItemFull(105, null, buildSearchList(1121, this.route.cacheA, true), false, 0, false);
		TreeNode currentItemContent;

		// With no source chosen and a non-empty GPS URL, the source defaults to the current GPS
		// position.
		if (null != (currentItemContent = this.screen.getItemContent(105)) && TextUtils.isEmpty(currentItemContent.label)
				&& !TextUtils.isEmpty(this.route.gameSettings.gpsUrl)) {
			if (null == this.route.cacheA) {
				this.route.cacheA = new Address();
			}

			// The position is filled only when getStatusCode returns 2; otherwise cacheA keeps any
			// earlier subAddress and only its note changes.
			if (this.route.getStatusCode() == 2) {
				this.route.cacheA.subAddress = this.route.getLastPosition();
			}

			this.route.cacheA.note = LocaleStrings.getInstance().lookup("GPSPos");
			this.screen.updateItemContent(105, new TreeNode(LocaleStrings.getInstance().lookup("GPSPos"), this.route.cacheA));
		}

		screenManager.addLabel(-2, LocaleStrings.getInstance().lookup("Dst"));
		screenManager.addListItemFull(106, null, buildSearchList(1121, this.route.cacheB, false), false, 0, false);

		// Button ids 107, 108 and 102 come back to handleCommand as navigate, calculate route and
		// demo.
		screenManager.addNamedButton(107, "center-button", LocaleStrings.getInstance().lookup("Nav"));

		screenManager.addNamedButton(108, "center-button", LocaleStrings.getInstance().lookup("CalculateRoute"));
		screenManager.addNamedButton(102, "center-button", LocaleStrings.getInstance().lookup("NavDemo"));

		phoneNumbers = new TreeNode();
		// Menu values 111, 112, 302 and 301 reach handleCommand as command ids; 111 and 112 are
		// handled here, and the others go to the base class.
		phoneNumbers.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MRoutConfig"), new Integer(111)));

		phoneNumbers.addChild(new TreeNode(LocaleStrings.getInstance().lookup("Clr"), new Integer(112)));
		phoneNumbers.addChild(new TreeNode(LocaleStrings.getInstance().lookup("THlp"), new Integer(302)));

		phoneNumbers.addChild(new TreeNode(LocaleStrings.getInstance().lookup("MMain"), new Integer(301)));

		screenManager.showPrimaryMenu(120, LocaleStrings.getInstance().lookup("BMenu"), phoneNumbers);

		screenManager.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
		Object object = null;

		// acceptState saved the focused index under this.priority; when that value is found, it is
		// passed to removeEntry.
		if (null != (object = this.route.getData(this.priority))) {
			screenManager.removeEntry(((Integer) object).intValue());
		}
	}

	public final int handleEvent(WaypointBatch waypointBatch) {
		// startIndex 7 with a callback shows the provisioning error and returns -20000; without a
		// callback, the screen's priority is returned.
		if (waypointBatch.startIndex == 4) {
			return 113;
		} else if (waypointBatch.startIndex == 7) {

			if (null != waypointBatch.callback) {
				this.screen.removeMessage(2000);
				RouteChecker.showProvisionError(waypointBatch, this.screen);
				return -20000;
			}

			return this.priority;
		} else
			return 0;
	}

	public final int handleCommand(int commandId, int commandValue, int navigationIndex) {
		switch (commandId) {
		case 120:
		case 121:
			break;

		case 108:

			if (RouteChecker.validateRoute(this.screen, 105, 106, false, false)) {
				// When retries equals 1, the method returns 1124 instead of loading a route
				// between the two cached subAddresses.
				if (this.route.gameSettings.retries == 1) {
					return 1124;
				} else {
					syncGpsPosition();

					this.route.loadMap(this.route.cacheA.subAddress, this.route.cacheB.subAddress, false);
					return 113;
				}
			} else {
				return 0;
			}

		case 105:
			return handleResult(105);

		case 106:
			return handleResult(106);

		case 107:
			return this.startNavigation2(false);

		case 102:
			return this.startNavigation2(true);

		case 112:
			this.route.cacheA = null;
			this.route.cacheB = null;
			return 1121;

		case 110:
			return 0;

		case 111:
			return 1122;

		// After any select request is pushed, control falls through to the base handler, and its
		// result is returned.
		case 300:

			switch (this.state) {
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 114:
				sendSelectMessage(this.pendingCommand);
				break;

			default:
				break;
			}

		default:
			return super.handleCommand(commandId, commandValue, navigationIndex);
		}

		// Reached only by 120 and 121.
		return 0;
	}

	private int startNavigation2(boolean reverseDirection) {
		this.route.stopAll();

		// The demo button passes true and the navigate button passes false; the flag is stored in
		// suspended before the endpoints are checked.
		this.route.suspended = reverseDirection;

		if (!RouteChecker.validateRouteEndpoints(this.screen, 105, 106, false, true, reverseDirection)) {
			return 0;
		} else {
			return this.startNavigation(true);
		}
	}

	private int handleResult(int itemId) {
		Address newAddress = new Address();
		int contentValue;

		// 10222 and 1022 both push a select request and open route selection, with false and true
		// respectively.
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
			if (this.route.getStatusCode() == 2) {
				newAddress.subAddress = this.route.getLastPosition();
			}

			newAddress.note = LocaleStrings.getInstance().lookup("GPSPos");
			this.route.cacheA = newAddress;
			this.screen.updateItemContent(itemId, new TreeNode(LocaleStrings.getInstance().lookup("GPSPos"), newAddress));
			return 0;
		} else {
			// Any other value is pushed as a select request and returned unchanged.
			sendSelectMessage(itemId);
			return contentValue;
		}
	}

	public final String toString() {
		return null;
	}

	/**
	 * Pushes a request tagged 1121 with the item id, the kind that buildMenu pops when this screen
	 * is built again.
	 */
	private static void sendSelectMessage(int itemId) {
		TreeNode selectItem = new TreeNode(LocaleStrings.getInstance().lookup("BSelect"), new Integer(306));
		ScreenRequest request = new ScreenRequest(selectItem, false, 1121, null, 0, itemId);

		MainScreenManager.getInstance().state.push(request);
	}

	private final void isIntervalElapsed() {
		this.title = new StringBuffer().append(LocaleStrings.getInstance().lookup("TCalcVoiceNav")).append("-").append(LocaleStrings.getInstance().lookup("THlp")).toString();

		this.statusCode = 22;
	}

	public final boolean acceptState(MapController trail) {
		// Stores the focused index so the next buildMenu can read it back with getData.
		trail.putValue(this.priority, new Integer(this.screen.getFocusedIndex()));

		return super.acceptState(trail);
	}
}
