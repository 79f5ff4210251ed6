/*
 * Shows the routing options as list items: 55 route type, 61 refresh, 56 vehicle, 57 tolls, 54
 * ferries when the ferry property is 1, and 62 route-settings display. Each item starts from a
 * GameSettings field, and the form ends with an Apply or Continue button. captureItems snapshots
 * the item contents into settingItems, and updateApplyState enables Apply (58) only while an
 * item's label differs from that snapshot. isIntervalElapsed copies the items back into
 * GameSettings and saves them. Apply calls it, and so does Continue (60) on priorities 1123 and
 * 1124, which then reloads the map and returns 118 or 113.
 */
package unnamed;

/**
 * Screen for changing routing settings
 */
public final class RouteSettingScreenManager extends NavigationState {
    /**
     * Read once when the form is built; it decides whether item 54 exists and whether slot 3 of
     * both snapshots holds its content or an empty placeholder.
     */
    private boolean ferryEnabled;

	public RouteSettingScreenManager(final ScreenManager sm, final int priorityParam) {
		super(sm, priorityParam);
		initTitle();
        buildForm(sm);
	}

	private ScreenManager buildForm(ScreenManager sm) {
        ferryEnabled = (Settings.isFerry() == 1 );
		LocaleStrings ls = LocaleStrings.getInstance();
		GameSettings settings = MainScreenManager.getInstance().settings.gameSettings;

		sm.refresh();
		sm.setTitle(ls.lookup("MRoutConfig"));
		// Each holder node carries the saved setting as its value, and its children are the
		// labelled choices with the codes written back on apply.
		TreeNode speedHolderNode = new TreeNode(new Integer(settings.flags));
		speedHolderNode.addChild(new TreeNode(ls.lookup("MinRoad"), new Integer(0)));
		speedHolderNode.addChild(new TreeNode(ls.lookup("MinTime"), new Integer(1)));
		speedHolderNode.addChild(new TreeNode(ls.lookup("TagFastestWithRTTI"), new Integer(2)));
		sm.addTitledText(-1, "label", "top-full", ls.lookup("FConfSpeed"));
		sm.addListItem(55, null, speedHolderNode, false, 0);

		TreeNode refreshHolderNode = new TreeNode(new Integer(settings.timeoutSeconds));
		refreshHolderNode.addChild(new TreeNode(ls.lookup("Min15"), new Integer(15)));
		refreshHolderNode.addChild(new TreeNode(ls.lookup("Min30"), new Integer(30)));
		refreshHolderNode.addChild(new TreeNode(ls.lookup("Min60"), new Integer(60)));
		refreshHolderNode.addChild(new TreeNode(ls.lookup("MinDisable"), new Integer(0)));
		sm.addTitledText(-1, "label", "top-full", ls.lookup("RefreshRTTI"));
		sm.addListItem(61, null, refreshHolderNode, false, 0);

		TreeNode vehicleHolderNode = new TreeNode(new Integer(settings.bonus));
		vehicleHolderNode.addChild(new TreeNode(ls.lookup("PrivatVehicl"), new Integer(0)));
		vehicleHolderNode.addChild(new TreeNode(ls.lookup("Pedestrian"), new Integer(1)));
		vehicleHolderNode.addChild(new TreeNode(ls.lookup("Bus"), new Integer(2)));
		vehicleHolderNode.addChild(new TreeNode(ls.lookup("Taxi"), new Integer(3)));
		vehicleHolderNode.addChild(new TreeNode(ls.lookup("LargeTruck"), new Integer(6)));
		sm.addTitledText(-1, "label", "top-full", ls.lookup("FConfVehicle"));
		sm.addListItem(56, null, vehicleHolderNode, false, 0);

		TreeNode tollHolderNode = new TreeNode(new Integer(settings.coins));
		tollHolderNode.addChild(new TreeNode(ls.lookup("WithToll"), new Integer(0)));
		tollHolderNode.addChild(new TreeNode(ls.lookup("WithoutToll"), new Integer(1)));
		sm.addTitledText(-1, "label", "top-full", ls.lookup("FConfToll"));
		sm.addListItem(57, null, tollHolderNode, false, 0);

        if ( ferryEnabled ) {
            TreeNode ferryHolderNode = new TreeNode(new Integer(settings.difficulty));
            ferryHolderNode.addChild(new TreeNode(ls.lookup("WithToll"), new Integer(0)));
            ferryHolderNode.addChild(new TreeNode(ls.lookup("WithoutToll"), new Integer(1)));
            sm.addTitledText(-1, "label", "top-full", ls.lookup("FConfFerry"));
            sm.addListItem(54, null, ferryHolderNode, false, 0);
        }
		{
			TreeNode t = new TreeNode();
			t.value = new Integer(MainScreenManager.getInstance().settings.gameSettings.retries);
			t.addChild(new TreeNode(
			        LocaleStrings.getInstance().lookup("DontShowRouteSettings"), new Integer(0)));
			t.addChild(new TreeNode(
			        LocaleStrings.getInstance().lookup("ShowRouteSettings"), new Integer(1)));
			sm.addTitledText(-1, "label", "top-full",
			        LocaleStrings.getInstance().lookup("DisplayRouteSettings"));
			sm.addListItem(62, null, t, false, 0);
		}
		// Exit button
		if (priority == 1123
		        || priority == 1124) {
			// Priorities 1123 and 1124 get Continue (60) instead of Apply (58); the same
			// priorities also hide the cursor in isCursorDrawAllowed.
			sm.addTextButton(60, "bottomBut", "bottomBut", ls.lookup("BCont"));
		} else {
			sm.addTextButton(58, "bottomBut", "bottomBut", ls.lookup("BApply"));
			// Apply starts disabled because nothing differs from the snapshot yet.
			screen.setItemEnabled(58, false);
		}
		TreeNode root = new TreeNode();
		root.addChild(new TreeNode(ls.lookup("THlp"), new Integer(302)));
		root.addChild(new TreeNode(ls.lookup("MMain"), new Integer(301)));
		sm.showPrimaryMenu(120, ls.lookup("BMenu"), root);
		sm.showSecondaryText(300, ls.lookup("BBack"));

		// Takes the baseline that updateApplyState compares against; it has to run after every
		// item is added, because updateApplyState dereferences settingItems.
		captureItems();
		return sm;
	}

