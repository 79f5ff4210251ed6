/*
 * Search menu state built on MainMenuScreen. It clears the shared screen-history stack, then adds
 * buttons 21 to 25. Button 21 is always shown, buttons 22, 23 and 24 depend on settings, and
 * button 25 is enabled only when saved results exist. acceptState saves the focused index so the
 * next build can focus it again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SearchMenuScreen extends MainMenuScreen {

    public SearchMenuScreen(ScreenManager screenmanager, int i) {
        super(screenmanager, i);
        buildMenu(screenmanager);
    }

    private ScreenManager buildMenu(ScreenManager screenmanager) {
        Image image = null;
        TextStyle textstyle = ThemeManager.getStyle("menu-items");
        textstyle.getLineHeight();
        ScreenStack screenstate = MainScreenManager.getInstance().state;
        screenstate.clear();
        screenmanager.setTitle(LocaleStrings.getInstance().lookup("TSearch"));
        screenmanager.addNamedButton(21, "hv-center-button", LocaleStrings.getInstance().lookup("MSearchAdr"));
        
        // Button 22 appears only when hasMatch is set. Its icon comes from the last entry whose
        // routeType equals the stored address, so with two such entries the later one's image
        // wins. The icon stays null when none match.
        if (MainScreenManager.getInstance().settings.gameSettings.hasMatch) {
            image = null;
            RouteSection aroutesection[] = MainScreenManager.getInstance().settings.gameSettings.entries;
            String s = MainScreenManager.getInstance().settings.gameSettings.address;
            if (aroutesection != null) {
                int i = 0;
                for (; i < aroutesection.length; i++) {
                    if (aroutesection[i].routeType.equals(s)) {
                        image = (Image) ImageRegistry.getInstance().getImageItem(aroutesection[i].label).value;
                    }
                }
            }
            screenmanager.addImageButton(22, "hv-center-button", "button", LocaleStrings.getInstance().lookup("MSearchPoi"), image);
        }
        // Button 23 mirrors this with the last entry whose routeType differs from the stored
        // address.
        if (MainScreenManager.getInstance().settings.gameSettings.hasMismatch) {
            image = null;
            RouteSection aroutesection1[] = MainScreenManager.getInstance().settings.gameSettings.entries;
            String s1 = MainScreenManager.getInstance().settings.gameSettings.address;
            if (aroutesection1 != null) {
                int j = 0;
                for (; j < aroutesection1.length; j++) {
                    if (!aroutesection1[j].routeType.equals(s1)) {
                        image = (Image) ImageRegistry.getInstance().getImageItem(aroutesection1[j].label).value;
                    }
                }
            }
            screenmanager.addImageButton(23, "hv-center-button", "button", LocaleStrings.getInstance().lookup("MSearchGP"), image);
        }
        // Button 24 is added only when Settings.isWeather returns 1.
        if(Settings.isWeather() == 1){ 
        	screenmanager.addNamedButton(24, "hv-center-button", LocaleStrings.getInstance().lookup("TRouteWthFromMap"));
        }    
        screenmanager.addNamedButton(25, "hv-center-button", LocaleStrings.getInstance().lookup("MLastRes"));
        // Enabled only when the walker exists and currently holds items.
        boolean flag = MainScreenManager.getInstance().settings.walker != null && MainScreenManager.getInstance().settings.walker.items != null;
        screen.setItemEnabled(25, flag);
        // Calls the inherited no-argument buildMenu before the Back key is added.
        buildMenu();
        screenmanager.showSecondaryText(300, LocaleStrings.getInstance().lookup("BBack"));
        Object offset;
        // acceptState stores the focused entry's tag under this priority; removeEntry focuses that
        // entry again.
        if ((offset = MainScreenManager.getInstance().settings.getData(priority)) != null) {
            screenmanager.removeEntry(((Integer) offset).intValue());
        }
        return screenmanager;
    }

    public final int handleEvent(WaypointBatch waypointbatch) {
        return 0;
    }

    public final int handleCommand(int i, int j, int k) {
        return super.handleCommand(i, j, k);
    }

    public final boolean acceptState(MapController controller) {
        // Saves the focused index as an Integer before the parent handles the state change.
        controller.setOffset(priority, new Integer(screen.getFocusedIndex()));
        return super.acceptState(controller);
    }

    
    public final String toString() {
        return "SearchMenuScreenManager";
    }
}
