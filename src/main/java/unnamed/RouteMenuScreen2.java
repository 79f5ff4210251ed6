/*
 * Route menu screen. The constructor clears the shared state stack and adds buttons for
 * navigating, route instructions, continuing, route settings and clearing the route, enabling each
 * from shared MapController state. Clearing resets and stops the controller, then rebuilds the
 * menu on the same screen. acceptState saves the focused index under this screen's priority, and a
 * rebuild passes that saved value to removeEntry.
 */
package unnamed;

public final class RouteMenuScreen2 extends MainMenuScreen {

	public RouteMenuScreen2(ScreenManager parentManager, int priority) {
		super(parentManager, priority);
		buildRouteMenu(parentManager);
	}


	private ScreenManager buildRouteMenu(ScreenManager manager) {

		MainScreenManager.getInstance().state.clear();

		manager.setTitle(LocaleStrings.getInstance().lookup("TRout"));
		manager.addNamedButton(
				MENU_ROUTE_NAVIGATE,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("MRout"));

		manager.addNamedButton(
				MENU_ROUTE_SUMMARY,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("MRoutInstr"));

		// Instructions are enabled only when keyValue has items typed as TextEntry[] or
		// RouteSegment[].
		screen.setItemEnabled(
				MENU_ROUTE_SUMMARY,
				(MainScreenManager.getInstance().settings.keyValue != null &&
						MainScreenManager.getInstance().settings.keyValue.items != null &&
						(MainScreenManager.getInstance().settings.keyValue.items instanceof TextEntry[] ||
								MainScreenManager.getInstance().settings.keyValue.items instanceof RouteSegment[])));

		manager.addNamedButton(
				MENU_ROUTE_RECALCULATE,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("NavCont"));

		screen.setItemEnabled(
				MENU_ROUTE_RECALCULATE,
				MainScreenManager.getInstance().settings.hasPendingRoute());

		manager.addNamedButton(
				MENU_ROUTE_CONFIG,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("MRoutConfig"));

		manager.addNamedButton(
				MENU_ROUTE_CLEAR,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("MRoutClean"));

		MapController controller;
		boolean enable;
		// Clear is enabled only when the controller needs no attention and at least one cached end
		// has a subAddress.
		enable =
				!(controller = MainScreenManager.getInstance().settings).needsAttention() &&
						((controller.cacheA != null && controller.cacheA.subAddress != null) ||
								(controller.cacheB != null && controller.cacheB.subAddress != null));

		screen.setItemEnabled(MENU_ROUTE_CLEAR, enable);

		super.buildMenu();
		manager.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
		Object obj;
		// A value saved by acceptState under this priority is cast to Integer and passed to
		// removeEntry.
		if ((obj = MainScreenManager.getInstance().settings.getData(super.priority)) != null) {
			manager.removeEntry(((Integer) obj).intValue());
		}
		return manager;
	}

	public int handleCommand(int componentId, int methodId, int p2) {
		switch (componentId) {

			case MENU_ROUTE_CLEAR: // 34
				// The reset and stop run before the rebuild, so the enable checks in
				// buildRouteMenu read the new state.
				MainScreenManager.getInstance().settings.resetScreens(true);
				MainScreenManager.getInstance().settings.stopAll();
				buildRouteMenu(super.screen);
				return 0;

		}
		return super.handleCommand(componentId, methodId, p2);
	}

	public int handleEvent(WaypointBatch batch) {
		return 0;
	}

	public String toString() {
		return "RouteMenuScreenManager";
	}

	/**
	 * Stores the focused index as an Integer under this priority before delegating.
	 */
	public final boolean acceptState(MapController controller) {
		controller.putValue(super.priority,
				new Integer(super.screen.getFocusedIndex()));
		return super.acceptState(controller);
	}

	/**
	 * Button command ids. Only 34 is handled here; the others fall through to MainMenuScreen.
	 */
	private static final int MENU_ROUTE_NAVIGATE = 3;

	private static final int MENU_ROUTE_SUMMARY = 31;

	private static final int MENU_ROUTE_RECALCULATE = 32;

	private static final int MENU_ROUTE_CONFIG = 33;

	private static final int MENU_ROUTE_CLEAR = 34;
}
