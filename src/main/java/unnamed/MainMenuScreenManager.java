package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Screen manager of the main menu.
 */
public final class MainMenuScreenManager extends MainMenuScreen {

    /**
     * Shared by all instances, filled once with six icon sets indexed 0 to 5.
     */
    private static Image[][] imageCache = null;
    
    /** Constructor. */
    public MainMenuScreenManager(ScreenManager manager, int tag) 
    {
        super(manager, tag);
        buildItems(manager);
    }

    /**
     * Registers items into the main screen menu.
     *
     * @param manager
     *          Reference to the menu manager
     *
     * @return The ScreenManager passed in
     */
    private ScreenManager buildItems(ScreenManager manager) 
    {
        // This is the focus index stored by acceptState. It is read before the state reset below.
        Object previousResult = MainScreenManager.getInstance().settings.getData(priority);
        
        // Reset the status tracker in the main app
        MainScreenManager.getInstance().state.clear();
        
        // Get a reference to the locale strings to use instead of just searching each key
        LocaleStrings label = LocaleStrings.getInstance();

        //-----------------
        screen.setPageImages(null);
        screen.setSelectedIndex(3);

        //-----------------
        manager.addMenuImage(2, getIcons(0), "main-menu-button", true, label.lookup("TSearch"), ThemeManager.isReady());
        manager.addMenuImage(34, getIcons(1), "main-menu-button", true, label.lookup("TRout"), ThemeManager.isReady());
        manager.addMenuImage(35, getIcons(2), "main-menu-button", true, label.lookup("TMap"), ThemeManager.isReady());
        manager.addMenuImage(5, getIcons(5), "main-menu-button", true, label.lookup("TFavorit"), ThemeManager.isReady());
        manager.addMenuImage(6, getIcons(3), "main-menu-button", true, label.lookup("TTools"), ThemeManager.isReady());
        manager.addMenuImage(7, getIcons(4), "main-menu-button", true, label.lookup("THlp"), ThemeManager.isReady());

        //-----------------
        if (previousResult != null) {
            // The stored value must be an Integer, as acceptState writes it.
            manager.removeEntry(((Integer) previousResult).intValue());
        }

        manager.closeItem(manager.getFocusedIndex());

        // Call the super class to have it build the menu
        super.buildMenu();

        // Add the 'Exit' prompt
        manager.showSecondaryText(304, label.lookup("MExit"));

        // Done
        return manager;
    }

    /**
     * Returns a collection of images corresponding to the icon index.
     * 
     * @param id
     *            Index of the icon to use.
     * 
     * @return The images of the icon
     */
    private static Image[] getIcons(int id) 
    {
        // With caching off, images are fetched again on every call.
        if (Settings.isStoreMainMenuImages()) {
            if (imageCache == null) {
                imageCache = new Image[6][];

                for (int i = 0; i < imageCache.length; ++i) {
                    imageCache[i] = ImageRegistry.getInstance().getImages(ThemeManager.getMenuIcons(i));
                }
            }
            
            // id must be between 0 and 5.
            return imageCache[id];
        }
        else {
            return ImageRegistry.getInstance().getImages(ThemeManager.getMenuIcons(id));
        }
    }
    
    /**
     * Maps the main menu command IDs to the screens to open.
     *
     * @param event
     *          The function activation ID
     * @param context
     *          Context object of the event
     * @param result
     *          Command result object from the event
     *
     * @return The next screen id
     */
    public final int handleCommand(int event, int context, int result) 
    {
        switch (event)
        {
        // -1 closes the focused item and stays on this screen.
        case -1:
            screen.closeItem(screen.getFocusedIndex());
            return 0;
        case 2:
            // Search
            return 102;
            
        case 34:
            // Route
            return 112;
            
        case 35:
            // Map
            return 110;
            
        case 5:
            // Favorites
            return 114;

        case 6:
            // Tools
            return 116;

        case 7:
            // Help
            return 119;
        }
        
        // Delegate to super
        return super.handleCommand(event, context, result);
    }
    
    /**
     * Ignores waypoint events.
     *
     * @param event
     *            Event that caused this call back.
     *
     * @return
     *            Always 0.
     */
    public final int handleEvent(WaypointBatch event)
    {
        // Done
        return 0;
    }

    /**
     * Overridden for debugging.
     */
    public final String toString() 
    {
        return "MainMenuScreenManager";
    }

    /**
     * Stores the focused menu index before the menu is left.
     *
     * @param mapCtr
     *            Store for the screen state
     * @return The result of the super class
     */
    public final boolean acceptState(MapController mapCtr) 
    {
        // Set the menu
        mapCtr.putValue(priority, new Integer(screen.getFocusedIndex()));
        
        // Delegate
        return super.acceptState(mapCtr);
    }
}