	public int handleCommand(final int cmdId, final int source, final int type) {
		switch (cmdId) {
		case 55:
			// Check if we have to enable refresh (for RTTI only)
			TreeNode node = screen.getItemContent(55);
			Integer val = (Integer) node.value;
			// Route type code 2 enables the refresh item and sets it to the 30 option; any other
			// code sets it to the disabled option (0) and greys it out.
			if (val.intValue() == 2) {
				screen.setItemEnabled(61, true);
				node = new TreeNode(LocaleStrings.getInstance().lookup("Min30"), new Integer(30));
				screen.updateItemContent(61, node);
			} else {
				node = new TreeNode(LocaleStrings.getInstance().lookup("MinDisable"), new Integer(
				        0));
				screen.updateItemContent(61, node);
				screen.setItemEnabled(61, false);
			}
			updateApplyState();
			return 0;
		case 56:
		case 57:
		case 54:
		case 61:
		case 62:
			updateApplyState();
			return 0;
		case 58:
			// Apply changes & close
			captureItems();
			// Having just re-snapshotted, this finds no difference and disables Apply again; the
			// values are then saved.
			updateApplyState();
			isIntervalElapsed();
			return 0;
		// Puts each item back to the content captured at the last snapshot; slots 0 to 5 map to
		// items 55, 56, 57, 54, 62, 61.
		case 59:
			// Restore the captured settings
            screen.updateItemContent(55, settingItems[0]);
            screen.updateItemContent(56, settingItems[1]);
            screen.updateItemContent(57, settingItems[2]);
            screen.updateItemContent(54, settingItems[3]);
            screen.updateItemContent(62, settingItems[4]);
            screen.updateItemContent(61, settingItems[5]);
            updateApplyState();
			return 0;
		case 60:
			// Settings are saved before the map reloads. Priority 1123 passes true to loadMap and
			// returns 118, and 1124 passes false and returns 113; other priorities fall through to
			// the superclass.
			isIntervalElapsed();
			if (priority == 1123) {
				NavigationState.syncGpsPosition();

				MainScreenManager.getInstance().settings.loadMap(
				    MainScreenManager.getInstance().settings.cacheA.subAddress,
				    MainScreenManager.getInstance().settings.cacheB.subAddress, true);
				return 118;
			} else if (priority == 1124) {
				NavigationState.syncGpsPosition();
				MainScreenManager.getInstance().settings.loadMap(
				    MainScreenManager.getInstance().settings.cacheA.subAddress,
				    MainScreenManager.getInstance().settings.cacheB.subAddress, false);
				return 113;
			}
			break;
		}
		return super.handleCommand(cmdId, source, type);
	}

