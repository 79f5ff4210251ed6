package unnamed;

/**
 * Screen area of the map content: full canvas width, from contentTop down to the menu bar.
 */
public final class ScreenLayout {
	public static int contentTop = 0;

	public static int getScreenWidth() {
		return MainScreenManager.getCanvas().getWidth();
	}

	public static int getContentAreaHeight() {
		return MainScreenManager.getCanvas().getHeight() - ScreenManager.getMenuBarHeight();
	}
}
