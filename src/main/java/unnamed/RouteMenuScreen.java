package unnamed;

/**
 * Map menu (screen 110): one button per map type, which opens the map in that type, and the map
 * settings.
 */
public final class RouteMenuScreen extends MainMenuScreen {

	public RouteMenuScreen(ScreenManager parentManager, int priority) {
		super(parentManager, priority);
		setHelp();
		buildMapMenu(parentManager);
	}

	private ScreenManager buildMapMenu(ScreenManager manager) {

		// Every rebuild empties the screen-state stack.
		MainScreenManager.getInstance().state.clear();

		manager.setTitle(LocaleStrings.getInstance().lookup("TMap"));

		// The map types are the entries of the Map submenu: 5041 vector, 5043 aerial, 5042 hybrid
		// and, with raster support, 5050 road. ActionMenuScreen.handleCommand switches the map to
		// the chosen type and opens it.
		TreeNode types = ActionMenuScreen.buildMapMenu(-1);
		for (int i = 0; i < types.childCount(); i++) {
			TreeNode type = types.getChild(i);
			manager.addNamedButton(
					((Integer) type.value).intValue(),
					"hv-center-button",
					type.label);
		}

		// 5053 opens the map settings (1162) through MainMenuScreen.handleCommand.
		manager.addNamedButton(
				MENU_MAP_CONFIG,
				"hv-center-button",
				LocaleStrings.getInstance().lookup("TMapConf"));

		super.buildMenu();
		manager.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
		Object obj;
		// The value comes from acceptState, which stores the focused index under this priority.
		if ((obj = MainScreenManager.getInstance().settings.getData(super.priority)) != null) {
			manager.removeEntry(((Integer) obj).intValue());
		}
		return manager;
	}

	public int handleEvent(WaypointBatch batch) {
		return 0;
	}

	public String toString() {
		return "RouteMenuScreen";
	}

	/**
	 * Help for this screen is the map help page, code 14.
	 */
	private void setHelp() {
		title = LocaleStrings.getInstance().lookup("TMap") + "-"
				+ LocaleStrings.getInstance().lookup("THlp");
		statusCode = 14;
	}

	/**
	 * Saves the focused index under this screen's priority for the next buildMapMenu.
	 */
	public final boolean acceptState(MapController controller) {
		controller.putValue(super.priority,
				new Integer(super.screen.getFocusedIndex()));
		return super.acceptState(controller);
	}

	private static final int MENU_MAP_CONFIG = 5053;
}