	/**
	 * Reads each item's Integer value into the matching GameSettings field, persists them through
	 * DataStore and shows a confirmation for five seconds. The ferry field is left untouched when
	 * ferries are off.
	 */
	private void isIntervalElapsed() {
		TreeNode node;
		GameSettings settings = MainScreenManager.getInstance().settings.gameSettings;
		// Apply current settings
		node = screen.getItemContent(55);
		settings.flags = ((Integer) node.value).intValue();
		node = screen.getItemContent(56);
		settings.bonus = ((Integer) node.value).intValue();
		node = screen.getItemContent(57);
		settings.coins = ((Integer) node.value).intValue();
        if ( ferryEnabled ) {
            node = screen.getItemContent(54);
            settings.difficulty = ((Integer) node.value).intValue();
        }
		node = screen.getItemContent(62);

        settings.retries = ((Integer) node.value).intValue();

		node = screen.getItemContent(61);
		settings.timeoutSeconds = ((Integer) node.value).intValue();
		// Save preferences
		DataStore.getInstance().savePreferences(settings);
		screen.showTimedMessage(LocaleStrings.getInstance().lookup("MsgLoadOk"), System
		        .currentTimeMillis() + 5000);
	}

	public int handleEvent(final WaypointBatch event) {
		return 0;
	}

	public String toString() {
		return "RouteSettingScreenManager";
	}

	/**
	 * Snapshot of the six item contents in the order 55, 56, 57, 54, 62, 61; set by captureItems
	 * and read by updateApplyState and the restore command 59.
	 */
	private TreeNode[] settingItems;

	private void captureItems() {
		settingItems = new TreeNode[6];
		settingItems[0] = screen.getItemContent(55);
		settingItems[1] = screen.getItemContent(56);
		settingItems[2] = screen.getItemContent(57);
		// Without a ferry item, slot 3 gets an empty-labelled placeholder so the indices stay
		// aligned with updateApplyState.
		if ( ferryEnabled )
            settingItems[3] = screen.getItemContent(54);
		else
            settingItems[3] = new TreeNode("");
		settingItems[4] = screen.getItemContent(62);
		settingItems[5] = screen.getItemContent(61);
	}

	/**
	 * Check if change of settings has occured
	 */
	private void updateApplyState() {
		TreeNode[] nodes = new TreeNode[6];
		nodes[0] = screen.getItemContent(55);
		nodes[1] = screen.getItemContent(56);
		nodes[2] = screen.getItemContent(57);
        if ( ferryEnabled )
            nodes[3] = screen.getItemContent(54);
        else
            nodes[3] = new TreeNode("");
		nodes[4] = screen.getItemContent(62);
		nodes[5] = screen.getItemContent(61);
		boolean pass = true;
		for (int j = 0; j < nodes.length; j++) {
			// Only labels are compared, not values; the first differing label enables Apply and
			// ends the loop.
			if (!nodes[j].label.equals(settingItems[j].label)) {
				pass = false;
				break;
			}
		}
		screen.setItemEnabled(58, !pass);
	}

    /**
     * Sets the state's title from the route-configuration and help strings joined by a dash, with
     * status code 23.
     */
    private void initTitle() {
		title = LocaleStrings.getInstance().lookup("MRoutConfig") + "-"
		        + LocaleStrings.getInstance().lookup("THlp");
		statusCode = 23;
	}
    public boolean isCursorDrawAllowed() {
        if (priority == 1123
			        || priority == 1124)
            return false;
        else
            return true;
    }
    public boolean canExit() {
        return false;
    }
}
